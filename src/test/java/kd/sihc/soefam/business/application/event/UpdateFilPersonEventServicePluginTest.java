/*
 * Checks that an employee-change business event moves a filing person, its certificate and that
 * certificate's info to the org of the person's new primary position. The event payload is a JSON
 * array of businesskey entries naming hrpi_chgrecord rows, with a null entry in the middle and a
 * change record for a second person who gets no position relation here. The handler is expected to
 * return the event id, rewrite only the moved person's records and leave the other filing person's
 * org as it was.
 */
package kd.sihc.soefam.business.application.event;

import static kd.sihc.soefam.business.application.service.filingsperson.FilPersonFixture.*;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;

class UpdateFilPersonEventServicePluginTest {

    @Test
    void changeEventMovesFilingPersonAndCertificatesToTheNewOrgAndSkipsAPersonWithoutPrimaryPosition() {
        DynamicObject oldBu = save("haos_adminorghr", "name", "Old BU");
        DynamicObject newBu = save("haos_adminorghr", "name", "New BU");
        DynamicObject oldDept = org("Old dept", oldBu);
        DynamicObject newDept = org("New dept", newBu);
        DynamicObject moved = employee("Anna");
        DynamicObject left = employee("Ben");
        // This relation ended YESTERDAY, so the relation made by primary is the only current one
        // and the refreshed filing person must point at it.
        DynamicObject oldRelation = save("hrpi_empposorgrel", "employee", moved, "assignment", moved.get("assignment"),
            "adminorg", oldDept, "isprimary", "1", "startdate", new Date(0L), "enddate", YESTERDAY);
        DynamicObject newRelation = primary(moved, newDept);
        DynamicObject filing = save("soefam_filingperbase", "employee", moved, "effstatus", "1", "listtype", "0",
            "empposorgrel", oldRelation.getLong("id"), "admorg", oldDept.getLong("id"), "org", oldBu.getLong("id"));
        DynamicObject leftFiling = save("soefam_filingperbase", "employee", left, "effstatus", "1", "org", oldBu.getLong("id"));
        DynamicObject cert = save("soefam_certificate", "employee", moved, "filperson", filing, "enable", "1", "org", oldBu.getLong("id"));
        // The 1L-typed product keeps the year in long: 365*24*3600*1000 is 31,536,000,000 ms, past
        // the int range, and the future date is why effectivestatus is expected to read 1
        // afterwards.
        DynamicObject info = save("soefam_certinfo", "certificate", cert.getLong("id"), "org", oldBu.getLong("id"),
            "pervaldate", new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        DynamicObject change = save("hrpi_chgrecord", "employee", moved);
        DynamicObject leaving = save("hrpi_chgrecord", "employee", left);

        // The null element and the second record test that the handler passes over entries it
        // cannot resolve instead of failing the whole event.
        Object result = new UpdateFilPersonEventServicePlugin().handleEvent(new KDBizEvent(77L,
            "[{\"businesskey\":" + change.getLong("id") + "},null,{\"businesskey\":" + leaving.getLong("id") + "}]"));

        assertEquals(77L, result);
        DynamicObject refreshed = load("soefam_filingperbase", filing.getPkValue());
        assertEquals(newRelation.getLong("id"), refreshed.getLong("empposorgrel"));
        assertEquals(newDept.getLong("id"), refreshed.getLong("admorg"));
        assertEquals(newBu.getLong("id"), refreshed.getLong("org"));
        // The person without a primary position keeps the old business unit.
        assertEquals(oldBu.getLong("id"), load("soefam_filingperbase", leftFiling.getPkValue()).getLong("org"));
        assertEquals(newBu.getLong("id"), load("soefam_certificate", cert.getPkValue()).getLong("org"));
        DynamicObject refreshedInfo = load("soefam_certinfo", info.getPkValue());
        assertEquals(newBu.getLong("id"), refreshedInfo.getLong("org"));
        assertEquals("1", refreshedInfo.getString("effectivestatus"));
    }
}
