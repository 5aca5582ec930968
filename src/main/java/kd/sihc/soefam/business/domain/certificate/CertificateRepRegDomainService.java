/*
 * Supports the certificate replacement registration bill bound to soefam_certreplacereg. It opens
 * the certificate service page for the current entry row, filled with that row's new certificate
 * values. It loads the certificates whose ids were passed in as idList, in the shared sort order.
 * It also saves the replacement date and reason on a stored registration. init must run before
 * updateReplaceReg, which works through the static instance init sets.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;

/**
 * 证照补办登记.
 */
public class CertificateRepRegDomainService extends HRBaseServiceHelper {
    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = new CertificateserFormService();

    private CertificateRepRegDomainService(String entityName) {
        super(entityName);
    }

    static CertificateRepRegDomainService certRepRegHelper;

    public static synchronized CertificateRepRegDomainService init() {
        return certRepRegHelper = new CertificateRepRegDomainService("soefam_certreplacereg");
    }

    /**
     * 显示证照列表中该证照的数据信息.
     *
     * @param formView   列表界面
     * @param formPlugin 表单插件
     */
    public void showCertificateInfo(IFormView formView, IFormPlugin formPlugin) {
        // 获取当前行数据id.
        int currentRowIndex = formView.getModel().getEntryCurrentRowIndex("entryentity");
        // The id comes from the current entry row's linked certificate. The page receives confirm
        // as saveOrConFlag, plus that row's new number, dates, issuing org, place and remarks.
        // Closing it fires CLOSE_CERTIFICATESER_PAGE to the plugin.
        Long pkValue = formView.getModel().getEntryEntity("entryentity").get(currentRowIndex).getDynamicObject("certificateentity").getLong("id");
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put("saveOrConFlag", "confirm");
        paramMap.put("certnumber", formView.getModel().getValue("newcertnumber", currentRowIndex));
        paramMap.put("signdate", formView.getModel().getValue("signdate", currentRowIndex));
        paramMap.put("pervaldate", formView.getModel().getValue("pervaldate", currentRowIndex));
        paramMap.put("signorg", formView.getModel().getValue("signorg", currentRowIndex));
        paramMap.put("signplace", formView.getModel().getValue("signplace", currentRowIndex));
        paramMap.put("remarks", formView.getModel().getValue("remarks", currentRowIndex));
        paramMap.put("id", pkValue);
        BaseShowParameter formShowParameter = CERTIFICATESERFORMSERVICE.getFormShowParameter(new CloseCallBack(formPlugin,
                "CLOSE_CERTIFICATESER_PAGE"), paramMap);
        formView.showForm(formShowParameter);
    }

    /**
     * 获取证照数据信息.
     *
     * @param formView 证照补办登记单据的表单界面
     */
    public DynamicObject[] getCertificateArray(IFormView formView) {
        Object idList = formView.getFormShowParameter().getCustomParams().get("idList");
        // idList is turned into text and parsed as a JSON array of longs, so [1, 2] becomes ids 1
        // and 2; results come back sorted by ORDER_FILTER.
        List<Long> selectIdList = JSON.parseArray(idList.toString(), Long.class);
        List<String> propList = Arrays.asList("filperson", "concerttype", "certinfo", "onfilenum", "storageplace");
        String properties = String.join(",", propList);
        return CERTIFICATEQUERYSERVICE.queryById(properties, selectIdList, null, CertificateMgDomainService.ORDER_FILTER);
    }

    /**
     * 更新证照补办登记单据.
     *
     * @param regId   证照补办登记单据id
     * @param regDate 证照补办日期
     * @param remark  原因
     */
    public void updateReplaceReg(Object regId, Date regDate, String remark) {
        // 证照补办登记单据保存补办日期和原因
        DynamicObject regDo = certRepRegHelper.queryOne(regId);
        regDo.set("replacedate", regDate);
        regDo.set("remark", remark);
        certRepRegHelper.updateOne(regDo);
    }

}
