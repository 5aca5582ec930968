/*
 * Stand-in for the platform's print-template matcher: a record matches each stored template of
 * its entity ("bos_printtemplate", see PrintTemplateServiceFactory) whose print condition holds
 * for it, that is whose condprop value on the record reads as condvalue. Templates without a
 * condition match nothing here.
 */
package kd.bos.print.matchtpl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TplMatcherUtil {
    private final TplMatcherParam param;

    public TplMatcherUtil(TplMatcherParam param) {
        this.param = param;
    }

    public MatcherResult buildMatcherResultByNewPrintCondition() {
        DynamicObject[] templates = new HRBaseServiceHelper("bos_printtemplate").query(null,
                new QFilter("entity", "=", param.getEntityId()).and("condprop", "is not null", null).toArray());
        HRBaseServiceHelper records = new HRBaseServiceHelper(param.getEntityId());
        Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>();
        for (Object pk : param.getPkIds()) {
            DynamicObject record = records.queryOne(pk);
            Set<MatcherTpl> matched = new LinkedHashSet<>();
            for (DynamicObject template : templates) {
                if (record != null && record.getString(template.getString("condprop")).equals(template.getString("condvalue"))) {
                    matched.add(new MatcherTpl(template.getString("id")));
                }
            }
            if (!matched.isEmpty()) {
                pkTplMap.put(pk, matched);
            }
        }
        return new MatcherResult(pkTplMap);
    }
}
