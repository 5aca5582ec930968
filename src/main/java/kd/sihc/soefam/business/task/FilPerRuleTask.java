/*
 * Works out which employees fall under the enabled management ranges with controlclass 1, and
 * hands both the matched and the unmatched people on for filing-person updates. execute chooses
 * one of three paths from the ruleType parameter: a save of given ranges, a submit for given
 * employees, or a scheduled pass over the newest records. Each path gathers primary position
 * records, job relations and cadre records, and passes them to matchDataAssemble. That method
 * tests every candidate against each range's cadre groups and then its special groups, and the
 * results go to afterMatchFilPerHandle. dispatchRuleTask is the caller side: it packs the same
 * parameters into a realtime job whose task class is this one.
 */
package kd.sihc.soefam.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sihc.soebs.business.infrastructure.client.IEmpCadreWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpJobRelWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.filingsperson.FilPerScopeApplicationService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.common.constants.dto.EmployeeMatchDTO;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 * 执行外事管理范围规则小任务
 */
public class FilPerRuleTask extends AbstractTask implements ManageOrgConstants {

    /**
     * Every entry point logs its inputs and result sizes through this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(FilPerRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The map holds the params written by dispatchRuleTask. Any ruleType other than "0" or
        // "2", a missing one included, falls through to the scheduled full pass.
        LOGGER.info("FilPerRuleTask.execute.map:{}", map);
        Object ruleType = map.get("ruleType");
        if ("0".equals(ruleType)) {
            //管理范围点保存规则，则执行保存规则
            Object manageOrgIds = map.get("manageOrgIds");
            // A "0" job without manageOrgIds does nothing. The value is cast unchecked, so it must
            // be the List of Long that dispatchRuleTask stores.
            if (manageOrgIds != null) {
                manageOrgSaveRule((List<Long>) manageOrgIds);
            }
        } else if ("2".equals(ruleType)) {
            //执行详情提交规则
            Object employeeIds = map.get("employeeIds");
            // A "2" job without employeeIds does nothing. The same unchecked cast applies.
            if (employeeIds != null) {
                filPerAuditRule((List<Long>) employeeIds);
            }
        } else {
            //其他情况执行定时任务规则
            manageOrgTaskRule();
        }
    }

    /**
     * 执行管理范围保存规则
     */
    public void manageOrgSaveRule(List<Long> manageOrgIds) {
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.manageOrgIds:{}", manageOrgIds);
        // An empty list returns before any query, so no matching or invalidation runs for it.
        if (manageOrgIds.size() == 0) {
            return;
        }
        // Only ranges among the given ids that are also enabled with controlclass 1 are loaded.
        // The other paths load every range that meets these two conditions.
        QFilter qFilter = new QFilter("id", "in", manageOrgIds);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("controlclass", "=", "1"));
        //查询管理范围
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(qFilter);
        //匹配行政组织
        DynamicObject[] adminOrgs = HrpiQueryServiceHelper.getAdminOrgByManOrgRanges(manOrgRangeList);
        // The admin orgs resolved from the saved ranges define the candidates: every primary
        // position holder in those orgs is checked, and later reported, whether or not any group
        // matches.
        List<Long> adminOrgIds = Arrays.stream(adminOrgs).map(adminOrg -> adminOrg.getLong("id")).collect(Collectors.toList());
        //查询行政组织下的主职人员
        DynamicObject[] primaryEmpPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryPrimaryEmpPosOrgRelByAdminOrgId(adminOrgIds, null);
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.primaryEmpPosOrgRels.length:{}", primaryEmpPosOrgRels.length);
        // employee.id keys the cadre lookup and the per-employee maps in matchDataAssemble. Job
        // relations are fetched by the employees' assignment.id instead.
        List<Long> employeeIds = Arrays.stream(primaryEmpPosOrgRels).map(empPosOrgRel -> empPosOrgRel.getLong("employee.id")).collect(Collectors.toList());
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.employeeIds:{}", employeeIds);
        //查询任职经历，根据任职人员Id查询
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
        // Employees are read again only to reach assignment.id, the key for the job-relation query
        // on the next line.
        List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
        DynamicObject[] empJobRels = IEmpJobRelWrapperService.getInstance().getEmpJobRelByAssignmentIds(assignmentIds, null);
        //查询任免经历
        DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(employeeIds);
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.empCadres.length:{}", empCadres.length);
        //匹配数据
        List<EmployeeMatchDTO> matchEmployeeMatchDTOS = matchDataAssemble(manOrgRangeList, primaryEmpPosOrgRels, empJobRels, empCadres);
        //收集所有匹配到的人员Id信息
        List<Long> allMatchPersonIds = Arrays.stream(primaryEmpPosOrgRels).map(primaryEmpPosOrgRel -> primaryEmpPosOrgRel.getLong("employee.globalperson.id")).collect(Collectors.toList());
        // allMatchPersonIds holds the global person ids of every candidate, not only of the
        // matches. hasDefinitePersons false tells the invalidation step that the candidates came
        // from a range save.
        afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, false);
    }

    /**
     * 执行定时任务规则，处理最新的主职、任职和任免数据
     */
    public void manageOrgTaskRule() {
        //查询重要事项管理范围
        QFilter qFilter = new QFilter("enable", "=", "1");
        // All enabled ranges with controlclass 1 are used, because each newest record is tested
        // against every range.
        qFilter.and(new QFilter("controlclass", "=", "1"));
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(qFilter);
        //查询当前时间最新的主职信息
        DynamicObject[] primaryEmpPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryNewlyPrimaryEmpPosOrgRelByCon(null, null);
        // A null result here reaches matchDataAssembleByEmpPosOrgRels as null and yields no
        // matches, but this log line dereferences the array first.
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.primaryEmpPosOrgRels.length:{}", primaryEmpPosOrgRels.length);
        //根据主职记录匹配人员数据
        List<EmployeeMatchDTO> matchEmployeeMatchDTOSByEmpPosOrgRels = matchDataAssembleByEmpPosOrgRels(manOrgRangeList, primaryEmpPosOrgRels);
        //查询当前时间最新的任职经历
        DynamicObject[] empJobRels = IEmpJobRelWrapperService.getInstance().queryNewlyEmpJobRelByCon(null, null);
        //根据任职经历匹配人员数据
        List<EmployeeMatchDTO> matchEmployeeMatchDTOSByEmpJobRes = matchDataAssembleByEmpJobRels(manOrgRangeList, empJobRels);
        //查询当前时间最新的任免经历
        DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().queryNewlyEmpCadreByCon(null, null);
        // Each of the three sources is expanded to full candidate data on its own, so one employee
        // can be matched up to three times before the deduplication below.
        List<EmployeeMatchDTO> matchEmployeeMatchDTOSByEmpCadres = matchDataAssembleByEmpCadres(manOrgRangeList, empCadres);
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.empCadres.length:{}", empCadres.length);
        // The order of the addAll calls decides priority. Primary-record matches come first, then
        // job-relation matches, then cadre matches, and only the first DTO per employee id
        // survives.
        List<EmployeeMatchDTO> matchEmployeeMatchDTOS = new ArrayList<>(10);
        matchEmployeeMatchDTOS.addAll(matchEmployeeMatchDTOSByEmpPosOrgRels);
        matchEmployeeMatchDTOS.addAll(matchEmployeeMatchDTOSByEmpJobRes);
        matchEmployeeMatchDTOS.addAll(matchEmployeeMatchDTOSByEmpCadres);
        //按人员去重，保留首次匹配的结果
        Map<Long, EmployeeMatchDTO> map = new HashMap<>();
        for (EmployeeMatchDTO dto : matchEmployeeMatchDTOS) {
            // putIfAbsent keeps the first DTO for each employee id. HashMap does not keep
            // insertion order, so the order of the rebuilt list is arbitrary.
            map.putIfAbsent(dto.getEmployee().getLong("id"), dto);
        }
        matchEmployeeMatchDTOS = new ArrayList<>(map.values());
        //收集所有匹配到的人员Id信息
        List<Long> allMatchPersonIds = Arrays.stream(primaryEmpPosOrgRels).map(primaryEmpPosOrgRel -> primaryEmpPosOrgRel.getLong("employee.globalperson.id")).collect(Collectors.toList());
        //添加查询到的所有人员ID
        allMatchPersonIds.addAll(Arrays.stream(empJobRels).map(empJobRel -> empJobRel.getLong("employee.globalperson.id")).collect(Collectors.toList()));
        // The person ids from the three sources can repeat. The list is passed on without removing
        // duplicates.
        allMatchPersonIds.addAll(Arrays.stream(empCadres).map(empCadre -> empCadre.getLong("employee.globalperson.id")).collect(Collectors.toList()));
        // hasDefinitePersons is true because the candidates are exactly the people found in the
        // newest records.
        afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, true);
    }

    /**
     * 根据主职记录数据，匹配数据
     */
    public List<EmployeeMatchDTO> matchDataAssembleByEmpPosOrgRels(DynamicObject[] manOrgRangeList, DynamicObject[] primaryEmpPosOrgRels) {
        // A null array yields an empty list. An empty array still calls the lookups, with empty id
        // lists.
        if (primaryEmpPosOrgRels != null) {
            List<Long> employeeIds = Arrays.stream(primaryEmpPosOrgRels).map(empPosOrgRel -> empPosOrgRel.getLong("employee.id")).collect(Collectors.toList());
            DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
            // Job relations are fetched by assignment, so the employees are re-read to get
            // assignment.id. Cadre records are fetched directly by employee id.
            List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
            //查询任职经历
            DynamicObject[] empJobRels = IEmpJobRelWrapperService.getInstance().getEmpJobRelByAssignmentIds(assignmentIds, null);
            DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(employeeIds);
            // The given primary records drive the loop in matchDataAssemble.
            return matchDataAssemble(manOrgRangeList, primaryEmpPosOrgRels, empJobRels, empCadres);
        }
        return Collections.emptyList();
    }

    /**
     * 根据任职经历数据，匹配数据
     */
    public List<EmployeeMatchDTO> matchDataAssembleByEmpJobRels(DynamicObject[] manOrgRangeList, DynamicObject[] empJobRels) {
        // Here the job relations are the trigger. All primary records of those employees are
        // fetched so each job relation can be paired with the employee's organisation, position
        // and job.
        if (empJobRels != null) {
            List<Long> employeeIds = Arrays.stream(empJobRels).map(empJobRel -> empJobRel.getLong("employee.id")).collect(Collectors.toList());
            DynamicObject[] primaryEmpPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryAllPrimaryEmpPosOrgRelByPrimaryEmpIds(employeeIds);
            DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(employeeIds);
            // matchDataAssemble loops over the fetched primary records, not over the job
            // relations. An employee with a job relation but no primary record therefore yields no
            // DTO.
            return matchDataAssemble(manOrgRangeList, primaryEmpPosOrgRels, empJobRels, empCadres);
        }
        return Collections.emptyList();
    }

    /**
     * 根据任免经历数据，匹配数据
     */
    public List<EmployeeMatchDTO> matchDataAssembleByEmpCadres(DynamicObject[] manOrgRangeList, DynamicObject[] empCadres) {
        // Here the cadre records are the trigger. Primary records and job relations are fetched
        // for the same employees.
        if (empCadres != null) {
            List<Long> employeeIds = Arrays.stream(empCadres).map(empCadre -> empCadre.getLong("employee.id")).collect(Collectors.toList());
            DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
            DynamicObject[] primaryEmpPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryAllPrimaryEmpPosOrgRelByPrimaryEmpIds(employeeIds);
            List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
            //查询任职经历
            DynamicObject[] empJobRels = IEmpJobRelWrapperService.getInstance().getEmpJobRelByAssignmentIds(assignmentIds, null);
            // The job relations come from assignments, not from the trigger records, so they cover
            // every assignment of these employees.
            return matchDataAssemble(manOrgRangeList, primaryEmpPosOrgRels, empJobRels, empCadres);
        }
        return Collections.emptyList();
    }

    /**
     * 执行管理范围详情提交规则
     */
    public void filPerAuditRule(List<Long> employeeIds) {
        // Handles submitted employees. Matching only runs for those with an on-job primary record.
        LOGGER.info("FilPerRuleTask.filPerAuditRule.employeeIds:{}", employeeIds);
        //查询重要事项管理范围
        QFilter qFilter = new QFilter("enable", "=", "1");
        // All enabled ranges with controlclass 1 are loaded, because a submitted employee may fall
        // under any of them.
        qFilter.and(new QFilter("controlclass", "=", "1"));
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(qFilter);
        //查询任职人员信息
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
        // On-job primary records and job relations are both looked up by these assignment ids.
        List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
        //查询当前时间的在职的主职信息
        DynamicObject[] primaryEmpPosOrgRels = IEmpposorgrelWrapperService.getInstance().queryOnJobPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
        LOGGER.info("FilPerRuleTask.filPerAuditRule.primaryEmpPosOrgRels.length:{}", primaryEmpPosOrgRels.length);
        // With no on-job primary record, afterMatchFilPerHandle is never called, so nothing is
        // invalidated or added for these employees.
        if (primaryEmpPosOrgRels.length > 0) {
            //查询任职经历
            DynamicObject[] empJobRels = IEmpJobRelWrapperService.getInstance().getEmpJobRelByAssignmentIds(assignmentIds, null);
            //查询任免经历
            DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(employeeIds);
            LOGGER.info("FilPerRuleTask.filPerAuditRule.empCadres.length:{}", empCadres.length);
            // Employees that lack an on-job primary record simply drop out here, since
            // matchDataAssemble loops over primary records.
            List<EmployeeMatchDTO> matchEmployeeMatchDTOS = matchDataAssemble(manOrgRangeList, primaryEmpPosOrgRels, empJobRels, empCadres);
            //收集所有匹配到的人员Id信息
            List<Long> allMatchPersonIds = Arrays.stream(primaryEmpPosOrgRels).map(primaryEmpPosOrgRel -> primaryEmpPosOrgRel.getLong("employee.globalperson.id")).collect(Collectors.toList());
            // hasDefinitePersons is true because the candidates are exactly the submitted
            // employees.
            afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, true);
        }
    }

    /**
     * 匹配到人员数据后的后续处理逻辑
     *
     * @param matchEmployeeMatchDTOS 匹配到的人员数据
     * @param allMatchPersonIds      查询到的所有人员ID
     * @param manOrgRangeList        管理范围集合
     * @param hasDefinitePersons     是否是确定的人，true是外事详情提交后的逻辑或者定时任务；false是管理范围点保存时，查询到所有人
     */
    public void afterMatchFilPerHandle(List<EmployeeMatchDTO> matchEmployeeMatchDTOS, List<Long> allMatchPersonIds, DynamicObject[] manOrgRangeList, boolean hasDefinitePersons) {
        //匹配到的人员集合
        List<Long> matchedPersonIdList = matchEmployeeMatchDTOS.stream().map(matchEmployeeMatchDTO -> matchEmployeeMatchDTO.getEmployee().getLong("globalperson.id")).collect(Collectors.toList());
        // matchedPersonIdList is built before the null check on employee below. Every DTO
        // therefore needs an employee, which matchDataAssemble provides, since it only creates
        // DTOs for records that carry one.
        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.matchedPersonIdList:{}", matchedPersonIdList);
        //匹配到的主职记录
        List<DynamicObject> empPosOrgRels = matchEmployeeMatchDTOS.stream()
                .map(matchEmployeeMatchDTO -> matchEmployeeMatchDTO.getPrimaryEmpPosOrgRel()).collect(Collectors.toList());
        // This map is keyed by global person id. When one person has several matched primary
        // records, the last in the list wins.
        Map<Long, DynamicObject> matchedEmpPosOrgRelMap = new HashMap<>(16);
        // paramMap is keyed by admin org id, so each org goes to getHrBuByBusinessType once
        // however many people it holds. Its value is always a one-element set of BIZ_TYPE.
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            paramMap.put(empPosOrgRel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            matchedEmpPosOrgRelMap.put(empPosOrgRel.getLong("employee.globalperson.id"), empPosOrgRel);
        }
        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.paramMap.size:{},paramMap:{}", paramMap.size(), paramMap);
        // resultList is passed unchanged to toAddFilPer.
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.resultList:{}", resultList);
        //匹配到人员与人员Id的映射
        Map<Long, Long> matchedEmployeeMap = new HashMap<>(16);
        // personRecPersonTypeMap receives the 1010 or 1020 that the group matchers stored in the
        // DTO.
        Map<Long, Long> personRecPersonTypeMap = new HashMap<>(16);
        // All three maps are keyed by global person id, so a later DTO for the same person
        // overwrites the employee id, type and manage org of an earlier one.
        Map<Long, DynamicObject> personManageOrgMap = new HashMap<>(16);
        // Fills the per-person maps for toAddFilPer. After the loop, toInvalidateFilPer first
        // receives the matched ids, all candidate ids, the ranges and the flag, and only then does
        // toAddFilPer run.
        for (EmployeeMatchDTO matchEmployeeMatchDTO : matchEmployeeMatchDTOS) {
            DynamicObject employee = matchEmployeeMatchDTO.getEmployee();
            // A DTO without an employee is skipped here, but it still sits in matchedPersonIdList
            // and empPosOrgRels above.
            if (employee == null) {
                continue;
            }
            Long globalPersonId = employee.getLong("globalperson.id");
            //人员对应的任职人员id
            matchedEmployeeMap.put(globalPersonId, employee.getLong("id"));
            //人员对应的类型，重要人员或特殊人员
            personRecPersonTypeMap.put(globalPersonId, matchEmployeeMatchDTO.getRecPersonType());
            //人员对应的管理组织
            personManageOrgMap.put(globalPersonId, matchEmployeeMatchDTO.getManOrgRange().getDynamicObject("manageorg"));
        }
        //处理本次未被管理范围匹配到的人员
        FilPerScopeApplicationService.toInvalidateFilPer(matchedPersonIdList, allMatchPersonIds, manOrgRangeList, hasDefinitePersons);
        //处理本次被管理范围匹配到的人员
        FilPerScopeApplicationService.toAddFilPer(matchedPersonIdList, matchedEmployeeMap, matchedEmpPosOrgRelMap, personRecPersonTypeMap, personManageOrgMap, resultList);
    }

    /**
     * 匹配重要事项管理范围数据
     *
     * @param manOrgRangeList    管理范围集合
     * @param primaryEmpPosOrgRels 主职记录，从该记录循环匹配
     * @param empJobRels         任职经历，需要进行map按人员分类
     * @param empCadres          任免经历，需要进行map按人员分类
     * @return 匹配到的人员数据
     */
    public List<EmployeeMatchDTO> matchDataAssemble(DynamicObject[] manOrgRangeList,
                                                    DynamicObject[] primaryEmpPosOrgRels,
                                                    DynamicObject[] empJobRels,
                                                    DynamicObject[] empCadres) {
        // Job relations are grouped per employee id so each primary record can try every job
        // relation of its employee. The three arrays must be non-null, because Arrays.stream and
        // the for-each dereference them.
        Map<Long, List<DynamicObject>> allEmpjobrelMap = Arrays.stream(empJobRels).collect(Collectors.groupingBy(empJobRel -> empJobRel.getLong("employee.id")));
        Map<Long, DynamicObject> allEmpCadreMap = new HashMap<>(16);
        // Only one cadre record is kept per employee. When several exist, the last one in the
        // array overwrites the earlier ones.
        for (DynamicObject empCadre : empCadres) {
            long employeeId = empCadre.getLong("employee.id");
            allEmpCadreMap.put(employeeId, empCadre);
        }
        List<EmployeeMatchDTO> matchEmployeeMatchDTOList = new ArrayList<>(10);
        int count = 0;
        // numberOfOnce is one percent of the primary record count, and a report fires each time
        // count reaches the next multiple of it. For 250 records it is 2.5, so reports fire at
        // count 3 (1%), 5 (2%), 8 (3%) and so on. Below 100 records, it fires on every record
        // after the first.
        double numberOfOnce = primaryEmpPosOrgRels.length / 100.0;
        int feedBackNumber = 1;
        // Records without an employee are skipped and do not advance count, yet the percentage
        // still divides by the full array length.
        for (DynamicObject primaryEmpPosOrgRel : primaryEmpPosOrgRels) {
            DynamicObject employee = primaryEmpPosOrgRel.getDynamicObject("employee");
            if (employee != null) {
                // A missing job-relation list sends the record to the else branch, which matches
                // without job level or grade.
                List<DynamicObject> empJobRelList = allEmpjobrelMap.get(employee.getLong("id"));
                DynamicObject empCadre = allEmpCadreMap.get(employee.getLong("id"));
                //主职记录的行政组织
                DynamicObject adminOrg = primaryEmpPosOrgRel.getDynamicObject("adminorg");
                if (empJobRelList != null) {
                    // Each job relation of the employee is tried with the same primary-record
                    // data. The first one that matches is kept and the rest are skipped, so a
                    // primary record yields at most one DTO.
                    for (DynamicObject empJobRel : empJobRelList) {
                        EmployeeMatchDTO employeeMatchDTO = new EmployeeMatchDTO();
                        employeeMatchDTO.setEmployee(employee);
                        employeeMatchDTO.setAdminOrg(adminOrg);
                        // Without a cadre record, the cadre type is null and iscadre is "false".
                        // That rules out every cadre group and satisfies the special groups'
                        // not-cadre condition.
                        employeeMatchDTO.setCadreType(empCadre == null ? null : empCadre.getDynamicObject("cadretype"));
                        employeeMatchDTO.setIsCadre(empCadre == null ? "false" : empCadre.getString("iscadre"));
                        employeeMatchDTO.setJob(primaryEmpPosOrgRel.getDynamicObject("job"));
                        employeeMatchDTO.setPosition(primaryEmpPosOrgRel.getDynamicObject("position"));
                        employeeMatchDTO.setPrimaryEmpPosOrgRel(primaryEmpPosOrgRel);
                        employeeMatchDTO.setJobLevel(empJobRel.getDynamicObject("joblevel"));
                        employeeMatchDTO.setJobGrade(empJobRel.getDynamicObject("jobgrade"));
                        // employeeMatchLogic writes the matched range and person type into the
                        // DTO, so only DTOs for which it returned true carry them.
                        boolean isMatch = employeeMatchLogic(employeeMatchDTO, manOrgRangeList);
                        if (isMatch) {
                            matchEmployeeMatchDTOList.add(employeeMatchDTO);
                            break;
                        }
                    }
                } else {
                    // This DTO has no job level or grade, so only groups that set both the level
                    // and the grade no-limit flags can match it.
                    EmployeeMatchDTO employeeMatchDTO = new EmployeeMatchDTO();
                    employeeMatchDTO.setEmployee(employee);
                    employeeMatchDTO.setAdminOrg(adminOrg);
                    employeeMatchDTO.setCadreType(empCadre == null ? null : empCadre.getDynamicObject("cadretype"));
                    employeeMatchDTO.setIsCadre(empCadre == null ? "false" : empCadre.getString("iscadre"));
                    employeeMatchDTO.setJob(primaryEmpPosOrgRel.getDynamicObject("job"));
                    employeeMatchDTO.setPosition(primaryEmpPosOrgRel.getDynamicObject("position"));
                    employeeMatchDTO.setPrimaryEmpPosOrgRel(primaryEmpPosOrgRel);
                    boolean isMatch = employeeMatchLogic(employeeMatchDTO, manOrgRangeList);
                    if (isMatch) {
                        matchEmployeeMatchDTOList.add(employeeMatchDTO);
                    }
                }
                //反馈进度
                if (count >= (numberOfOnce * feedBackNumber)) {
                    // feedbackProgress and checkIsStop are inherited from AbstractTask. In this
                    // file they are called only at these feedback points, between whole records.
                    feedbackProgress(100 * count / primaryEmpPosOrgRels.length, ResManager.loadKDString("开始执行", "FilPerRuleTask_1", "sihc-soefam-business"), null);
                    feedBackNumber++;
                    //检测停止消息
                    checkIsStop();
                }
                // count advances after the progress check, so the first record is always seen with
                // count 0 and never reports.
                count++;
            }
        }
        return matchEmployeeMatchDTOList;
    }

    /**
     * 人员匹配管理范围逻辑方法
     *
     * @param employeeMatchDTO 待匹配的人员数据
     * @param manOrgRangeList  管理范围集合
     */
    public boolean employeeMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject[] manOrgRangeList) {
        // Ranges are tried in array order, and within a range cadre groups come before special
        // groups. The first hit returns, and by then the matching method has already set the DTO's
        // range and person type.
        for (DynamicObject manOrgRange : manOrgRangeList) {
            //重要人员管理范围规则匹配
            boolean isCadreMatch = cadreGroupMatchLogic(employeeMatchDTO, manOrgRange);
            if (isCadreMatch) {
                return true;
            }
            //特殊人员匹配规则匹配
            boolean isSpecialMatch = specialGroupMatchLogic(employeeMatchDTO, manOrgRange);
            if (isSpecialMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重要事项匹配规则逻辑
     *
     * @param employeeMatchDTO 待匹配的人员数据
     * @param manOrgRange      管理范围
     */
    public boolean cadreGroupMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject manOrgRange) {
        // A group matches only when all five flags end true, and the first matching group of the
        // range wins. An empty cadreentry leaves the type, level, grade and cadre flags false, so
        // such a group never matches.
        DynamicObjectCollection cadreGroupEntry = manOrgRange.getDynamicObjectCollection("cadregroupentry");
        for (DynamicObject cadreGroup : cadreGroupEntry) {
            //规则匹配标志
            boolean isOrgMatch = false;
            boolean isCadreType = false;
            boolean isJobLevel = false;
            boolean isJobGrade = false;
            boolean isCadre = false;

            //1.判断行政组织规则
            DynamicObjectCollection cadreOrgEntry = cadreGroup.getDynamicObjectCollection("cadreorgentry");
            DynamicObject adminOrg = employeeMatchDTO.getAdminOrg();
            // A DTO without an admin org fails every group in this range.
            if (adminOrg == null) {
                //没有根据行政组织取匹配数据，该类型匹配组不匹配
            } else {
                // Any one org row is enough. An empty cadreorgentry means no org match, and
                // therefore no match for the group.
                for (DynamicObject cadreOrg : cadreOrgEntry) {
                    DynamicObject cadreAdmOrg = cadreOrg.getDynamicObject("cadreadmorg");
                    String cadreIncludeSub = cadreOrg.getString("cadreincludesub");
                    // With include-sub set, the row's structnumber must be one of the "!"-separated
                    // parts of the employee org's structlongnumber; for example "AB" is found in
                    // "X!AB!Y" but not in "XABY". Without it, the two org ids must be equal.
                    if ("true".equals(cadreIncludeSub)) {
                        String structLongNumber = adminOrg.getString("structlongnumber");
                        String structNumber = cadreAdmOrg.getString("structnumber");
                        if (Arrays.asList(structLongNumber.split("!")).contains(structNumber)) {
                            isOrgMatch = true;
                            break;
                        }
                    } else {
                        long adminOrgId = adminOrg.getLong("id");
                        long admOrgId = cadreAdmOrg.getLong("id");
                        if (adminOrgId == admOrgId) {
                            isOrgMatch = true;
                            break;
                        }
                    }
                }
            }

            //2.判断任免规则
            DynamicObjectCollection cadreEntry = cadreGroup.getDynamicObjectCollection("cadreentry");
            //规则二是一条列，所以直接取1条
            if (cadreEntry.size() > 0) {
                // Only the first cadreentry row is read, and any further rows are ignored.
                DynamicObjectCollection cadreCategorys = cadreEntry.get(0).getDynamicObjectCollection("cadrecategory");
                String cadreNoLimit = cadreEntry.get(0).getString("cadrenolimit");
                DynamicObject cadreType = employeeMatchDTO.getCadreType();
                // The null check comes before the no-limit flag, so an employee without a cadre
                // type fails even when cadrenolimit is "true". The level and grade checks below
                // test no-limit first.
                if (cadreType == null) {
                    //没有根据任免情况取到数据，该类型匹配组不匹配
                } else {
                    //不限制，则表示都匹配
                    if ("true".equals(cadreNoLimit)) {
                        isCadreType = true;
                    } else {
                        for (DynamicObject cadreCategory : cadreCategorys) {
                            // Each selected row's fbasedataid.id is compared with the id of the
                            // DTO's cadre type.
                            long cadreCategoryId = cadreCategory.getLong("fbasedataid.id");
                            long cadreTypeId = cadreType.getLong("id");
                            if (cadreCategoryId == cadreTypeId) {
                                isCadreType = true;
                                break;
                            }
                        }
                    }
                }
                DynamicObjectCollection cadreJobLevels = cadreEntry.get(0).getDynamicObjectCollection("cadrejoblevel");
                String cadreJobLevelNoLimit = cadreEntry.get(0).getString("cadrejoblevelnolimit");
                DynamicObject jobLevel = employeeMatchDTO.getJobLevel();
                // With no-limit set, the job level passes even when the DTO has none, as it does
                // for DTOs built without job relations.
                if ("true".equals(cadreJobLevelNoLimit)) {
                    isJobLevel = true;
                } else if (jobLevel == null) {
                    //没有根据任职经历获取到任免职级的数据，该类型匹配组不匹配
                } else {
                    for (DynamicObject cadreJobLevel : cadreJobLevels) {
                        long cadreJobLevelId = cadreJobLevel.getLong("fbasedataid.id");
                        long jobLevelId = jobLevel.getLong("id");
                        if (cadreJobLevelId == jobLevelId) {
                            isJobLevel = true;
                            break;
                        }
                    }
                }
                DynamicObjectCollection cadreJobGrades = cadreEntry.get(0).getDynamicObjectCollection("cadrejobgrade");
                String cadreJobGradeNoLimit = cadreEntry.get(0).getString("cadrejobgradenolimit");
                DynamicObject jobGrade = employeeMatchDTO.getJobGrade();
                // Works the same as the level check: no-limit passes regardless, otherwise the
                // grade id must be among the selected rows.
                if ("true".equals(cadreJobGradeNoLimit)) {
                    isJobGrade = true;
                } else if (jobGrade == null) {
                    //没有根据任职经历获取到任免职务级别的数据，该类型匹配组不匹配
                } else {
                    for (DynamicObject cadreJobGrade : cadreJobGrades) {
                        long cadreJobGradeId = cadreJobGrade.getLong("fbasedataid.id");
                        long jobGradeId = jobGrade.getLong("id");
                        if (cadreJobGradeId == jobGradeId) {
                            isJobGrade = true;
                            break;
                        }
                    }
                }
                // iscadre must be exactly the string "true". A DTO built without a cadre record
                // carries "false" and fails here.
                String isCadreName = employeeMatchDTO.getIsCadre();
                if ("true".equals(isCadreName)) {
                    isCadre = true;
                }
            }
            //3.如果最终标志都为true，则表示匹配成功，否则表示匹配失败
            if (!isOrgMatch || !isCadreType || !isJobLevel || !isJobGrade || !isCadre) {
                //不匹配则继续下一个匹配组
            } else {
                // On success the DTO records this range and type 1010, which
                // afterMatchFilPerHandle later reads per person.
                employeeMatchDTO.setManOrgRange(manOrgRange);
                employeeMatchDTO.setRecPersonType(1010L);
                return true;
            }
        }
        return false;
    }

    /**
     * 特殊事项匹配规则逻辑
     *
     * @param employeeMatchDTO 待匹配的人员数据
     * @param manOrgRange      管理范围
     */
    public boolean specialGroupMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject manOrgRange) {
        // Works the same way as the cadre groups, except for three rules: position or job replaces
        // cadre type, the employee must not be a cadre, and type 1020 is stored.
        DynamicObjectCollection specialGroupEntry = manOrgRange.getDynamicObjectCollection("specialgroupentry");
        for (DynamicObject specialGroup : specialGroupEntry) {
            //规则匹配标志
            boolean isOrgMatch = false;
            boolean isPositionType = false;
            boolean isJobLevel = false;
            boolean isJobGrade = false;
            boolean isNotCadre = false;
            //根据规则判断，获取全部的行政组织
            DynamicObjectCollection specialOrgEntry = specialGroup.getDynamicObjectCollection("specialorgentry");
            //一并参与判断的行政组织只要其中一条符合就算是true。
            DynamicObject adminOrg = employeeMatchDTO.getAdminOrg();
            // A DTO without an admin org fails every special group in this range.
            if (adminOrg == null) {
                //没有根据行政组织取匹配数据，该类型匹配组不匹配
            } else {
                for (DynamicObject specialOrg : specialOrgEntry) {
                    DynamicObject specialAdmOrg = specialOrg.getDynamicObject("specialadmorg");
                    String specialIncludeSub = specialOrg.getString("specialincludesub");
                    // Include-sub again looks for structnumber among the parts of
                    // structlongnumber. Otherwise the org ids must be equal.
                    if ("true".equals(specialIncludeSub)) {
                        String structLongNumber = adminOrg.getString("structlongnumber");
                        String structNumber = specialAdmOrg.getString("structnumber");
                        if (Arrays.asList(structLongNumber.split("!")).contains(structNumber)) {
                            isOrgMatch = true;
                            break;
                        }
                    } else {
                        long adminOrgId = adminOrg.getLong("id");
                        long admOrgId = specialAdmOrg.getLong("id");
                        if (adminOrgId == admOrgId) {
                            isOrgMatch = true;
                            break;
                        }
                    }
                }
            }
            DynamicObjectCollection specialEntry = specialGroup.getDynamicObjectCollection("specialentry");
            // Only the first specialentry row is read. An empty entry leaves the position, level,
            // grade and not-cadre flags false, so the group cannot match.
            if (specialEntry.size() > 0) {
                String specialPositionType = specialEntry.get(0).getString("positiontype");
                String positionTypeNoLimit = specialEntry.get(0).getString("positiontypenolimit");
                // positiontype chooses what is compared. With the no-limit flag any value passes,
                // "0" never passes, "1" compares position ids, "2" compares job ids, and any other
                // value fails.
                if ("true".equals(positionTypeNoLimit)) {
                    isPositionType = true;
                } else if ("0".equals(specialPositionType)) {
                    //默认情况下不算匹配成功
                } else if ("1".equals(specialPositionType)) {
                    //选的岗位，则判断岗位
                    DynamicObjectCollection specialPositions = specialEntry.get(0).getDynamicObjectCollection("position");
                    DynamicObject position = employeeMatchDTO.getPosition();
                    if (position == null) {
                        //没有岗位数据，匹配失败
                    } else {
                        for (DynamicObject specialPosition : specialPositions) {
                            long specialPositionId = specialPosition.getLong("fbasedataid.id");
                            long positionId = position.getLong("id");
                            if (specialPositionId == positionId) {
                                isPositionType = true;
                                break;
                            }
                        }
                    }
                } else if ("2".equals(specialPositionType)) {
                    //选的职位，则判断职位
                    DynamicObjectCollection specialJobs = specialEntry.get(0).getDynamicObjectCollection("job");
                    DynamicObject job = employeeMatchDTO.getJob();
                    if (job == null) {
                        //没有职位数据，匹配失败
                    } else {
                        for (DynamicObject specialJob : specialJobs) {
                            long specialJobId = specialJob.getLong("fbasedataid.id");
                            long jobId = job.getLong("id");
                            if (specialJobId == jobId) {
                                isPositionType = true;
                                break;
                            }
                        }
                    }
                }

                // No-limit is tested before null here, as in the cadre level check, so a DTO
                // without job relations can still pass.
                DynamicObjectCollection specialJobLevels = specialEntry.get(0).getDynamicObjectCollection("joblevel");
                String jobLevelNoLimit = specialEntry.get(0).getString("joblevelnolimit");
                DynamicObject jobLevel = employeeMatchDTO.getJobLevel();
                if ("true".equals(jobLevelNoLimit)) {
                    isJobLevel = true;
                } else if (jobLevel == null) {
                    //没有根据任职经历获取到任免职级的数据，该类型匹配组不匹配
                } else {
                    for (DynamicObject specialJobLevel : specialJobLevels) {
                        long specialJobLevelId = specialJobLevel.getLong("fbasedataid.id");
                        long jobLevelId = jobLevel.getLong("id");
                        if (specialJobLevelId == jobLevelId) {
                            isJobLevel = true;
                            break;
                        }
                    }
                }
                // Works the same as the level check: no-limit first, then null, then an id
                // comparison against the selected rows.
                DynamicObjectCollection specialJobGrades = specialEntry.get(0).getDynamicObjectCollection("jobgrade");
                String jobGradeNoLimit = specialEntry.get(0).getString("jobgradenolimit");
                DynamicObject jobGrade = employeeMatchDTO.getJobGrade();
                if ("true".equals(jobGradeNoLimit)) {
                    isJobGrade = true;
                } else if (jobGrade == null) {
                    //没有根据任职经历获取到任免职务级别的数据，该类型匹配组不匹配
                } else {
                    for (DynamicObject specialJobGrade : specialJobGrades) {
                        long specialJobGradeId = specialJobGrade.getLong("fbasedataid.id");
                        long jobGradeId = jobGrade.getLong("id");
                        if (specialJobGradeId == jobGradeId) {
                            isJobGrade = true;
                            break;
                        }
                    }
                }
                String isCadreName = employeeMatchDTO.getIsCadre();
                // The not-cadre flag needs exactly the string "false". A null or any other value
                // fails, so DTOs carrying "true" from a cadre record never match special groups.
                if ("false".equals(isCadreName)) {
                    isNotCadre = true;
                }
            }

            //3.如果最终标志都为true，则表示匹配成功，否则表示匹配失败
            if (!isOrgMatch || !isPositionType || !isJobLevel || !isJobGrade || !isNotCadre) {
                //存在匹配不满足的，直接跳至下个循环
            } else {
                // On success the DTO records this range and type 1020.
                employeeMatchDTO.setManOrgRange(manOrgRange);
                employeeMatchDTO.setRecPersonType(1020L);
                return true;
            }
        }
        return false;
    }

    /**
     * 分发外事管理范围规则执行任务
     */
    public void dispatchRuleTask(String ruleType, List<Long> manageOrgIds, List<Long> employeeIds, IFormView view) {
        // Builds and dispatches the job that execute later receives.
        LOGGER.info("FilPerRuleTask.dispatchRuleTask.ruleType:{},manageOrgIds:{},employeeIds:{}", ruleType, manageOrgIds, employeeIds);
        //构建后台任务
        JobInfo jobInfo = new JobInfo();
        // Language and user come from the current request context. getUserId must be numeric for
        // Long.parseLong.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("soefam");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(ResManager.loadKDString("执行外事管理范围规则", "FilPerRuleTask_0", "sihc-soefam-business"));
        jobInfo.setId(UUID.randomUUID().toString());
        // This string must name this class for the scheduler to call execute on it, so a rename or
        // move needs it changed too.
        jobInfo.setTaskClassname("kd.sihc.soefam.business.task.FilPerRuleTask");
        // The keys must match those read in execute. Null lists are stored as they are, and
        // execute then skips the "0" or "2" work.
        Map<String, Object> params = new HashMap<>(16);
        params.put("ruleType", ruleType);
        params.put("manageOrgIds", manageOrgIds);
        params.put("employeeIds", employeeIds);
        jobInfo.setParams(params);
        // A submit ("2") job is dispatched without a form and the view is not used. All other
        // types open a progress form fed by the feedbackProgress calls in matchDataAssemble.
        if ("2".equals(ruleType)) {
            //提交规则直接分发后台任务，不显示进度界面
            ScheduleServiceHelper.dispatch(jobInfo);
        } else {
            //其他规则显示进度界面
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("执行外事管理范围规则", "FilPerRuleTask_0", "sihc-soefam-business"));
            // The progress form lets the user move the job to the background or stop it. Stopping
            // is picked up by checkIsStop at the next feedback point.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            // Clicks on the progress form go to the class named here.
            jobFormInfo.setClickClassName("kd.sihc.soefam.business.task.FilPerRuleClickTask");
            JobForm.dispatch(jobFormInfo, view);
        }
    }
}
