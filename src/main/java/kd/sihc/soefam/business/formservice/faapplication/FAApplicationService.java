/*
 * Holds static helpers that the private overseas-travel application forms and lists call from
 * their event handlers. Some helpers fill a bill from an employee record: the filing-person link,
 * the primary org relation, contact details and base data. Others build the material rows from
 * templates chosen by org and application type, and decide which tabs and buttons show from
 * billstatus, the workflow flag and certificate lend-out and return registrations. The rest handle
 * operation results, clicks and tab selection, keep bill numbers unique before save or submit, and
 * limit lists to the current user. Apart from the query services and the status map built once at
 * class load, every method works only on the view, model or event passed in.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.famaterialtpl.FAMaterialTplDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.queryservice.PROutBApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * 因私出国申请功能封装的服务类
 *
 */

public class FAApplicationService {

    /**
     * Query service for the application bills. It is obtained once from ServiceFactory and shared
     * by every method here that loads a bill by id.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE =
        ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * Certificate query service that loads the lend-out and return registrations linked to a bill.
     * Both insight-tab checks use it to decide whether the tab shows.
     */
    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE =
        ServiceFactory.getService(CertificateQueryService.class);
    /**
     * 备案人员管理领域服务
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    /**
     * Used only through containsKey, so it acts as a set of the to-lend-out and to-return manage
     * status keys, and each value just repeats its key. Unlike the list built in isShowInsightTab,
     * it leaves out the stock in-status.
     */
    private static final Map<String, String> CERT_LEND_OUT_MAP = ImmutableMapUtil.builder()
        .put(CertManageStatusEnum.STATUS_TOLENTOUT.getKey(), CertManageStatusEnum.STATUS_TOLENTOUT.getKey())
        .put(CertManageStatusEnum.STATUS_TORETURN.getKey(), CertManageStatusEnum.STATUS_TORETURN.getKey()).build();
    private static final Log LOGGER = LogFactory.getLog(FAApplicationService.class);

    /**
     * Builds a view-mode parameter that opens the bill in a new main tab, choosing the form from
     * the bill's applyformtype. "A" opens soefam_notgacapply, "B" opens soefam_proutbapply and "C"
     * opens soefam_onbusabroad. For any other value no form id is set. The bill is read through
     * FA_APPLY_QUERY_SERVICE, so billId must refer to a stored bill.
     */
    public static BillShowParameter getBillShowParameter(final Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById(billId);
        String applyFormType = faBill.getString("applyformtype");
        if ("A".equals(applyFormType)) {
            showParameter.setFormId("soefam_notgacapply");
        } else if ("B".equals(applyFormType)) {
            showParameter.setFormId("soefam_proutbapply");
        } else if ("C".equals(applyFormType)) {
            showParameter.setFormId("soefam_onbusabroad");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        return showParameter;
    }

    /**
     * Fills header fields, and their vis* counterparts on row 0 of the person entry, from an
     * employee. That row must already exist. The filing-person link and its person type come
     * first, then the org fields from the employee's primary org relation. When no filing person
     * is found, all four link fields are set to null so values from a previously chosen employee
     * do not remain.
     */
    public static void personInfoAssignment(final DynamicObject employee, final IFormView view) {
        // 赋值人员档案字段
        Long employeeId = employee.getLong("id");
        // A null result means the employee has no filing-person record.
        DynamicObject filPerson = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByPerson(employeeId);
        if (filPerson != null) {
            view.getModel().setValue("filpermanage", filPerson.getLong("id"));
            view.getModel().setValue("visfilpermanage", filPerson.getLong("id"), 0);
            view.getModel().setValue("recpersontype", filPerson.getLong("recpersontype.id"));
            view.getModel().setValue("visrecpersontype", filPerson.getLong("recpersontype.id"), 0);
        } else {
            view.getModel().setValue("filpermanage", null);
            view.getModel().setValue("visfilpermanage", null, 0);
            view.getModel().setValue("recpersontype", null);
            view.getModel().setValue("visrecpersontype", null, 0);
        }
        // 公司 部门 岗位 参照职位
        view.getModel().setValue("visemployee", employeeId, 0);
        // The employee is reloaded by id only to read its assignment id, because the org relation
        // lookup is keyed on assignment ids.
        DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance()
            .queryEmployeesByIds(Collections.singletonList(employeeId), null);
        List<Long> assignmentIds =
            Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());

        // Only primary relations are requested, and the first one returned is used. When none come
        // back, the org, company, position and job fields keep their current values.
        DynamicObject[] empposorgrel =
            IEmpposorgrelWrapperService.getInstance().queryPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
        if (empposorgrel != null && empposorgrel.length > 0) {
            // The relation's adminorg fills both adminorg and admorg, so the two fields always
            // hold the same organization after this call.
            view.getModel().setValue("adminorg", empposorgrel[0].getDynamicObject("adminorg"));
            view.getModel().setValue("admorg", empposorgrel[0].getDynamicObject("adminorg"));
            view.getModel().setValue("company", empposorgrel[0].getDynamicObject("company"));
            view.getModel().setValue("position", empposorgrel[0].getDynamicObject("position"));
            view.getModel().setValue("job", empposorgrel[0].getDynamicObject("job"));
        }
    }

