/*
 * Each query builds QFilters on status, effstatus, listtype, id or employee and loads the full
 * matching records through the inherited helper. getExistFilter supplies the shared test
 * "effective or on the pending-entry list" to two of the queries.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 备案人员查询Service: reads filing-person records (soefam_filingperbase). listtype "1" is the
 * pending-entry list, "2" the pending-exit list; effstatus "1" is effective, "0" invalid.
 */
public class FilPersonQueryService extends HRBaseServiceHelper {

    public FilPersonQueryService() {
        super("soefam_filingperbase");
    }

    /**
     * 查询全部已审核且生效的备案人员
     */
    public DynamicObject[] getAllAuditFilPersonInfo() {
        // Only records with status "C" and an effective status are kept.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("effstatus", "=", "1"));
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据id查询备案人员
     */
    public DynamicObject[] getFilPersonByIds(List<Long> ids) {
        return loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * 根据id查询备案人员
     */
    public DynamicObject[] getFilPersonInfos(List<Long> ids) {
        // Builds the same id filter as getFilPersonByIds.
        return loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * 查询待退出名单中的备案人员
     */
    public DynamicObject[] getAllPenFilPersonInfos() {
        // Filters on the list type only, so it ignores the effective status.
        return loadDynamicObjectArray(new QFilter("listtype", "=", "2").toArray());
    }

    /**
     * 查询已生效或在待进入名单中的备案人员
     */
    public DynamicObject[] getEmpFilPersonInfo() {
        return loadDynamicObjectArray(getExistFilter().toArray());
    }

    /**
     * 查询员工中已生效或在待进入名单中的备案人员
     *
     * @param employeeIds 员工id
     */
    public DynamicObject[] getEmpFilPersonInfos(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // Combines the employee filter with the exist filter from getExistFilter.
        filter.and(getExistFilter());
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 查询所选备案人员中已在待退出名单或已失效的人员
     *
     * @param filPerIds 备案人员id
     */
    public DynamicObject[] getPenFilPersonInfos(List<Long> filPerIds) {
        QFilter stateFilter = new QFilter("listtype", "=", "2");
        stateFilter.or(new QFilter("effstatus", "=", "0"));
        QFilter filter = new QFilter("id", "in", filPerIds);
        // Keeps only the selected ids whose list type or effective status matches stateFilter.
        filter.and(stateFilter);
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Returns a new filter on each call, so callers can and() onto it without changing the filter
     * another caller holds.
     */
    private QFilter getExistFilter() {
        QFilter filter = new QFilter("effstatus", "=", "1");
        filter.or(new QFilter("listtype", "=", "1"));
        return filter;
    }
}
