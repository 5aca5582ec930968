/*
 * Checks and then fills in rows of imported filing-person data. getValidateMsgMap fetches
 * employees, on-job ids, existing filing persons and foreign-affairs management units for the
 * whole batch at once, then calls mapValidate once per row to collect that row's error text.
 * doSave makes similar batch lookups (primary employees, cadre records, assignments,
 * position-organization relations, HR business units, person types), then calls doMapSave once per
 * row to write resolved ids, names and fixed status values into the same objects. initCertificate
 * takes the effective rows, looks them up again by id and starts their certificates, so the rows
 * must already be stored under those ids.
 */
package kd.sihc.soefam.business.domain.init;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.infrastructure.client.IAssignmentWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.queryservice.RecPersonTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

public class FilPerInitDataService implements ManageOrgConstants {

    private static final Log LOG = LogFactory.getLog(FilPerInitDataService.class);

    /**
     * Service references live in static fields, so they are set up once when the class loads and
     * every instance shares them.
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);

    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);

    private static final ManageOrgRangeQueryService MANAGE_ORG_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = new FilPersonQueryService();

    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);

    /**
     * Builds one error message per row, keyed by the row's id. An empty string means the row
     * passed every check. Every lookup is done once for the whole array, so the cost does not grow
     * with one remote call per row.
     */
    public Map<Long, String> getValidateMsgMap(ExtendedDataEntity[] dataEntitys) {

        Map<Long, String> msgMap = new HashMap<>();

        // 记录人员编码和人员姓名
        List<String> personNumber =
                Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getDataEntity().getString("personnumber"))
                        .collect(Collectors.toList());
        List<String> personName =
                Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getDataEntity().getString("personname"))
                        .collect(Collectors.toList());
        // 外事管理单位名称数组
        List<String> manageOrgNameList =
                Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getDataEntity().getString("primanageorg.name"))
                        .collect(Collectors.toList());

        // 根据人员编码查询在任职人员信息
        DynamicObject[] employeeInfo = getEmployeeInfoByNameAndNumber(personNumber, personName);

        // Holds ids of every employee that matched the number filter and the name filter,
        // including pairs that do not belong together; mapValidate later matches number and name
        // exactly.
        List<Long> employeeIds =
                Arrays.stream(employeeInfo).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        LOG.info("FilPerInitDataService.getValidateMsgMap.employeeIds:{}", employeeIds);

        // 外事管理单位
        DynamicObject[] manageOrgArray = MANAGE_ORG_QUERY_SERVICE.getManageOrgNameInfos("1",
                manageOrgNameList);
        // 根据人员id 找到所有 在职的人员信息
        List<Long> onJobEmployeeIds = IEmployeeWrapperService.getInstance().getOnJobByEmployeeIds(employeeIds);

        // 已存在 的注销 待注销 和 不通过 的人员
        DynamicObject[] notEffectFilPers = FILPERSONMG_DOMAIN_SERVICE.getNotEffectFilPerByPersonNumber(personNumber);

        // Every row gets an entry in msgMap, including rows whose person is not found, because the
        // date, status and management-unit checks run anyway.
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            mapValidate(dataEntity.getDataEntity(), employeeInfo, onJobEmployeeIds, notEffectFilPers, manageOrgArray,
                    msgMap);
        }

        return msgMap;
    }

    /**
     * Appends one message for each failed rule to a single StringBuilder, so one row can report
     * several problems at once. The person checks run first, then the effective-status and date
     * rules, then the management unit and the filing date.
     */
    public void mapValidate(DynamicObject dataEntity, DynamicObject[] employees, List<Long> onJobEmployeeIds,
                               DynamicObject[] notEffectFilPers, DynamicObject[] manageOrgArray, Map<Long, String> msgMap) {
        StringBuilder msg = new StringBuilder();

        String number = dataEntity.getString("personnumber");
        String name = dataEntity.getString("personname");
        String manageOrgName = dataEntity.getString("primanageorg.name");

        // 判断人员是否存在
        List<DynamicObject> personExistList = isPersonExist(employees, number, name);
        // When no employee matches both number and name, all person-based checks are skipped, and
        // only the field-format checks that follow still apply.
        if (personExistList.isEmpty()) {
            msg.append(
                    ResManager.loadKDString("人员不存在。", "FilPerInitDataService_0",
                            "sihc-soefam-business", new Object[0]));
        } else {
            // 根据在职人员判断人员是否离职
            DynamicObject  employeeDo = null;
            // The loop does not stop at the first on-job match, so if several matched employees
            // are on the job, the last one wins.
            for (DynamicObject personExist : personExistList) {
                if (onJobEmployeeIds.contains(personExist.getLong("id"))) {
                    employeeDo = personExist;
                }
            }
            // The primary-employee check only runs for a person who is on the job; someone who has
            // left gets only the "left" message.
            if (employeeDo == null) {
                msg.append(ResManager.loadKDString("人员已离职。", "FilPerInitDataService_5", "sihc-soefam-business", new Object[0]));
            } else if (!employeeDo.getBoolean("isprimary")) {
                msg.append(ResManager.loadKDString("只能对主员工进行备案。", "FilPerInitDataService_14", "sihc-soefam-business", new Object[0]));
            }
            // 判断是否存在待进入和已生效的备案人员
            Long globalPersonId = personExistList.get(0).getLong("globalperson.id");
            // 已存在 的注销 待注销 和 不通过 的人员 的全局人员id
            List<Long> notEffectGlobalPersonIds =
                    Arrays.stream(notEffectFilPers).map(dynamicObject -> dynamicObject.getLong("globalperson.id"))
                            .collect(Collectors.toList());
            // Any existing filing record for the same global person blocks the import, whatever
            // its list type.
            if (notEffectGlobalPersonIds.contains(globalPersonId)) {
                msg.append(ResManager.loadKDString("该员工已存在备案人员数据，请检查数据。", "FilPerInitDataService_12", "sihc-soefam-business", new Object[0]));
            }
            // 判断是否存在待生效名单信息
            DynamicObject[] toEffectFilPers = Arrays.stream(notEffectFilPers).filter(dynamicObject -> dynamicObject.getString("listtype").equals("1")).toArray(DynamicObject[]::new);
            boolean toEffectFilPerExist = isToEffectFilPerExist(toEffectFilPers, number, name);
            if (toEffectFilPerExist) {
                msg.append(
                        ResManager.loadKDString("人员已在待进入名单管理。", "FilPerInitDataService_13",
                                "sihc-soefam-business", new Object[0]));
            } else { // 判断是否存在已生效的人员
                // Runs only when no listtype "1" record matched. It scans all existing records, so
                // it can only be true for a record with another list type. For example, a record
                // with listtype "0" and the same number and name gives the "already effective"
                // message.
                boolean notEffectFilPerExist = isNotEffectFilPerExist(notEffectFilPers,
                        dataEntity, number, name);
                if (notEffectFilPerExist) {
                    msg.append(
                            ResManager.loadKDString("已存在已生效的备案人员。",
                                    "FilPerInitDataService_1", "sihc-soefam-business", new Object[0]));
                }
            }
        }
        // effstatus 生效状态 1 ，iregscopedate 进入备案人员日期
        String effStatus = dataEntity.getString("effstatus");
        Date iRegScopeDate = dataEntity.getDate("iregscopedate");
        // Effective status "1" needs an entry date; any other status, null included, needs the
        // date to be empty.
        if (("1").equals(effStatus)) {
            if (iRegScopeDate == null) {
                msg.append(ResManager.loadKDString("请填写进入备案人员日期。", "FilPerInitDataService_6",
                        "sihc-soefam-business", new Object[0]));
            }
        } else {
            if (iRegScopeDate != null) {
                msg.append(ResManager.loadKDString("进入备案人员日期应为空。", "FilPerInitDataService_7", "sihc-soefam-business", new Object[0]));
            }
        }
        // filingstatus 如果生效状态为生效 则备案状态必须为已备案或未备案，如果生效状态为未生效 则备案状态必须为空
        String filingstatus = dataEntity.getString("filingstatus");
        // With status "1", filingstatus must be "A" or "B"; otherwise it must be empty. For
        // example, status "0" with filingstatus "A" gives the "should be empty" message.
        if (("1").equals(effStatus)) {
            if (!("A").equals(filingstatus) && !("B").equals(filingstatus)) {
                msg.append(ResManager.loadKDString("备案状态应为未备案或已备案。", "FilPerInitDataService_2", "sihc-soefam-business", new Object[0]));
            }
        } else {
            if (HRStringUtils.isNotEmpty(filingstatus)) {
                msg.append(ResManager.loadKDString("备案状态应为空。", "FilPerInitDataService_3", "sihc-soefam-business", new Object[0]));
            }
        }
        // 外事管理单位
        boolean manageOrgExist = isManageOrgExist(manageOrgName, manageOrgArray);
        // The unit must match by name and be enabled. A row with an empty unit name gets the
        // message too.
        if (!manageOrgExist) {
            msg.append(
                    ResManager.loadKDString("外事管理单位“%s”不可用。",
                            "FilPerInitDataService_9", "sihc-soefam-business", new Object[] { manageOrgName }));
        }
        // 备案日期
        Date regdate = dataEntity.getDate("regdate");
        // Only filingstatus "B" needs a filing date, and every other value needs it empty. For
        // example, status "1", filingstatus "A" and a regdate present gives "备案日期应为空。".
        if (("B").equals(filingstatus)) {
            if (regdate == null) {
                msg.append(ResManager.loadKDString("请填写备案日期。", "FilPerInitDataService_10", "sihc-soefam-business", new Object[0]));
            }
        } else {
            if (regdate != null) {
                msg.append(ResManager.loadKDString("备案日期应为空。", "FilPerInitDataService_11", "sihc-soefam-business", new Object[0]));
            }
        }

        // If two rows share an id, the later row's message replaces the earlier one.
        Long filPersonId = dataEntity.getLong("id");
        msgMap.put(filPersonId, msg.toString());

    }

    /**
     * The two IN filters are separate, so the result can pair any listed number with any listed
     * name; callers match both fields per row.
     */
    private DynamicObject[] getEmployeeInfoByNameAndNumber(List<String> empNumber, List<String> name) {
        QFilter filter = new QFilter("empnumber", "in", empNumber);
        filter.and(new QFilter("name", "in", name));
        return IEmployeeWrapperService.getInstance()
                .queryCurrentEmployeeByQFilter(filter);
    }

    /**
     * Same filter as the method above, but sent to the primary-employee query, so doSave only
     * enriches rows from primary employees.
     */
    private DynamicObject[] getPrimaryEmployeeInfoByNameAndNumber(List<String> empNumber, List<String> name) {
        QFilter filter = new QFilter("empnumber", "in", empNumber);
        filter.and(new QFilter("name", "in", name));
        return IEmployeeWrapperService.getInstance()
                .queryPrimaryEmployeeByQFilter(filter);
    }

    /**
     * Does not persist anything itself. It changes each passed object in place through doMapSave,
     * so callers save the array afterwards. Rows whose person cannot be matched are logged and
     * left unchanged.
     */
    public void doSave(DynamicObject[] dataEntitys) {
        // 记录人员编码和人员姓名
        List<String> personNumber =
                Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getString("personnumber"))
                        .collect(Collectors.toList());
        List<String> personName =
                Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getString("personname"))
                        .collect(Collectors.toList());

        // Unlike validation, the lookup here uses primary employees, so a row whose person matches
        // only as a non-primary employee is later skipped in doMapSave.
        DynamicObject[] employeeInfo = getPrimaryEmployeeInfoByNameAndNumber(personNumber,personName);

        List<Long> employeeIds =
                Arrays.stream(employeeInfo).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

        // Global person ids are the join key for cadre records, which are fetched by global person
        // and not by employee.
        List<Long> globalPersonIds =
                Arrays.stream(employeeInfo).map(dynamicObject -> dynamicObject.getLong("globalperson.id")).collect(Collectors.toList());
        LOG.info("FilPerInitDataService.doSave.employeeIds:{}",employeeIds);
        // 人员id 和干部 id的对应关系
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByGlobalPersonIds(globalPersonIds)).filter(dy -> "1".equals(dy.getString("businessstatus"))).collect(Collectors.toList());

        // Only cadre records with businessstatus "1" are kept. If one global person has several,
        // the last one put wins.
        Map<Long,Long> cadreMap = new HashMap<>(10);
        for (DynamicObject cadreInfo : cadreInfoList) {
            cadreMap.put(cadreInfo.getLong("employee.globalperson.id"),cadreInfo.getLong("id"));
        }

        // 根据人员ids 查询 任职记录ids
        DynamicObject[] assignmentMags =
                IAssignmentWrapperService.getInstance().queryAssignmentMagsByEmployeeIds(employeeIds, null);
        // 人员id 和任职记录的对应关系
        Map<Long, List<DynamicObject>> assignmentMagsMap = Arrays.stream(assignmentMags).collect(Collectors.groupingBy(assignmentMag -> assignmentMag.getLong("employee.id")));
        // 根据人员ids 查询 人员岗位组织关系信息
        DynamicObject[] allEmpPosOrgRels =
                IEmpposorgrelWrapperService.getInstance().queryAllPrimaryEmpPosOrgRelByPrimaryEmpIds(employeeIds);

        // Grouped by assignment id; doMapSave looks these lists up with the primaryassignment.id
        // of the assignment record that covers the filing date.
        Map<Long, List<DynamicObject>> allEmpPosOrgRelsMap = Arrays.stream(allEmpPosOrgRels).collect(Collectors.groupingBy(allEmpPosOrgRel -> allEmpPosOrgRel.getLong("assignment.id")));

        // 根据人员ids 查询人员信息
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance()
                .queryEmployeesByIds(employeeIds, null);

        // Each employee's assignment id is read from the employee record, so the on-job query
        // below is keyed by assignment and not by employee.
        List<Long> assignmentIds =
                Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());

        // 根据主任职记录ID，生效状态(生效),业务状态(在职)查询人员岗位组织关系信息
        DynamicObject[] onJobEmpPosOrgRels =
                IEmpposorgrelWrapperService.getInstance().queryOnJobPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);

        // Collectors.toMap throws IllegalStateException when two relations share an employee id,
        // so this step needs at most one on-job relation per employee.
        Map<Long, DynamicObject> onJobEmpPosOrgRelsMap = Arrays.stream(onJobEmpPosOrgRels).collect(
                        Collectors.toMap(empPosOrgRel -> empPosOrgRel.getLong("employee.id"), empPosOrgRel -> empPosOrgRel));
        // 外事管理范围 2.0 查询出 新的 外事管理范围
        DynamicObject[] onBusManageOrgInfo = MANAGE_ORG_QUERY_SERVICE
                .getOnBusManageOrgInfo("0", null);

        // Maps every on-job admin org to the same single business type. An admin org shared by
        // several employees collapses into one key.
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        for (DynamicObject empposorgrel : onJobEmpPosOrgRels) {
            paramMap.put(empposorgrel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
        }
        LOG.info("FilPerInitDataService.doSave.onJobEmpPosOrgRelsMap.size : {}",onJobEmpPosOrgRelsMap.size());
        LOG.info("FilPerInitDataService.doSave.paramMap:{}",paramMap);
        // Each result map carries "adminOrgId" and "hrBuId", which doMapSave reads to find the
        // business unit for an employee's admin org.
        List<Map<String, Long>> resultList =
                HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        LOG.info("FilPerInitDataService.doSave.resultList:{}",resultList);

        // 人员类别
        DynamicObject[] recPersonTypes = RecPersonTypeQueryService.getAllRecPersonType();

        // The same batch lookups are passed to every row, so each row costs only in-memory
        // matching.
        for (DynamicObject dataEntity : dataEntitys) {
            // map 的方式充实数据
            doMapSave(dataEntity, employeeInfo, onJobEmpPosOrgRelsMap,cadreMap,resultList,recPersonTypes,assignmentMagsMap,allEmpPosOrgRelsMap,onBusManageOrgInfo);
        }
    }

    /**
     * 为生效的备案人员初始化证照
     * @param effectFilPers 备案人员
     */
    public void initCertificate(DynamicObject[] effectFilPers) {

        // 根据生效状态过滤只有生效的备案人员
        List<Long> filPersonIds =
                Arrays.stream(effectFilPers).filter(effectFilPer -> "1".equals(effectFilPer.getString("effstatus")))
                        .map(effectFilPer -> effectFilPer.getLong("id")).collect(Collectors.toList());

        // Reads the rows again by id instead of using the passed objects, so it sees what was
        // stored, not fields that exist only in memory.
        DynamicObject[] filPersons = FIL_PERSON_QUERY_SERVICE.getFilPersonByIds(filPersonIds);

        CERTIFICATE_APPLICATION_SERVICE.initCertificate("enable", filPersons);

    }
    
    /**
     * Fills one row using the batch lookups from doSave. It sets ids for the global person,
     * employee, cadre file, management units, admin org and business unit, and names for company,
     * department, job and position as of the filing date. It then sets fixed entry, status, list
     * and audit values.
     */
    public void doMapSave(DynamicObject dataEntity, DynamicObject[] employeeInfo, Map<Long, DynamicObject> empposorgrelMap
                            ,Map<Long,Long> cadreMap, List<Map<String, Long>> resultList, DynamicObject[] recPersonTypes
                            ,Map<Long, List<DynamicObject>> assignmentMagsMap, Map<Long, List<DynamicObject>> allEmpPosOrgRelsMap
                            , DynamicObject[] onBusManageOrgInfo) {

        String number = dataEntity.getString("personnumber");
        String name = dataEntity.getString("personname");

        // 通过姓名+工号确定人员
        DynamicObject personExist = isPersonEmpPosOrgRelExist(employeeInfo, number, name);

        // A row without a matching primary employee is left as imported; only a log line records
        // the skip.
        if (personExist == null) {
            LOG.error("FilPerInitDataService.save personExist is null , number:{} , name:{}",number,name);
            return;
        }

        /***  将数据转成DynamicObject 开始 ***/
        dataEntity.set("number", personExist.getString("empnumber"));
        dataEntity.set("name", personExist.getString("name"));

        // The global person id is also the cadre-map key and, further down, the index field value.
        Long globalPersonId = personExist.getLong("globalperson.id");
        dataEntity.set("globalperson", globalPersonId);
        Long employeeId = personExist.getLong("id");
        dataEntity.set("employee", employeeId);

        // A missing or non-positive cadre id leaves cadrefile and iscadre as they are.
        Long cadreId = cadreMap.get(globalPersonId);
        if (cadreId != null && cadreId > 0L) {
            dataEntity.set("cadrefile", cadreId);
            dataEntity.set("iscadre", 1);
        }
        // Positions 0 and 1 are written right after addNew, so this assumes the collection starts
        // empty; otherwise the new rows would not be the ones set.
        DynamicObjectCollection manageOrgs = dataEntity.getDynamicObjectCollection("manageorg");
        // 如果存在外事管理范围2.0则新增两条数据，否则新增一条数据
        if(onBusManageOrgInfo.length!=0){
            // When a management scope 2.0 record exists, only the first one is used, and it goes
            // before the row's own primary unit.
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid",onBusManageOrgInfo[0].getDynamicObject("manageorg"));
            manageOrgs.addNew();
            manageOrgs.get(1).set("fbasedataid",dataEntity.get("primanageorg.id"));
        }else{
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid",dataEntity.get("primanageorg.id"));
        }

        dataEntity.set("indexfield", globalPersonId);
        // 通过人员ID 查询 任职机构 ，任职机构集团
        DynamicObject empPosOrgRel = empposorgrelMap.get(employeeId);
        // Without an on-job relation, the row gets no empposorgrel, admorg or org.
        if (empPosOrgRel != null) {
            // 人员所属岗位组织关系
            dataEntity.set("empposorgrel", empPosOrgRel.getLong("id"));
            long adminOrgId = empPosOrgRel.getLong("adminorg.id");
            // 人员岗位任职机构
            dataEntity.set("admorg", adminOrgId);
            LOG.info("FilPerInitDataService.save.adminOrgId:{}",adminOrgId);
            LOG.info("FilPerInitDataService.save.resultList:{}",resultList);
            // 人员岗位任职机构集团
            for (Map<String,Long> result : resultList) {
                Long hrAdminOrgId = result.get("adminOrgId");
                // The Long is unboxed, so this compares numbers; for example, admin org 100 and a
                // result {adminOrgId:100, hrBuId:7} set org to 7.
                if (hrAdminOrgId == adminOrgId) {
                    Long hrBuId = result.get("hrBuId");
                    dataEntity.set("org", hrBuId);
                }
            }
        }

        // Company, department, job and position are only filled when a filing date exists; without
        // one those fields keep their imported values.
        Date regDate = dataEntity.getDate("regdate");
        // 根据备案日期设置所属公司、部门、岗位、职务
        if( regDate != null){
            List<DynamicObject> assignmentMags = assignmentMagsMap.get(employeeId);
            // An assignment covers the date when regDate is neither before startdate nor after
            // enddate, so both boundary days count as inside.
            if (assignmentMags != null && !assignmentMags.isEmpty()) {
                // 找到备案日期在任职日期的任职记录
                List<DynamicObject> assignmentMagsNew = assignmentMags.stream().filter(assignmentMag -> !regDate.before(assignmentMag.getDate("startdate")) && !regDate.after(assignmentMag.getDate("enddate"))).collect(
                        Collectors.toList());
                // Only the first covering assignment is used; its primaryassignment.id selects the
                // relation list grouped in doSave.
                if (!assignmentMagsNew.isEmpty()) {
                    // 根据 主任职记录ID 查询 人员岗位组织关系信息
                    List<DynamicObject> allEmpPosOrgRels = allEmpPosOrgRelsMap.get(assignmentMagsNew.get(0).getLong("primaryassignment.id"));
                    // 找到备案日期在人力员工岗位组织关系日期的人员岗位组织关系
                    List<DynamicObject> allEmpPosOrgRelsNew = allEmpPosOrgRels.stream().filter(allEmpPosOrgRel -> !regDate.before(allEmpPosOrgRel.getDate("startdate")) && !regDate.after(allEmpPosOrgRel.getDate("enddate"))).collect(Collectors.toList());
                    // The first relation covering the date supplies all four values, which are
                    // stored as name strings, not ids.
                    if (!allEmpPosOrgRelsNew.isEmpty()) {
                        // 所属公司
                        dataEntity.set("company", allEmpPosOrgRelsNew.get(0).getString("company.name"));
                        // 所属部门
                        dataEntity.set("depemp", allEmpPosOrgRelsNew.get(0).getString("adminorg.name"));
                        // 岗位
                        dataEntity.set("job", allEmpPosOrgRelsNew.get(0).getString("job.name"));
                        // 职务
                        dataEntity.set("position", allEmpPosOrgRelsNew.get(0).getString("position.name"));
                    }
                }
            }
        }

        // 人员类别 员工类别 recpersontype
        String recPersonTypeName = dataEntity.getString("recpersontype");
        // Replaces the imported type name with the matching type id. If several types share a
        // name, the last one wins. If none matches, the name string stays in the field.
        for (DynamicObject recPersonType : recPersonTypes) {
            if (recPersonType.getString("name").equals(recPersonTypeName)) {
                dataEntity.set("recpersontype", recPersonType.getLong("id"));
            }
        }
        // 录入方式
        dataEntity.set("entrymethod", "0");
        //  status 状态  C
        dataEntity.set("status", "C");
        // 通过生效状态effstatus来赋值listtype 名单：0，待进入名单管理：1
        String effStatus = dataEntity.getString("effstatus");
        // Effective rows go to the list ("0"); every other effstatus, null included, goes to the
        // to-enter list ("1") that validation checks for.
        if ("1".equals(effStatus)) {
            dataEntity.set("listtype", "0");
        } else {
            dataEntity.set("listtype", "1");
        }
        // 备案状态 filingstatus
        dataEntity.set("filingstatus", dataEntity.getString("filingstatus"));
        // 进入备案日期 iregscopedate
        dataEntity.set("iregscopedate", dataEntity.getDate("iregscopedate"));
        // 备案日期 regdate
        dataEntity.set("regdate", dataEntity.getDate("regdate"));
        // 启用状态 enable
        dataEntity.set("enable", "1");
        // 创建
        dataEntity.set("creator", UserServiceHelper.getCurrentUserId());
        // Creation and modification times come from two separate new Date() calls, so they can
        // differ by a few milliseconds.
        dataEntity.set("createtime", new Date());
        //修改
        dataEntity.set("modifier", UserServiceHelper.getCurrentUserId());
        dataEntity.set("modifytime", new Date());
    }

    /**
     * 人员是否存在
     * 
     * @param employees 员工
     * @param number 编号
     * @param name 名字
     * @return List 匹配的员工
     */
    public List<DynamicObject> isPersonExist(final DynamicObject[] employees, final String number,
                               final String name) {
        // Collects every employee matching both number and name, so the caller can choose among
        // several records for one person. An empty list means no match. number and name must be
        // non-null, since equals is called on them.
        List<DynamicObject> employeesList = new ArrayList<>(2);
        for (DynamicObject employee : employees) {
            // 人员编码
            String personNumber = employee.getString("empnumber");
            // 人员姓名
            String personName = employee.getString("name");
            if (number.equals(personNumber) && name.equals(personName)) {
                employeesList.add(employee);
            }
        }
        return employeesList;
    }

    /**
     * 人员是否存在
     *
     * @param employeeInfo 在任职人员s
     * @param number 人员编码
     * @param name 姓名
     * @return DynamicObject 人员
     */
    public DynamicObject isPersonEmpPosOrgRelExist(final DynamicObject[] employeeInfo, final String number,
                                                   final String name) {
        // Returns the first employee matching both number and name, or null, which doMapSave
        // treats as a skipped row.
        for (DynamicObject employee : employeeInfo) {
            Long id = employee.getLong("id");
            // 人员编码
            String personNumber = employee.getString("empnumber");
            // 人员姓名
            String personName = employee.getString("name");
            if (number.equals(personNumber) && name.equals(personName)) {
                return employee;
            }
        }
        return null;
    }

    /**
     * 是否存在未生效的备案人员
     * 
     * @param notEffectFilPers 所有未生效的备案人员
     * @param filperson 人员
     * @param number 人员编码
     * @param name 姓名
     * @return boolean
     */
    public boolean isNotEffectFilPerExist(final DynamicObject[] notEffectFilPers, final DynamicObject filperson,
                                          final String number, final String name) {
        // Matches on the employee number and name linked to each filing record, not on the filing
        // record's own fields. It returns on the first hit.
        for (DynamicObject notEffectFilPer : notEffectFilPers) {
            // 人员编码
            String personNumber = notEffectFilPer.getString("employee.empnumber");
            // 人员姓名
            String personName = notEffectFilPer.getString("employee.name");
            if (number.equals(personNumber) && name.equals(personName)) {
                return true;
            }
        }
        return false;
    }

        /**
         * 存在待进入名单管理的备案人员
         * 
         * @param toEffectFilPers 待进入名单管理的备案人员
         * @param number 人员编码
         * @param name 姓名
         * @return boolean
         */
    public boolean isToEffectFilPerExist(final DynamicObject[] toEffectFilPers,
                                                final String number, final String name) {
        // Same matching as the method above, but run only on records the caller already filtered
        // to listtype "1". The Boolean constants are unboxed to the primitive result.
        for (DynamicObject toEffectFilPer : toEffectFilPers) {
            // 人员编码
            String personNumber = toEffectFilPer.getString("employee.empnumber");
            // 人员姓名
            String personName = toEffectFilPer.getString("employee.name");

            if (number.equals(personNumber) && name.equals(personName)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * A name alone is not enough: the matching unit's enable value must also be "1", so a disabled
     * unit with the right name still fails validation.
     */
    private boolean isManageOrgExist(String manageOrgName, DynamicObject[] manageOrgArray) {
        for (DynamicObject oneManageOrg : manageOrgArray) {
            // 外事管理单位
            String orgName = oneManageOrg.getString("manageorg.name");
            String enable = oneManageOrg.getString("enable");
            if (manageOrgName != null && manageOrgName.equals(orgName) && "1".equals(enable)) {
                return true;
            }
        }
        return false;
    }

}
