/*
 * Runs read-only lookups against the certificate entity and its related records: certificate info,
 * lend-out and return registrations, and the in, not-in, out and replacement registrations. Each
 * public method builds QFilter conditions and passes them to one of the static helpers; many of
 * them also require enable = "1". The status summary methods pair a stock-status or manage-status
 * condition with the data-permission and permitted-organization conditions that
 * getPermissionQFilter appends. They then either return the matching certificates or only count
 * them. The class holds no per-call state, so its methods can be called in any order.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * 证件查询Service
 */
public class CertificateQueryService implements CertificateConstants {
    /**
     * Each helper is bound to one entity name and shared by all instances, so every method that
     * reads the same entity goes through the same object; the two registration helpers come from
     * their own init factories instead.
     */
    private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");
    private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");
    private static final HRBaseServiceHelper CERTNOTINREG_HELPER = new HRBaseServiceHelper("soefam_certnotinreg");
    private static final HRBaseServiceHelper CERTOUTREG_HELPER = new HRBaseServiceHelper("soefam_certoutreg");
    private static final HRBaseServiceHelper CERTREPLACEREG_HELPER = new HRBaseServiceHelper("soefam_certreplacereg");
    private static final HRBaseServiceHelper CERTINREG_HELPER = new HRBaseServiceHelper("soefam_certinreg");
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();