    /**
     * Sets the recipient to the employee's name. When the employee has a non-zero id, it also sets
     * the telephone from the phone of the personal contact record. An id of 0 skips the lookup,
     * and a missing contact record leaves the telephone unchanged.
     */
    public static void setContactInfo(final IFormView view, final DynamicObject employee) {
        // 赋值中文姓名 联系电话
        view.getModel().setValue("recipient", employee.getString("name"));
        long employeeId = employee.getLong("id");
        if (employeeId != 0) {
            Map<Long, DynamicObject> perContactMap = IEmployeeWrapperService.getInstance()
                    .queryEmployeePerContactById(Collections.singletonList(employeeId), null);
            if (perContactMap.get(employeeId) != null) {
                view.getModel().setValue("telephone", perContactMap.get(employeeId).getString("phone"));
            }
        }
    }

    /**
     * Copies name, employee number, gender and birthday straight from the employee. Political
     * status and native place come from the personal region record, which is keyed by employee id.
     */
    public static void personBaseInfoAssignment(final IFormView view, final DynamicObject employee) {
        // 赋值姓名
        view.getModel().setValue("name", employee.getString("name"));
        // 赋值工号
        view.getModel().setValue("number", employee.getString("empnumber"));
        // 赋值性别
        view.getModel().setValue("gender", employee.getDynamicObject("gender"));
        // 赋值出生年月
        view.getModel().setValue("birthday", employee.getDate("birthday"));

        Long employeeId = employee.getLong("id");

        Map<Long, DynamicObject> perRegMap = IEmployeeWrapperService.getInstance()
            .queryEmployeePerRegionById(Collections.singletonList(employeeId), null);
        // When the region lookup returns no entries, political status and native place keep their
        // current values.
        if (perRegMap != null && !perRegMap.isEmpty()) {
            DynamicObject perRegDo = perRegMap.get(employeeId);
            // 赋值政治面貌
            view.getModel().setValue("politicalstatus", perRegDo.getDynamicObject("politicalstatus"));
            // 赋值籍贯
            String nativePlace = perRegDo.getLocaleString("nativeplace").getLocaleValue();
            // Only the text for the current locale is stored, not the multilingual value.
            view.getModel().setValue("nativeplace", nativePlace);

        }

    }

    /**
     * Rebuilds the material entry for the bill's org and the given application type. Existing rows
     * are deleted first, so calling it again after the org or type changes does not stack rows.
     * Each template becomes one row holding the template id. The name of the template's first
     * attachment goes into materialdownload, so the row shows a download link.
     */
    public static void faMaterialAssignment(final IFormView view, final String assApply) {
        // 清空已有的数据
        DynamicObjectCollection faMaterialEntity = view.getModel().getEntryEntity("famaterialentity");
        if (faMaterialEntity.size() > 0) {
            view.getModel().deleteEntryData("famaterialentity");
        }
        // Templates are chosen by org, so without an org the entry stays empty and the panel's
        // visibility is not changed.
        if (view.getModel().getValue("org") == null) {
            return;
        }

        List<DynamicObject> fAMaterialTpls = FAMaterialTplDomainService
            .getFAMaterialTplByOrgAndType(((DynamicObject)(view.getModel().getValue("org"))).getLong("id"), assApply);
        // The panel is shown explicitly in the other branch because an earlier call may have
        // hidden it.
        if (fAMaterialTpls.size() == 0) { // 申请材料明细为空，则隐藏看板
            view.setVisible(Boolean.FALSE, new String[] {"famaterialentityflex"});
        } else { // 显示看板并生成材料明细
            view.setVisible(Boolean.TRUE, new String[] {"famaterialentityflex"});
            for (DynamicObject fAMaterialTpl : fAMaterialTpls) {
                int newEntryRow = view.getModel().createNewEntryRow("famaterialentity");
                view.getModel().setValue("famaterialtpl", fAMaterialTpl.getLong("id"), newEntryRow);
                List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments(
                    "soefam_famaterialtpl", fAMaterialTpl.getLong("id"), "materialattachment");
                // Only the first attachment of a template is offered. A template without
                // attachments leaves materialdownload empty, and downFAMaterial ignores clicks on
                // an empty value.
                if (materialAttachments.size() != 0) {
                    Map<String, Object> materialAttachment = materialAttachments.get(0);
                    String attachmentName = (String)materialAttachment.get("name");
                    view.getModel().setValue("materialdownload", attachmentName, newEntryRow);
                }
            }
        }
    }

