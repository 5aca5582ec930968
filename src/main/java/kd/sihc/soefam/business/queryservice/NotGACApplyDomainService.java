/*
 * Looks up a not-going-abroad bill by its bill number through one public static helper.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 不出国（境）申请单Service: reads and writes the not-going-abroad bills (soefam_notgacapply).
 */
public class NotGACApplyDomainService {
    /**
     * The helper is public, so other classes can use it for this entity directly.
     */
    public static final HRBaseServiceHelper HRBASESERVICEHELPER = new HRBaseServiceHelper("soefam_notgacapply");

    /**
     * 根据单据编号查询申请单，不存在时为null
     */
    public static DynamicObject getNotGACApplyBillByBillNo(String billNo) {
        // Only id and billno are queried, so the returned object carries just those two fields.
        return HRBASESERVICEHELPER.queryOne("id,billno", new QFilter("billno", "=", billNo).toArray());
    }
}
