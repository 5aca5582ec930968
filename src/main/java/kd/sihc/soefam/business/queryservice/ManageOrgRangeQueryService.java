package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外事管理范围查询Service: reads the management ranges (soefam_manageorgrange), each with its
 * manage org, control class ("0" on business, "1" important matters) and its cadre and special
 * group entries.
 */
public class ManageOrgRangeQueryService {
    private static final HRBaseServiceHelper MANAGEORGRANGEHELPER = new HRBaseServiceHelper("soefam_manageorgrange");

    /**
     * 查询可用的管理范围
     *
     * @param controlClass 管控类别
     * @param manageOrgIds 管理组织id，为空时不限
     */
    public DynamicObject[] getOnBusManageOrgInfo(String controlClass, List<Long> manageOrgIds) {
        QFilter filter = new QFilter("controlclass", "=", controlClass);
        filter.and(new QFilter("enable", "=", "1"));
        if (manageOrgIds != null) {
            filter.and(new QFilter("manageorg", "in", manageOrgIds));
        }
        return MANAGEORGRANGEHELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据管理组织名称查询管理范围
     *
     * @param controlClass    管控类别
     * @param manageOrgNames  管理组织名称
     */
    public DynamicObject[] getManageOrgNameInfos(String controlClass, List<String> manageOrgNames) {
        QFilter filter = new QFilter("controlclass", "=", controlClass);
        filter.and(new QFilter("manageorg.name", "in", manageOrgNames));
        return MANAGEORGRANGEHELPER.query("id,enable,manageorg,manageorg.name", filter.toArray());
    }

    /**
     * 查询管理范围，含干部组与特殊组分录
     */
    public static DynamicObject[] getManOrgRangeByFilter(QFilter filter) {
        return MANAGEORGRANGEHELPER.loadDynamicObjectArray(filter.toArray());
    }
}
