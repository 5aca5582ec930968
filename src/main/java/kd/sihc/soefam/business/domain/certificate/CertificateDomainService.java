/*
 * Keeps certificate records ("soefam_certificate") in step with filed persons and certificate
 * types, and stores the related certificate info, registration and lent-out records through static
 * HR base service helpers. initCertificate is the main path. It loads the existing records for all
 * given persons and types once. For every type-person pair, buildCertificateList sorts the work
 * into add, update and delete lists. Those lists are then written in three batches. The other
 * methods are thin save, update and delete-by-filter wrappers, plus a sweep that marks expired
 * certificate info as no longer effective.
 */
package kd.sihc.soefam.business.domain.certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

public class CertificateDomainService implements CertificateConstants {

  private static final Log LOG = LogFactory.getLog(CertificateDomainService.class);

  /**
   * All helpers are static and shared by every instance; each one is bound to a single entity by
   * its form key.
   */
  private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");

  private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");

  private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE =
      ServiceFactory.getService(CertificateQueryService.class);

  private static final CertlentoutregHelper CERTLENTOUTREGHELPER =
      CertlentoutregHelper.init();

  private static final CertreturnregHelper CERTRETURNREGHELPER =
      CertreturnregHelper.init();

  private static final HRBaseServiceHelper CERTINREG_HELPER = new HRBaseServiceHelper("soefam_certinreg");

  private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

  /**
   * operationKey decides what buildCertificateList does: "save" only reassigns the manage org,
   * "audit"/"enable" restore or create records, and "unaudit"/"disable" roll back or delete them.
   * Any other key leaves all three lists empty.
   */
  public void initCertificate(String operationKey,
                              DynamicObject[] filPersons,
                              DynamicObject[] conCertTypes) {
    // 根据 fileperson 和 con_cert_type 生成证件模型凭证
    List<Long> globalPersonIds = Arrays.stream(filPersons)
        .map(object -> object.getLong("globalperson.id")).collect(Collectors.toList());
    List<Long> conCertTypeIds = Arrays.stream(conCertTypes)
        .map(object -> object.getLong("id")).collect(Collectors.toList());
    // The existing records are queried once for all persons and types and shared across every
    // pair, so a person with 2 types yields 2 calls that scan the same array.
    DynamicObject[] existCertificates = CERTIFICATE_QUERY_SERVICE.queryByPersonIdAndConCertType(
        globalPersonIds, conCertTypeIds);
    LOG.info("CertificateDomainService.initCertificate globalPersonIds : {}", globalPersonIds);

    // The sizes are only initial capacity hints; the lists grow as pairs are added.
    List<DynamicObject> certListForAdd = new ArrayList<>(conCertTypes.length);
    List<DynamicObject> certListForUpdate = new ArrayList<>(conCertTypes.length);
    List<DynamicObject> certListForDel = new ArrayList<>(conCertTypes.length);

    for (DynamicObject conCertType : conCertTypes) {
      for (DynamicObject filPerson : filPersons) {
        buildCertificateList(operationKey, conCertType, filPerson, existCertificates,
            certListForAdd, certListForUpdate, certListForDel);
      }
    }
    LOG.info("CertificateDomainService.initCertificate certListForAdd : {}",
        certListForAdd.size());
    LOG.info("CertificateDomainService.initCertificate certListForUpdate : {}",
        certListForUpdate.size());
    LOG.info("CertificateDomainService.initCertificate certListForDel : {}",
        certListForDel.size());

    // Each batch runs only when its list is non-empty, in the order save, update, delete.
    if (!certListForAdd.isEmpty()) {
      CERTIFICATE_HELPER.save(certListForAdd.toArray(new DynamicObject[0]));
    }
    if (!certListForUpdate.isEmpty()) {
      CERTIFICATE_HELPER.update(certListForUpdate.toArray(new DynamicObject[0]));
    }
    if (!certListForDel.isEmpty()) {
      CERTIFICATE_HELPER.delete(certListForDel.stream().map(DynamicObject::getPkValue).toArray());
    }
  }

