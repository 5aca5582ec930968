/*
 * The steps share state and must run in the order main calls them. putHrRecords fills the static
 * fields alice and bob, and deliverCadreMessages reads them to build its message bodies.
 * runRuleTask and deliverCadreMessages work on the records and range that putHrRecords saved.
 * fireChangeEvent saves its own orgs, person and filing record, so it does not depend on the
 * range. After each step, print lists every filing person through the shared FILING_PER_BASE
 * helper, so the effect of that step shows in the output.
 */
package kd.sihc.soefam.example;

import java.util.Date;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.event.UpdateFilPersonEventServicePlugin;
import kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer;

/**
 * Does the host's part: puts a small set of HR records into the in-memory store, then calls the
 * module the way the platform does and prints the filing persons after each step.
 */
public final class Example {
    /**
     * One helper for the filing-person entity. print uses it to list all filing persons, and
     * fireChangeEvent uses it to reload Dave's record.
     */
    private static final HRBaseServiceHelper FILING_PER_BASE = new HRBaseServiceHelper("soefam_filingperbase");

    /**
     * Set by putHrRecords. deliverCadreMessages calls getLong on it, so it fails with a
     * NullPointerException if that step runs first.
     */
    private static DynamicObject alice;
    private static DynamicObject bob;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Example() {
    }

    public static void main(String[] args) {
        // Must come first: the later steps read the records, the range and the alice and bob
        // fields that it sets.
        putHrRecords();
        // The printed label states the match that each employee is expected to get from the range
        // saved above.
        runRuleTask();
        // Sends createCadreFile and then quitCadreFile for the same two persons.
        deliverCadreMessages();
        fireChangeEvent();
    }

    /**
     * An admin org tree (group, head office, overseas department), three employees holding
     * primary positions that took effect an hour ago, Alice a leading cadre, and one management
     * range of the group: a cadre group (leading cadres anywhere in the group) and a special group
     * (diplomats of the overseas department).
     */
    private static void putHrRecords() {
        save("soefam_recpersontype", "id", 1010L, "name", "Important person");
        save("soefam_recpersontype", "id", 1020L, "name", "Special person");
        // With no parent, org() saves the group with a null hrbu and a structlongnumber equal to
        // its own number, GROUP.
        DynamicObject group = org("Group", null);
        // A child of the group: its structlongnumber becomes GROUP!HEADOFFICE and its hrbu the
        // group's id.
        DynamicObject headOffice = org("Head office", group);
        DynamicObject overseas = org("Overseas department", group);
        // The diplomat position is referenced by the special group's rule, and the clerk position
        // by the employees outside it.
        DynamicObject diplomat = save("hbpm_positionhr", "name", "Diplomat");
        DynamicObject clerk = save("hbpm_positionhr", "name", "Clerk");
        DynamicObject leadingCadre = save("hbss_cadrecategory", "name", "Leading cadre");

        alice = person("Alice");
        bob = person("Bob");
        DynamicObject aliceEmployee = employee(alice, "E001", headOffice, clerk);
        DynamicObject bobEmployee = employee(bob, "E002", overseas, diplomat);
        // Carol is kept in no field; she sits in the head office with no cadre record.
        employee(person("Carol"), "E003", headOffice, clerk);
        // Only Alice gets a cadre record, with iscadre true and the same start time an hour ago as
        // her positions.
        save("hrpi_empcadre", "employee", aliceEmployee, "cadretype", leadingCadre, "iscadre", true, "startdate", anHourAgo());
        // Alice's cadre file has business status "1" and Bob's has "0"; the createCadreFile label
        // relies on this difference.
        cadreFile(aliceEmployee, "1");
        cadreFile(bobEmployee, "0");

        DynamicObject range = new HRBaseServiceHelper("soefam_manageorgrange").generateEmptyDynamicObject();
        range.set("manageorg", group);
        range.set("controlclass", "1");
        range.set("enable", "1");
        // The cadre group covers the whole group org, including suborgs, so leading cadres in the
        // head office or the overseas department fall inside it.
        DynamicObject cadreGroup = range.getDynamicObjectCollection("cadregroupentry").addNew();
        DynamicObject cadreOrg = cadreGroup.getDynamicObjectCollection("cadreorgentry").addNew();
        cadreOrg.set("cadreadmorg", group);
        cadreOrg.set("cadreincludesub", true);
        DynamicObject cadreRule = cadreGroup.getDynamicObjectCollection("cadreentry").addNew();
        // The multi-value category field gets its value through an added row whose fbasedataid
        // holds the referenced record.
        cadreRule.getDynamicObjectCollection("cadrecategory").addNew().set("fbasedataid", leadingCadre);
        // Both no-limit flags are set, so job level and grade put no bound on the cadre match.
        cadreRule.set("cadrejoblevelnolimit", true);
        cadreRule.set("cadrejobgradenolimit", true);
        DynamicObject specialGroup = range.getDynamicObjectCollection("specialgroupentry").addNew();
        DynamicObject specialOrg = specialGroup.getDynamicObjectCollection("specialorgentry").addNew();
        specialOrg.set("specialadmorg", overseas);
        // The special group covers the overseas department only, without its suborgs.
        specialOrg.set("specialincludesub", false);
        DynamicObject specialRule = specialGroup.getDynamicObjectCollection("specialentry").addNew();
        // The position type "1" is paired with the position rows added on the next line.
        specialRule.set("positiontype", "1");
        specialRule.getDynamicObjectCollection("position").addNew().set("fbasedataid", diplomat);
        specialRule.set("joblevelnolimit", true);
        specialRule.set("jobgradenolimit", true);
        // Saved only after every entry is filled, so the stored range carries both groups.
        new HRBaseServiceHelper("soefam_manageorgrange").save(new DynamicObject[] {range});
        print("Records put in place");
    }

