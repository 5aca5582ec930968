/*
 * Checks and saves imported initial certificate data for filing persons. getValidateMsgMap loads
 * the effective filing persons, the adjustable certificates, the effective certificates and the
 * enabled controlled certificate types once for the whole batch. mapValidate then checks each row
 * against those arrays and stores one message per row id. doSave loads the matching filing persons
 * and their existing certificates, and doMapSave fills every matching certificate and builds a new
 * certificate-info record and in-storage registration into three shared lists. saveAllCertObj
 * writes those lists in a fixed order. Both date checks use getNowDate, which returns midnight of
 * the current day.
 */
package kd.sihc.soefam.business.domain.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * description: 备案人员证照初始化数据服务
 *
 */
public class FilPerCertInitDataService {

    private static final Log LOG = LogFactory.getLog(FilPerCertInitDataService.class);

    /**
     * The services are static and are created once per class load, so every instance and every
     * call shares them.
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);

    /**
     * 初始化数据页面保存校验
     *
     * @param dataEntitys 数据
     * @return 结果
     */
    public Map<Long, String> getValidateMsgMap(ExtendedDataEntity[] dataEntitys) {

        // Every row gets an entry, even when all of its checks pass, in which case its message is
        // an empty string. A caller can therefore test for an error by checking whether the string
        // is empty.
        Map<Long, String> msgMap = new HashMap<>();

        // 检单员工号
        List<String> personNumber = Arrays.stream(dataEntitys)
                .map(dataEntity -> dataEntity.getDataEntity().getString("personnumber"))
                .collect(Collectors.toList());

        // 备案人员名称
        List<String> personName = Arrays.stream(dataEntitys)
                .map(dataEntity -> dataEntity.getDataEntity().getString("personname"))
                .collect(Collectors.toList());

        // 有已生效备案人员的信息
        DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByNameAndNumber(personNumber, personName);

        // 有待调整的证照信息
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByPersonNumber(personNumber);

        // 有已生效证照的信息
        DynamicObject[] effectCertIfiCates = CERTIFICATE_QUERY_SERVICE.getEffectCertIfiCateByPersonNumber(personNumber);

        // 管控证照类型
        DynamicObject[] enableConCertTypes = ConCertTypeQueryService.getEnableConCertTypes();

        // 保存数据校验
        for (ExtendedDataEntity dataEntity : dataEntitys) {

            // All rows are checked against the same batch-loaded arrays. Each lookup is a linear
            // scan, so the cost grows with the number of rows times the number of records loaded.
            mapValidate(dataEntity.getDataEntity(), filPersons, certIfiCates, effectCertIfiCates, enableConCertTypes, msgMap);
        }

        return msgMap;
    }

    /**
     * 校验单条初始化数据，并将校验信息按证照ID放入结果
     */
    public void mapValidate(DynamicObject dataEntity, DynamicObject[] filPersons, DynamicObject[] certIfiCates, DynamicObject[] effectCertIfiCates, DynamicObject[] enableConCertTypes, Map<Long, String> msgMap) {

        // Failed checks append their localized sentences one after another. One row can therefore
        // report several problems in a single string, relying on the punctuation inside each
        // resource text.
        StringBuilder msg = new StringBuilder();

        // 人员编号
        String number = dataEntity.getString("personnumber");
        // 人员名称
        String name = dataEntity.getString("personname");

        //1.校验备案人员是否存在已生效
        DynamicObject filPersonExist = isFilPersonExist(filPersons, number, name);

        // The result is null unless an effective filing person matches both the employee number
        // and the name exactly.
        if (filPersonExist == null) {

            msg.append(ResManager.loadKDString("无已生效的备案人员。", "FilPerCertInitDataService_0", "sihc-soefam-business", new Object[0]));
        }

        // 签发日期
        Date signDate = dataEntity.getDate("signdate");
        // 有效期至
        Date perValDate = dataEntity.getDate("pervaldate");

        // 2.校验签发日期与有效期至
        if (signDate != null && perValDate != null && signDate.after(perValDate)) {

            // This check runs only when both dates are present. Because after is strict, a signing
            // date equal to the validity date passes.
            msg.append(ResManager.loadKDString("签发日期应早于有效期至日期。", "FilPerCertInitDataService_1", "sihc-soefam-business", new Object[0]));

        }

        // Certificate types are matched by their display name everywhere in this class, not by id.
        // A type that is renamed will therefore stop matching.
        String conCertType = dataEntity.getString("concerttype.name");
        String certNumber = dataEntity.getString("certnumber");

        // 3.校验能否找到相同证件号码的证照
        DynamicObject certIfiCateExist = isCertIfiCateExist(certIfiCates, number, name, conCertType, certNumber);

        // A match needs the person number, the person name, the type name and the certificate
        // number all to be equal.
        if (certIfiCateExist != null) {

            // Locale.ROOT keeps the formatting independent of the server locale. %1$s is filled
            // from the matched certificate and %2$s from the row's number.
            msg.append(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”存在相同证照号码“%2$s”。", "FilPerCertInitDataService_2", "sihc-soebs-business", new Object[0])
                    , certIfiCateExist.getString("concerttype.name")
                    , certNumber));
        }