    /**
     * Mobile counterpart of faMaterialAssignment. It appends one row per template without deleting
     * existing rows and without filling download names, so calling it on an entry that already has
     * rows adds more rows. The panel is hidden when no template has ismustupload equal to "1", and
     * this method never makes it visible. Example: templates with ismustupload "0" and "1" give
     * two rows and leave the panel as it was.
     */
    public static void faMaterialAssignmentMob(final IFormView view, final String assApply) {
        if (view.getModel().getValue("org") == null) {
            return;
        }
        List<DynamicObject> fAMaterialTpls = FAMaterialTplDomainService
            .getFAMaterialTplByOrgAndType(((DynamicObject)view.getModel().getValue("org")).getLong("id"), assApply);
        if (fAMaterialTpls.size() > 0) {
            for (DynamicObject fAMaterialTpl : fAMaterialTpls) {
                int newEntryRow = view.getModel().createNewEntryRow("famaterialentity");
                view.getModel().setValue("famaterialtpl", fAMaterialTpl.getLong("id"), newEntryRow);
            }
        }
        List<DynamicObject> mustUploadFAMaterialTpls =
            fAMaterialTpls.stream().filter(fAMaterialTpl -> "1".equals(fAMaterialTpl.getString("ismustupload")))
                .collect(Collectors.toList());
        if (mustUploadFAMaterialTpls.size() == 0) {
            // 没有必须上传的申请材料，则隐藏看板
            view.setVisible(Boolean.FALSE, new String[] {"famaterialentityflex"});
        }
    }

    /**
     * Fills materialdownload for rows already in the entry, for example on a loaded bill, using
     * each row's template and that template's current first attachment. An empty entry hides the
     * panel, and a non-empty one shows it.
     */
    public static void faMaterialDownload(final IFormView view) {
        DynamicObjectCollection faMaterialEntity = view.getModel().getEntryEntity("famaterialentity");
        if (faMaterialEntity.size() == 0) {
            view.setVisible(Boolean.FALSE, new String[] {"famaterialentityflex"});
        } else {
            view.setVisible(Boolean.TRUE, new String[] {"famaterialentityflex"});
            for (int index = 0; index < faMaterialEntity.size(); index++) {
                List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments(
                    "soefam_famaterialtpl", faMaterialEntity.get(index).getLong("famaterialtpl.id"), "materialattachment");
                if (materialAttachments.size() != 0) {
                    Map<String, Object> materialAttachment = materialAttachments.get(0);
                    String attachmentName = (String)materialAttachment.get("name");
                    view.getModel().setValue("materialdownload", attachmentName, index);
                }
            }
        }
    }

    /**
     * Sets the visibility of the approval tab, the insight tab, their container otherflex and the
     * workflow buttons. The inputs are billstatus, isexistsworkflow and the header filpermanage.
     * With a workflow, the approval tab and the flowchart button show and the submit-effect button
     * is hidden. Without one, submit-effect is shown only for status "A", the draft status.
     * Example: a draft with no workflow and no filing person shows neither tab, so otherflex is
     * hidden.
     */
    public static void setTabVisible(final IFormView view) {
        // 动态控制页签的显示
        boolean isApprovalTabVisible = false;// 初始化审批过程页签
        boolean isInsightTabVisible = false;// 初始化历次处理洞察页签
        String billStatus = (String)view.getModel().getValue("billstatus");
        Boolean isExistsWorkFlow = (Boolean)view.getModel().getValue("isexistsworkflow");
        if (isExistsWorkFlow) {
            // 有审批流时，显示审批过程页签，不显示提交生效按钮
            isApprovalTabVisible = true;
            view.setVisible(Boolean.FALSE, new String[] {"bar_submiteffect"});
        } else if ("A".equals(billStatus)) {
            // 没有审批流且单据为暂存时，显示提交生效按钮
            view.setVisible(Boolean.TRUE, new String[] {"bar_submiteffect"});
        }
        // 位于提示信息下方那“查看流程图“按钮
        view.setVisible(isExistsWorkFlow, new String[] {"bar_viewflowchart"});
        /**
         * 历次处理洞察
         */
        Object filPerManage = view.getModel().getValue("filpermanage");
        // The registration queries run only when the bill has a filing person and status "C". The
        // id is cast straight to Long.
        if (filPerManage != null && "C".equals(billStatus)) {
            isInsightTabVisible = true;
            boolean isShowInsightTab = isShowInsightTab((Long)view.getModel().getValue("id"));
            if (!isShowInsightTab) {
                isInsightTabVisible = false;
            }
        }
        view.setVisible(isApprovalTabVisible, new String[] {"approvaltab"});
        view.setVisible(isInsightTabVisible, new String[] {"insighttab"});
        view.setVisible(isApprovalTabVisible || isInsightTabVisible, new String[] {"otherflex"});
        // When the insight tab is the only visible tab it is activated, so the container does not
        // rest on the hidden approval tab.
        if (!isApprovalTabVisible && isInsightTabVisible) { // 强制定位到历次处理页签
            Tab tab = view.getControl("tabap");
            tab.activeTab("insighttab");
        }
        // 校验是否查看单据
        String bizKey = (String)view.getFormShowParameter().getCustomParam("businessKey");
        // A businessKey custom parameter marks the form as opened only to view a bill. In that
        // case otherflex and the instruction link are hidden, overriding the decisions above.
        if (bizKey != null) {
            view.setVisible(Boolean.FALSE, new String[] {"otherflex", "viewinstruction"});
        }
    }

