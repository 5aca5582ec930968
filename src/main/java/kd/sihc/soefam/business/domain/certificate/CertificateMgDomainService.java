/*
 * Serves the certificate list and form screens. The registration-record queries look up
 * in-storage, lend-out, return and out-of-storage records through a helper table keyed by form id.
 * The set*Data methods then take maps built from those queries and write one date or application
 * type into each list cell's packaging event. Other methods open the foreign-application view and
 * modal record pages, prefix operation errors with a certificate label, and pin list columns.
 * Form-side methods toggle the filing panels by person type and fill registration fields from OCR
 * or from the expiry date when a property changes. Instances come from init, bound to
 * soefam_certificate.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.MergeListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.BaseDataQueryService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class CertificateMgDomainService extends HRBaseServiceHelper {
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);
    private static final CertificateInRegDomainService CERTIFICATEINREGDOMAINHELPER = CertificateInRegDomainService.init();
    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();
    /**
     * Out-of-storage records use a plain helper bound directly to soefam_certoutreg, which fills
     * that form's slot in HELPER_MAP.
     */
    private static final HRBaseServiceHelper CERT_OUT_REG_HELPER = new HRBaseServiceHelper("soefam_certoutreg");
    private static final BaseDataQueryService BASE_DATA_QUERY_SERVICE = ServiceFactory.getService(BaseDataQueryService.class);
    // 匹配对象使用的页面与查询记录主数据Helper的对应关系表
    private static final Map<String, HRBaseServiceHelper> HELPER_MAP = ImmutableMapUtil.builder()
            // 表单id: 证照入库登记
            .put("soefam_certinreg", CERTIFICATEINREGDOMAINHELPER)
            // 表单id: 证照借出登记
            .put("soefam_certlentoutreg", CERTLENTOUTREGHELPER)
            // 表单id: 证照归还登记
            .put("soefam_certreturnreg", CERTRETURNREGHELPER)
            // 表单id: 证照出库登记
            .put("soefam_certoutreg", CERT_OUT_REG_HELPER)
            .build();

    /**
     * Shared sort order, also used by CertificateRepRegDomainService: rule sort number, then user
     * sort number, then person-type number ascending, latest registration-scope date first, and
     * filperson last as a tiebreaker.
     */
    public static final String ORDER_FILTER = "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc," +
            "filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc";
    private static final Log LOG = LogFactory.getLog(CertificateMgDomainService.class);

    private CertificateMgDomainService(String entityName) {
        super(entityName);
    }

    static CertificateMgDomainService certificateMgService;

    /**
     * Each call builds a new instance bound to soefam_certificate and stores it in the static
     * field; synchronized keeps concurrent calls from interleaving that assignment.
     */
    public static synchronized CertificateMgDomainService init() {
        return certificateMgService = new CertificateMgDomainService("soefam_certificate");
    }

    /**
     * pageKey picks the helper from HELPER_MAP, and records are keyed by the long value of mapKey;
     * when two records share a key the first returned wins, so two lend records for certificate 42
     * yield one entry holding the first.
     */
    public Map<Object, DynamicObject> queryValidData(String pageKey, QFilter qFilter, String selectProperties, String mapKey) {
        DynamicObject[] recordObjList = HELPER_MAP.get(pageKey).query(selectProperties, qFilter.toArray());
        return Arrays.stream(recordObjList).collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getLong(mapKey), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * A passed filter gets the id restriction ANDed onto it, while null means the id filter alone
     * is used; the query always runs against this helper's own entity.
     */
    public DynamicObject[] queryDynamicObjById(String selectProperties, List<Object> idList, QFilter qFilter) {
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "in", idList));
        } else {
            qFilter = new QFilter("id", "in", idList);
        }
        return this.query(selectProperties, qFilter.toArray());
    }

    /**
     * Reads the out-of-storage record by the row's key; only an existing record with a non-null
     * outdate sets the cell text, formatted by the given pattern, otherwise the cell keeps its
     * default value.
     */
    public void setOutBoundDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> outRecordMap, SimpleDateFormat simpleDateFormat) {
        DynamicObject outRecordObj = outRecordMap.get(pkValue);
        Optional.ofNullable(outRecordObj).ifPresent(dynamicObject -> {
            if (outRecordObj.get("outdate") != null) {
                pkd.setFormatValue(simpleDateFormat.format(outRecordObj.get("outdate")));
            }
        });
    }

    /**
     * Same lookup as the out-of-storage date, but the cell shows the return record's returndate.
     */
    public void setReturnDataData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> returnRecordMap, SimpleDateFormat simpleDateFormat) {
        DynamicObject returnRecordObj = returnRecordMap.get(pkValue);
        Optional.ofNullable(returnRecordObj).ifPresent(dynamicObject -> {
            if (returnRecordObj.get("returndate") != null) {
                pkd.setFormatValue(simpleDateFormat.format(returnRecordObj.get("returndate")));
            }
        });
    }

    /**
     * The receive-date cell is filled from the lend record's lenddate when present.
     */
    public void setReceiveDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> lendRecordMap, SimpleDateFormat simpleDateFormat) {
        DynamicObject lendRecordObj = lendRecordMap.get(pkValue);
        Optional.ofNullable(lendRecordObj).ifPresent(dynamicObject -> {
            if (lendRecordObj.get("lenddate") != null) {
                pkd.setFormatValue(simpleDateFormat.format(lendRecordObj.get("lenddate")));
            }
        });
    }

    /**
     * The warehousing-date cell is filled from the in-storage record's storagedate when present.
     */
    public void setWareHousingDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> inStoreRecordMap, SimpleDateFormat simpleDateFormat) {
        DynamicObject inStoreRecordObj = inStoreRecordMap.get(pkValue);
        Optional.ofNullable(inStoreRecordObj).ifPresent(dynamicObject -> {
            if (inStoreRecordObj.get("storagedate") != null) {
                pkd.setFormatValue(simpleDateFormat.format(inStoreRecordObj.get("storagedate")));
            }
        });
    }

    /**
     * Two-step lookup: row key to application id, then application id to form-type text; a row
     * with no application leaves the cell unchanged, while an id absent from applyFormTypeMap sets
     * null text.
     */
    public void setForeignApplicationData(PackageDataEvent pkd, Object pkValue, Map<Object, Long> certAndApplyMap,
                                          Map<Long, String> applyFormTypeMap) {
        Long applyId = certAndApplyMap.get(pkValue);
        Optional.ofNullable(applyId).ifPresent(id -> pkd.setFormatValue(applyFormTypeMap.get(applyId)));
    }

    /**
     * 展示出国境申请的查看页面.
     **/
    public void showForeignApplicationForm(IFormView formView) {
        // The view is cast to a list view, and the selected row's key is used to re-read that
        // certificate's recentfaid.
        IListView listView = (IListView) formView;
        ListSelectedRow listSelectedRow = listView.getCurrentSelectedRowInfo();
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        DynamicObject[] certificateObjList = queryDynamicObjById("recentfaid", Collections.singletonList(primaryKeyValue), null);
        // If no certificate is found for the key, nothing is opened.
        if (certificateObjList == null || certificateObjList.length == 0) {
            return;
        }
        // 调出国境申请的查看页面.
        BillShowParameter billShowParameter = FAApplicationService.getBillShowParameter(certificateObjList[0].getLong("recentfaid"));
        billShowParameter.setStatus(OperationStatus.VIEW);
        // Appending the application id to the list's page id gives each application its own page
        // id; for example, page id P and application 100 give P100.
        billShowParameter.setPageId(formView.getPageId() + certificateObjList[0].getLong("recentfaid"));
        formView.showForm(billShowParameter);
    }

    /**
     * 签发和补发，未通过人员，添加详细信息.
     **/
    public void updateOperationResult(OperationResult operationResult, Object[] primaryKeyValue) {
        // 查询证照信息，用于拼接提示前缀
        List<Long> selectIdList = new ArrayList<>(primaryKeyValue.length);
        // Every key must be a Long, because the cast fails on anything else.
        for (Object id : primaryKeyValue) {
            selectIdList.add((Long) id);
        }
        LOG.info("CertificateMgDomainService.updateOperationResult operationResult : {} " +
                "primaryKeyValue : {}", operationResult, primaryKeyValue.length);
        // Maps certificate id to a message prefix: the certificate number when one is recorded,
        // otherwise employee name and certificate type name joined by a hyphen, so employee A with
        // type B gives A-B.
        Map<Object, String> certNumberMap = Maps.newHashMapWithExpectedSize(8);
        DynamicObject[] certificateObjList = CERTIFICATEQUERYSERVICE.queryById("certinfo,filperson,concerttype", selectIdList);
        for (DynamicObject certificateObj : certificateObjList) {
            if (certificateObj.getDynamicObject("certinfo") != null
                    && StringUtils.isNotEmpty(certificateObj.getString("certinfo.certnumber"))) {
                certNumberMap.put(certificateObj.getLong("id"), certificateObj.getString("certinfo.certnumber"));
            } else {
                String preMsg = certificateObj.getString("filperson.employee.name") + "-" + certificateObj
                        .getString("concerttype.name");
                certNumberMap.put(certificateObj.getLong("id"), preMsg);
            }
        }
        // Only infos whose pk equals one of the queried Long ids are rewritten, into the form
        // prefix: original message; others keep their text.
        Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidate -> errorValidate.forEach(result -> {
            OperateInfo operateInfo = (OperateInfo) result;
            Object pkValue = operateInfo.getPkValue();
            LOG.info("CertificateMgDomainService.updateOperationResult pkValue : {}", pkValue);
            String numberStr = certNumberMap.get(pkValue);
            if (numberStr != null) {
                operateInfo.setMessage(numberStr + ": " + operateInfo.getMessage());
            }
        }));
    }

    /**
     * 列表普通字段锁列
     *
     * @param args 单据列表列定义事件参数
     * @param view 列表界面
     */
    public void lockListField(BeforeCreateListColumnsArgs args, ListView view) {
        // 锁定人员编码
        IListColumn personNumber = args.getListColumn("filperson.employee.empnumber");
        personNumber.setFixed(true);
        // 锁定备案状态
        IListColumn filingStatus = args.getListColumn("filperson.filingstatus");
        filingStatus.setFixed(true);
        // 锁定人员姓名
        IListColumn personName = args.getListColumn("filperson.employee.name");
        personName.setFixed(true);
        // The didno list shows certificate type as a merged column, so it pins that merged column
        // by key plus the registration date; every other list pins the plain concerttype.name
        // column instead.
        if ("soefam_certificatedidno".equals(view.getBillFormId())) {
            // 锁定登记日期.
            IListColumn filPersonRegDate = args.getListColumn("filperson.regdate");
            filPersonRegDate.setFixed(true);
            // 锁定证照类型合并列.
            List<MergeListColumn> mergeListColumns = args.getMergeListColumns();
            for (MergeListColumn mergeListColumn : mergeListColumns) {
                if ("concerttype".equals(mergeListColumn.getKey())) {
                    mergeListColumn.setFixed(true);
                }
            }
        } else {
            // 锁定证照类型
            IListColumn concertType = args.getListColumn("concerttype.name");
            concertType.setFixed(true);
        }
    }

    /**
     * Opens pageKey modally with the chosen ids under the custom parameter idList, the same key
     * getCertificateArray reads; closing it calls the plugin back with CALLBACK_REFRESH.
     */
    public void buildParameter(FormShowParameter parameter, String pageKey, IListView listView, IFormPlugin formPlugin, List<Object> successPkIds) {
        // 设置弹出页面样式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 添加自定义参数，把选择的多条数据id传到领取页面
        parameter.setCustomParam("idList", successPkIds);
        // 弹出列表中选择记录的列表页面
        parameter.setFormId(pageKey);
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "CALLBACK_REFRESH"));
        listView.showForm(parameter);
    }

    /**
     * 根据备案人员类型控制备案类型的显示
     */
    public void modifyRecPersonType(DynamicObject dynamicObject, IFormView view) {
        // The localized person-type name is compared with the localized special-identity and cadre
        // filing labels. A match shows only that filing panel, and a null name hides both. Any
        // other name leaves visibility unchanged.
        ILocaleString recPersonType = dynamicObject.getDynamicObject("filperson").getLocaleString("recpersontype.name");
        if (null != recPersonType) {
            if (recPersonType.getLocaleValue().equals(ResManager.loadKDString("特殊身份备案", "CertificateMgDomainService_0", "sihc-soefam-business", new Object[0]))) {
                view.setVisible(Boolean.TRUE, new String[]{"specialfiling"});
                view.setVisible(Boolean.FALSE, new String[]{"cadrefiling"});
            } else if (recPersonType.getLocaleValue().equals(ResManager.loadKDString("领导干部备案", "CertificateMgDomainService_1", "sihc-soefam-business", new Object[0]))) {
                view.setVisible(Boolean.FALSE, new String[]{"specialfiling"});
                view.setVisible(Boolean.TRUE, new String[]{"cadrefiling"});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"specialfiling"});
            view.setVisible(Boolean.FALSE, new String[]{"cadrefiling"});
        }
    }

    /**
     * ocr图片识别
     *
     * @param args 属性改变参数
     */
    public void OCRIdentify(PropertyChangedArgs args, IFormView view) {
        String name = args.getProperty().getName();
        // Only the first change in the set is read, and its new value is passed to OCR as the
        // attachment path.
        ChangeData changeData = args.getChangeSet()[0];
        // 新值，附件fileId
        Object imgPath = changeData.getNewValue();
        // OCR runs only for a faceimage change with a value present, and only when the page cache
        // noChange flag is not true.
        if (StringUtils.equals("faceimage", name) && null != view.getModel().getValue("faceimage") && !"true".equals(view.getPageCache().get(
                "noChange"))) {
            String concertTypeId = view.getPageCache().get("cache_concert_type_id");

            // The certificate type id comes from the page cache; without it, or without an OCR
            // license for the type's template, nothing is recognized.
            if (HRStringUtils.isNotEmpty(concertTypeId)) {
                long typeId = Long.parseLong(concertTypeId);
                DynamicObject conCertTypeById = BASE_DATA_QUERY_SERVICE.getConCertTypeById(typeId);
                // 判断是否开启了ocr识别
                Boolean result = new CertificateserFormService().getOCRLicense(conCertTypeById.getString("tempnumber"));
                if (result) {
                    // 识别中提示
                    view.showLoading(new LocaleString(ResManager.loadKDString("证照内容识别中，请稍候。", "CertificateSerPlugin_2", "sihc-soefam-formplugin", new Object[0])));
                    // The loading mask is removed in finally, so it closes even after the early
                    // returns.
                    try {
                        // 调用ocr服务识别
                        JSONObject jsonObject = CERTIFICATE_APPLICATION_SERVICE.getCertificateInfoByOCR("soefam_certificate", String.valueOf(imgPath), conCertTypeById.getString("tempnumber"));
                        if (jsonObject == null) {
                            view.showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin", new Object[0]));
                            return;
                        } else if (HRStringUtils.equals(conCertTypeById.getString("tempnumber"), "OCRTEMPLATE-GATPass")) {
                            String term = jsonObject.getString("term");
                            String[] split = term.split("-");
                            view.getModel().setValue("certnumberreg", jsonObject.getString("number"));
                            if (2 == split.length) {
                                view.getModel().setValue("signdatereg", HRDateTimeUtils.parseDate(split[0], CERTIFICATE_APPLICATION_SERVICE.getDateFormat(split[0])));
                                view.getModel().setValue("pervaldatereg", HRDateTimeUtils.parseDate(split[1], CERTIFICATE_APPLICATION_SERVICE.getDateFormat(split[1])));
                            }
                            view.getModel().setValue("signorgreg", jsonObject.getString("signorg"));
                            view.getModel().setValue("signplacereg", jsonObject.getString("signplace"));
                        } else if (HRStringUtils.equals(conCertTypeById.getString("tempnumber"), "OPM-Passport")) {
                            view.getModel().setValue("certnumberreg", jsonObject.getString("passportNumber"));
                            view.getModel().setValue("signdatereg", HRDateTimeUtils.parseDate(jsonObject.getString("issueDate"), CERTIFICATE_APPLICATION_SERVICE.getDateFormat(jsonObject.getString("issueDate"))));
                            view.getModel().setValue("pervaldatereg", HRDateTimeUtils.parseDate(jsonObject.getString("expiryDate"), CERTIFICATE_APPLICATION_SERVICE.getDateFormat(jsonObject.getString("expiryDate"))));
                            view.getModel().setValue("signorgreg", jsonObject.getString("authority"));
                            view.getModel().setValue("signplacereg", jsonObject.getString("issuePlace"));
                        }
                    } catch (Exception e) {
                        view.showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin", new Object[0]));
                        LOG.error("CertificateMgDomainService.OCRIdentify error ", e);
                        return;
                    } finally {
                        view.hideLoading();
                    }

                }
            }

        } else if (StringUtils.equals("pervaldatereg", name)) {
            // 判断有效期是否为过期，自动赋值
            Object perValDate = view.getModel().getDataEntity().get("pervaldatereg");
            if (!ObjectUtils.isEmpty(perValDate)) {
                String currentDate = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
                String perVal = HRDateTimeUtils.format(view.getModel().getDataEntity().getDate("pervaldatereg"), "yyyy-MM-dd");
                if (currentDate.compareTo(perVal) >= 1) {
                    view.getModel().setValue("effectivestatus", "0");
                } else {
                    view.getModel().setValue("effectivestatus", "1");
                }
            } else {
                view.getModel().setValue("effectivestatus", "");
            }
        }
    }
}
