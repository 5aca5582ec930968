/*
 * Builds the open parameters for the certificate application form and for a certificate picker
 * list, and checks whether OCR is licensed. The two form builders both open
 * "soefam_certificateser" as a modal with the caller's close callback; one opens an existing
 * record by id, the other passes a whole parameter map. The list builder narrows the caller's
 * filter by the current user's permitted organisations and a data rule before showing the list.
 */
package kd.sihc.soefam.business.formservice;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * 证件申领界面服务
 *
 */
public class CertificateserFormService implements CertificateConstants {

    private static final Log LOG = LogFactory.getLog(CertificateserFormService.class);

    /**
     * Opens the record with primary key selectId and passes saveOrConFlag through as a custom
     * parameter.
     */
    public BaseShowParameter getFormShowParameter(final CloseCallBack closeCallBack, final Long selectId, final String saveOrConFlag) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soefam_certificateser");
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setPkId(selectId);
        baseShowParameter.setCustomParam("saveOrConFlag", saveOrConFlag);
        return baseShowParameter;
    }

    /**
     * Opens with no primary key set, so everything the form needs must arrive through paramMap.
     */
    public BaseShowParameter getFormShowParameter(final CloseCallBack closeCallBack, final Map<String, Object> paramMap) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soefam_certificateser");
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCustomParams(paramMap);
        return baseShowParameter;
    }

    /**
     * 证件申领界面-获取证件信息
     *
     * @param closeCallBack
     * @return
     */
    public ListShowParameter getCertificateListShowParameter(final CloseCallBack closeCallBack, String caption, QFilter filter) {
        // Helper creates the list for "soefam_certificate_batch"; the form id set further down
        // replaces only the page layout.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_certificate_batch", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(caption);

        // Organisations are read from the "org" field of "soefam_certificate"; when no permission
        // filter comes back, the caller's filter is used without it.
        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        if(userOrgFilter != null) {
            filter.and(userOrgFilter);
        }
        // The data rule is added to the caller's filter, which then becomes the list filter.
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_certificate");
        filter.and(dataRuleQFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);

        listShowParameter.setFormId("soefam_listf7_noselected");
        return listShowParameter;
    }

    /**
     * 是否是打开状态OCR
     * @param tempNumber
     * @return
     */
    public Boolean getOCRLicense(String tempNumber) {
        try{
            String[] groupNumbers = {"AI_CVP_EXT"};
            String[] tempNumbers = {tempNumber};
            // A null reply from the service is returned as null, not false.
            return (Boolean)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense8", new Object[]{groupNumbers,tempNumbers});
        }catch (Exception e){
            // Any failure of the remote call is logged and reported as not licensed.
            LOG.error("CertificateserFormService.getOCRLicense error ", e);
            return false;
        }

    }

}