        // 4.校验是否有已生效的同一证照类型
        DynamicObject effectCertIfiCateExist = isEffectCertIfiCateExist(effectCertIfiCates, number, name, conCertType);

        if (effectCertIfiCateExist != null) {

            msg.append(String.format(Locale.ROOT, ResManager.loadKDString("存在生效中的“%s”。", "FilPerCertInitDataService_4", "sihc-soebs-business", new Object[0])
                    , conCertType));
        }

        // 5.校验管控证照类型是否可用
        boolean conCertTypeIsEnable = false;

        // The loop does not break on a hit. The flag only ever moves from false to true, so
        // further matches change nothing.
        for (DynamicObject enableConCertType : enableConCertTypes) {

            String conCertTypeName = enableConCertType.getString("name");

            if (conCertTypeName.equals(conCertType)) {

                conCertTypeIsEnable = true;
            }
        }

        // A row whose type name is null never equals an enabled name, so it is reported as
        // unusable.
        if (!conCertTypeIsEnable) {

            msg.append(String.format(Locale.ROOT, ResManager.loadKDString("管控证照类型“%s”不可用。", "FilPerCertInitDataService_6", "sihc-soebs-business", new Object[0])
                    , conCertType));
        }

        // 6.入库日期应早于或等于当前日期
        Date storageDate = dataEntity.getDate("storagedate");

        // getNowDate returns midnight of today. For example, a storage date of today at 00:00
        // passes, while any date on tomorrow's calendar day fails.
        Date nowDate = getNowDate();

        if (storageDate != null && storageDate.after(nowDate)) {

            msg.append(ResManager.loadKDString("入库日期应早于或等于当前日期。", "FilPerInitDataService_8", "sihc-soefam-business", new Object[0]));

        }

        // The message map is keyed by the row id. If two rows share an id, the later row
        // overwrites the earlier row's message.
        Long certificateId = dataEntity.getLong("id");