    /**
     * 通过人员和证件类型查询证件
     * @param globalPersonIds
     * @param conCertTypeIds
     * @return 证件
     */
    public DynamicObject[] queryByPersonIdAndConCertType(List<Long> globalPersonIds, List<Long> conCertTypeIds) {
        // Matches certificates through the global person behind filperson, whereas
        // queryByFilPersonAndConCertType matches filperson ids directly; the three conditions are
        // combined, so a certificate is returned only if it is enabled and both id lists hit.
        QFilter qFilter = new QFilter("filperson.globalperson.id","in",globalPersonIds);
        QFilter qFilter1 = new QFilter("concerttype","in",conCertTypeIds);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1, qFilter2});
    }


    /**
     * 通过人员和证件类型查询证件
     * @param filPersonIds
     * @param conCertTypeIds
     * @return 证件
     */
    public DynamicObject[] queryByFilPersonAndConCertType(List<Long> filPersonIds, List<Long> conCertTypeIds) {
        QFilter qFilter = new QFilter("filperson","in",filPersonIds);
        QFilter qFilter1 = new QFilter("concerttype","in",conCertTypeIds);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1, qFilter2});
    }

    public DynamicObject[] queryAllByFilPerson(List<Long> employeeIds){
        // The list named employeeIds is matched against filperson.employee.id, and only enabled
        // certificates come back.
        QFilter qFilter = new QFilter("filperson.employee.id","in",employeeIds);
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }

    //按人员globalPerson查询当前权限证件
    public DynamicObject[] queryPermissionByGlobalPersonIds(List<Long> globalPersonIds){
        // The data-permission filter for the certificate entity is added to the array unchanged;
        // the sort puts the higher certinfo.effectivestatus values first, so certificates with
        // effectivestatus "1" (the effective value used in queryEffCertInfoByCertificateIds) come
        // ahead of lower values, then ascending by type number.
        QFilter permission = PermissionUtils.getPermissionQFilter("soefam_certificate");
        QFilter qFilter = new QFilter("filperson.globalperson.id","in",globalPersonIds);
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        String selectProperties = "id,concerttype,,managestatus,filperson,certinfo,stockstatus";
        String orderBys = "certinfo.effectivestatus desc,concerttype.number asc";
        return CERTIFICATE_HELPER.query(selectProperties, new QFilter[]{qFilter, qFilter1, permission}, orderBys);
    }

    /**
     * 通过证件id查询证件
     * @param selectProperties
     * @param idList
     * @return 证件
     */
    public DynamicObject[] queryById(String selectProperties,List<Long> idList){
        // Only the properties the caller names are read back, and the results have no ordering.
        QFilter qFilter = new QFilter("id","in",idList);
        return CERTIFICATE_HELPER.query(selectProperties,qFilter.toArray());
    }

    /**
     * 通过证件id查询证件,并且当状态传入时按管理状态继续过滤
     * @param selectProperties
     * @param idList
     * @param manStatus
     * @return 证件
     */
    public DynamicObject[] queryOrderNumById(String selectProperties,List<Long> idList, String manStatus) {
        QFilter qFilter = new QFilter("id", "in", idList);
        // A null or empty manStatus leaves out the manage-status condition, so only the id list
        // restricts the result; rows are sorted by the employee number of the filed person.
        if (StringUtils.isNotEmpty(manStatus)) {
            qFilter.and(new QFilter("managestatus", "=", manStatus));
        }
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(),"filperson.employee.empnumber");
    }

    /**
     * 通过证件id查询证件,并且当状态传入时按状态继续过滤
     * @param selectProperties
     * @param idList
     * @param manStatus
     * @return 证件
     */
    public DynamicObject[] queryCertificateById(String selectProperties,List<Long> idList, List<String> manStatus,List<String> stockStatus,String effStatus) {
        QFilter qFilter = new QFilter("id", "in", idList);
        // An empty list skips its condition, while a null list throws NullPointerException on
        // size(). For example, manStatus [] with stockStatus ["x"] and an empty effStatus filters
        // on ids and stock status only.
        if (manStatus.size()!=0) {
            qFilter.and(new QFilter("managestatus", "in", manStatus));
        }
        if (stockStatus.size()!=0) {
            qFilter.and(new QFilter("stockstatus", "in", stockStatus));
        }
        if (StringUtils.isNotEmpty(effStatus)) {
            qFilter.and(new QFilter("certinfo.effectivestatus", "=", effStatus));
        }
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(),"filperson.employee.empnumber");
    }

    /**
     * 通过证件id查询证件,并且当条件传入时继续过滤
     * @param selectProperties
     * @param idList
     * @param qFilter
     * @param orderBy
     * @return 证件
     */
    public DynamicObject[] queryById(String selectProperties, List<Long> idList, QFilter qFilter, String orderBy) {
        // A non-null caller filter is modified in place by having the id condition appended, so
        // reusing that QFilter object afterwards still carries this id restriction.
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "in", idList));
        } else {
            qFilter = new QFilter("id", "in", idList);
        }
        // An empty or null orderBy falls back to the overload without sorting.
        if (StringUtils.isNotEmpty(orderBy)) {
            return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(), orderBy);
        } else {
            return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray());
        }
    }


    /**
     * 根据证件id查询待外借登记
     * @param certIds
     * @return 待外借登记
     */
    public DynamicObject[] queryToLentOutRegByCertIds(List<Long> certIds) {
        QFilter qFilter = new QFilter("certificate.id","in",certIds);
        // Per the Javadoc, registerstate "0" marks lend-out registrations still waiting to be
        // processed.
        QFilter qFilter1 = new QFilter("registerstate","=","0");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 根据档案id查询未使用的待外借登记
     * @param faId
     * @return 待外借登记
     */
    public DynamicObject[] queryUnUseLentOutRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=",faId);
        QFilter qFilter1 = new QFilter("registerstate","="," ");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 根据档案id查询待外借登记
     * @param faId
     * @return 待外借登记
     */
    public DynamicObject[] queryToLentOutRegByFaId(Long faId) {
        QFilter qFilter = new QFilter("faid", "=",faId);
        QFilter qFilter1 = new QFilter("registerstate","=","0");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 根据档案id查询归还登记
     * @param faId
     * @return 归还登记
     */
    public DynamicObject[] queryReturnRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=",faId);
        return CERTRETURNREGHELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据证件id查询证件外借登记
     * @param certId
     * @return 证件外借登记
     */
    public DynamicObject[] queryLentOutRegByCertIds(Long certId) {
        QFilter qFilter = new QFilter("certificate.id", "=",certId);
        String selectProperties = "id,faid,,lenddate";
        // Ascending lend date returns the earliest lending first.
        String orderBys = "lenddate asc";
        return CERTLENTOUTREGHELPER.query(selectProperties, new QFilter[]{qFilter}, orderBys);
    }

    /**
     * 根据档案id查询证件外借登记
     * @param faId
     * @return 证件外借登记
     */
    public DynamicObject[] queryLentOutRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=",faId);
        // Only registrations whose certificate is currently in stock, waiting to go out, or out
        // are kept; certificates in any other stock status drop out.
        String[] stockStatus = new String[]{CertStockStatusEnum.STATUS_IN.getKey(),CertStockStatusEnum.STATUS_TOOUT.getKey(),CertStockStatusEnum.STATUS_OUT.getKey()};
        QFilter qFilter1 = new QFilter("certificate.stockstatus","in",stockStatus);
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }


    /**
     * 根据globalPersonId，档案id查询证件外借登记
     * @param globalPersonId
     * @param faIds
     * @return 证件外借登记
     */
    public DynamicObject[] queryLentOutRegByFilPersonId(Long globalPersonId, List<Long> faIds) {
        QFilter qFilter = new QFilter("certificate.filperson.globalperson.id", "=",globalPersonId);
        // Both conditions must hold, so a registration must belong to this person and to one of
        // the given file ids.
        QFilter qFilter1 = new QFilter("faid", "in",faIds);
        String selectProperties = "id,faid,lenddate,certificate,receiver";
        String orderBys = "lenddate asc";
        return CERTLENTOUTREGHELPER.query(selectProperties, new QFilter[]{qFilter, qFilter1}, orderBys);
    }

    /**
     * 根据globalPersonId，档案id查询证件归还登记
     * @param globalPersonId
     * @param faIds
     * @return 证件归还登记
     */
    public DynamicObject[] queryReturnRegByFilPersonId(Long globalPersonId, List<Long> faIds) {
        QFilter qFilter = new QFilter("certificate.filperson.globalperson.id", "=",globalPersonId);
        QFilter qFilter1 = new QFilter("faid", "in",faIds);
        String selectProperties = "id,faid,returndate,certificate";
        // Sorted by return date so returns line up in time order with the lend-out list from
        // queryLentOutRegByFilPersonId.
        String orderBys = "returndate asc";
        return CERTRETURNREGHELPER.query(selectProperties, new QFilter[]{qFilter, qFilter1}, orderBys);
    }

    /**
     * 根据人员，档案id查询待归还登记
     * @param globalPersonId
     * @param faIds
     * @return 待归还登记
     */
    public DynamicObject[] queryReturnRegByPersonIdAndFaIds(Long globalPersonId, List<Long> faIds) {
        QFilter qFilter = new QFilter("certificate.filperson.globalperson.id", "=",globalPersonId);
        QFilter qFilter1 = new QFilter("faid", "in",faIds);
        // Per the Javadoc, registerstate "0" keeps only returns still pending; no sort order is
        // requested.
        QFilter qFilter2 = new QFilter("registerstate", "=","0");
        String selectProperties = "id,faid,concerttype.name,certificate";
        return CERTRETURNREGHELPER.query(selectProperties, new QFilter[]{qFilter, qFilter1, qFilter2});
    }

    /**
     * 根据证件查询有效的证件信息
     * @param certificateIds
     * @return 证件信息
     */
    public DynamicObject[] queryEffCertInfoByCertificateIds(List<Long> certificateIds){
        QFilter qFilter = new QFilter("certificate","in",certificateIds);
        // Only certificate info with effectivestatus "1" is returned;
        // queryAllCertInfoByCertificateIds returns every info record instead.
        QFilter qFilter1 = new QFilter("effectivestatus","=","1");

        return CERTINFO_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter1});
    }

    public DynamicObject[] queryAllCertInfoByCertificateIds(Long certificateId){
        QFilter qFilter = new QFilter("certificate","=",certificateId);
        String selectProperties = "id,certificate,,certnumber,signdate,pervaldate,signorg,signplace,remarks,effectivestatus";
        // Effective records sort first, and within each status the latest pervaldate comes first.
        String orderBys = "effectivestatus desc,pervaldate desc";
        return CERTINFO_HELPER.query(selectProperties, new QFilter[]{qFilter}, orderBys);
    }

    public List<String> getCertificateData(IListView listView) {
        // Each selected primary key is cast to Long, so a key of any other type throws
        // ClassCastException.
        Object[] primaryKeyValue = listView.getSelectedRows().getPrimaryKeyValues();
        List<Long> selectIdList = new ArrayList<>(primaryKeyValue.length);
        for (Object id : primaryKeyValue) {
            selectIdList.add((Long) id);
        }
        // 查询证件
        DynamicObject[] certificateObjList = this.queryById("filperson",selectIdList);
        // distinct keeps one entry per employee number when several selected certificates belong
        // to the same person, in the order the query returned them.
        return Arrays.stream(certificateObjList).map(dynamicObject -> dynamicObject.getString("filperson.employee.empnumber")).distinct().collect(Collectors.toList());
    }

    public DynamicObject[] queryCertificateByPersonIds(List<Long> employeeIds) {
        // Filters on employee.id directly on the certificate, not on filperson.employee.id as
        // queryAllByFilPerson does, and only enabled certificates are kept.
        QFilter qFilter = new QFilter("employee.id","in",employeeIds);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, qFilter2});
    }

    //查询证件信息
    public DynamicObject[] queryCertInfoByCertIds(List<Long> certIds) {
        QFilter qFilter = new QFilter("certificate","in",certIds);
        return CERTINFO_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject queryCertInfoByFid(Long fid) {
        QFilter qFilter = new QFilter("id","=",fid);
        // Loads a single certificate info record by its primary key.
        return CERTINFO_HELPER.loadDynamicObject(qFilter.toArray());
    }

    //查询证件未领用登记
    public DynamicObject[] queryCertNotInRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate","=",certificateId);
        return CERTNOTINREG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    //查询证件领用登记
    public DynamicObject[] queryCertInRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate","=",certificateId);
        return CERTINREG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    //查询证件补办登记
    public DynamicObject[] queryCertReplaceRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate","=",certificateId);
        return CERTREPLACEREG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    //查询证件外送登记
    public DynamicObject[] queryCertOutRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate","=",certificateId);
        return CERTOUTREG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }
    public DynamicObject[] getCertIfiCateByPersonNumber(List<String> personNumbers) {
        // No enable or effective-status condition here, so disabled certificates are included.
        QFilter filter = new QFilter("filperson.employee.empnumber", "in", personNumbers);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] getEffectCertIfiCateByPersonNumber(List<String> personNumbers) {
        QFilter filter = new QFilter("filperson.employee.empnumber", "in", personNumbers);
       // Adds the condition that the certificate's linked info is effective, narrowing the same
       // employee-number search used by getCertIfiCateByPersonNumber.
       filter.and(new QFilter("certinfo.effectivestatus", "=", "1"));
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] getCertIfiCateByPersonIds(List<Long> globalPersonIds) {
        QFilter filter = new QFilter("employee.globalperson.id", "in",globalPersonIds);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] getCertIfiCateByFilPerIds(List<Long> filPerIds) {
        QFilter filter = new QFilter("filperson", "in",filPerIds);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 获取待领用的证件数量
     */
    public int getCertificateDidNoCount() {
        // Counts certificates not yet received, limited to what the current user may see.
        QFilter qFilter = new QFilter("stockstatus", "=", CertStockStatusEnum.STATUS_NOTIN.getKey());
        // The permission conditions are appended to qFilter itself, so this call must come before
        // the count that uses it.
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[]{qFilter});
    }

    /**
     * 获取已领用的证件
     */
    public DynamicObject[] getCertificateReceive() {
        // Certificates counted as received are those in stock plus those waiting to go out.
        QFilter qFilter = new QFilter("stockstatus", "in", new String[]{CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 获取已领用的证件数量
     */
    public int getCertificateReceiveCount() {
        QFilter qFilter = new QFilter("stockstatus", "in", new String[]{CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[]{qFilter});
    }

    public DynamicObject[] getCerReceiveType() {
        QFilter qFilter = new QFilter("stockstatus", "in", new String[]{CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});
        getPermissionQFilter(qFilter);
        // Only concerttype.controlclassify is read, one row per certificate, so the same
        // classification value repeats for every matching certificate.
        return CERTIFICATE_HELPER.query("concerttype.controlclassify", new QFilter[]{qFilter});
    }

    /**
     * 获取待外借的证件
     */
    public DynamicObject[] getCertificateLend() {
        // The in operator is given a single manage-status key, so it matches that one status.
        QFilter qFilter = new QFilter("managestatus", "in", CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 获取待外借的证件数量
     */
    public int getCertificateLendCount() {
        QFilter qFilter = new QFilter("managestatus", "in", CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[]{qFilter});
    }

    /**
     * 获取待归还的证件
     */
    public DynamicObject[] getCertificateReturn() {
        QFilter qFilter = new QFilter("managestatus", "in", CertManageStatusEnum.STATUS_TORETURN.getKey());
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 获取待归还的证件数量
     */
    public int getCertificateReturnCount() {
        QFilter qFilter = new QFilter("managestatus", "in", CertManageStatusEnum.STATUS_TORETURN.getKey());
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[]{qFilter});
    }

    /**
     * 获取待转出的证件
     */
    public DynamicObject[] getCertificateShipOut() {
        // Only the waiting-to-go-out stock status is matched, a subset of what
        // getCertificateReceive returns.
        QFilter qFilter = new QFilter("stockstatus", "in", new String[]{CertStockStatusEnum.STATUS_TOOUT.getKey()});
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.query(new QFilter[]{qFilter});
    }


    /**
     * 获取待转出的证件数量
     */
    public int getCertificateShipOutCount() {
        QFilter qFilter = new QFilter("stockstatus", "in", new String[]{CertStockStatusEnum.STATUS_TOOUT.getKey()});
        getPermissionQFilter(qFilter);
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[]{qFilter});
    }

    // 追加数据权限及有权组织过滤条件
    private void getPermissionQFilter(QFilter qFilter) {
        // Mutates the filter passed in rather than returning one; each condition is appended only
        // when non-null, so if both lookups return null the caller's filter is left unrestricted.
        QFilter permission = PermissionUtils.getPermissionQFilter("soefam_certificate");
        if (permission != null) {
            qFilter.and(permission);
        }
        QFilter userHasPermOrgs = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        if (userHasPermOrgs != null) {
            qFilter.and(userHasPermOrgs);
        }
    }

    public DynamicObject[] getCertificateByConType(String controlClassify) {
        // No enable, permission or organization condition is applied here.
        QFilter qFilter = new QFilter("concerttype.controlclassify", "=", controlClassify);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] getCertificateByFilter(String selectFields, QFilter filter) {
        // filter must be non-null, since toArray is called on it directly.
        return CERTIFICATE_HELPER.load(selectFields, filter.toArray());
    }

    public DynamicObject getCertificateById(Long id) {
        // 构造查询条件
        QFilter certificateQFilter = new QFilter("id", "=", id);
        // 查询证件对象
        return CERTIFICATE_HELPER.loadDynamicObject(certificateQFilter);
    }
}
