/*
 * Reads certificate type records from soefam_concerttype through one shared static helper; every
 * method is static and builds its filter fresh.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证件类型查询Service
 */
public class ConCertTypeQueryService {
    private static final HRBaseServiceHelper CONCERTTYPEHELPER = new HRBaseServiceHelper("soefam_concerttype");


    public static DynamicObject[] getSortedConCertTypesByIds(List<Long> conCertTypeIds) {
        QFilter filter = new QFilter("id", "in",conCertTypeIds);
        return CONCERTTYPEHELPER.query("id,name,credentialstype,controlclassify,enable",filter.toArray(),"credentialstype.number asc");
    }

    public static DynamicObject[] getEnableConCertTypes() {
        // Enabled types with status "C"; getEnableAuditConCertTypes builds the identical filter
        // and returns the same records.
        QFilter filter = new QFilter("enable", "=","1");
        filter.and(new QFilter("status", "=","C"));
        return CONCERTTYPEHELPER.loadDynamicObjectArray(filter.toArray());
    }

    public static DynamicObject[] getEnableAuditConCertTypes() {
        QFilter filter = new QFilter("enable", "=","1");
        filter.and(new QFilter("status", "=", "C"));
        return CONCERTTYPEHELPER.loadDynamicObjectArray(filter.toArray());
    }

    public static DynamicObject[] getEnaPriConCertTypes() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // Adds controlclassify "1" to the enabled, status "C" filter and reads four fields sorted
        // by number.
        filter.and("controlclassify", "=","1");
        return CONCERTTYPEHELPER.query("credentialstype,id,crename,name",filter.toArray(), "number asc");
    }
}
