/*
 * Feeds PersonCadreInfoChangeConsumer JSON messages that list global person ids, then reloads the
 * stored filing bases and message whitelist rows to check how their cadre-file links change.
 * Fixtures go into the in-memory store before each delivery. deliver builds the message and passes
 * the consumer a callback that appends to acked, so the tests can count acknowledgements.
 */
package kd.sihc.soefam.business.message.consumer;

import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PersonCadreInfoChangeConsumerTest {
    /**
     * Collects every value the consumer passes to its callback: two recognised deliveries give two
     * entries, and an unrecognised type gives none.
     */
    private final List<String> acked = new ArrayList<>();
    private final PersonCadreInfoChangeConsumer consumer = new PersonCadreInfoChangeConsumer();

    /**
     * Cadre files point at an employee, so this links one to the person for the consumer to trace
     * back.
     */
    private DynamicObject employee(DynamicObject person) {
        return save("hrpi_employee", "name", "E", "globalperson", person);
    }

    /**
     * Joins the ids with commas inside the array, so persons with ids 7 and 9 give msgcontent
     * [7,9]; the type goes both into the JSON and in as the second argument.
     */
    private void deliver(String type, DynamicObject... persons) {
        StringBuilder ids = new StringBuilder();
        for (DynamicObject person : persons) {
            ids.append(ids.length() == 0 ? "" : ",").append(person.getLong("id"));
        }
        consumer.onMessage("{\"msgtype\":\"" + type + "\",\"msgcontent\":[" + ids + "]}", type, false, acked::add);
    }

    @Test
    void createLinksOnlyPersonsWithAnActiveCadreFileThenQuitClearsThem() {
        DynamicObject cadre = save("hrpi_globalperson");
        DynamicObject other = save("hrpi_globalperson");
        DynamicObject cadreFile = save("soebs_cadrefile", "employee", employee(cadre), "businessstatus", "1");
        // A file with status "0": the assertions expect the other person's filing base to stay
        // unlinked, while the cadre's file with status "1" is linked.
        save("soebs_cadrefile", "employee", employee(other), "businessstatus", "0");
        DynamicObject cadreBase = save("soefam_filingperbase", "globalperson", cadre, "listtype", "1");
        DynamicObject otherBase = save("soefam_filingperbase", "globalperson", other, "listtype", "1");
        DynamicObject whiteList = save("soebs_msgwhitelist", "globalperson", cadre);

        deliver("createCadreFile", cadre, other);

        assertEquals(cadreFile.getLong("id"), load("soefam_filingperbase", cadreBase.getPkValue()).getLong("cadrefile"));
        assertEquals(1, load("soefam_filingperbase", cadreBase.getPkValue()).getInt("iscadre"));
        assertEquals(0L, load("soefam_filingperbase", otherBase.getPkValue()).getLong("cadrefile"));
        assertEquals(cadreFile.getLong("id"), load("soebs_msgwhitelist", whiteList.getPkValue()).getLong("cadrefile"));

        // The quit message is expected to zero the link and the cadre flag on the filing base, and
        // the link on the whitelist row.
        deliver("quitCadreFile", cadre, other);

        assertEquals(0L, load("soefam_filingperbase", cadreBase.getPkValue()).getLong("cadrefile"));
        assertEquals(0, load("soefam_filingperbase", cadreBase.getPkValue()).getInt("iscadre"));
        assertEquals(0L, load("soebs_msgwhitelist", whiteList.getPkValue()).getLong("cadrefile"));
        assertEquals(2, acked.size());
    }

    @Test
    void createSkipsFilingBasesOffBothListsWithoutAFilingStatus() {
        DynamicObject cadre = save("hrpi_globalperson");
        save("soebs_cadrefile", "employee", employee(cadre), "businessstatus", "1");
        // Both bases have list type "0"; only the one with filing status "B" is expected to be
        // linked, while the one whose status is a single space keeps 0.
        DynamicObject exited = save("soefam_filingperbase", "globalperson", cadre, "listtype", "0", "filingstatus", " ");
        DynamicObject recorded = save("soefam_filingperbase", "globalperson", cadre, "listtype", "0", "filingstatus", "B");

        deliver("createCadreFile", cadre);

        assertEquals(0L, load("soefam_filingperbase", exited.getPkValue()).getLong("cadrefile"));
        assertTrue(load("soefam_filingperbase", recorded.getPkValue()).getLong("cadrefile") != 0L);
    }

    @Test
    void unknownMessageTypeIsLeftUnacked() {
        DynamicObject person = save("hrpi_globalperson");
        // A preset link of 5 shows that an unrecognised type changes no stored data.
        DynamicObject base = save("soefam_filingperbase", "globalperson", person, "listtype", "1", "cadrefile", 5L);

        deliver("renameCadreFile", person);

        assertTrue(acked.isEmpty());
        assertEquals(5L, load("soefam_filingperbase", base.getPkValue()).getLong("cadrefile"));
    }
}
