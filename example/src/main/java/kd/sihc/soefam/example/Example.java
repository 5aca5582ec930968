package kd.sihc.soefam.example;

import java.util.Date;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.event.UpdateFilPersonEventServicePlugin;
import kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer;

/**
 * Does the host's part: puts a small set of HR records into the in-memory store, then calls the
 * module the way the platform does and prints the filing persons after each step.
 */
public final class Example {
    private static final HRBaseServiceHelper FILING_PER_BASE = new HRBaseServiceHelper("soefam_filingperbase");

    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject alice = person("Alice");
        DynamicObject bob = person("Bob");
        DynamicObject aliceEmployee = employee(alice, "E001");
        DynamicObject bobEmployee = employee(bob, "E002");
        cadreFile(aliceEmployee, "1");
        cadreFile(bobEmployee, "0");
        filingPerson(alice, aliceEmployee, "1", "A");
        filingPerson(bob, bobEmployee, "1", "A");
        print("Records put in place");

        PersonCadreInfoChangeConsumer consumer = new PersonCadreInfoChangeConsumer();
        String ids = "[" + alice.getLong("id") + "," + bob.getLong("id") + "]";
        consumer.onMessage("{\"msgtype\":\"createCadreFile\",\"msgcontent\":" + ids + "}", "msg-1", false,
            messageId -> System.out.println("acked " + messageId));
        print("After createCadreFile (only Alice holds a cadre file with business status 1)");
        consumer.onMessage("{\"msgtype\":\"quitCadreFile\",\"msgcontent\":" + ids + "}", "msg-2", false,
            messageId -> System.out.println("acked " + messageId));
        print("After quitCadreFile");
        fireChangeEvent();
    }

    /**
     * Carol's primary position moves from one admin org to another; the event centre then fires a
     * change event (its source a JSON array of change-record keys) at UpdateFilPersonEventServicePlugin,
     * which moves her filing person and her certificate to the new org's HR business unit.
     */
    private static void fireChangeEvent() {
        long day = 24L * 60 * 60 * 1000;
        Date now = new Date();
        DynamicObject northUnit = save("haos_adminorghr", "name", "HR unit North");
        DynamicObject southUnit = save("haos_adminorghr", "name", "HR unit South");
        DynamicObject north = save("haos_adminorghr", "name", "Sales North", "hrbu", northUnit);
        DynamicObject south = save("haos_adminorghr", "name", "Sales South", "hrbu", southUnit);
        DynamicObject carol = person("Carol");
        DynamicObject assignment = save("hrpi_assignment");
        DynamicObject employee = save("hrpi_employee", "name", "Carol", "empnumber", "E003", "globalperson", carol,
            "assignment", assignment);
        DynamicObject oldPosition = save("hrpi_empposorgrel", "employee", employee, "assignment", assignment,
            "adminorg", north, "isprimary", "1", "startdate", new Date(now.getTime() - 400 * day),
            "enddate", new Date(now.getTime() - 2 * day));
        save("hrpi_empposorgrel", "employee", employee, "assignment", assignment, "adminorg", south, "isprimary", "1",
            "startdate", new Date(now.getTime() - day));
        DynamicObject filing = save("soefam_filingperbase", "globalperson", carol, "employee", employee,
            "listtype", "0", "filingstatus", "B", "effstatus", "1", "empposorgrel", oldPosition.getLong("id"),
            "admorg", north.getLong("id"), "org", northUnit.getLong("id"));
        DynamicObject certificate = save("soefam_certificate", "employee", employee, "filperson", filing,
            "enable", "1", "org", northUnit.getLong("id"));
        save("soefam_certinfo", "certificate", certificate.getLong("id"), "org", northUnit.getLong("id"),
            "pervaldate", new Date(now.getTime() + 365 * day));
        DynamicObject change = save("hrpi_chgrecord", "employee", employee);
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorghr");
        Runnable carolsOrgs = () -> {
            DynamicObject base = FILING_PER_BASE.loadSingle(filing.getPkValue());
            System.out.printf("  Carol: admin org %s, HR business unit %s, certificate org %s%n",
                orgs.loadSingle(base.getLong("admorg")).getString("name"), base.getString("org.name"),
                new HRBaseServiceHelper("soefam_certificate").loadSingle(certificate.getPkValue()).getString("org.name"));
        };
        print("Before the change event (Carol's primary position moved from Sales North to Sales South)");
        carolsOrgs.run();
        Object eventId = new UpdateFilPersonEventServicePlugin().handleEvent(
            new KDBizEvent(1001L, "[{\"businesskey\":" + change.getLong("id") + "}]"));
        print("After change event " + eventId);
        carolsOrgs.run();
    }

    private static DynamicObject save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {record});
        return record;
    }

    private static DynamicObject person(String name) {
        return save("hrpi_globalperson", "name", name);
    }

    private static DynamicObject employee(DynamicObject person, String number) {
        return save("hrpi_employee", "name", person.getString("name"), "empnumber", number, "globalperson", person);
    }

    private static void cadreFile(DynamicObject employee, String businessStatus) {
        save("soebs_cadrefile", "employee", employee, "businessstatus", businessStatus);
    }

    private static void filingPerson(DynamicObject person, DynamicObject employee, String listType, String filingStatus) {
        save("soefam_filingperbase", "globalperson", person, "employee", employee,
            "listtype", listType, "filingstatus", filingStatus, "effstatus", "1");
    }

    private static void print(String step) {
        System.out.println("== " + step);
        for (DynamicObject record : FILING_PER_BASE.loadDynamicObjectArray(null)) {
            System.out.printf("  filing person %d: %s (%s) listtype=%s filingstatus=%s cadrefile=%s iscadre=%s%n",
                record.getLong("id"), record.getString("employee.name"), record.getString("employee.empnumber"),
                record.getString("listtype"), record.getString("filingstatus"), record.getString("cadrefile"),
                record.getString("iscadre"));
        }
    }
}