    /**
     * 是否显示历次处理洞察页签
     * 
     * @param billId
     * @return boolean
     */
    public static boolean isShowInsightTab(final Long billId) {
        boolean isShowInsightTab = false;

        // These statuses keep a lend-out registration relevant even when its registerstate is "0".
        // They are the stock in-status plus the two keys held in CERT_LEND_OUT_MAP. The capacity
        // of 10 is only the initial size.
        List<String> manageStatusList = new ArrayList<>(10);
        manageStatusList.add(CertStockStatusEnum.STATUS_IN.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TORETURN.getKey());

        /**
         * 借出记录
         */
        DynamicObject[] certLentOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFaIds(billId);
        // A lend-out registration counts when its registerstate is not "0", or when its
        // certificate's manage status is in the list. Example: state "0" with status to-return
        // counts, while state "0" with an unlisted status does not.
        List<DynamicObject> certLentOutRegList = Arrays.stream(certLentOutRegs)
                .filter(certLentOutReg -> !"0".equals(certLentOutReg.getString("registerstate")) || manageStatusList
                        .contains(certLentOutReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());

        /**
         * 归还记录
         */
        DynamicObject[] certReturnRegs = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFaIds(billId);
        // Return registrations in state "2" are dropped first. The lend-out rule is then applied
        // to what remains, so a return counts if its state is not "0" or its certificate status is
        // listed.
        List<DynamicObject> certReturnRegList = Arrays.stream(certReturnRegs)
                .filter(certReturnReg -> !certReturnReg.getString("registerstate").equals("2")).filter(
                        certReturnReg -> !"0".equals(certReturnReg.getString("registerstate")) || manageStatusList
                                .contains(certReturnReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());

        // The tab shows when either filtered list is non-empty. The lists themselves are only used
        // for their sizes.
        if (certLentOutRegList.size() != 0 || certReturnRegList.size() != 0) {
            isShowInsightTab = true;
        }
        return isShowInsightTab;
    }

    /**
     * 因私公务类型控制tab显示
     */
    public static void setOnBusTabVisible(final IFormView view) {
        // 动态控制页签的显示
        boolean isApprovalTabVisible = false;// 初始化审批过程页签
        boolean isInsightTabVisible = false;// 初始化历次处理洞察页签
        String billStatus = (String)view.getModel().getValue("billstatus");
        Boolean isExistsWorkFlow = (Boolean)view.getModel().getValue("isexistsworkflow");
        if (isExistsWorkFlow) {
            // 有审批流时，显示审批过程页签，不显示提交生效按钮
            isApprovalTabVisible = true;
            view.setVisible(Boolean.FALSE, new String[] {"bar_submiteffect"});
        } else if ("A".equals(billStatus)) {
            // 没有审批流且单据为暂存时，显示提交生效按钮
            view.setVisible(Boolean.TRUE, new String[] {"bar_submiteffect"});
        }
        // 位于提示信息下方那“查看流程图“按钮
        view.setVisible(isExistsWorkFlow, new String[] {"bar_viewflowchart"});
        /**
         * 历次处理洞察
         */
        DynamicObjectCollection dyObjColl = view.getModel().getDataEntity().getDynamicObjectCollection("vispersonentity");
        // setTabVisible reads the header filpermanage, but here the filing-person links sit on the
        // person entry rows. One row with a non-null visfilpermanage is enough to set hasFilPerManage.
        boolean hasFilPerManage = false;
        for (DynamicObject dynObj : dyObjColl) {
            if (dynObj.getDynamicObject("visfilpermanage") != null) {
                hasFilPerManage = true;
            }
        }
        if (hasFilPerManage && "C".equals(billStatus)) {
            isInsightTabVisible = true;
            Object billId = view.getModel().getDataEntity().get("id");
            // The id is parsed from its string form, so any numeric type stored in the entity is
            // accepted. The check used is isShowSightTab, whose rules differ from
            // isShowInsightTab.
            boolean showSightTab = isShowSightTab(Long.parseLong(billId.toString()));
            if (!showSightTab) {
                isInsightTabVisible = false;
            }
        }
        view.setVisible(isApprovalTabVisible, new String[] {"approvaltab"});
        view.setVisible(isInsightTabVisible, new String[] {"insighttab"});
        view.setVisible(isApprovalTabVisible || isInsightTabVisible, new String[] {"otherflex"});
        // Unlike setTabVisible, the insight content is shown straight away. It uses a layout built
        // by OnBusAbroadFormService for the insighttab container, instead of waiting for a
        // tab-select event.
        if (isInsightTabVisible) {
            Object billId = view.getModel().getDataEntity().get("id");
            OnBusAbroadFormService onBusAbroadFormService = new OnBusAbroadFormService();
            FormShowParameter formShowParameter =
                onBusAbroadFormService.buildOnBusLayout("insighttab", Long.parseLong(billId.toString()));
            view.showForm(formShowParameter);
        }

        // 校验是否查看单据
        String bizKey = (String)view.getFormShowParameter().getCustomParam("businessKey");
        if (bizKey != null) {
            view.setVisible(Boolean.FALSE, new String[] {"otherflex", "viewinstruction"});
        }
    }

    /**
     * Insight check for the business-trip form. A lend-out registration counts if its state is not
     * "0", or if its certificate status is to-lend-out or to-return; the stock in-status does not
     * count here. A return registration counts only in state "0" or "1". Example: no lend-outs and
     * a single return in state "2" give false. The loops do not stop at the first match, so all
     * records are read.
     */
    public static boolean isShowSightTab(final Long billId) {
        boolean isShowSightTab = false;
        /**
         * 借出记录
         */
        DynamicObject[] certLendOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFaIds(billId);
        for (DynamicObject certLendOutReg : certLendOutRegs) {
            String registerState = certLendOutReg.getString("registerstate");
            String managestatus = certLendOutReg.getString("certificate.managestatus");
            if (!"0".equals(registerState) || CERT_LEND_OUT_MAP.containsKey(managestatus)) {
                isShowSightTab = true;
            }
        }
        /**
         * 归还记录
         */
        DynamicObject[] certReturnRegs = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFaIds(billId);
        for (DynamicObject certReturnReg : certReturnRegs) {
            String registerState = certReturnReg.getString("registerstate");
            if ("0".equals(registerState) || "1".equals(registerState)) {
                isShowSightTab = true;
            }
        }
        return isShowSightTab;
    }

    /**
     * Handles cell clicks in the material entry, and only clicks on materialdownload act. The
     * current row is read before the field key is checked. The attachment is queried again at
     * click time, so a template whose attachment has since gone shows a refresh notice instead of
     * starting a download.
     */
    public static void downFAMaterial(final CellClickEvent cellClickEvent, final IFormView view) {
        String fieldKey = cellClickEvent.getFieldKey();
        int entryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex("famaterialentity");
        DynamicObject materialDy = view.getModel().getEntryRowEntity("famaterialentity", entryCurrentRowIndex);

        if ("materialdownload".equals(fieldKey)) {
            if ("".equals(view.getModel().getValue("materialdownload", entryCurrentRowIndex))) {
                return;
            }
            List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments("soefam_famaterialtpl",
                    materialDy.getLong("famaterialtpl.id"), "materialattachment");
            if (materialAttachments.size() != 0) {
                String url = materialAttachments.get(0).get("url").toString();
                String relativeUrl = null;
                try {
                    // relativeUrl is URL-decoded as UTF-8 and passed through
                    // FilePathUtil.dealPath, but that result only reaches the log. The download
                    // itself uses the full url from the attachment map. Failures are logged and
                    // rethrown as KDBizException, with the parse code for encoding errors and the
                    // system code otherwise.
                    relativeUrl = URLDecoder.decode(materialAttachments.get(0).get("relativeUrl").toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error("FAApplicationService.downFAMaterial encoding error", e);
                    throw new KDBizException(BosErrorCode.parse, e);
                } catch (Exception e) {
                    LOGGER.error("FAApplicationService.downFAMaterial error", e);
                    throw new KDBizException(BosErrorCode.systemError, e);
                }
                String attach = FilePathUtil.dealPath(relativeUrl, "attach");
                LOGGER.info("FAApplicationService.downFAMaterial attach : {}", attach);
                view.download(url);
            } else {
                view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "FAMaterialTplListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs after an operation. Any successful operation refreshes the view first. A successful
     * donothing_termination then either shows a tip or opens the termination dialog, depending on
     * the bill's processstatus. A successful donothing_viewflowchart opens the workflow chart for
     * the bill id on this page. Failed operations and a null result do nothing.
     */
    public static void afterDoOperationFormHandle(final AfterDoOperationEventArgs afterDoOperationEventArgs,
        final IFormView view, final AbstractFormPlugin plugin) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 刷新列表
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            view.invokeOperation("refresh");
        }

        if (operationResult != null) {
            if (operationResult.isSuccess() && "donothing_termination".equals(operateKey)) {
                // 只有流程状态为待提交申请/申请审批中的单据，才可以终止
                String processStatus = view.getModel().getDataEntity().getString("processstatus");
                // A null process status, or one equal to the complete or terminated key, cannot be
                // terminated. Every other status opens the dialog.
                if ((processStatus == null || ForAffProcessStatusEnum.STATUS_COMP.getKey().equals(processStatus)
                    || ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus))) {
                    view.showTipNotification(ResManager.loadKDString("只可终止流程状态=待提交申请/申请审批中的单据。",
                        "NotGACApplyListPlugin_1", "sihc-soefam-formplugin", new Object[0]));
                } else {
                    showTerFAProcessPage(view, plugin);
                }
            } else if (operationResult.isSuccess() && "donothing_viewflowchart".equals(operateKey)) {
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), view.getModel().getValue("id"));
            }
        }
    }

    // 获取关联实体
    public static String getAssociatedEntityId(final String currentEntityId) {
        // Maps an entity id to its "_self" counterpart and back. Example: "soefam_notgacapply"
        // becomes "soefam_notgacapply_self", and "soefam_notgacapply_self" becomes
        // "soefam_notgacapply". replaceAll removes every occurrence of "_self", not only a
        // trailing one.
        String associatedEntityId;
        if (currentEntityId.contains("_self")) {
            // 本人实体，去掉后缀
            associatedEntityId = currentEntityId.replaceAll("_self", "");
        } else {
            // 代人实体，添加后缀
            associatedEntityId = currentEntityId + "_self";
        }
        return associatedEntityId;
    }

    /**
     * Opens soefam_terfaprocess as a modal. Its close is reported to the given plugin under the
     * action id "terProcess", which the plugin's close callback has to handle. The Optional only
     * skips setting the show type if there is no open style.
     */
    public static void showTerFAProcessPage(final IFormView view, final AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soefam_terfaprocess");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "terProcess"));
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
        view.showForm(formShowParameter);
    }

    /**
     * Each time insighttab is selected, loads soefam_handleinsight inside that tab container and
     * passes the bill id as custom parameter "id". Selecting approvaltab refreshes that control
     * instead. Other tab keys are ignored.
     */
    public static void tabSelectedHandle(final TabSelectEvent tabSelectEvent, final IFormView view) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("insighttab".equals(tabKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soefam_handleinsight");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("insighttab");
            showParameter.setCustomParam("id", view.getModel().getValue("id"));
            view.showForm(showParameter);
        } else if ("approvaltab".equals(tabKey)) {
            view.updateView("approvaltab");
        }
    }

    /**
     * 将数据包指定分录下所有行的字段状态设置为未变更
     */
    public static void setEntryNotChanged(final DynamicObject dataEntity, final String entryName) {
        // Clears the biz-changed flag for every non-empty property ordinal on each row of the
        // named entry, so change tracking sees those rows as unchanged. Flags on the header entity
        // are left alone, and an empty entry is a no-op.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryName);
        for (DynamicObject entry : entryEntity) {
            DataEntityState entryState = entry.getDataEntityState();
            DataEntityPropertyCollection entryProperties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : entryProperties) {
                if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    entryState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
    }


    /**
     * 本人入口出国境申请单据预置相关信息
     * 
     * @param view
     */
    public static void selfBeforeBindDataHandle(final IFormView view, final String metaNumber) {
        // Runs only for new bills. The current user's employee fills the employee field. The admin
        // org of that employee's primary relation is mapped through HrmpExternalService to HR
        // business units of HRCSRpcConstants.BIZ_TYPE. Each result overwrites org, so the last
        // returned hrBuId is the one kept. A bill number from the code rule for metaNumber is set
        // whether or not an employee was found.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // 预置当前人信息
            DynamicObject employee =
                IEmployeeWrapperService.getInstance().queryEmployeeByUser(RequestContext.get().getCurrUserId());
            if (employee != null) {
                Long employeeId = employee.getLong("id");
                DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance()
                    .queryEmployeesByIds(Collections.singletonList(employeeId), null);
                List<Long> assignmentIds =
                    Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
                DynamicObject[] primaryEmpposorgrel =
                    IEmpposorgrelWrapperService.getInstance()
                        .queryPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
                if (primaryEmpposorgrel != null && primaryEmpposorgrel.length > 0) {
                    // 根据业务对象查询hr业务组织
                    Map<Long, Set<Long>> paramMap = new HashMap<>(16);
                    paramMap.put(primaryEmpposorgrel[0].getLong("adminorg.id"),
                        Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
                    List<Map<String, Long>> resultList =
                        HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
                    for (Map<String, Long> result : resultList) {
                        // hr业务组织
                        Long hrBuId = result.get("hrBuId");
                        // org is set before employee, and faMaterialAssignment builds no rows
                        // until org has a value.
                        view.getModel().setValue("org", hrBuId);
                    }
                }
                view.getModel().setValue("employee", employeeId);
            }
            view.getModel().setValue("billno", CodeRuleService.generateNumber(metaNumber));
        }
    }

    /**
     * 保存或提交前，若单据编号已被其他单据占用，则重新生成单据编号，防止重复（本人）
     *
     * @param args
     * @param view
     */
    public static void prSelfBeforeDoOperationFormHandle(final BeforeDoOperationEventArgs args, final IFormView view) {
        // On save or submit, looks for a private-outbound bill that already uses the current
        // number. If one exists with a different id, a new number is generated so the two bills do
        // not share it. Example: the current id is 100 and the stored bill with this number has id
        // 200, so billno is regenerated. An unsaved bill (id 0) that hits any stored bill always
        // gets a new number. Other operations are ignored.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject prOutBApplyBill =
                PROutBApplyDomainService.getPROutboundApplyBillByBillNo((String)view.getModel().getValue("billno"));
            Long billId = (Long)view.getModel().getValue("id");
            if (prOutBApplyBill != null && billId != prOutBApplyBill.getLong("id")) {
                // 单据编码
                view.getModel().setValue("billno", CodeRuleService.generateNumber("soefam_proutbapply"));
            }
        }
    }

    /**
     * 保存或提交前，若单据编号已被其他单据占用，则重新生成单据编号，防止重复（本人）
     *
     * @param args
     * @param view
     */
    public static void notGacSelfBeforeDoOperationFormHandle(final BeforeDoOperationEventArgs args,
        final IFormView view) {
        // Same duplicate-number check as prSelfBeforeDoOperationFormHandle, but against not-GAC
        // bills and that form's code rule. The Long id from the model is unboxed for the
        // comparison.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject notGACApplyBill =
                NotGACApplyDomainService.getNotGACApplyBillByBillNo((String)view.getModel().getValue("billno"));
            Long billId = (Long)view.getModel().getValue("id");
            if (notGACApplyBill != null && billId != notGACApplyBill.getLong("id")) {
                // 单据编码
                view.getModel().setValue("billno", CodeRuleService.generateNumber("soefam_notgacapply"));
            }
        }
    }


