/*
 * Stand-in for the sibling module's wrapper over the employment change records (hrpi_chgrecord):
 * answers from the in-memory records. The select-list argument is not needed, whole records come
 * back.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IChgRecordWrapperService {
    static IChgRecordWrapperService getInstance() {
        return new Impl();
    }

    /** The change records with these ids (the business keys of change events). */
    DynamicObject[] queryChgRecordDyns(List<Long> chgRecordIds, String selectFields);

    /** The plain implementation over the in-memory store. */
    final class Impl implements IChgRecordWrapperService {
        @Override
        public DynamicObject[] queryChgRecordDyns(List<Long> chgRecordIds, String selectFields) {
            return HrRecords.query("hrpi_chgrecord", new QFilter("id", "in", chgRecordIds));
        }
    }
}
