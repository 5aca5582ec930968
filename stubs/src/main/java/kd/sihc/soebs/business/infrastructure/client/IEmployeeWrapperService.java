/*
 * Stand-in for the sibling module's wrapper over the HR employees (hrpi_employee) and the personal
 * records kept per employee (credentials hrpi_percre, contact hrpi_percontact, region
 * hrpi_perregion): answers from the in-memory records. An employee is on the job when one of its
 * position relations in effect today has businessstatus "1". The select-list arguments are not
 * needed, whole records come back.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IEmployeeWrapperService {
    static IEmployeeWrapperService getInstance() {
        return new Impl();
    }

    DynamicObject[] queryEmployeesByIds(List<Long> employeeIds, String selectFields);

    /** The same employees, keyed by id. */
    Map<Long, DynamicObject> queryEmployeeByIds(List<Long> employeeIds, String selectFields);

    /** The credential records of each employee that has any, keyed by employee id. */
    Map<Long, List<DynamicObject>> queryEmployeePerCreById(List<Long> employeeIds, String selectFields);

    /** The contact record of each employee that has one, keyed by employee id. */
    Map<Long, DynamicObject> queryEmployeePerContactById(List<Long> employeeIds, String selectFields);

    /** The region record of each employee that has one, keyed by employee id. */
    Map<Long, DynamicObject> queryEmployeePerRegionById(List<Long> employeeIds, String selectFields);

    /** The user's current employee, the primary one first, or null. */
    DynamicObject queryEmployeeByUser(long userId);

    /** Those of the ids whose employee is on the job, in the given order. */
    List<Long> getOnJobByEmployeeIds(List<Long> employeeIds);

    /** The current employees that match the filter. */
    DynamicObject[] queryCurrentEmployeeByQFilter(QFilter filter);

    /** The current primary employees that match the filter. */
    DynamicObject[] queryPrimaryEmployeeByQFilter(QFilter filter);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IEmployeeWrapperService {
        private static final String ENTITY = "hrpi_employee";

        @Override
        public DynamicObject[] queryEmployeesByIds(List<Long> employeeIds, String selectFields) {
            return HrRecords.query(ENTITY, new QFilter("id", "in", employeeIds));
        }

        @Override
        public Map<Long, DynamicObject> queryEmployeeByIds(List<Long> employeeIds, String selectFields) {
            return byEmployee(queryEmployeesByIds(employeeIds, selectFields), "id");
        }

        @Override
        public Map<Long, List<DynamicObject>> queryEmployeePerCreById(List<Long> employeeIds, String selectFields) {
            DynamicObject[] rows = HrRecords.query("hrpi_percre", new QFilter("employee", "in", employeeIds), HrRecords.current());
            Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                result.computeIfAbsent(row.getLong("employee.id"), k -> new ArrayList<>()).add(row);
            }
            return result;
        }

        @Override
        public Map<Long, DynamicObject> queryEmployeePerContactById(List<Long> employeeIds, String selectFields) {
            return byEmployee(HrRecords.query("hrpi_percontact", new QFilter("employee", "in", employeeIds), HrRecords.current()), "employee.id");
        }

        @Override
        public Map<Long, DynamicObject> queryEmployeePerRegionById(List<Long> employeeIds, String selectFields) {
            return byEmployee(HrRecords.query("hrpi_perregion", new QFilter("employee", "in", employeeIds), HrRecords.current()), "employee.id");
        }

        @Override
        public DynamicObject queryEmployeeByUser(long userId) {
            DynamicObject[] employees = HrRecords.query(ENTITY, new QFilter("user", "=", userId), HrRecords.current());
            for (DynamicObject employee : employees) {
                if (HrRecords.primary().test(employee)) {
                    return employee;
                }
            }
            return employees.length == 0 ? null : employees[0];
        }

        @Override
        public List<Long> getOnJobByEmployeeIds(List<Long> employeeIds) {
            DynamicObject[] relations = HrRecords.query("hrpi_empposorgrel", new QFilter("employee", "in", employeeIds),
                    HrRecords.current(), HrRecords.inEffect(), new QFilter("businessstatus", "=", "1"));
            Set<Long> onJob = new HashSet<>();
            for (DynamicObject relation : relations) {
                onJob.add(relation.getLong("employee.id"));
            }
            return employeeIds.stream().filter(onJob::contains).distinct().collect(Collectors.toList());
        }

        @Override
        public DynamicObject[] queryCurrentEmployeeByQFilter(QFilter filter) {
            return HrRecords.query(ENTITY, filter, HrRecords.current());
        }

        @Override
        public DynamicObject[] queryPrimaryEmployeeByQFilter(QFilter filter) {
            return HrRecords.query(ENTITY, filter, HrRecords.current(), HrRecords.primary());
        }

        /** The first record per employee, keyed by the id at the path. */
        private static Map<Long, DynamicObject> byEmployee(DynamicObject[] rows, String idPath) {
            Map<Long, DynamicObject> result = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                result.putIfAbsent(row.getLong(idPath), row);
            }
            return result;
        }
    }
}
