/*
 * Reads and maintains filing-person records of soefam_filpermanage. It looks them up by employee,
 * number and name, or init batch. It copies each employee's primary position relation, admin org
 * and HR business unit onto the record. It builds label style maps from effstatus and cascades
 * manage-org changes. Most lookups and every write go through the static filPersonMgService, which
 * only init() assigns, so init() must run first. setInfoPageTitle, getGradeRankInfo and
 * getApprovedData instead query through the instance they are called on.
 */
package kd.sihc.soefam.business.domain.filingspersonmg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sihc.soebs.business.application.external.SihcIHRPIPersonService;
import kd.sihc.soebs.business.infrastructure.client.IEmpJobRelWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class FilPersonMgDomainService extends HRBaseServiceHelper {
    /**
     * Stays null until init() runs; each later init() call replaces it with a fresh instance.
     */
    static FilPersonMgDomainService filPersonMgService;
    /**
     * The three style maps are keyed by effstatus "1" or "0" and read together by getLabelStyle;
     * any other key yields null.
     */
    public static final Map<String, String> FORE_COLOR_MAP = ImmutableMapUtil.builder()
            .put("1", "#1BA854")
            .put("0", "#999999").build();
    public static final Map<String, String> BACKGROUND_COLOR_MAP = ImmutableMapUtil.builder()
            .put("1", "#F2FFF5")
            .put("0", "#FAFAFA").build();
    /**
     * Each value gives width, style and colour joined by underscores; generateMap copies it to all
     * four sides.
     */
    public static final Map<String, String> BORDER_COLOR_MAP = ImmutableMapUtil.builder()
            .put("1", "1px_solid_#6DD18E")
            .put("0", "1px_solid_#D9D9D9").build();

    /**
     * Private, so instances come only from init(), always bound to soefam_filpermanage.
     */
    private FilPersonMgDomainService(String entityName) {
        super(entityName);
    }

    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE= ServiceFactory.getService(CertificateApplicationService.class);
    private static final Log LOG = LogFactory.getLog(FilPersonMgDomainService.class);

    /**
     * Synchronized so concurrent callers cannot interleave creating and publishing the shared
     * instance; the new instance is both stored and returned.
     */
    public static synchronized FilPersonMgDomainService init() {
        return filPersonMgService = new FilPersonMgDomainService("soefam_filpermanage");
    }

    private static final SihcIHRPIPersonService SIHCIHRPIPERSONSERVICE = ServiceFactory.getService(SihcIHRPIPersonService.class);

    /**
     * 通过人员id查询备案信息
     *
     * @param employeeId 人员id
     */
    public DynamicObject getFilPersonByPerson(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObject(filter);
    }

    /**
     * 通过人员id查询备案信息
     *
     * @param employeeIds 人员id集合
     */
    public DynamicObject[] getFilPersonByPersons(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 通过人员编号和姓名查询备案信息
     *
     */
    public DynamicObject[] getFilPersonByNameAndNumber(List<String> personNumber, List<String> personName) {
        // The number and name lists are filtered independently, not as pairs. With numbers [A, B]
        // and names [x, y], an employee numbered A and named y still matches.
        QFilter filter = new QFilter("employee.empnumber", "in", personNumber);
        filter.and(new QFilter("employee.name", "in", personName));
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据职业信息修改主职任职记录id
     *
     * @param employeeIds 人员id集合
     */
    public void updateFilPersonEmpPosOrgRel(List<Long> employeeIds) {
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.employeeIds:{}", employeeIds);
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds, null);
        // Yields one assignment id per employee; these select the primary position relations.
        List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
        // 人员主职任职记录
        DynamicObject[] primaryEmpPosOrgRels =
                IEmpposorgrelWrapperService.getInstance().queryPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.primaryEmpPosOrgRels:{}", primaryEmpPosOrgRels.length);
        // With no primary relation found, no filing record is touched.
        if (primaryEmpPosOrgRels.length > 0) {
            //人员id与任职记录对应关系
            Map<Long, DynamicObject> primaryEmpPosOrgRelMap = Arrays.stream(primaryEmpPosOrgRels)
                    .collect(Collectors.toMap(empPosOrgRel -> empPosOrgRel.getLong("employee.id"), empPosOrgRel -> empPosOrgRel));
            // Each distinct admin org is sent once with the single business type; repeated orgs
            // overwrite the same key.
            Map<Long, Set<Long>> paramMap = new HashMap<>(16);
            for (DynamicObject empPosOrgRel : primaryEmpPosOrgRels) {
                paramMap.put(empPosOrgRel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            }
            // 获取业务组织信息
            List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
            LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.resultList:{}", resultList);
            QFilter filter = new QFilter("employee", "in", employeeIds);
            // Covers every record whose effstatus is not "0", a wider set than the lookups that
            // require "1".
            filter.and(new QFilter("effstatus", "!=", "0"));
            DynamicObject[] filPersons = filPersonMgService.loadDynamicObjectArray(filter.toArray());
            if (filPersons != null && filPersons.length > 0) {
                for (DynamicObject filPerson : filPersons) {
                    DynamicObject primaryEmpPosOrgRel = primaryEmpPosOrgRelMap.get(filPerson.getLong("employee.id"));
                    if (primaryEmpPosOrgRel == null) {
                        continue;
                    }
                    filPerson.set("empposorgrel", primaryEmpPosOrgRel.getLong("id"));
                    filPerson.set("admorg", primaryEmpPosOrgRel.getLong("adminorg.id"));
                    long adminOrgId = primaryEmpPosOrgRel.getLong("adminorg.id");
                    // Scans every result; org takes the hrBuId of the last entry whose adminOrgId
                    // matches. When nothing matches, org keeps its old value.
                    for (Map<String, Long> result : resultList) {
                        Long hrAdminOrgId = result.get("adminOrgId");
                        // The Long is unboxed against the primitive long, so values are compared,
                        // not references.
                        if (hrAdminOrgId == adminOrgId) {
                            Long hrBuId = result.get("hrBuId");
                            filPerson.set("org", hrBuId);
                        }
                    }
                }
                // TX.required runs the filing update and the certificate org update in one
                // transaction. On any failure it marks rollback so neither change persists, then
                // rethrows to the caller.
                try (TXHandle tx = TX.required()) {
                    try {
                        filPersonMgService.update(filPersons);
                        CERTIFICATE_APPLICATION_SERVICE.updateCertOrg(filPersons);
                    } catch (Exception ex) {
                        LOG.error("FilPersonMgDomainService.updateFilPersonEmpPosOrgRel error :", ex);
                        tx.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * 设置页面标题函数
     */
    public void setInfoPageTitle(PreOpenFormEventArgs args) {
        // The form's pkId is parsed as the filing record's primary key; only its employee field is
        // loaded to build the caption.
        BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        DynamicObject personMgObj = queryOne("employee",
                Long.valueOf(Long.parseLong(baseShowParameter.getPkId().toString())));
        // Loads the localized template with placeholder {0], which MessageFormat fills with the
        // employee's name.
        String titleName = ResManager.loadKDString("备案人员-{0}", "FilPersonMgDomainService_0", "sihc-soefam-business", new Object[0]);
        titleName = MessageFormat.format(titleName, personMgObj.getString("employee.name"));
        args.getFormShowParameter().setCaption(titleName);
    }

    /**
     * 职级职等取值算法
     *
     * @param pkIdList     主键列表
     * @param gradeRankMap 返回参数
     */
    public void getGradeRankInfo(List<Object> pkIdList, Map<Object, DynamicObject> gradeRankMap) {
        // Chains filing records to employee ids, then assignment ids, then job relations. Each
        // relation is keyed by employee id, so a later relation for the same employee replaces an
        // earlier one.
        DynamicObject[] personMgList = query("employee",
                new QFilter("id", "in", pkIdList).toArray());
        List<Long> employeeIdList =
                Arrays.stream(personMgList).map(dynamicObject ->
                        dynamicObject.getLong("employee.id")).collect(Collectors.toList());
        DynamicObject[] employeeDos
                = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIdList, null);
        List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp->
                emp.getLong("assignment.id")).collect(Collectors.toList());
        DynamicObject[] empJobRelList = IEmpJobRelWrapperService.getInstance().getEmpJobRelByAssignmentIds(assignmentIds, null);
        Map<Long, DynamicObject> empJobMap = new HashMap<>(empJobRelList.length);
        for (DynamicObject dynamicObject : empJobRelList) {
            empJobMap.put(dynamicObject.getLong("employee.id"), dynamicObject);
        }
        for (DynamicObject dynamicObject : personMgList) {
            // Every loaded filing record gets an entry under its primary key; the value is null
            // when its employee has no job relation.
            gradeRankMap.put(dynamicObject.getPkValue(), empJobMap.get(dynamicObject.getLong("employee.id")));
        }
    }

    /**
     * 无历史任职资历--获取当前有效数据
     */
    public DynamicObject[] getApprovedData(Object globalPersonId, List<Long> manageOrgInfo) {
        QFilter qFilter = new QFilter("employee.globalperson.id", "=", globalPersonId);
        // 审核状态：C
        qFilter.and(new QFilter("status", "=", "C"));
        // 备案状态：A、B、C、D
        List<String> filingStatusList = Arrays.asList(new String[]{"A", "B", "C", "D"});
        qFilter.and(new QFilter("filingstatus", "in", filingStatusList));
        // A record matches when any of its manage-org entries is in manageOrgInfo.
        qFilter.and(new QFilter("manageorg.fbasedataid", "in", manageOrgInfo));
        List<String> propList = Arrays.asList(new String[]{"regdate",
                "secregdate", "empposorgrel", "effstatus", "recpersontype",
                "secregexp", "filingstatus", "iregscopedate", "oregscopedate",
                "regexp", "company", "depemp", "position",
                "stdposition", "job"});
        String properties = String.join(",", propList);
        // Only the listed fields are loaded, newest iregscopedate first.
        return query(properties, qFilter.toArray(), "iregscopedate desc");
    }

    /**
     * 获取样式设置
     */
    public Map<String, Object> getLabelStyle(String effStatus) {
        // An effStatus other than "1" or "0" produces a map whose values are all null.
        return generateMap(FORE_COLOR_MAP.get(effStatus), BACKGROUND_COLOR_MAP.get(effStatus), BORDER_COLOR_MAP.get(effStatus));
    }

    /**
     * Builds fc (font colour), bc (background) and s.b, which holds t, r, l and b border entries.
     * For example, getLabelStyle("1") gives fc "#1BA854", bc "#F2FFF5" and all four sides
     * "1px_solid_#6DD18E".
     */
    public Map<String, Object> generateMap(String colorByStatus, String backgroundStatus, String borderStatus) {
        Map<String, Object> ctrl = new HashMap<>(8);
        ctrl.put("fc", colorByStatus);
        ctrl.put("bc", backgroundStatus);
        Map<String, Map<String, String>> borderMap = new HashMap<>(8);
        Map<String, String> map = new HashMap<>(8);
        map.put("t", borderStatus);
        map.put("r", borderStatus);
        map.put("l", borderStatus);
        map.put("b", borderStatus);
        borderMap.put("b", map);
        ctrl.put("s", borderMap);
        return ctrl;
    }

    /**
     * 根据人员编号返回生效状态不为“0”的备案记录
     */
    public DynamicObject[] getNotEffectFilPerByPersonNumber(List<String> personNumber) {
        QFilter filter = new QFilter("employee.empnumber", "in", personNumber);
        filter.and(new QFilter("effstatus", "!=", "0"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据初始化批次号返回生效状态为“1”的备案记录
     */
    public DynamicObject[] getFilPerByBatchNumber(Long batchNumber) {
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 批量级联修改备案人员的所属机构
     */
    public void updateFilPerManageOrg(Long manageOrgId) {
        // A constant-true filter, so every filing-person record is loaded and rewritten.
        QFilter filter = new QFilter("1", "=", 1);
        DynamicObject[] dynamicObjects = filPersonMgService.loadDynamicObjectArray(filter.toArray());
        for (DynamicObject dynObj : dynamicObjects) {
            DynamicObjectCollection dynObjColl = dynObj.getDynamicObjectCollection("manageorg");
            // The new org goes first, followed by the existing ones, with no deduplication.
            // Existing [5, 7] plus 9 becomes [9, 5, 7]; plus 5 becomes [5, 5, 7].
            List<Long> manageOrgIds = new ArrayList<>(2);
            manageOrgIds.add(manageOrgId);
            for (DynamicObject manageDyn : dynObjColl) {
                manageOrgIds.add(manageDyn.getLong("fbasedataid.id"));
            }
            // After clear(), each addNew() appends at index num, so get(num) addresses the row
            // just added.
            dynObjColl.clear();
            for (int num = 0; num < manageOrgIds.size(); num++) {
                dynObjColl.addNew();
                dynObjColl.get(num).set("fbasedataid", manageOrgIds.get(num));
            }
        }
        // All records are saved in one update call after every collection is rebuilt.
        filPersonMgService.update(dynamicObjects);
    }

    /**
     * 根据所属机构级联更新
     */
    public void updateFilPerState(List<Long> manageOrgId) {
        // Records under the given primary manage orgs are split by effstatus. Blank ones are
        // deleted by id, "1" ones get listtype "2" and are updated, and all others are left
        // unchanged.
        QFilter filter = new QFilter("primanageorg", "in", manageOrgId);
        DynamicObject[] dynamicObjects = filPersonMgService.loadDynamicObjectArray(filter.toArray());
        List<Object> deleteIds = new ArrayList<>(dynamicObjects.length);
        List<DynamicObject> updateDynObj = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynObj : dynamicObjects) {
            String state = dynObj.getString("effstatus");
            if ("".equals(state)) {
                deleteIds.add(dynObj.getLong("id"));
            } else if ("1".equals(state)) {
                dynObj.set("listtype", "2");
                updateDynObj.add(dynObj);
            }
        }
        // Deletion runs before the update; both calls are made even when their lists are empty.
        filPersonMgService.delete(deleteIds.toArray());
        filPersonMgService.update(updateDynObj.toArray(new DynamicObject[]{}));
    }
}