    /**
     * 本人入口过滤
     * 
     * @param evt
     */
    public static void selfSetFilterHandle(final SetFilterEvent evt) {
        // Limits the list to bills whose employee belongs to the current user's global person, so
        // bills under any of that person's employee records are included. A user with no employee
        // record gets a filter on id equal to null instead.
        DynamicObject employeeByUser =
            IEmployeeWrapperService.getInstance().queryEmployeeByUser(RequestContext.get().getCurrUserId());
        if (employeeByUser == null) {
            evt.addCustomQFilter(new QFilter("id", "=", null));
        } else {
            Long globalPersonId = employeeByUser.getLong("globalperson.id");
            evt.addCustomQFilter(new QFilter("employee.globalperson", "=", globalPersonId));
        }
    }

    /**
     * 
     * 点击事件处理
     */
    public static void clickHandle(final EventObject evt, final IFormView view) {
        // Only the viewinstruction control is handled. It opens soefam_instruction as a modal and
        // passes the bill's applyformtype, so the instructions match the form type.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("viewinstruction".equals(key)) {
            // 查看因私出国申请填报说明
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soefam_instruction");
            formShowParameter.setCustomParam("applyformtype", view.getModel().getValue("applyformtype"));
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
            view.showForm(formShowParameter);
        }
    }

    /**
     * 从下载url的path参数中解析文件路径
     * 
     * @param url
     * @return
     * @throws IOException
     */
    public static String getPathfromDownloadUrl(final String url) throws IOException {
        // Takes everything after the first "path=", URL-decodes it as UTF-8 and passes it through
        // FilePathUtil.dealPath with "attach". The value is logged before and after decoding.
        // Example: "...?path=%2Fa%2Fb.pdf" decodes to "/a/b.pdf". Any text after the path, such as
        // further parameters, stays in the value.
        String path = StringUtils.substringAfter(url, "path=");
        LOGGER.info("FAApplicationService.getPathfromDownloadUrl.path:{}", path);
        path = URLDecoder.decode(path, "UTF-8");
        LOGGER.info("FAApplicationService.getPathfromDownloadUrl.path:{}", path);

        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * Hyperlink guard for the list. Bills in status "A" or "G", which the message names as draft
     * and awaiting resubmission, can be opened only by their creator. Any other user's click is
     * cancelled with an error. Other statuses, and ids with no stored bill, pass through.
     */
    public static void isCanBeViewed(final HyperLinkClickArgs args, final ListView view) {
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE
            .getFaBillById((Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        if(faBill != null){
            long creatorId = faBill.getLong("creator.id");
            String billStatus = faBill.getString("billstatus");
            if (("A".equals(billStatus) || "G".equals(billStatus))
                && creatorId != UserServiceHelper.getCurrentUserId()) {
                view.showErrorNotification(ResManager.loadKDString("只能查看由本人创建，且单据状态为“暂存、待重新提交”的单据。",
                        "FAApplicationService_0", "sihc-soefam-business", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    /**
     * Clears the fields specific to one form type, then the fields shared by all types. "A" clears
     * the ID number and the planned lend and return dates. "B" clears route, abroad phone, planned
     * leave and back dates, and destination. Any other type clears only the shared fields.
     * certrecmethod is reset to "0" rather than null.
     */
    public static void clearFieldValue(final IFormView view, final String applyFormType) {
        // 清空字段
        if ("A".equals(applyFormType)) {
            view.getModel().setValue("idno", null);
            view.getModel().setValue("planlenddate", null);
            view.getModel().setValue("planreturndate", null);
        } else if ("B".equals(applyFormType)) {
            view.getModel().setValue("roadcountry", null);
            view.getModel().setValue("abroadphone", null);
            view.getModel().setValue("planleavedate", null);
            view.getModel().setValue("planbackdate", null);
            view.getModel().setValue("gotocountry", null);
        }
        view.getModel().setValue("politicalstatus", null);
        view.getModel().setValue("nativeplace", null);
        view.getModel().setValue("abrreasonprivate", null);
        view.getModel().setValue("concerttype", null);
        view.getModel().setValue("certrecmethod", "0");
        view.getModel().setValue("country", null);
        view.getModel().setValue("mailaddress", null);
        view.getModel().setValue("telephone", null);
        view.getModel().setValue("applyreason", null);
        view.getModel().setValue("recipient", null);
        // Every attachment currently listed in attachmentpanel is removed from the panel.
        AttachmentPanel attachmentpanel = view.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
        for (Map<String, Object> attachmentDatum : attachmentData) {
            attachmentpanel.remove(attachmentDatum);
        }
    }

    /**
     *
     * 显示个人资料，打开移动端个人资料页面
     *
     */
    public static void showMobPersonInfoPage(final IFormView view) {
        // 判断单据是否存在，不存在给出提示
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById((Long)view.getModel().getValue("id"));
        // Checks the bill exists in storage before opening the page, so an unsaved or deleted bill
        // shows the refresh notice instead.
        if (faBill == null) {
            view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FAApplicationService_1",
                "sihc-soefam-business", new Object[0]));
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        // 查看申请人个人资料页面
        showParameter.setFormId("soefam_personinfo_m");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("id", view.getModel().getValue("id"));
        // 指定页面居中显示
        Map<String, String> map = new HashMap<>(16);
        map.put("position", "center");
        showParameter.getOpenStyle().setCustParam(map);
        view.showForm(showParameter);
    }

    /**
     * Sets lendcard to "1" when any visa process row has applylend "1", and to "0" otherwise. A
     * row's ischecked flag does not matter here.
     */
    public static void setIsLendCard(final IFormView view) {
        Optional<DynamicObject> applyLendObj =
            view.getModel().getEntryEntity("visaprocessentity").stream()
            .filter(dy -> "1".equals(dy.getString("applylend")))
            .findFirst();
            if (applyLendObj.isPresent()) {
                view.getModel().setValue("lendcard", "1");
            } else {
                view.getModel().setValue("lendcard", "0");
            }
    }

    /**
     * Keeps concerttype in line with businesstype, lendcard and the visa rows. When businesstype
     * is not "1", the visa entry is emptied. With businesstype "1" and lendcard "0", concerttype
     * is cleared. With lendcard "1", it takes the certificate type ids of rows that are both
     * checked and applylend "1". lendcard is read from the data entity, so setIsLendCard should
     * run first.
     */
    public static void setMulConcertType(final IFormView view) {
        // 三种情况
        if (!"1".equals(view.getModel().getDataEntity().getString("businesstype"))) {
            view.getModel().deleteEntryData("visaprocessentity");
        }
        // 1.1 因私出国-因私出国境-是-存在已选中的前往国家且已选中的前往国家全部申请“借”项均为否,指定申请证件类型为空
        if ("1".equals(view.getModel().getDataEntity().getString("businesstype"))
                && "0".equals(view.getModel().getDataEntity().getString("lendcard"))) {
            view.getModel().setValue("concerttype", null);
        }
        // 1.2 因私出国-因私出国境-是-存在已选中的前往国家且已选中的前往国家至少有一个为借的国家，则指定证件类型为上述借的证件类型
        if ("1".equals(view.getModel().getDataEntity().getString("businesstype"))
            && "1".equals(view.getModel().getDataEntity().getString("lendcard"))) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("visaprocessentity");
            if (entryEntity == null) {
                return;
            }
            List<Long> certTypeIdList = entryEntity.stream()
                    .filter(dy -> dy.getBoolean("ischecked") && "1".equals(dy.getString("applylend")))
                    .map(dy -> dy.getLong("certtype.id")).collect(Collectors.toList());
            if (certTypeIdList.size() > 0) {
                // Example: checked rows with applylend "1", "0" and "1" and certificate type ids
                // 5, 6 and 7 give [5, 7]. The list is passed as an array to fill the multi-valued
                // field.
                view.getModel().setValue("concerttype", certTypeIdList.toArray());
            } else {
                view.getModel().setValue("concerttype", null);
            }
        }
    }
    /**
     * 获取脱敏值
     * 
     * @param entityNumber
     * @param fieldName
     * @param fieldValue
     * @return
     */
    public static Object getDeSenValueByFieldName(final String entityNumber, final String fieldName,
        final String fieldValue) {
        // Builds an empty object of the entity so the privacy center has entity context. It then
        // asks for the desensitized form of fieldValue for fieldName, in the current language and
        // with the literal "PRINT" argument, and returns that value unchanged.
        DynamicObject dataEntity = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        @SuppressWarnings("unused")
        IDataEntityProperty prop = properties.get(fieldName);
        return PrivacyCenterServiceHelper.getDesensitizeValue(entityNumber, fieldName,
            Lang.get().toString(), "PRINT", dataEntity, fieldValue);
    }
}
