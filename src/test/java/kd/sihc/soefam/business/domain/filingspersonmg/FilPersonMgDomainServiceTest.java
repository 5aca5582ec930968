/*
 * Checks the filing-person management domain service on stored filing records. Its lookups must
 * return only the effective record, and its page helpers must supply a caption, a label colour and
 * a job relation. Its org cascades must reorder orgs and close the records of a removed org.
 * Fixture records changed in memory are written back through service.update before anything reads
 * them.
 */
package kd.sihc.soefam.business.domain.filingspersonmg;

import static kd.sihc.soefam.business.application.service.filingsperson.FilPersonFixture.*;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;

class FilPersonMgDomainServiceTest {
    private final FilPersonMgDomainService service = FilPersonMgDomainService.init();

    @Test
    void lookUpsFindTheEffectiveRecordsAndPageHelpersDescribeThem() {
        DynamicObject anna = employee("Anna");
        DynamicObject ben = employee("Ben");
        DynamicObject manageOrg = save("haos_adminorghr", "name", "FA office");
        // This is Anna's effective record. Its status and managing org are set in memory and then
        // saved by the update below.
        DynamicObject effective = filing(anna, "1", "0", "B");
        effective.set("status", "C");
        effective.getDynamicObjectCollection("manageorg").addNew().set("fbasedataid", manageOrg.getLong("id"));
        service.update(new DynamicObject[] {effective});
        // Anna's exited record and Ben's pending record must never be returned by the lookups.
        DynamicObject exited = filing(anna, "0", null, null);
        DynamicObject pending = filing(ben, null, "1", null);
        // Anna's job relation, started yesterday, is what the grade and rank map should hold for
        // her record.
        DynamicObject jobRel = save("hrpi_empjobrel", "employee", anna, "assignment", anna.get("assignment"), "startdate", YESTERDAY);

        assertEquals(effective.getLong("id"), service.getFilPersonByPerson(anna.getLong("id")).getLong("id"));
        assertEquals(ids(effective), ids(service.getFilPersonByPersons(ids(anna, ben))));
        assertEquals(ids(effective), ids(service.getFilPersonByNameAndNumber(
            Arrays.asList(anna.getString("empnumber"), ben.getString("empnumber")), Arrays.asList("Anna", "Ben"))));
        // The lookup is by global person and managing org, so the org saved above must match.
        assertEquals(ids(effective), ids(service.getApprovedData(anna.getLong("globalperson.id"), ids(manageOrg))));

        BaseShowParameter page = new BaseShowParameter();
        page.setPkId(exited.getPkValue());
        // The caption is fixed text, a hyphen and the record's name, here "Anna".
        service.setInfoPageTitle(new PreOpenFormEventArgs(page));
        assertEquals("备案人员-Anna", page.getCaption());
        assertEquals("#1BA854", service.getLabelStyle("1").get("fc"));
        Map<Object, DynamicObject> gradeRank = new HashMap<>();
        // The map is filled in place. The pending record's employee has no job relation, so that
        // record gets no entry.
        service.getGradeRankInfo(Arrays.asList(effective.getPkValue(), pending.getPkValue()), gradeRank);
        assertEquals(jobRel.getLong("id"), gradeRank.get(effective.getPkValue()).getLong("id"));
        assertNull(gradeRank.get(pending.getPkValue()));
    }

    @Test
    void manageOrgCascadesPutTheOrgFirstAndCloseTheRecordsOfARemovedOrg() {
        DynamicObject removedOrg = save("haos_adminorghr", "name", "Closed office");
        DynamicObject newOrg = save("haos_adminorghr", "name", "New office");
        // All three records name the org to be removed as their primary managing org.
        DynamicObject effective = save("soefam_filingperbase", "employee", employee("Anna"), "effstatus", "1",
            "listtype", "0", "primanageorg", removedOrg.getLong("id"));
        DynamicObject pending = save("soefam_filingperbase", "employee", employee("Ben"), "listtype", "1",
            "primanageorg", removedOrg.getLong("id"));
        DynamicObject exited = save("soefam_filingperbase", "employee", employee("Cleo"), "effstatus", "0",
            "primanageorg", removedOrg.getLong("id"));
        effective.getDynamicObjectCollection("manageorg").addNew().set("fbasedataid", removedOrg.getLong("id"));
        service.update(new DynamicObject[] {effective});

        // Puts the new org first in the effective record's managing orgs, ahead of the one already
        // there.
        service.updateFilPerManageOrg(newOrg.getLong("id"));
        // Closing the removed org sets the effective record's list type to "2", deletes the
        // pending record and clears the exited record's list type.
        service.updateFilPerState(Collections.singletonList(removedOrg.getLong("id")));

        DynamicObject moved = load("soefam_filingperbase", effective.getPkValue());
        List<Object> orgs = moved.resolve("manageorg.fbasedataid.id", false);
        assertEquals(Arrays.asList(newOrg.getLong("id"), removedOrg.getLong("id")), orgs);
        assertEquals("2", moved.getString("listtype"));
        assertNull(load("soefam_filingperbase", pending.getPkValue()));
        assertEquals("", load("soefam_filingperbase", exited.getPkValue()).getString("listtype"));
    }
}
