/*
 * Supplies form-level logic for the overseas application pages, on desktop and self-service. It
 * checks query permission before a page opens, builds mobile open parameters whose close callback
 * is always "childViewClose", and keeps field visibility in step with the model.
 * setBusFieldVisData calls setCertRecMethod and passes its result to setCertMetVis, so the
 * receiving-method fields and their delivery sub-panels change together. dealVisaEntity rebuilds
 * the visa process entry, and dealIdNo and validNumber fill and check the ID number.
 */
package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soebs.business.cadre.file.HspmIdentityServiceImpl;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * 因私出国（境）申请 & 因私出国(境)申请（自助端）
 *
 */
public class ForApplyFormService implements FaApplyConstants {

    private static final Log LOG = LogFactory.getLog(ForApplyFormService.class);

    /**
     * 查询权限
     *
     * @param args
     */
    public void queryPermission(PreOpenFormEventArgs args, String pageNum, String pageName) {
        // Logs the app id requested for the permission check; the check below always uses "hssc"
        // instead.
        LOG.info("ForApplyFormService.queryPermission appId:{}",args.getFormShowParameter().getCheckRightAppId());
        // Checks the current user against the form pageNum for the given permission item.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hssc", pageNum, "47150e89000000ac");
        if (!hasPerm) {
            // pageName fills the %s so the message names the page being opened.
            String message = ResManager.loadKDString("无“%s”的“查询”权限，请联系管理员。", "ForApplyFormService_8", "sihc-soefam-business", pageName);
            args.setCancelMessage(message);
            args.setCancel(true);
        }
    }

