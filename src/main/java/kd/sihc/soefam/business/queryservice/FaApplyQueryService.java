/*
 * Looks up foreign-affairs application bills of the soefam_faapplication entity through one shared
 * HRBaseServiceHelper. Simple lookups go by id, id list or bill number. Other queries combine
 * status, applicant and type conditions with the user's data-permission and org-permission filters
 * from PermissionUtils. Batch queries go through queryAndSortFABills, which uses getFABillsByPerm
 * to build one filter per application type A, B and C and groups the results by type. The two
 * check methods confirm that an employee has a primary assignment and, if not, report it on a
 * desktop or mobile view.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.infrastructure.client.IAssignmentWrapperService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * 涉外申请单查询类
 */
public class FaApplyQueryService implements FaApplyConstants {

    private static final Log LOG = LogFactory.getLog(FaApplyQueryService.class);
    /**
     * Every query in the class goes through this one helper, so all results are rows of
     * soefam_faapplication.
     */
    private static final HRBaseServiceHelper FAAPPLICATIONHELPER = new HRBaseServiceHelper("soefam_faapplication");
    /**
     * Both services are resolved once when the class loads and are shared by all instances.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    public DynamicObject getFaBillById(Long billId) {
        QFilter filter = new QFilter("id", "=", billId);
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    public DynamicObject[] getFaBillByIdList(List<Long> billIdList) {
        QFilter filter = new QFilter("id", "in", billIdList);
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject getFaBillByBillNo(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    /**
     * Takes the faid of every lent-out registration of the certificate and returns only those
     * bills that are approved and that the current user may see by both data permission and org
     * permission.
     */
    public DynamicObject[] getFaApplyByCertId(Long certId) {
        //获取借出登记
        DynamicObject[] lentOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByCertIds(certId);
        //借出登记中的申请单ID
        List<Long> faIds = Arrays.stream(lentOutRegs).map(object -> object.getLong("faid"))
                .collect(Collectors.toList());
        // The arguments are positional: current user id, the soefam app id, the entity, the
        // permission item id and an empty extra map. getFaApplyByFilPersonId builds the same
        // array.
        Object[] params = new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soefam").getId(),
                "soefam_faapplication", "47150e89000000ac", Collections.emptyMap()};
        //涉外申请单身份数据权限
        QFilter permission = PermissionUtils.getPermissionQFilter(params);
        // 根据申请单ID获取单据状态为已审批
        QFilter qFilter = new QFilter("id", "in", faIds);
        // Status C is the approved state named in the comment above.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter permOrg = PermissionUtils.getUserHasPermOrgs("org");
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, billStatusFilter, permission, permOrg});
    }

    /**
     * Returns the approved bills of one global person that have a filing-management entry under
     * one of manageOrgInfo's orgs. onBusOrgInfo and otherOrgInfo are read only for emptiness, and
     * none of the three lists may be null.
     */
    public DynamicObject[] getFaApplyByFilPersonId(Long globalPersonId, List<Long> manageOrgInfo, List<Long> onBusOrgInfo, List<Long> otherOrgInfo) {
        Object[] params = new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soefam").getId(),
                "soefam_faapplication", "47150e89000000ac", Collections.emptyMap()};
        //涉外申请单身份数据权限
        QFilter permission = PermissionUtils.getPermissionQFilter(params);

        QFilter qFilter = new QFilter("vispersonentity.visemployee.globalperson", "=", globalPersonId);
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("vispersonentity.visfilpermanage", "!=", 0));
        //只取文艺团组身份
        qFilter.and(new QFilter("concerttype.fbasedataid", "!=", null));
        // With no on-business org, type C bills are dropped. For example, onBusOrgInfo empty and
        // otherOrgInfo non-empty leaves only types A and B.
        if (onBusOrgInfo.size() == 0) {
            qFilter.and(new QFilter("applyformtype", "!=", "C"));
        }
        // With no other org, types A and B are dropped. If both lists are empty, every type is
        // excluded.
        if (otherOrgInfo.size() == 0) {
            qFilter.and(new QFilter("applyformtype", "not in", Arrays.asList("A", "B")));
        }
        qFilter.and(new QFilter("vispersonentity.visfilpermanage.manageorg.fbasedataid", "in", manageOrgInfo));
        QFilter permOrg = PermissionUtils.getUserHasPermOrgs("org");
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, permission, permOrg});
    }

    /**
     * 判断是否存在同类型申请单
     *
     * @param employeeId  被申请人id
     * @param applyFormType 申请单类型
     * @param currentBillId  申请单id
     * @return 存在的同类型申请单，不存在时为null
     */
    public DynamicObject isExistSameApplicant(Long employeeId, String applyFormType, Long currentBillId) {
        QFilter filter = new QFilter("employee", "=", employeeId);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        //状态为待流转和流转中
        QFilter statusFilter = new QFilter("processstatus", "=", "A");
        statusFilter.or(new QFilter("processstatus", "=", "C"));
        filter.and(statusFilter);
        // A null id means the bill is not yet saved, so nothing is excluded. Otherwise the bill
        // being edited is left out so it does not match itself.
        if (currentBillId != null) {
            filter.and(new QFilter("id", "!=", currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    /**
     * 判断是否存在同类型申请单
     *
     * @param employeeIds  被申请人id集合
     * @param applyFormType 申请单类型
     * @param currentBillId  申请单id
     * @return 存在的同类型申请单
     */
    public DynamicObject[] getExistOnBusAbrApplicant(List<Long> employeeIds, String applyFormType, Long currentBillId) {
        // Matches on any person-entry employee rather than the header employee field. The status
        // keys come from ForAffProcessStatusEnum instead of literals.
        QFilter filter = new QFilter("vispersonentity.visemployee", "in", employeeIds);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        //状态为待流转和流转中
        QFilter statusFilter = new QFilter("processstatus", "=", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        statusFilter.or(new QFilter("processstatus", "=", ForAffProcessStatusEnum.STATUS_INPRO.getKey()));
        filter.and(statusFilter);
        if (currentBillId != null) {
            filter.and(new QFilter("id", "!=", currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 判断是否存在同类型申请单
     *
     * @param employeeId  被申请人id
     * @param applyFormType 申请单类型
     * @param currentBillId  申请单id
     * @return 存在的同类型申请单
     */
    public DynamicObject[] getExistOnBusAbrApplicant(Long employeeId, String applyFormType, Long currentBillId) {
        // The "in" operator is given a single id here, which makes this overload the one-employee
        // form of the list version above.
        QFilter filter = new QFilter("vispersonentity.visemployee", "in", employeeId);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        //状态为待流转和流转中
        QFilter statusFilter = new QFilter("processstatus", "=", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        statusFilter.or(new QFilter("processstatus", "=", ForAffProcessStatusEnum.STATUS_INPRO.getKey()));
        filter.and(statusFilter);
        if (currentBillId != null) {
            filter.and(new QFilter("id", "!=", currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Groups every in-process bill by type, with each type checked against the user's permissions.
     */
    public Map<String, List<DynamicObject>> getInAppFABill() {
        QFilter filter = new QFilter("processstatus", "=", ForAffProcessStatusEnum.STATUS_INPRO.getKey());
        return queryAndSortFABills(filter);
    }

    /**
     * Both bounds are inclusive, so a bill audited exactly at startDate or endDate is returned.
     */
    public Map<String, List<DynamicObject>> getApprovedFABillByDateRange(Date startDate, Date endDate) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("auditdate", ">=", startDate));
        filter.and("auditdate", "<=", endDate);
        return queryAndSortFABills(filter);
    }

    /**
     * Starts from a filter on the application type and ANDs in the data-permission and
     * org-permission filters of that type's own entity, skipping any that come back null. Any type
     * other than A, B or C gets only the type condition. The caller's filter is ANDed last.
     */
    public QFilter getFABillsByPerm(String applyFormType, QFilter filter) {
        QFilter applyFormTypeFilter = new QFilter("applyformtype", "=", applyFormType);
        if ("A".equals(applyFormType)) {
            QFilter notDataFilter = PermissionUtils.getPermissionQFilter("soefam_notgacapply");
            if (notDataFilter != null) {
                applyFormTypeFilter.and(notDataFilter);
            }
            QFilter notOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_notgacapply", "org");
            if (notOrgFilter != null) {
                applyFormTypeFilter.and(notOrgFilter);
            }
        } else if ("B".equals(applyFormType)) {
            QFilter prDataFilter = PermissionUtils.getPermissionQFilter("soefam_proutbapply");
            if (prDataFilter != null) {
                applyFormTypeFilter.and(prDataFilter);
            }
            QFilter prOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_proutbapply", "org");
            if (prOrgFilter != null) {
                applyFormTypeFilter.and(prOrgFilter);
            }
        } else if ("C".equals(applyFormType)) {
            QFilter onBusFilter = PermissionUtils.getPermissionQFilter("soefam_onbusabroad");
            if (onBusFilter != null) {
                applyFormTypeFilter.and(onBusFilter);
            }
            QFilter onBusOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_onbusabroad", "org");
            if (onBusOrgFilter != null) {
                applyFormTypeFilter.and(onBusOrgFilter);
            }
        }

        return applyFormTypeFilter.and(filter);
    }

    public Map<String, List<DynamicObject>> queryAndSortFABills(QFilter filter) {
        // 按申请单类型分别进行权限过滤
        DynamicObject[] notFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(this.getFABillsByPerm("A", filter).toArray());
        DynamicObject[] prFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(this.getFABillsByPerm("B", filter).toArray());
        DynamicObject[] onBusFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(this.getFABillsByPerm("C", filter).toArray());
        // The map always has the keys A, B and C.
        Map<String, List<DynamicObject>> fABillMap = new HashMap<>(16);
        // 无查看权限的类型返回空列表
        boolean hasPerm = PermissionUtils.checkPermission("soefam_notgacapply", "47150e89000000ac");
        if (hasPerm) {
            fABillMap.put("A", Arrays.asList(notFABills));
        } else {
            fABillMap.put("A", new ArrayList<>(10));
        }
        hasPerm = PermissionUtils.checkPermission("soefam_proutbapply", "47150e89000000ac");
        if (hasPerm) {
            fABillMap.put("B", Arrays.asList(prFABills));
        } else {
            fABillMap.put("B", new ArrayList<>(10));
        }
        hasPerm = PermissionUtils.checkPermission("soefam_onbusabroad", "47150e89000000ac");
        if (hasPerm) {
            fABillMap.put("C", Arrays.asList(onBusFABills));
        } else {
            fABillMap.put("C", new ArrayList<>(10));
        }
        return fABillMap;
    }

    /**
     * employeeByUser must be non-null. The primary assignment is looked up with its org and
     * adminorg fields.
     */
    public boolean checkPrimaryAssignmentInfo(BeforeDoOperationEventArgs args, DynamicObject employeeByUser, IFormView view) {
        boolean checkPass = true;
        long employeeId = employeeByUser.getLong("id");
        DynamicObject primaryAssObj = IAssignmentWrapperService.getInstance().queryPrimaryAssignmentByEmployeeId(employeeId, "org,adminorg");
        // A missing primary assignment blocks the operation in three ways: the id is logged, the
        // user is shown an error and args is cancelled so the operation does not run. The method
        // then returns false.
        if (primaryAssObj == null) {
            LOG.info("getEmployee is fail, primaryAssignment is not exists, employeeId : {}", employeeId);
            view.showErrorNotification(ResManager.loadKDString("获取人员信息异常，请联系管理员。", "FaApplyQueryService_0", "sihc-soefam-business", new Object[0]));
            args.setCancel(true);
            checkPass = false;
        }

        return checkPass;
    }

    /**
     * This is the mobile form of checkPrimaryAssignmentInfo. It has no event args, so it cancels
     * nothing, and the caller must stop its own flow when false is returned.
     */
    public boolean checkPrimaryAssignmentForMob(DynamicObject employeeByUser, IFormView view,
                                                AbstractFormPlugin formPlugin) {
        boolean checkPass = true;
        long employeeId = employeeByUser.getLong("id");
        DynamicObject primaryAssObj = IAssignmentWrapperService.getInstance().queryPrimaryAssignmentByEmployeeId(employeeId, "org,adminorg");
        if (primaryAssObj == null) {
            LOG.info("getEmployee is fail, primaryAssignment is not exists, employeeId : {}", employeeId);
            String prompt = ResManager.loadKDString("获取人员信息异常，请联系管理员。", "FaApplyQueryService_0", "sihc-soefam-business", new Object[0]);
            //碰到任职类型异常,调整到统一的异常页面提醒
            MobileFormShowParameter appShowParam = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(null,
                    "3", null,
                    prompt, formPlugin);
            view.showForm(appShowParam);
            checkPass = false;
        }
        return checkPass;
    }

}