    /** The scheduler runs the management-range rule task's scheduled pass over the newest records. */
    private static void runRuleTask() {
        // The job names only an id and the task class; the dispatch call then runs that class.
        JobInfo job = new JobInfo();
        job.setId("soefam-rule-task");
        job.setTaskClassname("kd.sihc.soefam.business.task.FilPerRuleTask");
        ScheduleServiceHelper.dispatch(job);
        print("After the rule task (Alice matches the cadre group, Bob the special group, Carol neither)");
    }

    private static void deliverCadreMessages() {
        PersonCadreInfoChangeConsumer consumer = new PersonCadreInfoChangeConsumer();
        // A JSON array of the two global person ids; for example, ids 5 and 6 give "[5,6]".
        String ids = "[" + alice.getLong("id") + "," + bob.getLong("id") + "]";
        // The lambda prints the message id that it is handed, so each ack shows in the output.
        consumer.onMessage("{\"msgtype\":\"createCadreFile\",\"msgcontent\":" + ids + "}", "msg-1", false,
            messageId -> System.out.println("acked " + messageId));
        print("After createCadreFile (only Alice holds a cadre file with business status 1)");
        consumer.onMessage("{\"msgtype\":\"quitCadreFile\",\"msgcontent\":" + ids + "}", "msg-2", false,
            messageId -> System.out.println("acked " + messageId));
        print("After quitCadreFile");
    }

    /**
     * Dave's primary position moves from one admin org to another; the event centre then fires a
     * change event (its source a JSON array of change-record keys) at UpdateFilPersonEventServicePlugin,
     * which moves her filing person and her certificate to the new org's HR business unit.
     */
    private static void fireChangeEvent() {
        // Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        Date now = new Date();
        DynamicObject northUnit = save("haos_adminorghr", "name", "HR unit North");
        DynamicObject southUnit = save("haos_adminorghr", "name", "HR unit South");
        // Here hrbu holds the unit record itself, whereas org() stores the parent's id.
        DynamicObject north = save("haos_adminorghr", "name", "Sales North", "hrbu", northUnit);
        DynamicObject south = save("haos_adminorghr", "name", "Sales South", "hrbu", southUnit);
        DynamicObject dave = person("Dave");
        DynamicObject assignment = save("hrpi_assignment");
        DynamicObject employee = save("hrpi_employee", "name", "Dave", "empnumber", "E004", "globalperson", dave,
            "assignment", assignment);
        // The old primary position runs from 400 days ago to 2 days ago, so it has ended.
        DynamicObject oldPosition = save("hrpi_empposorgrel", "employee", employee, "assignment", assignment,
            "adminorg", north, "isprimary", "1", "startdate", new Date(now.getTime() - 400 * day),
            "enddate", new Date(now.getTime() - 2 * day));
        // The new primary position started a day ago and has no end date.
        save("hrpi_empposorgrel", "employee", employee, "assignment", assignment, "adminorg", south, "isprimary", "1",
            "startdate", new Date(now.getTime() - day));
        // The filing record still points at the old position, the north org and the north unit,
        // all by id, so the event has something to move.
        DynamicObject filing = save("soefam_filingperbase", "globalperson", dave, "employee", employee,
            "listtype", "0", "filingstatus", "B", "effstatus", "1", "empposorgrel", oldPosition.getLong("id"),
            "admorg", north.getLong("id"), "org", northUnit.getLong("id"));
        // The certificate and its info sit in the north unit, with a personal validity date 365
        // days ahead.
        DynamicObject certificate = save("soefam_certificate", "employee", employee, "filperson", filing,
            "enable", "1", "org", northUnit.getLong("id"));
        save("soefam_certinfo", "certificate", certificate.getLong("id"), "org", northUnit.getLong("id"),
            "pervaldate", new Date(now.getTime() + 365 * day));
        // The id of this change record becomes the businesskey in the event source.
        DynamicObject change = save("hrpi_chgrecord", "employee", employee);
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorghr");
        Runnable davesOrgs = () -> {
            // Reloads the records instead of reading the local objects, so the output shows what
            // is stored after the event.
            DynamicObject base = FILING_PER_BASE.loadSingle(filing.getPkValue());
            System.out.printf("  Dave: admin org %s, HR business unit %s, certificate org %s%n",
                orgs.loadSingle(base.getLong("admorg")).getString("name"), base.getString("org.name"),
                new HRBaseServiceHelper("soefam_certificate").loadSingle(certificate.getPkValue()).getString("org.name"));
        };
        print("Before the change event (Dave's primary position moved from Sales North to Sales South)");
        davesOrgs.run();
        // The source for change id 42 would be [{"businesskey":42}]; 1001 is the event id passed
        // in.
        Object eventId = new UpdateFilPersonEventServicePlugin().handleEvent(
            new KDBizEvent(1001L, "[{\"businesskey\":" + change.getLong("id") + "}]"));
        print("After change event " + eventId);
        davesOrgs.run();
    }

