/*
 * Prepares and clears the message-send pages used by reminder registration. Two builders open a
 * send page, either as a new main tab or inside a named container, each passing the selected
 * record ids and the operation type as custom parameters. STATUS_NUMBER_MAPPING pairs each
 * reminder key with a numeric code, and cleanMessageInfo resets every channel and template field
 * on the send form.
 */
package kd.sihc.soefam.business.formservice;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;

/**
 * 提醒登记- 发送消息
 *
 */
public class MesReminderFormService {

    /**
     * Maps five reminder operation keys to the codes 2010 to 2050.
     */
    public static Map<String,Long> STATUS_NUMBER_MAPPING = ImmutableMapUtil.builder()
            .put("instoreremin",2010L)
            .put("recremain",2020L)
            .put("returnremain",2030L)
            .put("repremain",2040L)
            .put("outremain",2050L)
            .build();

    /**
     * 打开消息发送页面
     *
     * @param closeCallBack
     * @param opType        类型
     * @return
     */
    public FormShowParameter getMesRemFormShowPara(final CloseCallBack closeCallBack, final String opType, final List<Long> selectIds) {
        // Opens "soefam_msgsend" in a new main tab with the close callback the caller supplies.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soefam_msgsend");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("parameteroptype", opType);
        showParameter.setCustomParam("id",selectIds);
        return showParameter;
    }

    /**
     * 在容器中打开指定页面
     *
     * @param view
     * @param opType        类型
     * @return
     */
    public FormShowParameter getFormShowParameter(IFormView view,final String opType , final String pageNum,final String targetKey, CloseCallBack closeCallBack,List<Long> selectIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageNum);
        // The page id joins the view's page id with the current user id, so the same view and user
        // produce the same page id each time.
        showParameter.setPageId(view.getPageId() + RequestContext.get().getCurrUserId());
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // targetKey names the container on the current view that hosts the page.
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("id",selectIds);
        showParameter.setCustomParam("parameteroptype", opType);
        return showParameter;
    }



    /**
     * 清除消息发送中消息模板相关信息
     *
     * @param view
     */
    public void cleanMessageInfo(IFormView view){
        // All three channels are switched off before their templates are cleared.
        view.getModel().setValue("email",false);
        view.getModel().setValue("sms",false);
        view.getModel().setValue("sys",false);
        view.getModel().setValue("emailtheme",null);
        // The email template is cleared through its rich text control rather than through
        // setValue.
        RichTextEditor emailRichText = view.getControl("emailtemplate");
        emailRichText.setText(null);
        view.getModel().setValue("smstemplate",null);
        view.getModel().setValue("systemplate",null);
        MsgTemplateFormService.clearMsgTempVariablesLabelData(view);
        // The email subject is made optional once its content has been cleared.
        FieldEdit control = view.getControl("emailtheme");
        control.setMustInput(false);
    }
}
