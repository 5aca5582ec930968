/*
 * Reads foreign-travel application bills and the certificates they cover. Simple lookups fetch
 * bills by id as arrays or as an id-keyed map, and two helpers turn a form-type code into a
 * localized label or pick the receiver's name by receiving method. getNewCertNotGacApplyBills is
 * the shared base query for bills with billstatus C, businesstype 1 and applyformtype A.
 * getNewCertIds and getNewCertApplyBills both build on it: each scans the visaprocessentity rows
 * of every bill for checked rows with matter type 1, 2 or 3, then matches them to certificates by
 * global person and certificate type.
 */
package kd.sihc.soefam.business.domain.faapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

public class FaApplyDomainService implements FaApplyConstants {

    public static final HRBaseServiceHelper APPLICATION_HELPER = new HRBaseServiceHelper("soefam_faapplication");

    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final FaapplicationHelper FAAPPLICATION_HELPER = FaapplicationHelper.init();

    /**
     * 根据筛选条件查询申请单信息
     * @param selectProperties 查询字段
     * @param idList 管理单id
     * @param qFilter 过滤条件
     */
    public DynamicObject[] queryDynamicObjById(String selectProperties, List<Long> idList, QFilter qFilter) {
        // A non-null filter from the caller is extended in place with the id condition, so this
        // call changes the caller's QFilter object.
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "in", idList));
        } else {
            qFilter = new QFilter("id", "in", idList);
        }
        return APPLICATION_HELPER.query(selectProperties,qFilter.toArray());
    }

    /**
     * 根据管理单id查询申请表类型
     * @param primaryKeyValue 管理单 id
     * @return 申请表类型
     */
    public DynamicObject getApplyformtype(Object primaryKeyValue) {
        QFilter idFilter = new QFilter("id", "=", primaryKeyValue);
        return FAAPPLICATION_HELPER.queryOne("applyformtype", idFilter.toArray());
    }

    /**
     * 获取管理单 applyformtype 信息
     * @param faids 管理单 id 集合
     * @return 申请表信息
     */
    public Map<Long, DynamicObject> getApplyformtypes(List<Long> faids) {
        String selectFields = "id,"
                + "applyformtype,"
                + "employee.name,"
                + "certrecmethod,"
                + "recipient,"
                + "subrecipient";
        QFilter idFilter = new QFilter("id", "in", faids);
        // 查询申请表
        DynamicObject[] applyBills = FAAPPLICATION_HELPER.query(selectFields, idFilter.toArray());
        // Keyed by bill id; ids with no bill are absent from the map, and a duplicate id keeps the
        // first record.
        return Arrays.stream(applyBills).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * Maps the codes A, B and C to localized labels through ResManager; any other value, null
     * included, returns null.
     */
    public String applyFormTypeToString(Object applyFormType) {
        String applyFormTypeName = null;
        if ("A".equals(applyFormType)) {
            applyFormTypeName = ResManager.loadKDString("不出国（境）申请单", "FaApplyDomainService_0", "sihc-soefam-business", new Object[0]);
        } else if ("B".equals(applyFormType)) {
            applyFormTypeName = ResManager.loadKDString("因私出国（境）申请单", "FaApplyDomainService_1", "sihc-soefam-business", new Object[0]);
        } else if ("C".equals(applyFormType)) {
            applyFormTypeName = ResManager.loadKDString("因公出国（境）申请单", "FaApplyDomainService_2", "sihc-soefam-business", new Object[0]);
        }
        return applyFormTypeName;
    }

    /**
     * 根据领证方式获取领证人姓名
     * @param applyBo 申请表单
     * @return 领证人姓名
     */
    public String applyFormTypeToString(DynamicObject applyBo) {
        String receiverName = null;
        // 申请表单类型
        String applyFormType = applyBo.getString("applyformtype");
        // 领证方式
        String certRecMethod = applyBo.getString("certrecmethod");
        // Only form types A and B give a receiver name. Method 0 takes the applicant's own name, 1
        // the recipient field and 2 the subrecipient field. Any other type or method leaves the
        // result null.
        if (applyFormType.equals("A") || applyFormType.equals("B")) {
            if (certRecMethod.equals("0")) {
                receiverName = applyBo.getString("employee.name");
            } else if (certRecMethod.equals("1")) {
                receiverName = applyBo.getString("recipient");
            } else if (certRecMethod.equals("2")) {
                receiverName = applyBo.getString("subrecipient");
            }
        }
        return receiverName;
    }

    /**
     * 获取新证办理申请单
     * @param qFilter 附加过滤条件，可为空
     * @return 新证办理申请单
     */
    public DynamicObject[] getNewCertNotGacApplyBills(QFilter qFilter) {
        // These three conditions are fixed, and the optional filter can only narrow them; results
        // come back with the newest audit date first.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("businesstype", "=", "1"));
        filter.and(new QFilter("applyformtype", "=", "A"));
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return APPLICATION_HELPER.query("billno,"
                + "employee,"
                + "ischecked,"
                + "certpromattertype,"
                + "certtype,"
                + "applyformtype,"
                + "auditdate,"
                + "concerttype,"
                + "businesstype,"
                + "certpromatterstr", filter.toArray(), "auditdate desc");
    }

    /**
     * 获取新证申请表包含的证照列表
     * @return 证照列表
     */
    public List<Long> getNewCertIds() {
        DynamicObject[] applyBills = getNewCertNotGacApplyBills(null);
        // 新证办证事项类型
        List<String> newCertMatterTypes = Arrays.asList("1", "2", "3");
        QFilter qFilter = null;
        for (DynamicObject applyBill : applyBills) {
            // 存放证照类型
            List<Long> certTypeIds = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = applyBill.getDynamicObjectCollection("visaprocessentity");
            for (DynamicObject entity : entryEntity) {
                // 保证勾选 && 新证
                if (entity.getBoolean("ischecked") && newCertMatterTypes.contains(entity.getString("certpromattertype"))) {
                    long certTypeId = entity.getDynamicObject("certtype").getLong("id");
                    if (!certTypeIds.contains(certTypeId)) {
                        certTypeIds.add(certTypeId);
                    }
                }
            }
            // Each bill adds one condition: the same global person as the bill's employee and a
            // type from its list. Example: a bill for person 9 with checked new-certificate rows
            // of types 3, 3 and 4 gives person 9 with concerttype in [3, 4].
            QFilter filter = new QFilter("filperson.globalperson.id", "=", applyBill.getLong("employee.globalperson.id"));
            filter.and(new QFilter("concerttype", "in", certTypeIds));
            if (qFilter == null) {
                qFilter = filter;
            } else {
                // Conditions from successive bills are joined with or, so a certificate matches if
                // it fits any one bill.
                qFilter.or(filter);
            }
        }
        // When there are no bills, no condition is built, and an empty list is returned instead of
        // querying certificates without a filter.
        if (qFilter == null) {
            return new ArrayList<>(10);
        }
        // 从证照表中获取证照id
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.getCertificateByFilter("id", qFilter);
        return Arrays.stream(certificates).map(certificate -> certificate.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取证照表中所有证照id
     * @return 证照id列表
     */
    public List<Long> getAllCertIds() {
        // The id != 0 condition matches every certificate with a non-zero id, so the result covers
        // the whole certificate table.
        DynamicObject[] certificates = new CertificateQueryService().getCertificateByFilter("id", new QFilter("id", "!=", 0L));
        return Arrays.stream(certificates).map(certificate -> certificate.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取证照对应的新证申请单列表
     * @param certId 证照 id
     * @return 新证申请单列表
     */
    public List<DynamicObject> getNewCertApplyBills(Long certId) {
        // The certificate's filing person decides which bills are searched: only bills whose
        // employee has the same global person.
        DynamicObject certificate = new CertificateQueryService().getCertificateById(certId);
        // 申请表
        DynamicObject[] applyBills = getNewCertNotGacApplyBills(new QFilter("employee.globalperson.id"
                , "=", certificate.getLong("filperson.globalperson.id")));
        List<String> newCertMatterTypes = Arrays.asList("1", "2", "3");
        // 符合条件的申请表单
        List<DynamicObject> newCertApplyBills = new ArrayList<>(10);
        for (DynamicObject applyBill : applyBills) {
            // 组装办理事项
            StringBuilder sb = new StringBuilder();
            DynamicObjectCollection entryEntity = applyBill.getDynamicObjectCollection("visaprocessentity");
            for (DynamicObject entity : entryEntity) {
                // A row counts only when it is checked, its matter type is 1, 2 or 3, and its
                // certtype equals the certificate's concerttype; both ids are primitive longs, so
                // == compares their values.
                if (entity.getBoolean("ischecked")  // 勾选
                        && newCertMatterTypes.contains(entity.getString("certpromattertype")) // 新证
                        && (certificate.getDynamicObject("concerttype").getLong("id") // 申领证照类型匹配
                                ==
                                entity.getDynamicObject("certtype").getLong("id"))) {
                    // 存放申请的证件办证事项
                    sb.append(entity.getString("certpromattertype")).append(",");
                }
            }
            // Bills with no matching row are dropped. For matching rows of types 1 and 3,
            // certpromatterstr becomes "1,3," with a trailing comma, set only on the loaded bill
            // object.
            if (sb.length() > 0) {
                applyBill.set("certpromatterstr", sb.toString());
                newCertApplyBills.add(applyBill);
            }
        }
        return newCertApplyBills;
    }
}
