/*
 * Forwards bill task operations to the "ssc"/"task" ITaskService through the dispatch service,
 * passing caller-built parameter maps through unchanged and casting replies to maps. Task creation
 * runs only when the HR shared-service switch from BaseDataConfigUtil is on. The approve,
 * terminate and delete calls are each wrapped in a notSupported transaction handle, so the remote
 * call runs outside any caller transaction. A failure marks the handle for rollback and is
 * rethrown, and the handle is always closed.
 */
package kd.sihc.soefam.business.application.external.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sihc.soefam.common.utils.BaseDataConfigUtil;

public class SscTaskExternalService {

    /**
     * Returns at once when the switch is off. Otherwise it sends one request per bill id, so an
     * empty list sends nothing and a duplicate id is sent twice.
     */
    public static void createTask4HRNotActivity(String entityNumber,List<Long> billIds){
        boolean openHrSsc = BaseDataConfigUtil.getOpenHrSsc();
        if (!openHrSsc) {
            return;
        }
        for(Long billId:billIds){
            // A fresh map per bill, so each request carries only its own billId.
            Map<Object, Object> paramMap = new HashMap<>(16);
            paramMap.put("entityNumber", entityNumber);
            paramMap.put("billId", billId);
            // Every bill is sent with taskLevel 1 and sourceType "1".
            paramMap.put("taskLevel", 1);
            paramMap.put("sourceType", "1");
            DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService","createTask4HRNotActivity", new Object[]{paramMap});
        }
    }

    /**
     * Unlike the methods below, this call runs without a transaction handle, inside whatever
     * transaction the caller has open.
     */
    public static Map<String,Object> taskQueryByBillId (Map<String,Object> paramMap){
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskQueryByBillId", new Object[] {paramMap});
    }

    public static Map<String,Object> taskApproveByComplete (Map<String,Object> paramMap){
        // notSupported suspends the caller's transaction for the duration of the remote call.
        TXHandle handle = TX.notSupported("SscTaskExternalService.taskApproveByComplete");
        try {
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskApproveByComplete", new Object[] {paramMap});
        } catch (Throwable e) {
            // The handle is marked for rollback before rethrowing, so the caller still receives
            // the original Throwable.
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    public static Map<String,Object> taskApproveByTerminate (Map<String,Object> paramMap){
        TXHandle handle = TX.notSupported("SscTaskExternalService.taskApproveByTerminate");
        try {
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskApproveByTerminate", new Object[] {paramMap});
        } catch (Throwable e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    public static Map<String,Object> taskDeleteByTaskId (Map<String,Object> paramMap){
        TXHandle handle = TX.notSupported("SscTaskExternalService.taskDeleteByTaskId");
        try {
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskDeleteByTaskId", new Object[] {paramMap});
        } catch (Throwable e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }
}
