/*
 * Stand-in for the sibling module's wrapper over the employees' job relations (hrpi_empjobrel:
 * job level and grade per assignment): answers from the in-memory records. The select-list
 * arguments are not needed, whole records come back.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IEmpJobRelWrapperService {
    static IEmpJobRelWrapperService getInstance() {
        return new Impl();
    }

    /** The job relations of these assignments that are in effect today. */
    DynamicObject[] getEmpJobRelByAssignmentIds(List<Long> assignmentIds, String selectFields);

    /** The job relations that took effect within the last day, narrowed by the condition. */
    DynamicObject[] queryNewlyEmpJobRelByCon(QFilter condition, String selectFields);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IEmpJobRelWrapperService {
        private static final String ENTITY = "hrpi_empjobrel";

        @Override
        public DynamicObject[] getEmpJobRelByAssignmentIds(List<Long> assignmentIds, String selectFields) {
            return HrRecords.query(ENTITY, new QFilter("assignment", "in", assignmentIds), HrRecords.current(), HrRecords.inEffect());
        }

        @Override
        public DynamicObject[] queryNewlyEmpJobRelByCon(QFilter condition, String selectFields) {
            return HrRecords.query(ENTITY, condition, HrRecords.current(), HrRecords.newly());
        }
    }
}
