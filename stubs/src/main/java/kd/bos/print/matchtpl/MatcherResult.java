/*
 * Stand-in for the platform's print-template match: each pk with the templates it matched, in
 * match order.
 */
package kd.bos.print.matchtpl;

import java.util.Map;
import java.util.Set;

public class MatcherResult {
    private final Map<Object, Set<MatcherTpl>> pkTplMap;

    public MatcherResult(Map<Object, Set<MatcherTpl>> pkTplMap) {
        this.pkTplMap = pkTplMap;
    }

    public Map<Object, Set<MatcherTpl>> getPkTplMap() {
        return pkTplMap;
    }
}
