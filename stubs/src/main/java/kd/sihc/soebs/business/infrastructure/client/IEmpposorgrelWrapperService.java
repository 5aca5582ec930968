/*
 * Stand-in for the sibling module's wrapper over the employees' position-organization relations
 * (hrpi_empposorgrel): answers from the in-memory records. Primary means isprimary; on the job
 * means businessstatus "1". The select-list arguments are not needed, whole records come back.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IEmpposorgrelWrapperService {
    static IEmpposorgrelWrapperService getInstance() {
        return new Impl();
    }

    /** The primary relations of these assignments that are in effect today. */
    DynamicObject[] queryPrimaryEmpPosOrgRelByAssignmentIds(List<Long> assignmentIds);

    /** The primary relations of these assignments that are in effect today and on the job. */
    DynamicObject[] queryOnJobPrimaryEmpPosOrgRelByAssignmentIds(List<Long> assignmentIds);

    /** The primary relations in effect today in these admin orgs. */
    DynamicObject[] queryPrimaryEmpPosOrgRelByAdminOrgId(List<Long> adminOrgIds, String selectFields);

    /** Every current primary relation of these employees, past ones included. */
    DynamicObject[] queryAllPrimaryEmpPosOrgRelByPrimaryEmpIds(List<Long> employeeIds);

    /** The primary relations that took effect within the last day, narrowed by the condition. */
    DynamicObject[] queryNewlyPrimaryEmpPosOrgRelByCon(QFilter condition, String selectFields);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IEmpposorgrelWrapperService {
        private static final String ENTITY = "hrpi_empposorgrel";

        @Override
        public DynamicObject[] queryPrimaryEmpPosOrgRelByAssignmentIds(List<Long> assignmentIds) {
            return HrRecords.query(ENTITY, new QFilter("assignment", "in", assignmentIds), HrRecords.primary(),
                    HrRecords.current(), HrRecords.inEffect());
        }

        @Override
        public DynamicObject[] queryOnJobPrimaryEmpPosOrgRelByAssignmentIds(List<Long> assignmentIds) {
            return HrRecords.query(ENTITY, new QFilter("assignment", "in", assignmentIds), HrRecords.primary(),
                    HrRecords.current(), HrRecords.inEffect(), new QFilter("businessstatus", "=", "1"));
        }

        @Override
        public DynamicObject[] queryPrimaryEmpPosOrgRelByAdminOrgId(List<Long> adminOrgIds, String selectFields) {
            return HrRecords.query(ENTITY, new QFilter("adminorg", "in", adminOrgIds), HrRecords.primary(),
                    HrRecords.current(), HrRecords.inEffect());
        }

        @Override
        public DynamicObject[] queryAllPrimaryEmpPosOrgRelByPrimaryEmpIds(List<Long> employeeIds) {
            return HrRecords.query(ENTITY, new QFilter("employee", "in", employeeIds), HrRecords.primary(),
                    HrRecords.current());
        }

        @Override
        public DynamicObject[] queryNewlyPrimaryEmpPosOrgRelByCon(QFilter condition, String selectFields) {
            return HrRecords.query(ENTITY, condition, HrRecords.primary(), HrRecords.current(), HrRecords.newly());
        }
    }
}
