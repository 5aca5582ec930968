/*
 * Stand-in for the platform's service registry. It hands out the operation-log service, which
 * keeps each log entry as a record of "bos_operationlog" in the in-memory store.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, (ILogService) ServiceFactory::saveLog);
    }

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }

    private static void saveLog(OpLogAppInfo info) {
        HRBaseServiceHelper logs = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = logs.generateEmptyDynamicObject();
        log.set("user", info.getUserID());
        log.set("bizapp", info.getBizAppID());
        log.set("bizobj", info.getBizObjID());
        log.set("optime", info.getOpTime());
        log.set("clienttype", info.getClientType());
        log.set("clientip", info.getClientIP());
        log.set("opnumber", info.getOpNumber());
        log.set("opname", info.getOpName());
        log.set("opdesc", info.getOpDesc());
        logs.saveOne(log);
    }
}
