/*
 * Part of the remote HR stand-ins: picks, per business object id (boid), the stored version of a
 * versioned HR record that is in force on a date (bsed <= date <= bsled, an unset end being open),
 * the current version first. A record without a boid is its own business object.
 */
package kd.bos.stubs.remote;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

final class Versions {
    private Versions() {
    }

    static Map<Long, DynamicObject> inForce(String entityNumber, Collection<Long> boIds, Date date) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (boIds == null || boIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("boid", "in", boIds).or(new QFilter("id", "in", boIds));
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).query(null, filter.toArray())) {
            long boId = row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id");
            if (!boIds.contains(boId) || !inForce(row, date)) {
                continue;
            }
            DynamicObject found = result.get(boId);
            if (found == null || !found.getBoolean("iscurrentversion") && row.getBoolean("iscurrentversion")) {
                result.put(boId, row);
            }
        }
        return result;
    }

    private static boolean inForce(DynamicObject row, Date date) {
        Date start = row.getDate("bsed");
        Date end = row.getDate("bsled");
        return date == null || (start == null || !start.after(date)) && (end == null || !end.before(date));
    }
}
