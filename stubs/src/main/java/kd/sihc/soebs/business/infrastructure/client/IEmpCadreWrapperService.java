/*
 * Stand-in for the sibling module's wrapper over the employees' cadre appointment records
 * (hrpi_empcadre: cadre type and whether the employee is a cadre): answers from the in-memory
 * records. Valid means in effect today.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IEmpCadreWrapperService {
    static IEmpCadreWrapperService getInstance() {
        return new Impl();
    }

    /** The cadre records of these employees that are in effect today. */
    DynamicObject[] batchQueryValidCadreInfoByEmpIds(List<Long> employeeIds);

    /** The cadre records that took effect within the last day, narrowed by the condition. */
    DynamicObject[] queryNewlyEmpCadreByCon(QFilter condition, String selectFields);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IEmpCadreWrapperService {
        private static final String ENTITY = "hrpi_empcadre";

        @Override
        public DynamicObject[] batchQueryValidCadreInfoByEmpIds(List<Long> employeeIds) {
            return HrRecords.query(ENTITY, new QFilter("employee", "in", employeeIds), HrRecords.current(), HrRecords.inEffect());
        }

        @Override
        public DynamicObject[] queryNewlyEmpCadreByCon(QFilter condition, String selectFields) {
            return HrRecords.query(ENTITY, condition, HrRecords.current(), HrRecords.newly());
        }
    }
}
