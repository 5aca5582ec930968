/*
 * Manages certificate return registration records: it finds open records (registerstate "0") by
 * certificate, closes them when a return is saved, and blocks the save when the licence check
 * fails. updateCertreturn first calls setHistoryOld to clear the latestrecord flag on every record
 * of the affected certificates. It then loads the records matching each certificate and faid pair,
 * copies the entry's return data onto them, and marks them registered and latest. It also collects
 * the certificate objects for the caller to save. checkEffectLicense runs before a click and
 * cancels it when the licence service rejects the people in the entries.
 */
package kd.sihc.soefam.business.domain.certificate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class CertificateReturnDomainService {

    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();

    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);

    /**
     * 通过证照 id 和登记状态 0 查询出管理单信息
     * @param pkValue 证照 id
     * @return 管理单
     */
    public DynamicObject[] getFaidsByCertId(Long pkValue) {
        QFilter certIdQFilter = new QFilter("certificate", "=", pkValue);
        QFilter stateQFilter = new QFilter("registerstate", "=", "0");
        // The return value of and() is not used, so the state condition is added to certIdQFilter
        // itself before toArray() is called.
        certIdQFilter.and(stateQFilter);
        return CERTRETURNREGHELPER.query("faid", certIdQFilter.toArray());
    }

    /**
     * 按证照 id 取登记状态为 0 的最近修改记录
     * @param idList 证照 id 集合
     * @return 证照 id 到记录的映射
     */
    public Map<Long, DynamicObject> getnewFaidsByCertId(List<Long> idList) {
        QFilter certidQFilter = new QFilter("certificate", "in", idList);
        QFilter stateQFilter = new QFilter("registerstate", "=", "0");
        certidQFilter.and(stateQFilter);
        // Sorting by newest modification first matters for the merge below: when a certificate has
        // several open records, the first one seen is kept.
        DynamicObject[] returnRegs = CERTRETURNREGHELPER.query("faid,certificate", certidQFilter.toArray()," modifytime desc");
        // Example: certificate 5 with open records modified at t2 and at an earlier t1 maps to the
        // t2 record; certificates with no open record are absent from the map.
        return Arrays.stream(returnRegs).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("certificate.id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 归还登记保存时更新证照信息
     * @param entryEntity 证照呈送归还字段
     * @param updateCertObjectList 更新对象集合
     * @param certificateIds 证照 id 集合
     * @param faids 管理单 id 集合
     */
    public void updateCertreturn(DynamicObjectCollection entryEntity, List <DynamicObject> updateCertObjectList,
                                 List <Long> certificateIds, List <Long> faids) {
        // This must run before the flags are set below. It sets latestrecord to 0 on every
        // existing record of these certificates, so the records saved here become the only ones
        // marked 1. Running it afterwards would clear the new flags as well.
        this.setHistoryOld(certificateIds);
        //根据证照 id 和管理单 id 查询到对应的归还登记记录
        QFilter faidQFilter = new QFilter("faid", "in", faids);
        // Filtering on both id sets can also match a certificate from one entry with the faid of
        // another; the map below picks the exact pair for each entry.
        QFilter certIdQFilter = new QFilter("certificate", "in",certificateIds);
        faidQFilter.and(certIdQFilter);
        List <String> propList = Arrays.asList("certificate", "faid",
                "registerstate", "returndate",
                "remark", "modifytime", "modifier","latestrecord","goabroad");
        String properties = String.join(",",propList);
        DynamicObject[] dynamicObjects = CERTRETURNREGHELPER.query(properties,faidQFilter.toArray());

        // Keyed by certificate id and faid joined with an underscore, so certificate 101 with faid
        // 7 gives "101_7"; for a duplicate key the first record is kept.
        Map <String,DynamicObject> returnRegMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(
                (dynamicObject) -> dynamicObject.getLong("certificate.id") + "_" +
                        dynamicObject.getLong("faid")
                , Function.identity(), (v1, v2) -> v1));
        for (DynamicObject object : entryEntity) {
            DynamicObject dynamicObject = returnRegMap.get(object.getLong("certificateentity.id")
                    + "_" + object.getLong("faid"));
            dynamicObject.set("returndate",object.get("returndate"));
            dynamicObject.set("remark",object.get("remark"));
            dynamicObject.set("goabroad",object.get("goabroad"));
            // State 1 moves the record out of the open state "0" that the lookup methods search
            // for; latestrecord 1 makes it the certificate's current record.
            dynamicObject.set("registerstate","1");
            dynamicObject.set("latestrecord","1");
            dynamicObject.set("modifytime",new Date());
            dynamicObject.set("modifier",UserServiceHelper.getCurrentUserId());

            // 更新证照信息
            this.buildUpdateData(updateCertObjectList, object);
        }
        // All modified records are saved in one batch after the loop; the certificate objects
        // collected in updateCertObjectList are left for the caller to save.
        CERTRETURNREGHELPER.update(dynamicObjects);
    }

    // 将证照原有的最新记录标记为非最新
    public void setHistoryOld ( List<Long> certificateIds){
        QFilter certIdQFilter = new QFilter("certificate", "in", certificateIds);
        QFilter latestrecordQFilter = new QFilter("latestrecord","=","1");
        certIdQFilter.and(latestrecordQFilter);
        DynamicObject[] returnRegs = CERTRETURNREGHELPER.query("latestrecord", certIdQFilter.toArray());
        if(returnRegs!=null&&returnRegs.length>0){
            Arrays.stream(returnRegs).forEach(dynamicObject -> {
                dynamicObject.set("latestrecord","0");
            });
            CERTRETURNREGHELPER.update(returnRegs);
        }
    }

    /**
     * 向更新对象集合中添加元素
     * @param dynamicObjectList 要更新的证照对象集合
     * @param dyObj 呈送归还信息
     */
    private void buildUpdateData(List<DynamicObject> dynamicObjectList, DynamicObject dyObj) {
        // The entry's own certificate object is added, so the caller saves the same instance the
        // entry references; the certinfo value is read from and written back to that same object.
        DynamicObject certificateObj = dyObj.getDynamicObject("certificateentity");
        certificateObj.set("certinfo", dyObj.getDynamicObject("certificateentity").get("certinfo"));
        dynamicObjectList.add(certificateObj);
    }

    /**
     * 校验归还登记分录中人员的许可
     *
     * @param view 表单视图
     * @param evt 点击前事件
     */
    public void checkEffectLicense(IFormView view, BeforeClickEvent evt) {

        // 获取分录
        DynamicObjectCollection entity = view.getModel().getEntryEntity("entryentity");

        // 分录中的人员
        List<Long> globalPersonIdList = entity.stream()
                .map(obj -> obj.getLong("certificateentity.employee.globalperson.id"))
                .distinct().collect(Collectors.toList());

        // 调用服务校验
        boolean validateSecurity = LICENSE_SERVICE.isValidateSecurity(view, globalPersonIdList, "soefam_certificate",
                ResManager.loadKDString("归还登记", "CertificateReturnDomainService_0", "sihc-soefam-business", new Object[0]));

        // 校验失败拦截事件
        if (!validateSecurity) {
            // Cancelling the event stops the return registration when any listed person fails the
            // licence check for "soefam_certificate".
            evt.setCancel(true);
        }
    }
}