        msgMap.put(certificateId, msg.toString());
    }

    /**
     * 初始化数据保存
     *
     * @param dataEntitys 已导入数据
     */
    public void doSave(DynamicObject[] dataEntitys) {

        // 检单员工号
        List<String> personNumber = Arrays.stream(dataEntitys)
                .map(dataEntity -> dataEntity.getString("personnumber"))
                .collect(Collectors.toList());

        // 备案人员名称
        List<String> personName = Arrays.stream(dataEntitys)
                .map(dataEntity -> dataEntity.getString("personname"))
                .collect(Collectors.toList());

        // 有已生效备案人员的信息
        DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByNameAndNumber(personNumber, personName);

        // Certificates are loaded by the global person ids of the matched filing persons, not by
        // employee number as in validation. A row with no effective filing person therefore finds
        // no certificates to update.
        List<Long> globalPersonIds = Arrays.stream(filPersons).map(
                filPerson -> filPerson.getLong("globalperson.id"))
                .collect(Collectors.toList());

        // 有待调整的证照信息
        DynamicObject[] certifiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByPersonIds(globalPersonIds);

        // The three lists are filled in lockstep, so position i in each list refers to the same
        // certificate and its new info and registration records.
        List<DynamicObject> certIfiCateList = new ArrayList<>(10);
        List<DynamicObject> certInfoList = new ArrayList<>(10);
        List<DynamicObject> certInRegList = new ArrayList<>(10);

        // 数据对应
        for (DynamicObject dataEntity : dataEntitys) {

            // Each row scans the full certificate array and appends only the certificates that
            // match it.
            doMapSave(certifiCates, certIfiCateList, certInfoList, certInRegList, dataEntity);
        }

        // 数据保存
        saveAllCertObj(certIfiCateList, certInfoList, certInRegList);
    }


    /**
     * 初始化数据保存
     *
     * @param certIfiCateList 证照集合
     * @param certInfoList    证照信息集合
     * @param certInRegList   在库登记集合
     */
    public void saveAllCertObj(List<DynamicObject> certIfiCateList, List<DynamicObject> certInfoList, List<DynamicObject> certInRegList) {

        // 批量更新证照集合
        DOMAIN_SERVICE.updateCertIfiCate(certIfiCateList.toArray(new DynamicObject[0]));

        // 批量保存证照信息集合
        DOMAIN_SERVICE.saveOnlyCertInfo(certInfoList.toArray(new DynamicObject[0]));

        // 证照信息集合(证照ID集合)
        List<Long> certIds = certIfiCateList.stream().map(certIfiCate -> certIfiCate.getLong("id"))
                .collect(Collectors.toList());

        // 批量更新在库登记最新记录
        DOMAIN_SERVICE.updateCerInRegByCertIds(certIds);

        // 批量保存在库登记集合
        DOMAIN_SERVICE.saveCerInReg(certInRegList.toArray(new DynamicObject[0]));

    }


    /**
     * 初始化数据保存
     *
     * @param certIfiCates    已存在签发证照
     * @param certIfiCateList 证照集合
     * @param certInfoList    证照信息集合
     * @param certInRegList   在库登记集合
     * @param dataEntity      已导入数据
     */
    public void doMapSave(DynamicObject[] certIfiCates
            , List<DynamicObject> certIfiCateList
            , List<DynamicObject> certInfoList
            , List<DynamicObject> certInRegList
            , DynamicObject dataEntity) {

        String number = dataEntity.getString("personnumber");
        String conCertType = dataEntity.getString("concerttype.name");

        // One id is reserved per loaded certificate because, at most, every certificate could
        // match this row. The reservation repeats for every row. For example, with 5 certificates
        // loaded and 2 matching, ids[0] and ids[1] are used and the other three are discarded.
        long[] certInfoIds = ORM.create().genLongIds("soefam_certinfo", certIfiCates.length);

        int idIndex = 0;

        // Matching here uses the employee number and the type name only. The person name, which
        // validation also compared, is not checked.
        for (DynamicObject certIfiCate : certIfiCates) {

            String filPersonNumber = certIfiCate.getString("filperson.employee.empnumber");
            String conCertTypeName = certIfiCate.getString("concerttype.name");

            // 证照对应
            if (number.equals(filPersonNumber)
                    && conCertType.equals(conCertTypeName)) {

                // 证照信息生成
                DynamicObject certInfo = DOMAIN_SERVICE.generateCertInfo();

                // 生成证照信息ID
                long certInfoId = certInfoIds[idIndex];
                // The id is assigned before saving so the registration can point to this info
                // record by id, and the certificate can reference it, within the same batch.
                certInfo.set("id", certInfoId);
                idIndex++;

                // 在库登记生成
                DynamicObject certInReg = DOMAIN_SERVICE.generateCertInReg();

                // 证照赋值
                certIfiCate.set("stockstatus", "B");
                // The storage place and on-file number from the imported row overwrite the
                // existing certificate's values.
                certIfiCate.set("storageplace", dataEntity.getString("storageplace"));
                certIfiCate.set("onfilenum", dataEntity.getString("onfilenum"));
                certIfiCate.set("certinfo", certInfo);
                // 管理状态
                certIfiCate.set("managestatus", "A");
                // The creator and create time are reset to the current user and time, so the
                // certificate's original creation values are overwritten.
                certIfiCate.set("creator", UserServiceHelper.getCurrentUserId());
                certIfiCate.set("createtime", new Date());
                certIfiCate.set("modifier", UserServiceHelper.getCurrentUserId());
                certIfiCate.set("modifytime", new Date());

                // 证照信息赋值
                certInfo.set("enable", "1");
                certInfo.set("status", "C");
                certInfo.set("certnumber", dataEntity.getString("certnumber"));
                certInfo.set("signdate", dataEntity.getDate("signdate"));
                Date perValDate = dataEntity.getDate("pervaldate");
                certInfo.set("pervaldate", perValDate);
                certInfo.set("signorg", dataEntity.getString("signorg"));
                certInfo.set("signplace", dataEntity.getString("signplace"));
                certInfo.set("remarks", dataEntity.getString("remarks"));
                // The info record points back to its certificate by id, while the certificate
                // holds the info object itself.
                certInfo.set("certificate", certIfiCate.getLong("id"));

                // 保存时判断该证照是否生效 (到期时间是否小于当前日期)
                if (perValDate != null) {

                    // Comparing against midnight means a validity date equal to today still counts
                    // as effective. Only dates on earlier days become "0".
                    Date nowDate = getNowDate();

                    if (perValDate.before(nowDate)) {

                        // When the validity date is null, effectivestatus is left unset.
                        certInfo.set("effectivestatus", "0");

                    } else {

                        certInfo.set("effectivestatus", "1");
                    }

                }

                certInfo.set("creator", UserServiceHelper.getCurrentUserId());
                certInfo.set("createtime", new Date());
                certInfo.set("modifier", UserServiceHelper.getCurrentUserId());
                certInfo.set("modifytime", new Date());

                // 所属组织，带入证照所属组织
                certInfo.set("org", certIfiCate.getDynamicObject("org"));

                // 在库登记信息赋值
                certInReg.set("storagedate", dataEntity.getDate("storagedate"));
                // The registration is linked to its certificate by id and, further down, to the
                // new info record through the id reserved earlier.
                certInReg.set("certificate", certIfiCate.getLong("id"));
                certInReg.set("storagelocation", dataEntity.getString("storageplace"));
                certInReg.set("remark", ResManager.loadKDString("初始化证照信息创建", "FilPerCertInitDataService_5", "sihc-soefam-business", new Object[0]));
                certInReg.set("certinfo", certInfoId);
                // Each new registration is marked as the latest record. saveAllCertObj first
                // updates the existing registrations of these certificates and only then saves
                // these new ones.
                certInReg.set("latestrecord", "1");
                certInReg.set("creator", UserServiceHelper.getCurrentUserId());
                certInReg.set("createtime", new Date());
                certInReg.set("modifier", UserServiceHelper.getCurrentUserId());
                certInReg.set("modifytime", new Date());

                // All three records are appended together, which keeps the positions of the lists
                // aligned for saveAllCertObj.
                certIfiCateList.add(certIfiCate);
                certInfoList.add(certInfo);
                certInRegList.add(certInReg);
            }
        }

    }


    /**
     * 校验备案人员是否存在(在已生效备案人员信息中查找)
     *
     * @param filPersons 已生效备案人员
     * @param number     人员编号
     * @param name       人员名称
     * @return 备案人员
     */
    public DynamicObject isFilPersonExist(DynamicObject[] filPersons, String number, String name) {

        // Returns the first filing person whose employee number and name both match, or null when
        // none does or when the array is empty.
        for (DynamicObject filPerson : filPersons) {

            String personNumber = filPerson.getString("employee.empnumber");
            String personName = filPerson.getString("employee.name");

            if (number.equals(personNumber) && name.equals(personName)) {

                return filPerson;
            }
        }
        return null;
    }

    /**
     * 校验相同证照号码的证照是否存在
     *
     * @param certIfiCates 待调整的证照信息
     * @param number       人员编号
     * @param name         人员名称
     * @param conCertType  证照类型
     * @param certNumber   证照号码
     */
    public DynamicObject isCertIfiCateExist(DynamicObject[] certIfiCates, String number, String name, String conCertType, String certNumber) {

        // Returns the first certificate that matches the person, the type name and the certificate
        // number read through certinfo. Returns null when none matches.
        for (DynamicObject certIfiCate : certIfiCates) {

            String personNumber = certIfiCate.getString("filperson.employee.empnumber");
            String personName = certIfiCate.getString("filperson.employee.name");
            String conCertTypeName = certIfiCate.getString("concerttype.name");
            String certIfiCateNumber = certIfiCate.getString("certinfo.certnumber");

            if (personNumber.equals(number)
                    && personName.equals(name)
                    && conCertTypeName.equals(conCertType)
                    && certNumber.equals(certIfiCateNumber)) {

                return certIfiCate;
            }
        }

        return null;
    }

    /**
     * 校验相同证照类型的证照是否存在生效中的证照
     *
     * @param effectCertIfiCates 生效的证照信息
     * @param number             人员编号
     * @param name               人员名称
     * @param conCertType        证照类型
     */
    public DynamicObject isEffectCertIfiCateExist(DynamicObject[] effectCertIfiCates, String number, String name, Object conCertType) {

        // conCertType is declared as Object. Because String.equals accepts any Object, a String
        // value from mapValidate still compares by content.
        for (DynamicObject effectCertIfiCate : effectCertIfiCates) {

            String personNumber = effectCertIfiCate.getString("filperson.employee.empnumber");
            String personName = effectCertIfiCate.getString("filperson.employee.name");
            String conCertTypeName = effectCertIfiCate.getString("concerttype.name");

            if (personNumber.equals(number)
                    && personName.equals(name)
                    && conCertTypeName.equals(conCertType)) {

                return effectCertIfiCate;
            }
        }

        return null;
    }


    /**
     * 获取当前日期
     *
     * @return 当前日期
     */
    public Date getNowDate() {

        // 获取当前日期
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the cleared fields give local
        // midnight.
        cal.setTime(new Date());
        // 将时分秒,毫秒域清零
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The result is the start of the current day. Both validation and saving compare dates
        // against it, so same-day dates are treated consistently.
        return cal.getTime();
    }

    /**
     * 根据Id删除证照
     *
     * @param deleteIds 删除的证照Id List
     */
    public void delCertificateByIds(List<Long> deleteIds) {

        // Deletion is passed to the certificate domain service, and the ids given are used as they
        // are.
        DOMAIN_SERVICE.delCertificateByIds(deleteIds);
    }

}