    /**
     * values holds alternating field names and values. An odd count throws
     * ArrayIndexOutOfBoundsException at values[i + 1], and a name that is not a String throws
     * ClassCastException. The saved record is returned so that callers can read its id or link it.
     */
    private static DynamicObject save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {record});
        return record;
    }

    private static Date anHourAgo() {
        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
        return new Date(System.currentTimeMillis() - 60L * 60 * 1000);
    }

    /** An admin org numbered after its name, the group being the HR business unit of all. */
    private static DynamicObject org(String name, DynamicObject parent) {
        // For example, "Overseas department" becomes OVERSEASDEPARTMENT.
        String number = name.replace(" ", "").toUpperCase();
        // The structlongnumber chains the ancestors' numbers with "!", and every non-root org
        // takes its parent's id as hrbu.
        return save("haos_adminorghr", "name", name, "structnumber", number,
            "structlongnumber", parent == null ? number : parent.getString("structlongnumber") + "!" + number,
            "parent", parent, "hrbu", parent == null ? null : parent.getLong("id"),
            "iscurrentversion", "1", "datastatus", "1", "enable", "1");
    }

    private static DynamicObject person(String name) {
        return save("hrpi_globalperson", "name", name);
    }

    /** An employee with an assignment, its primary position in the org and a job relation. */
    private static DynamicObject employee(DynamicObject person, String number, DynamicObject org, DynamicObject position) {
        DynamicObject assignment = save("hrpi_assignment");
        DynamicObject employee = save("hrpi_employee", "name", person.getString("name"), "empnumber", number,
            "globalperson", person, "assignment", assignment);
        // The position relation is primary with business status "1" and starts an hour ago.
        save("hrpi_empposorgrel", "employee", employee, "assignment", assignment, "adminorg", org,
            "position", position, "isprimary", "1", "businessstatus", "1", "startdate", anHourAgo());
        // The job relation shares the employee, the assignment and the start time with the
        // position relation.
        save("hrpi_empjobrel", "employee", employee, "assignment", assignment, "startdate", anHourAgo());
        return employee;
    }

    private static void cadreFile(DynamicObject employee, String businessStatus) {
        save("soebs_cadrefile", "employee", employee, "businessstatus", businessStatus);
    }

    private static void print(String step) {
        System.out.println("== " + step);
        // Passes no filter and prints each loaded record, reading names through dotted paths into
        // the referenced records.
        for (DynamicObject record : FILING_PER_BASE.loadDynamicObjectArray(null)) {
            System.out.printf("  filing person %d: %s (%s) %s, listtype=%s manageorg=%s org=%s cadrefile=%s iscadre=%s%n",
                record.getLong("id"), record.getString("employee.name"), record.getString("employee.empnumber"),
                record.getString("recpersontype.name"), record.getString("listtype"),
                record.getString("primanageorg.name"), record.getString("org.name"),
                record.getString("cadrefile"), record.getString("iscadre"));
        }
    }
}
