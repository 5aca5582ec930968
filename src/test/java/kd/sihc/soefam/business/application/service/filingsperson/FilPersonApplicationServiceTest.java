/*
 * Checks what each filing-person update leaves in the store. Fixture records in assorted states
 * are reloaded before every service call, and a final reload reads back the list type, statuses,
 * dates and person type that the service wrote.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import static kd.sihc.soefam.business.application.service.filingsperson.FilPersonFixture.*;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.mvc.form.FormView;

class FilPersonApplicationServiceTest {
    private final FilPersonApplicationService service = new FilPersonApplicationService();

    /**
     * Reads the stored copy by key. The ignored check expects null once the service has deleted
     * the row.
     */
    private static DynamicObject reload(DynamicObject record) {
        return load("soefam_filingperbase", record.getPkValue());
    }

    /**
     * Hands the service stored copies in argument order, never the fixture objects themselves.
     */
    private static DynamicObject[] loaded(DynamicObject... records) {
        DynamicObject[] loaded = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            loaded[i] = reload(records[i]);
        }
        return loaded;
    }

    @Test
    void confirmAndIgnoreEntryAndExitAndChangeTypeSetTheStatuses() {
        // Fixture arguments are effective status, list type and filing status. The first three
        // records start pending with list type "1", and the last three start effective with list
        // type "2".
        DynamicObject entering = filing(employee("Anna"), null, "1", null);
        DynamicObject withStatus = filing(employee("Ben"), null, "1", "B");
        DynamicObject ignored = filing(employee("Cleo"), null, "1", null);
        DynamicObject stays = filing(employee("Dan"), "1", "2", "A");
        DynamicObject recorded = filing(employee("Eve"), "1", "2", "B");
        DynamicObject unregistered = filing(employee("Fay"), "1", "2", "A");
        DynamicObject newType = save("soefam_recpersontype", "name", "Special");
        // One entry row names the entering person and the new type, and updatePersonInfos reads
        // that row for the ids it is given.
        FormView form = new FormView(new FormDataModel(new DynamicObject("soefam_modpersontype")));
        DynamicObject row = form.getModel().getEntryEntity("entryentity").addNew();
        row.set("filperson", reload(entering));
        row.set("modrecpersontype", newType);

        service.updateConFilPersonStatusForAudit(loaded(entering, withStatus));
        service.updateFilPersonStatusForIgnore(loaded(ignored));
        service.updateFilPersonStatusForExitIgnore(loaded(stays));
        service.updatePenFilPersonStatusForAudit(loaded(recorded, unregistered));
        // Runs after the confirm, so the entering record ends up with both its confirmed statuses
        // and the new type.
        service.updatePersonInfos(form, ids(entering));

        DynamicObject entered = reload(entering);
        assertEquals("0", entered.getString("listtype"));
        assertEquals("1", entered.getString("effstatus"));
        assertEquals("A", entered.getString("filingstatus"));
        assertNotNull(entered.getDate("iregscopedate"));
        assertEquals(newType.getLong("id"), entered.getLong("recpersontype"));
        // This entrant already carries a filing status, so the confirm leaves it pending.
        assertEquals("1", reload(withStatus).getString("listtype"));
        assertEquals("", reload(withStatus).getString("effstatus"));
        // Ignoring a pending entrant deletes its record outright.
        assertNull(reload(ignored));
        assertEquals("0", reload(stays).getString("listtype"));
        DynamicObject exited = reload(recorded);
        assertEquals("", exited.getString("listtype"));
        assertEquals("0", exited.getString("effstatus"));
        assertEquals("C", exited.getString("filingstatus"));
        // The exited record's index field points back at the record's own id.
        assertEquals(recorded.getLong("id"), exited.getLong("indexfield"));
        assertNotNull(exited.getDate("oregscopedate"));
        // The record that started with filing status "A" has it cleared, while the "B" record
        // above exits.
        assertEquals("", reload(unregistered).getString("filingstatus"));
    }
}
