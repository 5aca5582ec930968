/*
 * Stand-in for the sibling module's wrapper over the employees' assignments (hrpi_assignment):
 * answers from the in-memory records. The select-list arguments are not needed, whole records
 * come back.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IAssignmentWrapperService {
    static IAssignmentWrapperService getInstance() {
        return new Impl();
    }

    /** The employee's primary assignment in effect today, or null. */
    DynamicObject queryPrimaryAssignmentByEmployeeId(long employeeId, String selectFields);

    /** Every current assignment of these employees, past ones included. */
    DynamicObject[] queryAssignmentMagsByEmployeeIds(List<Long> employeeIds, String selectFields);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IAssignmentWrapperService {
        private static final String ENTITY = "hrpi_assignment";

        @Override
        public DynamicObject queryPrimaryAssignmentByEmployeeId(long employeeId, String selectFields) {
            DynamicObject[] found = HrRecords.query(ENTITY, new QFilter("employee", "=", employeeId), HrRecords.primary(),
                    HrRecords.current(), HrRecords.inEffect());
            return found.length == 0 ? null : found[0];
        }

        @Override
        public DynamicObject[] queryAssignmentMagsByEmployeeIds(List<Long> employeeIds, String selectFields) {
            return HrRecords.query(ENTITY, new QFilter("employee", "in", employeeIds), HrRecords.current());
        }
    }
}
