/*
 * Keeps certificate records in step with registration operations, application workflow steps,
 * person-file changes and OCR recognition. Each public method follows the same path: it reads
 * records through the query services, changes fields on the returned DynamicObjects in memory, and
 * then passes them to CertificateDomainService to be saved. The only shared state is the set of
 * static service handles, so instances carry no data of their own. When manage status changes,
 * initCertificateManageStatusSpecial must run before batchUpdateCert, because it sets the fields
 * that the later save writes.
 */
package kd.sihc.soefam.business.application.service.certificate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.external.ocr.OcrExternalService;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.queryservice.BaseDataQueryService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.CommonOperationKeyConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

/**
 * 证照应用服务
 */
public class CertificateApplicationService implements OcrParamConstants, CommonOperationKeyConstants, CertificateConstants {

    private static final Log LOG = LogFactory.getLog(CertificateApplicationService.class);
    /**
     * All service handles are fetched from ServiceFactory once, when the class loads, and every
     * caller shares them.
     */
    private static final BaseDataQueryService BASE_DATA_QUERY_SERVICE = ServiceFactory.getService(BaseDataQueryService.class);
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);
    private static final CertificateDomainService CERTIFICATE_DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);
    private static final OcrExternalService OCR_EXTERNAL_SERVICE = ServiceFactory.getService(OcrExternalService.class);

    /**
     * 根据人员档案和所有证照类型产生证照数据
     *
     * @param operationKey
     * @param filPersons
     */
    public void initCertificate(String operationKey, DynamicObject[] filPersons) {
        //查询所有的证照类型
        DynamicObject[] conCertTypes = BASE_DATA_QUERY_SERVICE.getAllConCertType();
        // When the query returns null or no types, the domain service is not called, so no
        // certificates are created.
        if (conCertTypes != null && conCertTypes.length > 0) {
            CERTIFICATE_DOMAIN_SERVICE.initCertificate(operationKey, filPersons, conCertTypes);
        }
    }

    /**
     * 根据证照类型为人员档案产生证照数据
     *
     * @param operationKey
     * @param conCertTypes
     */
    public void initCertificateForConType(String operationKey, DynamicObject[] conCertTypes) {
        //查询人员档案
        DynamicObject[] filPersons = FIL_PERSON_QUERY_SERVICE.getAllAuditFilPersonInfo();
        // This mirrors initCertificate with the roles swapped: the given types are paired with
        // every person record returned by the query, and nothing is created when that query
        // returns null or an empty array.
        if (filPersons != null && filPersons.length > 0) {
            CERTIFICATE_DOMAIN_SERVICE.initCertificate(operationKey, filPersons, conCertTypes);
        }
    }

    /**
     * 根据表单和图片路径识别证照信息
     *
     * @param formId
     * @param imgPath
     * @return
     */
    public JSONObject getCertificateInfoByOCR(String formId, String imgPath) {
        // The OCR result is returned exactly as the external service produces it, with no mapping.
        return OCR_EXTERNAL_SERVICE.identifyDocument(formId, imgPath);
    }

    /**
     * 根据表单、图片路径和模板编码识别证照信息
     *
     * @param formId
     * @param imgPath
     * @param tempNumber
     * @return
     */
    public JSONObject getCertificateInfoByOCR(String formId, String imgPath, String tempNumber) {
        // This is the same pass-through as the two-argument overload, with a template number that
        // selects how the image is read.
        return OCR_EXTERNAL_SERVICE.identifyDocument(formId, imgPath, tempNumber);
    }

    /**
     * 获取时间格式
     *
     * @param dateString
     * @return
     */
    public String getDateFormat(String dateString) {
        // The separators are tested in this order, so a string containing both '.' and '-' gets
        // the dot pattern. A null argument throws NullPointerException at the first contains call.
        if (dateString.contains(".")) {
            return "yyyy.MM.dd";
        } else if (dateString.contains("-")) {
            return "yyyy-MM-dd";
        } else if (dateString.contains("/")) {
            return "yyyy/MM/dd";
        }
        // Any string without '.', '-' or '/' falls through to the compact pattern with no
        // separators.
        return "yyyyMMdd";
    }

    /**
     * 根据证照登记操作更新证照的库存状态和管理状态
     *
     * @param operationKey
     * @param certificates
     */
    public void initCertificateManageStatus(String operationKey, DynamicObject[] certificates) {
        // Empty values act as "no change" markers. initCertificateStockStatusSpecial ignores an
        // empty stock status, but an empty manage status reaches the final branch of
        // initCertificateManageStatusSpecial and is written to the records as is.
        String manageStatus = "";
        String stockStatus = "";

        if ("in_reg".equals(operationKey)) {
            //入库登记
            stockStatus = CertStockStatusEnum.STATUS_IN.getKey();
            // For in_reg, STATUS_SAVE may still become STATUS_TOLENTOUT inside
            // initCertificateManageStatusSpecial, for certificates that have matching lent-out
            // registrations.
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        } else if ("lentout_reg".equals(operationKey)) {
            //借出登记
            manageStatus = CertManageStatusEnum.STATUS_TORETURN.getKey();
        } else if ("return_reg".equals(operationKey)) {
            // return_reg leaves stockStatus empty, so the stock status stays unchanged and only
            // the manage status is recalculated.
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        } else if ("out_reg".equals(operationKey)) {
            //出库登记
            List<Long> certificateIds = Arrays.stream(certificates)
                    .map(object -> object.getLong("id")).collect(Collectors.toList());
            // out_reg clears manageStatus on purpose. The final branch of
            // initCertificateManageStatusSpecial then writes the empty string to every
            // certificate.
            stockStatus = CertStockStatusEnum.STATUS_OUT.getKey();
            manageStatus = "";
            //根据证照查询借出登记
            DynamicObject[] lentOutRegs = CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByCertIds(certificateIds);
            // Every matching registration is closed with registerstate "2" and latestrecord "0",
            // and then index 0 is set back to "1". As a result exactly one record in the array
            // stays marked latest, and which one depends on the order the query returns.
            if (lentOutRegs != null && lentOutRegs.length > 0) {
                Arrays.stream(lentOutRegs).forEach(object -> {
                    object.set("registerstate", "2");
                    object.set("latestrecord", "0");
                    object.set("remark", ResManager.loadKDString("基于证照出库终止借出", "CertificateApplicationService_0", "sihc-soefam-business", new Object[0]));
                });

                //将第一条记录设置为最新
                lentOutRegs[0].set("latestrecord", "1");
            }

            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);
        } else if ("over_reg".equals(operationKey)) {
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        }

        // replace_reg skips both status updates and creates no tasks, but it still goes on to the
        // batch update below.
        if (!"replace_reg".equals(operationKey)) {
            //更新库存状态
            initCertificateStockStatusSpecial(certificates, stockStatus);
            //更新管理状态，转为待借出的证照需要生成领用校验任务
            initCertificateManageStatusSpecial(certificates, manageStatus);
        }
        // This saves every field set above on the caller's own certificate objects. In this method
        // it is the only point where those changes are written.
        CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificates);
    }

    /**
     * 保存证照信息数据
     * 入库登记时，证照已有有效证照信息的，更新该有效证照信息
     *
     * @param operationKey
     * @param certInfos
     * @return
     */
    public DynamicObject[] initCertinfo(String operationKey, DynamicObject[] certInfos) {
        // Only in_reg merges incoming records into existing effective ones. Every other operation
        // saves the incoming array unchanged.
        if ("in_reg".equals(operationKey)) {
            //入库登记,查找证照对应的有效证照信息集合
            List<Long> certificateIds = Arrays.stream(certInfos)
                    .map(object -> object.getLong("certificate.id")).collect(Collectors.toList());
            DynamicObject[] effCertInfos = CERTIFICATE_QUERY_SERVICE.queryEffCertInfoByCertificateIds(certificateIds);
            //将查询到的有效证照信息集合转化为以证照为key，证照信息为value的map
            Map<Long, DynamicObject> effCertInfoMap = Arrays.stream(effCertInfos).collect(Collectors.toMap(o -> o.getLong("certificate.id"), o -> o));
            //获取到有效证照id集合
            Set<Long> effCertInfoIds = effCertInfoMap.keySet();
            List<DynamicObject> certInfosForSave = new ArrayList<>(certInfos.length);
            // Input order is kept. For example, given incoming records for certificates A and B
            // where only A has an effective record, the save list becomes [A's effective record
            // overwritten with A's new fields, B's new record].
            for (DynamicObject certInfo : certInfos) {
                Long certificateId = certInfo.getLong("certificate.id");
                //判断是否存在有效证照
                if (effCertInfoIds.contains(certificateId)) {
                    //用新的证照信息覆盖有效证照信息
                    DynamicObject effCertInfo = effCertInfoMap.get(certificateId);
                    copyCertInfo(effCertInfo, certInfo);
                    certInfosForSave.add(effCertInfo);
                } else {
                    certInfosForSave.add(certInfo);
                }
            }
            DynamicObject[] certInfoSaves = certInfosForSave.toArray(new DynamicObject[0]);
            CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certInfoSaves);
            // The returned array can hold different objects from the ones passed in, so callers
            // must use this return value to see what was actually saved.
            return certInfoSaves;
        } else {
            //非入库登记，直接保存证照信息
            CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certInfos);
        }
        return certInfos;
    }

    /**
     * Only these nine fields are carried over. Every other field of the effective record,
     * including its id, stays as it was, so the save updates that record rather than adding the
     * incoming one.
     */
    private void copyCertInfo(DynamicObject effCertInfo, DynamicObject certInfo) {
        effCertInfo.set("certificate", certInfo.getDynamicObject("certificate"));
        effCertInfo.set("certnumber", certInfo.getString("certnumber"));
        effCertInfo.set("signdate", certInfo.getDate("signdate"));
        effCertInfo.set("pervaldate", certInfo.getDate("pervaldate"));
        effCertInfo.set("signorg", certInfo.getString("signorg"));
        effCertInfo.set("signplace", certInfo.getString("signplace"));
        effCertInfo.set("remarks", certInfo.getString("remarks"));
        effCertInfo.set("org", certInfo.getDynamicObject("org"));
        effCertInfo.set("faceimage", certInfo.getString("faceimage"));
    }

    /**
     * 根据申请、结束操作修改借出登记和证照的管理状态
     *
     * @param operationKey
     * @param faObj
     */
    public void initCertificateManageStatus(String operationKey, DynamicObject faObj) {
        //获取借出登记数据
        Long faId = faObj.getLong("id");
        // faObj is a single application record. Its id selects the lent-out registrations (the
        // unused ones on apply, the pending ones on over), and their certificates are updated.
        DynamicObject[] lentOutRegs = "fa_over".equals(operationKey) ? CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByFaId(faId) : CERTIFICATE_QUERY_SERVICE.queryUnUseLentOutRegByFaIds(faId);
        List<Long> certIds = Arrays.stream(lentOutRegs)
                .map(object -> object.getDynamicObject("certificate").getLong("id")).collect(Collectors.toList());
        // Only id, managestatus and recentfaid are loaded. These are the fields read or set here
        // and in initCertificateManageStatusSpecial before the batch update.
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryById("id,managestatus,recentfaid", certIds);
        String manageStatus = "";

        // fa_apply marks the registrations with registerstate "0" and records this application id
        // as each certificate's recentfaid. It then asks for STATUS_TOLENTOUT, which the helper
        // applies only to certificates whose current status is STATUS_SAVE.
        if ("fa_apply".equals(operationKey)) {
            //申请
            Arrays.stream(lentOutRegs).forEach(object -> object.set("registerstate", "0"));
            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);
            //设置最新申请id
            Arrays.stream(certificates).forEach(object -> object.set("recentfaid", faId));
            manageStatus = CertManageStatusEnum.STATUS_TOLENTOUT.getKey();
        } else if ("fa_over".equals(operationKey)) {
            //结束
            Arrays.stream(lentOutRegs).forEach(object -> object.set("registerstate", "2"));
            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);
            // Only certificates this bill holds as STATUS_TOLENTOUT go back; others stay as they are.
            certificates = Arrays.stream(certificates).filter(object -> CertManageStatusEnum.STATUS_TOLENTOUT.getKey().equals(object.getString("managestatus"))).toArray(DynamicObject[]::new);
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        }
        //更新管理状态，转为待借出的证照需要生成领用校验任务
        initCertificateManageStatusSpecial(certificates, manageStatus);

        CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificates);
    }

    /**
     * 根据勾选的办证事项，更新对应证照的新证标识
     *
     * @param faObj
     */
    public void batchUpdateNewCert(DynamicObject faObj) {
        // Only checked item rows whose certpromattertype is "1", "2" or "3" count toward flagging
        // a certificate as new.
        List<String> newCertMatterTypes = Arrays.asList("1", "2", "3");
        List<Long> certTypeIds = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = faObj.getDynamicObjectCollection("visaprocessentity");
        for (DynamicObject entity : entryEntity) {
            if (entity.getBoolean("ischecked") && newCertMatterTypes.contains(entity.getString("certpromattertype"))) {
                long certTypeId = entity.getDynamicObject("certtype").getLong("id");
                // The list check removes duplicates, so a type ticked on several rows appears once
                // in the in-filter.
                if (!certTypeIds.contains(certTypeId)) {
                    certTypeIds.add(certTypeId);
                }
            }
        }
        if (!certTypeIds.isEmpty()) {
            // Certificates are matched through the global person of the application's employee,
            // not the person record id, and are then narrowed to the collected types.
            QFilter filter = new QFilter("filperson.globalperson.id", "=", faObj.getLong("employee.globalperson.id"));
            filter.and(new QFilter("concerttype", "in", certTypeIds));
            DynamicObject[] certificateNews = CERTIFICATE_QUERY_SERVICE.getCertificateByFilter("id,newcert", filter);
            // Every matched certificate gets newcert "1". Certificates of types that were not
            // ticked keep their current value, because this method never clears the flag.
            Arrays.stream(certificateNews).forEach(object -> object.set("newcert", "1"));
            CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificateNews);
        }
    }

    /**
     * 设置证照的库存状态，库存状态为空时不处理
     *
     * @param certificates
     * @param stockStatus
     */
    public void initCertificateStockStatusSpecial(DynamicObject[] certificates, String stockStatus) {
        // An empty stockStatus leaves every certificate's stock status untouched. lentout_reg and
        // return_reg rely on this to change only the manage status.
        if (HRStringUtils.isNotEmpty(stockStatus)) {
            for (DynamicObject obj : certificates) {
                obj.set("stockstatus", stockStatus);
            }
        }
    }

    /**
     * 设置证照的管理状态，在库且存在借出登记的证照转为待借出，并为转为待借出的证照生成领用校验任务
     *
     * @param certificates
     * @param manageStatus
     */
    public void initCertificateManageStatusSpecial(DynamicObject[] certificates, String manageStatus) {
        List<Long> certIds = Arrays.stream(certificates)
                .map(object -> object.getLong("id")).collect(Collectors.toList());
        //获取存在借出登记的证照
        DynamicObject[] certLentOutRegs = CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByCertIds(certIds);
        // These ids come from registrations that the query returns for the given certificates, and
        // they decide which certificates STATUS_SAVE turns into STATUS_TOLENTOUT.
        List<Long> certToLentOutRegIds = Arrays.stream(certLentOutRegs)
                .map(object -> object.getLong("certificate.id")).collect(Collectors.toList());
        List<Long> certificateIds = new ArrayList<>(10);
        for (DynamicObject obj : certificates) {
            // There are three cases. A TOLENTOUT request changes only certificates currently in
            // STATUS_SAVE. A SAVE request becomes TOLENTOUT where a registration exists. Any other
            // value is written as is. Example: certificates X (with a registration) and Y
            // (without) under SAVE give X TOLENTOUT and Y SAVE, and certificateIds = [X].
            if (manageStatus.equals(CertManageStatusEnum.STATUS_TOLENTOUT.getKey())) {
                String oldManageStatus = obj.getString("managestatus");
                if (oldManageStatus.equals(CertManageStatusEnum.STATUS_SAVE.getKey())) {
                    obj.set("managestatus", manageStatus);
                    // Only certificates that move into STATUS_TOLENTOUT here are collected, and
                    // they get a lend-check task below.
                    certificateIds.add(obj.getLong("id"));
                }
            } else if (manageStatus.equals(CertManageStatusEnum.STATUS_SAVE.getKey())) {
                if (certToLentOutRegIds.contains(obj.getLong("id"))) {
                    obj.set("managestatus", CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
                    certificateIds.add(obj.getLong("id"));
                } else {
                    obj.set("managestatus", manageStatus);
                }
            } else {
                obj.set("managestatus", manageStatus);
            }
        }
        // Task creation runs under TX.notSupported, outside any surrounding transaction. It
        // happens before the caller saves the status changes made above. Any Throwable marks the
        // handle for rollback, is logged and is rethrown, so the caller's operation fails.
        try (TXHandle txHandle = TX.notSupported("SscTaskExternalService.createTask4HRNotActivity")) {
            //为转为待借出的证照生成领用校验任务
            try {
                SscTaskExternalService.createTask4HRNotActivity("soefam_certlend_ssc", certificateIds);
            } catch (Throwable exception) {
                txHandle.markRollback();
                LOG.error("CertificateApplicationService.initCertificateManageStatusSpecial.createTask4HRNotActivity.exception:", exception);
                throw exception;
            }
        }
    }

    /**
     * 根据档案人员和证照类型查询证照，重新生成申请的借出登记
     *
     * @param faObj
     * @param conCertObjs
     * @param filingObjs
     */
    public void generateToLentOutReg(DynamicObject faObj, DynamicObject[] conCertObjs, DynamicObject[] filingObjs) {
        //获取所有的证照id
        List<Long> filPersonIds = Arrays.stream(filingObjs)
                .map(object -> object.getLong("id")).collect(Collectors.toList());
        // filingObjs supplies the person record ids and conCertObjs the certificate type ids. Only
        // certificates that match both lists get registrations.
        List<Long> conCertTypeIds = Arrays.stream(conCertObjs)
                .map(object -> object.getLong("id")).collect(Collectors.toList());
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryByFilPersonAndConCertType(filPersonIds, conCertTypeIds);
        List<Long> certIds = Arrays.stream(certificates)
                .map(object -> object.getLong("id")).collect(Collectors.toList());
        // The application's existing registrations are deleted before new ones are saved, so the
        // result always reflects only the current certificate set, even when that set is empty.
        Long faId = faObj.getLong("id");
        //删除该申请原有的借出登记数据
        CERTIFICATE_DOMAIN_SERVICE.delToLentOutReg(faId);
        //保存证照的借出登记
        CERTIFICATE_DOMAIN_SERVICE.saveLentOutRegs(faId, certIds);
    }

    /**
     * 根据传入的人员档案更新证照任职机构字段
     *
     * @param filPersons 人员档案的标准对象集合
     */
    public void updateCertOrg(DynamicObject[] filPersons) {
        List<Long> employeeIds = Arrays.stream(filPersons).map(object -> object.getLong("employee.id")).collect(Collectors.toList());
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryCertificateByPersonIds(employeeIds);
        LOG.info("CertificateApplicationService.updateCertOrg certificates.length : {} employeeIds : {}", certificates.length, employeeIds);
        // Certificates are grouped by employee id, so each person record can find its own
        // certificates in one lookup.
        Map<Long, List<DynamicObject>> certificateMap = Arrays.stream(certificates).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("employee.id")));
        List<DynamicObject> certificateList = new ArrayList<>(certificates.length);
        for (DynamicObject filPerson : filPersons) {
            // org is read as an id, and that id is stored on each of the person's certificates.
            Long orgId = filPerson.getLong("org");
            if (certificates != null && certificates.length > 0) {
                List<DynamicObject> certificatePartList = certificateMap.get(filPerson.getLong("employee.id"));
                if (certificatePartList != null) {
                    certificatePartList.stream().forEach(dynamicObject -> dynamicObject.set("org", orgId));
                    certificateList.addAll(certificatePartList);
                }
            }
        }
        if (!certificateList.isEmpty()) {
            // The certificates are saved before their info records are read. Each info record then
            // takes the org from its own certificate, and the certificate already holds the new
            // value.
            CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificateList.toArray(new DynamicObject[0]));
            //证照信息任职机构回写
            List<Long> certificateIds = certificateList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // Only info records of certificates that were just updated are loaded. Certificates
            // without info records are skipped below.
            DynamicObject[] certInfos = CERTIFICATE_QUERY_SERVICE.queryCertInfoByCertIds(certificateIds);
            if (certInfos != null && certInfos.length > 0) {
                Map<Long, List<DynamicObject>> certInfoListMap = Arrays.stream(certInfos).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("certificate.id")));
                List<DynamicObject> certInfoList = new ArrayList<>(certInfos.length);
                for (DynamicObject certificate : certificateList) {
                    List<DynamicObject> certInfoPartList = certInfoListMap.get(certificate.getLong("id"));
                    if (certInfoPartList != null) {
                        // A certificate's info records all receive the same org id, the one just
                        // assigned to that certificate from its person record.
                        Long orgId = certificate.getLong("org");
                        certInfoPartList.stream().forEach(dynamicObject -> dynamicObject.set("org", orgId));
                        certInfoList.addAll(certInfoPartList);
                    }
                }
                if (!certInfoList.isEmpty()) {
                    // Info records are saved only when at least one certificate has them.
                    // Otherwise no save call is made.
                    CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certInfoList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

}