  /**
   * Appends at most one decision per pair to the caller's lists, except under "save", where every
   * existing record of the person and type is queued.
   */
  private void buildCertificateList(String operationKey,
                                    DynamicObject conCertType,
                                    DynamicObject filPerson,
                                    DynamicObject[] existCertificates,
                                    List<DynamicObject> certListForAdd,
                                    List<DynamicObject> certListForUpdate,
                                    List<DynamicObject> certListForDel) {
    Long conCertTypeId = conCertType.getLong("id");
    //获取 control_classify
    String controlClassify = conCertType.getString("controlclassify");
    Long filPersonId = filPerson.getLong("id");
    Long globalPersonId = filPerson.getLong("globalperson.id");
    Long employeeId = filPerson.getLong("employee.id");
    DynamicObject org = filPerson.getDynamicObject("org");
    DynamicObjectCollection manageOrgs = filPerson.getDynamicObjectCollection("manageorg");
    // The multi-valued manageorg field holds entries whose base-data id is read from
    // "fbasedataid_id".
    List<Long> manageOrgIds = manageOrgs.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList());
    Long manageOrgId = null;
    // Control classify "0" takes the first published manage org found among the person's manage
    // orgs. If none is returned, manageOrgId stays null. Any other classify uses the person's
    // primary-post manage org.
    if (HRStringUtils.equals(controlClassify, "0")){
      //查询 可维护管理组织 已发布管理组织
      DynamicObject[] manageOrgObj = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo(controlClassify, manageOrgIds);
      if (manageOrgObj != null && manageOrgObj.length > 0){
        manageOrgId = manageOrgObj[0].getDynamicObject("manageorg").getLong("id");
      }
    } else {
      //获取 主任职 管理组织
      manageOrgId = filPerson.getDynamicObject("primanageorg").getLong("id");
    }
    // "save" matches on type and global person, ignoring manage org, and never adds or deletes.
    if (operationKey.equals("save")) {
      for (DynamicObject dynamicObject : existCertificates) {
        Long existGlobalPersonId = dynamicObject.getLong("filperson.globalperson.id");
        if (conCertTypeId.equals(dynamicObject.getLong("concerttype.id")) && globalPersonId.equals(existGlobalPersonId)) {
          dynamicObject.set("manageorg", manageOrgId);
          certListForUpdate.add(dynamicObject);
        }
      }
      return;
    }
    // For the other operations, the first record matching type, global person and manage org is
    // handled and the method returns.
    for (DynamicObject dynamicObject : existCertificates) {
      Long existConCertTypeId = dynamicObject.getDynamicObject("concerttype").getLong("id");
      Long existGlobalPersonId = dynamicObject.getLong("filperson.globalperson.id");
      Long existManageOrgId = dynamicObject.getLong("manageorg.id");
      // A null manageOrgId matches a record stored without a manage org, which reads back as 0.
      if (conCertTypeId.equals(existConCertTypeId) &&
          globalPersonId.equals(existGlobalPersonId) && existManageOrgId.equals(manageOrgId == null ? 0L : manageOrgId)) {
        String stockStatus = dynamicObject.getString("stockstatus");
        // 审核 和 启用 的时候 更新证件模型凭证
        if (operationKey.equals("audit") || operationKey.equals("enable")) {
          if (stockStatus.equals(CertStockStatusEnum.STATUS_TOOUT.getKey())) {
            dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_IN.getKey());
          } else if (stockStatus.equals(CertStockStatusEnum.STATUS_OUT.getKey())) {
            dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_NOTIN.getKey());
          }
          dynamicObject.set("filperson", filPerson);
          dynamicObject.set("org", org);
          certListForUpdate.add(dynamicObject);
        } else if (operationKey.equals("unaudit") || operationKey.equals("disable")) {
          // A not-in record that still links certificate info falls back to out with managestatus
          // cleared; one without a link (id null or 0) is deleted. An in record becomes to-out;
          // any other status queues nothing.
          if (stockStatus.equals(CertStockStatusEnum.STATUS_NOTIN.getKey())) {
            Long certInfoId = dynamicObject.getLong("certinfo.id");
            if (certInfoId != null && certInfoId != 0L) {
              // 存在最新证件证件信息
              dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_OUT.getKey());
              dynamicObject.set("managestatus", "");
              certListForUpdate.add(dynamicObject);
            } else {
              certListForDel.add(dynamicObject);
            }
          } else if(stockStatus.equals(CertStockStatusEnum.STATUS_IN.getKey())){
            dynamicObject.set("stockstatus",CertStockStatusEnum.STATUS_TOOUT.getKey());
            certListForUpdate.add(dynamicObject);
          }
        }
        // Returning here means a matched pair never reaches the creation branch, even when nothing
        // was queued.
        return;
      }
    }
    // 不存在匹配的证件凭证时构造一个新凭证
    if ((operationKey.equals("audit") || operationKey.equals("enable"))) {
      DynamicObject certificateForAdd = CERTIFICATE_HELPER.generateEmptyDynamicObject();
      certificateForAdd.set("concerttype", conCertTypeId);
      certificateForAdd.set("filperson", filPersonId);
      certificateForAdd.set("employee", employeeId);
      certificateForAdd.set("stockstatus", CertStockStatusEnum.STATUS_NOTIN.getKey());
      certificateForAdd.set("enable", "1");
      certificateForAdd.set("org", org);
      certificateForAdd.set("manageorg", manageOrgId);
      certListForAdd.add(certificateForAdd);
    }

  }

  /**
   * 将已过有效截止日期的有效证件信息置为无效
   */
  public int updateEffectiveStatus() {
    // Selects enabled, currently effective (effectivestatus "1") certificate info whose pervaldate
    // is earlier than HRDateTimeUtils.getNowDate(). The return value is the length of the array
    // the helper's update returns. For example, three matching rows are each set to "0", and the
    // method returns that array's length.
    QFilter qFilter = new QFilter("enable", "=", "1");
    Date nowDate = HRDateTimeUtils.getNowDate();
    QFilter qFilter1 = new QFilter("effectivestatus", "=", "1");
    QFilter qFilter2 = new QFilter("pervaldate", "<", nowDate);
    DynamicObject[] certInfoList =
        CERTINFO_HELPER.query("id,effectivestatus,certificate", new QFilter[]{qFilter, qFilter1, qFilter2});
    Arrays.stream(certInfoList).forEach(object -> object.set("effectivestatus", "0"));
    return CERTINFO_HELPER.update(certInfoList).length;
  }

  public void batchUpdateCert(DynamicObject[] certificates) {
    CERTIFICATE_HELPER.update(certificates);
  }

  public void updateLentOutRegs(DynamicObject[] certLentOutRegs) {
    CERTLENTOUTREGHELPER.update(certLentOutRegs);
  }

  public void delToLentOutReg(Long faId) {
    QFilter qFilter = new QFilter("faid", "=", faId);
    CERTLENTOUTREGHELPER.deleteByFilter(new QFilter[]{qFilter});
  }

  /**
   * Creates one lent-out registration per certificate id, all carrying the same faId. Duplicate
   * ids give duplicate rows, and an empty list skips the save.
   */
  public void saveLentOutRegs(Long faId, List<Long> certIds) {
    List<DynamicObject> lentOutRegs = new ArrayList<>(4);

    for (Long certId : certIds) {
      DynamicObject obj = CERTLENTOUTREGHELPER.generateEmptyDynamicObject();
      obj.set("faid", faId);
      obj.set("certificate", certId);
      lentOutRegs.add(obj);
    }
    if (!lentOutRegs.isEmpty()) {
      CERTLENTOUTREGHELPER.save(lentOutRegs.toArray(new DynamicObject[lentOutRegs.size()]));
    }
  }

  public void saveCertificate(DynamicObject[] certificates) {
    CERTIFICATE_HELPER.save(certificates);
  }

  /**
   * Status fields are filled in before the save so they are stored with the record.
   */
  public void saveCertInfo(DynamicObject[] certinfos) {
    setCertEffectiveStatus(certinfos);
    CERTINFO_HELPER.save(certinfos);
  }

  /**
   * Marks each info enabled with status "C", then derives effectivestatus from pervaldate against
   * the current date.
   */
  public void setCertEffectiveStatus(DynamicObject[] certinfos) {
    for (DynamicObject certinfo : certinfos) {
      certinfo.set("enable", "1");
      certinfo.set("status", "C");

      // 审核 效力状态需要判断有效截至日期是否小于当前日期(如果小于，效力状态为无效，如果大于，效力状态为有效)
      Date pervalDate = certinfo.getDate("pervaldate");
      Date date = HRDateTimeUtils.getNowDate();
      // "0" when dayAfter reports the current date is after the validity end date, otherwise "1".
      if (HRDateTimeUtils.dayAfter(date, pervalDate)) {
        certinfo.set("effectivestatus", "0");
      } else {
        certinfo.set("effectivestatus", "1");
      }
    }
  }

  /**
   * 用证件类型的编码和名称更新不一致的数据
   */
  public void updateConCertType() {
    HRBaseServiceHelper conCertHelp = new HRBaseServiceHelper("soefam_concerttype");

    // The filter selects every certificate type row.
    QFilter qFilter = new QFilter("id", "is not null", null);
    DynamicObject[] conCertDyn = conCertHelp.loadDynamicObjectArray(qFilter.toArray());

    List<DynamicObject> updateConDyn = new ArrayList<>(conCertDyn.length);
    for (DynamicObject dynObj : conCertDyn) {
      // Rows without a linked credentialstype are skipped; if either number or name differs, both
      // are copied from the link.
      if (dynObj.get("credentialstype") != null &&
          ((!dynObj.getDynamicObject("credentialstype").getString("number").equals(dynObj.getString("number")))
          || !dynObj.getDynamicObject("credentialstype").getString("name").equals(dynObj.getString("name")))) {
        dynObj.set("number", dynObj.getDynamicObject("credentialstype").get("number"));
        dynObj.set("name", dynObj.getDynamicObject("credentialstype").get("name"));
        updateConDyn.add(dynObj);
      }
    }
    // update is called even when no row changed, with an empty array.
    conCertHelp.update(updateConDyn.toArray(new DynamicObject[0]));
  }

  /**
   * 生成一个空的证件登记
   * @return DynamicObject
   */
  public DynamicObject generateCertInReg(){
    return CERTINREG_HELPER.generateEmptyDynamicObject();
  }

  /**
   * 生成一个空的证件信息
   * @return DynamicObject
   */
  public DynamicObject generateCertInfo(){
    return CERTINFO_HELPER.generateEmptyDynamicObject();
  }

  /**
   * 将证件对应的登记记录全部标记为非最新记录
   * @param certIds
   */
  public void updateCerInRegByCertIds(List<Long> certIds){
    QFilter qFilter = new QFilter("certificate", "in", certIds);
    DynamicObject[] certInRegDos = CERTINREG_HELPER.loadDynamicObjectArray(qFilter.toArray());
    if (certInRegDos != null && certInRegDos.length > 0) {
      for (DynamicObject certInReg : certInRegDos) {
        certInReg.set("latestrecord","0");
      }
      CERTINREG_HELPER.update(certInRegDos);
    }
  }

  /**
   * 保存证件登记
   * @param certInRegs
   */
  public void saveCerInReg( DynamicObject[] certInRegs){
    CERTINREG_HELPER.save(certInRegs);
  }

  /**
   * 只保存证件信息，不设置效力状态
   * @param certInfos
   */
  public void saveOnlyCertInfo(DynamicObject[] certInfos) {
    CERTINFO_HELPER.save(certInfos);
  }

  /**
   * 更新证件管理凭证
   * @param certIfiCates
   */
  public void updateCertIfiCate(DynamicObject[] certIfiCates){
    CERTIFICATE_HELPER.update(certIfiCates);
  }

  public void updateCertInfo(DynamicObject[] certInfos){
    CERTINFO_HELPER.update(certInfos);
  }

  /**
   * Removes all certificate info created under one initialisation batch ("initbatch").
   */
  public void deleteCertInfoByBatchNumber(Long batchNumber){
    QFilter filter = new QFilter("initbatch", "=", batchNumber);
    CERTINFO_HELPER.deleteByFilter(filter.toArray());
  }

  /**
   * Deletes every registration linked to any of the given certificate ids.
   */
  public void deleteCertInRegByCertIfiCateIds(List<Long> certIfiCateIds){
    QFilter filter = new QFilter("certificate", "in", certIfiCateIds);
    CERTINREG_HELPER.deleteByFilter(filter.toArray());
  }

  public void deleteCertIfiCateByBatchNumber(Long batchNumber){
    QFilter filter = new QFilter("initbatch", "=", batchNumber);
    CERTIFICATE_HELPER.deleteByFilter(filter.toArray());
  }

  /**
   * 根据管理组织id更新证件管理凭证
   */
  public void updateManageOrg(Long manageOrgId){
    //获取管控分类为 0 的证件凭证
    DynamicObject[] certificateList = CERTIFICATE_QUERY_SERVICE.getCertificateByConType("0");
    // Every matched record gets the same manage org, with no per-person check.
    Arrays.stream(certificateList)
    .forEach(dynamicObject -> dynamicObject.set("manageorg", manageOrgId));
    CERTIFICATE_HELPER.update(certificateList);
  }

  public void delCertificateByIds(List<Long> deleteIds){
    CERTIFICATE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in",deleteIds)});
  }

}
