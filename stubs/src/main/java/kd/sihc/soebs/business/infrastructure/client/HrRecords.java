/*
 * Part of the stand-in for the sibling module's HR wrappers: reads the in-memory HR records
 * (employees, position relations, job relations, cadre records, assignments, change records) and
 * holds the conditions the wrappers share. A record is current unless it is marked as an old
 * version (iscurrentversion "0"); it is in effect when today lies between its startdate and
 * enddate (an empty date is open); it is new when its startdate lies within the last day.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

final class HrRecords {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private HrRecords() {
    }

    /** The records of an entity that pass every filter; raw ids in references resolve on read. */
    static DynamicObject[] query(String entityNumber, QFilter... filters) {
        return new HRBaseServiceHelper(entityNumber).query(null, filters);
    }

    static QFilter current() {
        return new QFilter("iscurrentversion", "!=", "0");
    }

    static QFilter primary() {
        return new QFilter("isprimary", "=", "1");
    }

    /** startdate <= now <= enddate, an empty date being open. */
    static QFilter inEffect() {
        Date now = new Date();
        QFilter filter = new QFilter("startdate", "<=", now).or(new QFilter("startdate", "is null", null));
        return filter.and(new QFilter("enddate", ">=", now).or(new QFilter("enddate", "is null", null)));
    }

    /** Took effect within the last day: now - 1 day < startdate <= now. */
    static QFilter newly() {
        Date now = new Date();
        return new QFilter("startdate", ">", new Date(now.getTime() - DAY_MILLIS)).and(new QFilter("startdate", "<=", now));
    }
}
