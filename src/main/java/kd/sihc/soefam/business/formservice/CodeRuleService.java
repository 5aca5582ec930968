package kd.sihc.soefam.business.formservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编码规则Service: hands out bill numbers, a fresh one on every call. A number is the entity's
 * name, the day and a running sequence, e.g. NOTGACAPPLY20240105000001; a number some stored bill
 * of the entity already holds is skipped.
 */
public class CodeRuleService {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * 生成单据编号
     *
     * @param entityNumber 实体编码
     * @return 单据编号
     */
    public static String generateNumber(String entityNumber) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase()
                + new SimpleDateFormat("yyyyMMdd").format(new Date());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        String billNo;
        do {
            billNo = prefix + String.format("%06d", SEQUENCE.incrementAndGet());
        } while (helper.queryOne("id", new QFilter("billno", "=", billNo).toArray()) != null);
        return billNo;
    }
}
