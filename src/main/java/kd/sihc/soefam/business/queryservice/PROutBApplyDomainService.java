/*
 * Looks up a private-outbound bill by its bill number through one static helper.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 因私出国（境）申请单Service: reads the private-outbound bills (soefam_proutbapply).
 */
public class PROutBApplyDomainService {
    private static final HRBaseServiceHelper PROUTBAPPLYHELPER = new HRBaseServiceHelper("soefam_proutbapply");

    /**
     * 根据单据编号查询申请单，不存在时为null
     */
    public static DynamicObject getPROutboundApplyBillByBillNo(String billNo) {
        // Only id and billno are queried; the result is null when no bill has that number.
        return PROUTBAPPLYHELPER.queryOne("id,billno", new QFilter("billno", "=", billNo).toArray());
    }
}
