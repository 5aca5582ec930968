/*
 * Builds, moves and updates filing-person records for employees and for the audit, ignore and
 * exit-ignore actions. saveFilPersonInfo is the main path. It gathers employee data, each
 * employee's primary position-organization relation, work-scope results from an external call, and
 * active cadre ids. It then builds one record per employee through FilPerScopeApplicationService
 * and saves them together. The other methods load records or receive them, set fields on them and
 * pass them to FilPersonService to update or delete. The three services in static fields are
 * fetched once from ServiceFactory and shared by every call.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.filingsperson.FilPersonService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;

public class FilPersonApplicationService implements FilPersonConstants {

    private static final Log LOG = LogFactory.getLog(FilPersonApplicationService.class);
    private static final FilPersonService FIL_PERSON_SERVICE = ServiceFactory.getService(FilPersonService.class);
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);
    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

    /**
     * Every id in employeeIds needs an entry in empIdAndTypeId and a row in employeeMap; a missing
     * one makes the loop throw NullPointerException.
     */
    public void saveFilPersonInfo(List<Long> employeeIds, Map<Long, Map<Long, Long>> empIdAndTypeId) {
        Map<Long, DynamicObject> employeeMap = IEmployeeWrapperService.getInstance().queryEmployeeByIds(employeeIds, null);
        Map<Long, DynamicObject> matchEmpPosOrgRelMap = new HashMap<>(16);// 将返回结果用于匹配用户
        // Keyed by admin org id, each value holding only the single business type;
        // assemblyPerParam fills it together with matchEmpPosOrgRelMap.
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        //组装获取干部工作范围接口参数
        assemblyPerParam(employeeIds, matchEmpPosOrgRelMap, paramMap);
        //查询干部工作范围数据
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        List<DynamicObject> filingPerInfo = new ArrayList<>(employeeIds.size());
        //查询干部是否生效
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByEmployeeIdsEffect(employeeIds)).
                filter(dy -> "1".equals(dy.getString("businessstatus")))
                .collect(Collectors.toList());
        Map<Long, Long> cadreMap = new HashMap<>(0);
        // If an employee has several kept records, the last one in the array overwrites the
        // earlier ones.
        for (DynamicObject cadreInfo : cadreInfoList) {
            cadreMap.put(cadreInfo.getLong("employee.id"), cadreInfo.getLong("id"));
        }
        LOG.info("FilPersonApplicationService.saveFilPersonInfo cadreMap : {}", cadreMap);
        // Only the first returned row's manage org is used; with no rows the id stays 0 and is
        // still passed to initManageOrg.
        DynamicObject[] onBusManageOrg = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
        long onBusManageOrgId = 0;
        if (onBusManageOrg.length > 0) {
            onBusManageOrgId = onBusManageOrg[0].getLong("manageorg.id");
        }
        for (Long employeeId : employeeIds) {
            Map<Long, Long> dataMap = empIdAndTypeId.get(employeeId);
            Long recPersonTypeId = 0L;
            Long managerOrgId = 0L;

            // Only the last entry of the inner map counts; for example, {5 -> 100} gives person
            // type 5 and manager org 100. An empty map leaves both at 0.
            for (Map.Entry<Long, Long> entry : dataMap.entrySet()) {
                recPersonTypeId = entry.getKey();
                managerOrgId = entry.getValue();
            }

            DynamicObject employeeObj = employeeMap.get(employeeId);
            long globalPersonId = employeeObj.getLong("globalperson.id");
            DynamicObject filingPerDynObj = FilPerScopeApplicationService.buildFilingPerInfoDynObj(employeeId, recPersonTypeId, "1", globalPersonId);
            filingPerDynObj.set("name", employeeObj.getString("name"));
            filingPerDynObj.set("number", employeeObj.getString("empnumber"));
            // Both values may be null, for no active cadre or no primary relation, and are passed
            // on as they are.
            Long cadreId = cadreMap.get(employeeId);
            DynamicObject empPosOrgRel = matchEmpPosOrgRelMap.get(employeeId);
            FilPerScopeApplicationService.initWorkExperience(filingPerDynObj, cadreId, empPosOrgRel, resultList);
            FilPerScopeApplicationService.initManageOrg(filingPerDynObj, onBusManageOrgId, managerOrgId);
            filingPerInfo.add(filingPerDynObj);
        }
        // All built records go to the service in one save call.
        FIL_PERSON_SERVICE.savePersonInfo(filingPerInfo.toArray(new DynamicObject[0]));
    }

    /**
     * Loads the records by id, sets listtype to "2" on each and saves them all in one call.
     */
    public void savePenFilPersonInfo(List<Long> filPerIds) {
        DynamicObject[] filPersonInfos = FIL_PERSON_QUERY_SERVICE.getFilPersonInfos(filPerIds);
        for (DynamicObject filPerDynObj : filPersonInfos) {
            filPerDynObj.set("listtype", "2");
        }
        FIL_PERSON_SERVICE.savePersonInfo(filPersonInfos);
    }

    /**
     * Fills the two caller-owned maps instead of returning a value. Employees reach their
     * relations through their assignment ids, and several relations under one admin org collapse
     * into a single paramMap key.
     */
    private void assemblyPerParam(List<Long> employeeIds, Map<Long, DynamicObject> matchEmpPosOrgRelMap, Map<Long, Set<Long>> paramMap) {
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
        List<Long> assignmentIds = Arrays.stream(employeeDos)
                .map(emp -> emp.getLong("assignment.id"))
                .collect(Collectors.toList());
        DynamicObject[] empPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            paramMap.put(empPosOrgRel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            matchEmpPosOrgRelMap.put(empPosOrgRel.getLong("employee.id"), empPosOrgRel);
        }
    }

    /**
     * Each loaded record is compared with every row of the form's entry entity, so the cost is
     * records times rows. A record with no matching row keeps its person type. When several rows
     * match, the last row's modrecpersontype wins.
     */
    public void updatePersonInfos(IFormView view, List<Long> perIds) {
        DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getFilPersonInfos(perIds);
        DynamicObjectCollection entityColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject filPer : filPersonInfo) {
            for (DynamicObject entity : entityColl) {
                // getLong returns a primitive long, so == compares the id values and not object
                // references.
                if (filPer.getLong("id") == entity.getLong("filperson.id")) {
                    filPer.set("recpersontype", entity.get("modrecpersontype"));
                }
            }
        }
        FIL_PERSON_SERVICE.updatePersonInfos(filPersonInfo);
    }

    /**
     * Only records with an empty filingstatus are reset to listtype "0", active status, today's
     * in-scope date and the unregistered filing status. Records that already have a status are
     * neither changed nor saved.
     */
    public void updateConFilPersonStatusForAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> filPersonList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            String filingStatus = dynamicObject.getString("filingstatus");
            if (HRStringUtils.isEmpty(filingStatus)) {
                dynamicObject.set("listtype", "0");
                dynamicObject.set("effstatus", "1");
                dynamicObject.set("iregscopedate", new Date());
                dynamicObject.set("status", "C");
                dynamicObject.set("filingstatus", FilingStatusEnum.UNREGISTERED.code);
                filPersonList.add(dynamicObject);
            }
        }
        // Skips the service call when no record qualified.
        if (!filPersonList.isEmpty()) {
            FIL_PERSON_SERVICE.updatePersonInfos(filPersonList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The given records are deleted by id rather than updated; empty input makes no call.
     */
    public void updateFilPersonStatusForIgnore(DynamicObject[] dataEntities) {
        List<Long> filPersonIds = Arrays.stream(dataEntities).map(filPer -> filPer.getLong("id")).collect(Collectors.toList());
        if (!filPersonIds.isEmpty()) {
            FIL_PERSON_SERVICE.delPersonInfos(filPersonIds.toArray(new Object[0]));
        }
    }

    /**
     * Every given record gets listtype "0" and all are saved, with no filter on their current
     * state.
     */
    public void updateFilPersonStatusForExitIgnore(DynamicObject[] dataEntities) {
        for (DynamicObject dynObj : dataEntities) {
            dynObj.set("listtype", "0");
        }
        FIL_PERSON_SERVICE.updatePersonInfos(dataEntities);
    }

    /**
     * Every record leaves its list and becomes inactive. A recorded filing status moves to
     * pending-termination filing, and any other status is cleared. The out-of-scope date is set to
     * now, and indexfield receives a copy of the record id.
     */
    public void updatePenFilPersonStatusForAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> filPersonList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("listtype", null);
            dynamicObject.set("effstatus", "0");
            if (dynamicObject.get("filingstatus") != null && FilingStatusEnum.RECORDED.code.equals(dynamicObject.get("filingstatus"))) {
                dynamicObject.set("filingstatus", FilingStatusEnum.PEND_TERM_FILING.code);
            } else {
                dynamicObject.set("filingstatus", null);
            }
            dynamicObject.set("oregscopedate", new Date());
            dynamicObject.set("indexfield", dynamicObject.getLong("id"));
            filPersonList.add(dynamicObject);
        }
        // The list is empty only when dataEntities is empty, because every record is added.
        if (!filPersonList.isEmpty()) {
            FIL_PERSON_SERVICE.updatePersonInfos(filPersonList.toArray(new DynamicObject[0]));
        }
    }
}