    /**
     * 获取表单信息参数
     *
     * @param pageNumber
     * @param pkId
     * @param showType
     * @param plugin
     * @return
     */
    public MobileBillShowParameter getMobileShowParameter(final String pageNumber, final Long pkId, final ShowType showType, final AbstractFormPlugin plugin) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(pageNumber);
        // With no pkId the bill opens without a record to load.
        if (pkId != null) {
            showParameter.setPkId(pkId);
        }
        showParameter.getOpenStyle().setShowType(showType);
        // The calling plugin receives the close event under "childViewClose", the same key used by
        // getApplyFeedbackShowParam.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "childViewClose"));
        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
        return showParameter;
    }

    /**
     * 呈报意见获取弹窗信息参数
     *
     * @param pkId
     * @param pageType
     * @param pageNumber
     * @param plugin
     * @return
     */
    public MobileFormShowParameter getApplyFeedbackShowParam(final Long pkId, final String pageType, final String pageNumber, String prompt, final AbstractFormPlugin plugin) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("soefam_applyfeedback");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", pkId);
        showParameter.setCustomParam("pageType", pageType);
        showParameter.setCustomParam("pageNumber", pageNumber);
        showParameter.setCustomParam("prompt", prompt);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "childViewClose"));
        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
        // The caption depends on which page opened the popup; any entity other than the four
        // listed keeps the form's default caption.
        String entityId = plugin.getView().getEntityId();

        if ("soefam_proutbapply_self".equals(entityId) || "soefam_proutbapply".equals(entityId)) {
            showParameter.setCaption(ResManager.loadKDString("因私出国（境）申请", "ForApplyFormService_6", "sihc-soefam-business"));
        } else if ("soefam_notgacapply_self".equals(entityId) || "soefam_notgacapply".equals(entityId)) {
            showParameter.setCaption(ResManager.loadKDString("不出国（境）申请", "ForApplyFormService_7", "sihc-soefam-business"));
        }
        return showParameter;
    }

    /**
     * 业务字段可见性处理
     *
     * @param view
     */
    public void setBusFieldVisData(IFormView view) {
        // Only "1" shows the ID number fields and only "0" shows the certificate type and reason
        // fields; any other value hides both groups.
        String businessType = (String) view.getModel().getValue("businesstype");
        view.setVisible("1".equals(businessType), "idno", "idnoflex", "handleflex");
        view.setVisible("0".equals(businessType), "concerttypeflex", "abrreasonprflex");

        Object filPerManage = view.getModel().getValue("filpermanage");
        // The business type can be changed only when filpermanage holds a value.
        view.setEnable(filPerManage != null, new String[]{"businesstype"});
        boolean isShowCertRecMethod = setCertRecMethod(view);
        setCertMetVis(view, isShowCertRecMethod);
    }

    /**
     * 证件接收方式可见性处理
     *
     * @param view
     */
    public boolean setCertRecMethod(IFormView view) {
        String businessType = (String) view.getModel().getValue("businesstype");
        Object filPerManage = view.getModel().getValue("filpermanage");
        DynamicObjectCollection visAProcessEntity = view.getModel().getEntryEntity("visaprocessentity");
        // Collects visa rows marked as lend ("1") that are also checked.
        List<DynamicObject> lendEntity = visAProcessEntity.stream().filter(entity -> "1".equals(entity.getString("applylend")) && entity.getBoolean("ischecked")).collect(Collectors.toList());
        // && binds tighter than ||: the fields show when businesstype is "0", or when filpermanage
        // is set and at least one checked lend row exists. For example businesstype "1",
        // filpermanage set, two checked lend rows makes them visible.
        view.setVisible("0".equals(businessType) ||  filPerManage != null && lendEntity.size() > 0, "certrecmethod", "certrecmethodflex");
        // Returns the same condition used for visibility, so callers can keep dependent panels in
        // step.
        return "0".equals(businessType) || filPerManage != null && lendEntity.size() > 0;
    }

    /**
     * 证件接收方式填写时，联动显示/隐藏岗位递送/委托收件人
     *
     * @param view
     * @param isShowCertRecMethod
     */
    public void setCertMetVis(IFormView view, boolean isShowCertRecMethod) {
        // When the receiving method is hidden, both delivery panels are hidden regardless of the
        // stored method.
        if (!isShowCertRecMethod) {
            view.setVisible(Boolean.FALSE, new String[]{"posdelflex", "subrecipientflex"});
        } else {
            // Only method "1" shows the post delivery panel, and only method "2" the subrecipient
            // panel.
            String cerMethod = (String) view.getModel().getValue("certrecmethod");
            view.setVisible("2".equals(cerMethod), new String[]{"subrecipientflex"});
            if (cerMethod != null && cerMethod.equals("1")) {
                view.setVisible(Boolean.TRUE, new String[]{"posdelflex"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"posdelflex"});
            }
        }
    }

    /**
     * 证件材料可见性处理
     *
     * @param view
     */
    public void setFaMaterialVis(IFormView view) {
        DynamicObjectCollection faMaterialEntity = view.getModel().getEntryEntity("famaterialentity");
        boolean noMandatoryRow = true;
        // Collects indexes of mandatory material rows, in row order.
        List<Integer> mandatoryRowIndexes = new ArrayList<>(faMaterialEntity.size());
        for (int index = 0; index < faMaterialEntity.size(); index++) {
            String isMustUpload = faMaterialEntity.get(index).getString("famaterialtpl.ismustupload");
            // Rows are hidden and counted as mandatory only when the control is a card entry;
            // otherwise noMandatoryRow stays true and the whole entry panel is hidden below.
            if (view.getControl("famaterialentity") instanceof CardEntry) {
                CardEntry faMaterialCardEntity = view.getControl("famaterialentity");
                if (!"1".equals(isMustUpload)) {
                    faMaterialCardEntity.setChildVisible(false, index, "cardentrylineflex", "cardentrycontentflex", "famaterialatt");
                } else {
                    // One mandatory row is enough to keep the entry panel visible.
                    noMandatoryRow = false;
                    mandatoryRowIndexes.add(index);
                }
            }
        }
        // 若全部为非必须
        if (faMaterialEntity.size() == 0 || noMandatoryRow) {
            // For example rows with ismustupload "0" and "0" hide the panel, while "0","1","1"
            // hide row 0 only and keep it shown.
            view.setVisible(Boolean.FALSE, new String[]{"famaterialentityflex"});
        }
        // 若有一条必须，则将该条的第一条横线去除
        if (mandatoryRowIndexes.size() > 0) {
            // Continuing that example, row 1, the first mandatory row, loses its separator line.
            if (view.getControl("famaterialentity") instanceof CardEntry) {
                CardEntry faMaterialCardEntity = view.getControl("famaterialentity");
                faMaterialCardEntity.setChildVisible(false, mandatoryRowIndexes.get(0), "cardentrylineflex");
            }
        }

    }

    /**
     * 处理证件号码值
     *
     * @param view
     */
    public void dealIdNo(IFormView view) {
        long employeeId = view.getModel().getDataEntity().getLong("employee.id");
        // An employee id of 0 means no employee is selected, so nothing is looked up.
        if (employeeId != 0) {
            // Looks up the employee's credential records keyed by employee id.
            Map<Long, List<DynamicObject>> empPercres = IEmployeeWrapperService.getInstance().queryEmployeePerCreById(Collections.singletonList(employeeId), null);
            if (empPercres != null && !empPercres.isEmpty()) {
                empPercres.get(employeeId).forEach(empPercre -> {
                    // Only a credential whose type id is 1010 is copied into idno; if several
                    // match, the last one wins.
                    if (1010L == empPercre.getLong("credentialstype.id")) {
                        view.getModel().setValue("idno", empPercre.getString("number"));
                    }
                });
            }
        }
    }


    /**
     * 循环签证行控制
     *
     * @param view
     */
    public void dealVisaEntity(IFormView view) {
        // When no enabled certificate types are returned, the existing visa entry rows are left
        // untouched.
        DynamicObject[] enableConCertTypes = ConCertTypeQueryService.getEnaPriConCertTypes();
        if (enableConCertTypes.length > 0) {

            // Existing rows are cleared first so the entry always matches the current enabled
            // types.
            view.getModel().deleteEntryData("visaprocessentity");
            // Each type gets exactly three rows, so with two enabled types six rows are created
            // and num runs from 0 to 5.
            view.getModel().batchCreateNewEntryRow("visaprocessentity", enableConCertTypes.length * 3);
            int num = 0;
            for (DynamicObject enableConCertType : enableConCertTypes) {
                // A type whose credential orinumber is "1020_S" gets matter types 1, 2 and 5;
                // every other type gets 1, 3 and 4.
                if ("1020_S".equals(enableConCertType.getDynamicObject("credentialstype").getString("orinumber"))) {
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办", "ForApplyFormService_1", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "1", num);
                    num = num + 1;
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办及签证", "ForApplyFormService_2", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "2", num);
                    num = num + 1;
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("签证", "ForApplyFormService_3", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "5", num);
                    num = num + 1;
                } else {
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办", "ForApplyFormService_1", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "1", num);
                    num = num + 1;
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办及签注", "ForApplyFormService_4", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "3", num);
                    num = num + 1;
                    view.getModel().setValue("certtype", enableConCertType, num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("签注", "ForApplyFormService_5", "sihc-soefam-business"), num);
                    view.getModel().setValue("certpromattertype", "4", num);
                    num = num + 1;
                }
            }
        }
    }

    /**
     * 证件号码输入校验
     *
     * @param view
     * @param number
     */
    public void validNumber(IFormView view, String number) {
        // Validates the number under the "CN01" rule with no extra context object.
        Boolean isValid = new HspmIdentityServiceImpl().validIdentityCardNo(null, "CN01", number);
        // A null result shows no error; only an explicit false does.
        if (isValid != null && !isValid) {
            view.showErrorNotification(ResManager.loadKDString("证件号码格式有误，请重新填写。", "ForApplyFormService_0", "sihc-soefam-business"));
        }
    }

}
