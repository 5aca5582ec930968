/*
 * Builds queries against HR organization data. getCommonFilter supplies a reusable filter for
 * current, valid, business-active records. getAdminOrgByManOrgRanges turns cadre management ranges
 * into a query on the haos_adminorghrf7 page. assembleAdminOrgNumber does the splitting for it,
 * sorting each range's organization numbers into an include-subordinates list and an exact-match
 * list, which the query then turns into like and in conditions. The admin-org helper is one static
 * instance shared by all calls.
 */
package kd.sihc.soefam.business.application.external.hrmp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.external.constants.HrCommonPageConstants;

/**
 * hrpi查询工具类
 */
public class HrpiQueryServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HrpiQueryServiceHelper.class);

    private static final HRBaseServiceHelper ADMINORGSERVICEHELPER =
            new HRBaseServiceHelper(HrCommonPageConstants.PAGE_HAOS_ADMINORGHR);

    /**
     * 生效，可用，业务状态qfilter
     */
    public static QFilter getCommonFilter() {
        // All three flags must equal "1"; and() is called for its effect on filter, and its return
        // value is not reassigned.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("datastatus", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        return filter;
    }

    /**
     * 根据hc行政管理范围获取hrpi行政组织数据（包含下级）
     *
     * @param manOrgRangeList 行管领导行政组织范围
     */
    public static DynamicObject[] getAdminOrgByManOrgRanges(final DynamicObject[] manOrgRangeList) {
        List<String> includeSubNumberList = new ArrayList<>(10);
        List<String> notIncludeSubNumberList = new ArrayList<>(10);
        // Both lists start empty and gather numbers from every range, so an organization named in
        // several ranges appears more than once.
        for (DynamicObject manOrgRange : manOrgRangeList) {
            assembleAdminOrgNumber(includeSubNumberList, notIncludeSubNumberList, manOrgRange);
        }
        LOGGER.info("HrpiQueryServiceHelper.getAdminOrgByManOrgRanges."
                + "notIncludeSubNumberList:{},includeSubNumberList:{}",
                notIncludeSubNumberList, includeSubNumberList);
        // hrpi组织查询
        // 不包含下级
        QFilter filter = new QFilter("structnumber", "in", notIncludeSubNumberList);
        // 包含下级
        for (String includeSubNumber : includeSubNumberList) {
            // Each include-subordinates number is matched anywhere inside the structure long
            // number, which also brings in the organization's descendants. For example, includeSub
            // ["001"] and notIncludeSub ["002"] give structnumber in ("002") or structlongnumber
            // like "%001%".
            filter.or(new QFilter("structlongnumber", "like",
                    "%" + includeSubNumber + "%"));
        }
        // Unlike getCommonFilter, this set checks "enable" instead of "businessstatus".
        QFilter hisFilter = new QFilter("iscurrentversion", "=", "1");
        hisFilter.and(new QFilter("datastatus", "=", "1"));
        hisFilter.and(new QFilter("enable", "=", "1"));
        return ADMINORGSERVICEHELPER.query(filter.and(hisFilter).toArray());
    }

    /**
     * 从hc行管领导范围中组装行政组织number
     *
     * @param includeSubNumberList    包含下级
     * @param notIncludeSubNumberList 不包含下级
     * @param manOrgRange             行管领导行政组织范围
     */
    public static void assembleAdminOrgNumber(List<String> includeSubNumberList,
                                               List<String> notIncludeSubNumberList, DynamicObject manOrgRange) {
        // The cadre and special group entries are walked the same way, two levels deep: first the
        // group, then the organizations within it.
        DynamicObjectCollection cadreGroupEntry =
                manOrgRange.getDynamicObjectCollection("cadregroupentry");
        for (DynamicObject cadreGroup : cadreGroupEntry) {
            DynamicObjectCollection cadreOrgEntry =
                    cadreGroup.getDynamicObjectCollection("cadreorgentry");
            for (DynamicObject cadreOrg : cadreOrgEntry) {
                boolean cadreIncludeSub = cadreOrg.getBoolean("cadreincludesub");
                // The include-subordinates flag decides which list gets the organization's
                // structnumber; the caller's lists are appended to, never cleared.
                if (cadreIncludeSub) {
                    includeSubNumberList.add(cadreOrg.getString(
                            "cadreadmorg.structnumber"));
                } else {
                    notIncludeSubNumberList.add(cadreOrg.getString(
                            "cadreadmorg.structnumber"));
                }
            }
        }
        DynamicObjectCollection specialGroupEntry =
                manOrgRange.getDynamicObjectCollection("specialgroupentry");
        for (DynamicObject specialGroup : specialGroupEntry) {
            DynamicObjectCollection specialOrgEntry =
                    specialGroup.getDynamicObjectCollection("specialorgentry");
            for (DynamicObject specialOrg : specialOrgEntry) {
                boolean specialIncludeSub = specialOrg.getBoolean("specialincludesub");
                if (specialIncludeSub) {
                    includeSubNumberList.add(specialOrg.getString(
                            "specialadmorg.structnumber"));
                } else {
                    notIncludeSubNumberList.add(specialOrg.getString(
                            "specialadmorg.structnumber"));
                }
            }
        }
    }

}
