/*
 * Drives FilPerRuleTask through four ways in: dispatch type "0" with range ids and a form view,
 * dispatch type "2" with employee ids, a scheduled job, and manageOrgSaveRule called directly.
 * Each test builds admin orgs whose long numbers chain parent and child numbers with "!",
 * employees holding primary positions, and management org ranges whose cadre and special groups
 * name orgs, categories, positions, jobs and levels. The tests then read back the filing bases of
 * each global person. Ranges stay in the shared store once saved, so the after-each hook disables
 * them before the next test runs.
 */
package kd.sihc.soefam.business.task;

import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FilPerRuleTaskTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final HRBaseServiceHelper RANGES = new HRBaseServiceHelper("soefam_manageorgrange");
    private static final HRBaseServiceHelper FILING = new HRBaseServiceHelper("soefam_filingperbase");

    /**
     * Every range built through range() is recorded here so that disableRanges can switch it off,
     * whether or not the test saved it.
     */
    private final List<DynamicObject> ranges = new ArrayList<>();
    /**
     * Every org from org() carries this record's id as hrbu, and assertNew expects new filing
     * bases to take it as their org.
     */
    private final DynamicObject bu = save("haos_adminorghr", "name", "BU");
    private final DynamicObject levelOne = save("hbjm_joblevelhr");
    private final DynamicObject positionOne = save("hbpm_positionhr");
    private final DynamicObject positionTwo = save("hbpm_positionhr");
    private final DynamicObject cadreTypeOne = save("hbss_cadrecategory");
    /**
     * Ten days back, so that the relations built with it have already started when the task runs.
     */
    private final Date longAgo = new Date(System.currentTimeMillis() - 10 * DAY);

    /** Later tests load every enabled range; leave none of this test's enabled. */
    @AfterEach
    void disableRanges() {
        for (DynamicObject range : ranges) {
            // Reloads the stored copy and updates that copy with enable "0".
            DynamicObject stored = RANGES.loadSingle(range.getPkValue());
            stored.set("enable", "0");
            RANGES.update(new DynamicObject[] {stored});
        }
    }

    private DynamicObject org(DynamicObject parent) {
        // System.nanoTime gives a fresh number on each call, wrapped in "N" on both sides, for
        // example N123N.
        String number = "N" + System.nanoTime() + "N";
        // A child's long number is its parent's long number, then "!", then its own number, for
        // example N1N!N2N; a root's long number is just its own number.
        String longNumber = parent == null ? number : parent.getString("structlongnumber") + "!" + number;
        return save("haos_adminorghr", "structnumber", number, "structlongnumber", longNumber, "parent", parent,
            "hrbu", bu.getLong("id"), "iscurrentversion", "1", "datastatus", "1", "enable", "1");
    }

    /** An employee holding a primary position from the start date, a job relation when a level is given, a cadre when a type is. */
    private DynamicObject employee(Date start, DynamicObject org, DynamicObject position, DynamicObject job, DynamicObject level, DynamicObject cadreType) {
        // Builds a person, an assignment and an employee with empnumber "E" plus the person id,
        // then a primary position relation with business status "1" from the start date.
        DynamicObject person = save("hrpi_globalperson");
        DynamicObject assignment = save("hrpi_assignment");
        DynamicObject employee = save("hrpi_employee", "name", "E", "empnumber", "E" + person.getLong("id"), "globalperson", person,
            "assignment", assignment);
        save("hrpi_empposorgrel", "employee", employee, "assignment", assignment, "adminorg", org, "position", position, "job", job,
            "isprimary", "1", "businessstatus", "1", "startdate", start);
        // A job relation is saved only when a level is given, and a cadre record only when a cadre
        // type is given, so passing null leaves the employee without them.
        if (level != null) {
            save("hrpi_empjobrel", "employee", employee, "assignment", assignment, "joblevel", level, "startdate", start);
        }
        if (cadreType != null) {
            save("hrpi_empcadre", "employee", employee, "cadretype", cadreType, "iscadre", true, "startdate", start);
        }
        return employee;
    }

    /**
     * Adds a row to the owner's entry from name/value pairs, so values must come in pairs. A
     * DynamicObject[] value becomes a multi-select collection with one row per item, each set
     * through fbasedataid.
     */
    private static DynamicObject row(DynamicObject owner, String entry, Object... values) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] instanceof DynamicObject[]) {
                for (DynamicObject item : (DynamicObject[]) values[i + 1]) {
                    row.getDynamicObjectCollection((String) values[i]).addNew().set("fbasedataid", item);
                }
            } else {
                row.set((String) values[i], values[i + 1]);
            }
        }
        return row;
    }

    /**
     * Builds an enabled range with control class "1" but does not save it, so that group rows can
     * be added before saved() stores it.
     */
    private DynamicObject range(DynamicObject manageOrg) {
        DynamicObject range = RANGES.generateEmptyDynamicObject();
        range.set("manageorg", manageOrg);
        range.set("enable", "1");
        range.set("controlclass", "1");
        ranges.add(range);
        return range;
    }

    private DynamicObject saved(DynamicObject range) {
        RANGES.save(new DynamicObject[] {range});
        return range;
    }

    /**
     * Wraps the items in an array, so that row() stores them as a multi-select list rather than as
     * one value.
     */
    private static DynamicObject[] of(DynamicObject... items) {
        return items;
    }

    /**
     * Stores an existing filing base with entry method "0" and the given list type and effective
     * status; employee, person and primary manage org are stored as plain ids.
     */
    private DynamicObject ruleRecord(DynamicObject employee, DynamicObject manageOrg, String listType, String effStatus) {
        return save("soefam_filingperbase", "employee", employee.getLong("id"), "globalperson", employee.getLong("globalperson.id"),
            "entrymethod", "0", "primanageorg", manageOrg.getLong("id"), "listtype", listType, "effstatus", effStatus);
    }

    /**
     * Loads every filing base of the employee's global person, so a length of 0 means the employee
     * has none.
     */
    private static DynamicObject[] records(DynamicObject employee) {
        return FILING.loadDynamicObjectArray(new QFilter("globalperson.id", "=", employee.getLong("globalperson.id")).toArray());
    }

    /**
     * Two ranges: A holds a cadre group over org top with its subs (cadre type one, level one, any
     * grade); B a special group over org other alone (position one, any level and grade). Four
     * employees: a cadre below top, a non-cadre on position one in other, one on position two in
     * other with a pending rule record, one on position two in top with an effective rule record.
     */
    private final class Scenario {
        /**
         * Field initializers run in order before the constructor body: the orgs come first because
         * the ranges' rows refer to them, and both ranges are saved before any employee exists.
         */
        final DynamicObject manageOrgA = save("haos_adminorghr");
        final DynamicObject manageOrgB = save("haos_adminorghr");
        final DynamicObject top = org(null);
        final DynamicObject sub = org(top);
        final DynamicObject other = org(null);
        final DynamicObject rangeA = saved(cadreRange());
        final DynamicObject rangeB = saved(specialRange());
        final DynamicObject cadre;
        final DynamicObject special;
        final DynamicObject neither;
        final DynamicObject stopped;
        final DynamicObject cadreFile;
        final DynamicObject pending;
        final DynamicObject effective;

        Scenario(Date start) {
            // The cadre sits in sub, which rangeA reaches because its org row includes the subs of
            // top; level one and cadre type one match the cadre entry.
            cadre = employee(start, sub, positionTwo, null, levelOne, cadreTypeOne);
            cadreFile = save("soebs_cadrefile", "employee", cadre, "businessstatus", "1");
            // On position one in other, which rangeB lists; neither differs only by holding
            // position two.
            special = employee(start, other, positionOne, null, levelOne, null);
            neither = employee(start, other, positionTwo, null, levelOne, null);
            // A non-cadre in top, matched by neither range, who already has an effective record.
            stopped = employee(start, top, positionTwo, null, levelOne, null);
            // Neither matches no range, so assertFiled expects this record, with list type "1" and
            // no effective status, to be deleted.
            pending = ruleRecord(neither, manageOrgB, "1", null);
            // Stored with list type "0" and effective status "1"; after the run assertFiled
            // expects list type "2".
            effective = ruleRecord(stopped, manageOrgA, "0", "1");
        }

        private DynamicObject cadreRange() {
            DynamicObject range = range(manageOrgA);
            DynamicObject group = row(range, "cadregroupentry");
            row(group, "cadreorgentry", "cadreadmorg", top, "cadreincludesub", true);
            // Cadre entry: category one and level one are listed, and the job grade is set to no
            // limit.
            row(group, "cadreentry", "cadrecategory", of(cadreTypeOne), "cadrejoblevel", of(levelOne), "cadrejobgradenolimit", true);
            return range;
        }

        private DynamicObject specialRange() {
            DynamicObject range = range(manageOrgB);
            DynamicObject group = row(range, "specialgroupentry");
            // specialincludesub false limits the group to other itself, leaving out any suborg.
            row(group, "specialorgentry", "specialadmorg", other, "specialincludesub", false);
            // Position type "1" matches on the listed positions, here position one only, with
            // level and grade not limited.
            row(group, "specialentry", "positiontype", "1", "position", of(positionOne),
                "joblevelnolimit", true, "jobgradenolimit", true);
            return range;
        }

        /**
         * The ids of all four employees, matched or not, in the form that dispatch type "2" takes.
         */
        List<Long> employeeIds() {
            return Arrays.asList(cadre.getLong("id"), special.getLong("id"), neither.getLong("id"), stopped.getLong("id"));
        }

        void assertFiled() {
            DynamicObject[] cadreRecords = records(cadre);
            assertEquals(1, cadreRecords.length);
            // 1010 is the person type expected for the cadre-group match and 1020 for the
            // special-group match.
            assertNew(cadreRecords[0], 1010L, manageOrgA, sub);
            assertEquals(cadreFile.getLong("id"), cadreRecords[0].getLong("cadrefile"));
            assertEquals(1, cadreRecords[0].getInt("iscadre"));
            assertEquals(cadre.getString("empnumber"), cadreRecords[0].getString("number"));
            DynamicObject[] specialRecords = records(special);
            assertEquals(1, specialRecords.length);
            assertNew(specialRecords[0], 1020L, manageOrgB, other);
            assertEquals(0, records(neither).length);
            assertNull(load("soefam_filingperbase", pending.getPkValue()));
            assertEquals("2", load("soefam_filingperbase", effective.getPkValue()).getString("listtype"));
        }

        private void assertNew(DynamicObject record, long type, DynamicObject manageOrg, DynamicObject adminOrg) {
            assertEquals("1", record.getString("listtype"));
            assertEquals("0", record.getString("entrymethod"));
            assertEquals(type, record.getLong("recpersontype"));
            assertEquals(manageOrg.getLong("id"), record.getLong("primanageorg"));
            DynamicObjectCollection manageOrgs = record.getDynamicObjectCollection("manageorg");
            // Only the last manageorg row is checked against the range's manage org.
            assertEquals(manageOrg.getLong("id"), manageOrgs.get(manageOrgs.size() - 1).getLong("fbasedataid.id"));
            assertEquals(adminOrg.getLong("id"), record.getLong("admorg"));
            assertEquals(bu.getLong("id"), record.getLong("org"));
        }
    }

    @Test
    void rangeSaveThroughTheProgressFormFilesTheMatchedAndDropsTheRest() {
        Scenario scenario = new Scenario(longAgo);
        // A view over an empty range model that records the forms shown through it.
        FormView view = new FormView(new FormDataModel(new DynamicObject("soefam_manageorgrange")));

        new FilPerRuleTask().dispatchRuleTask("0",
            Arrays.asList(scenario.rangeA.getLong("id"), scenario.rangeB.getLong("id")), null, view);

        scenario.assertFiled();
        // Dispatch type "0" is expected to show the job progress form first.
        assertEquals("bos_jobprogress", view.getShownForms().get(0).getFormId());
    }

    @Test
    void submitOfFilingDetailsFilesTheSubmittedEmployees() {
        Scenario scenario = new Scenario(longAgo);

        new FilPerRuleTask().dispatchRuleTask("2", null, scenario.employeeIds(), null);

        scenario.assertFiled();
    }

    @Test
    void scheduledPassFilesTheEmployeesOfTheNewestRecords() {
        // Starts every relation one hour ago, since DAY / 24 = 3,600,000 ms.
        Scenario scenario = new Scenario(new Date(System.currentTimeMillis() - DAY / 24));
        JobInfo job = new JobInfo();
        // The job names only the task class; the scheduling helper then runs that class.
        job.setTaskClassname(FilPerRuleTask.class.getName());

        ScheduleServiceHelper.dispatch(job);

        scenario.assertFiled();
    }

    @Test
    void groupsMatchByOrgScopeNoLimitFlagsAndListedValues() {
        DynamicObject manageOrg = save("haos_adminorghr");
        DynamicObject org = org(null);
        DynamicObject sub = org(org);
        DynamicObject job = save("hbjm_jobhr");
        DynamicObject levelTwo = save("hbjm_joblevelhr");
        DynamicObject range = range(manageOrg);
        DynamicObject cadreGroup = row(range, "cadregroupentry");
        row(cadreGroup, "cadreorgentry", "cadreadmorg", org, "cadreincludesub", true);
        // All three no-limit flags, so any cadre in org or its subs matches whatever its category.
        row(cadreGroup, "cadreentry", "cadrenolimit", true, "cadrejoblevelnolimit", true, "cadrejobgradenolimit", true);
        DynamicObject specialGroup = row(range, "specialgroupentry");
        row(specialGroup, "specialorgentry", "specialadmorg", org, "specialincludesub", false);
        // Position type "2" matches on listed jobs and levels: the job and level one, over org
        // alone.
        row(specialGroup, "specialentry", "positiontype", "2", "job", of(job), "joblevel", of(levelOne), "jobgradenolimit", true);
        DynamicObject third = org(null);
        DynamicObject subsGroup = row(range, "specialgroupentry");
        row(subsGroup, "specialorgentry", "specialadmorg", third, "specialincludesub", true);
        // A second special group over third and its subs: the same job at any level.
        row(subsGroup, "specialentry", "positiontype", "2", "job", of(job), "joblevelnolimit", true, "jobgradenolimit", true);
        saved(range);
        // an unrelated org whose number holds the numbers of org and third as parts of its text
        String lookalikeNumber = org.getString("structnumber") + third.getString("structnumber");
        DynamicObject lookalike = save("haos_adminorghr", "structnumber", lookalikeNumber, "structlongnumber", lookalikeNumber,
            "hrbu", bu.getLong("id"), "iscurrentversion", "1", "datastatus", "1", "enable", "1");
        DynamicObject lookalikeCadre = employee(longAgo, lookalike, null, null, null, save("hbss_cadrecategory"));
        DynamicObject lookalikeOnJob = employee(longAgo, lookalike, null, job, levelOne, null);
        DynamicObject anyCadre = employee(longAgo, sub, null, null, null, save("hbss_cadrecategory"));
        DynamicObject onJob = employee(longAgo, org, null, job, levelOne, null);
        // The right job in org, but level two is not listed, so no record is expected.
        DynamicObject otherLevel = employee(longAgo, org, null, job, levelTwo, null);
        // The right job and level, but in sub, which the org-only special group leaves out.
        DynamicObject inSub = employee(longAgo, sub, null, job, levelOne, null);
        DynamicObject back = employee(longAgo, org, null, job, levelOne, null);
        // Stored with list type "2" and effective status "1"; the run is expected to keep this
        // single record and set its list type to "0".
        DynamicObject exiting = ruleRecord(back, manageOrg, "2", "1");

        new FilPerRuleTask().manageOrgSaveRule(Arrays.asList(range.getLong("id")));

        assertEquals(1010L, records(anyCadre)[0].getLong("recpersontype"));
        assertEquals(1020L, records(onJob)[0].getLong("recpersontype"));
        assertEquals(0, records(otherLevel).length);
        assertEquals(0, records(inSub).length);
        // The lookalike org is under neither org nor third, so neither of its employees gets a
        // record.
        assertEquals(0, records(lookalikeCadre).length);
        assertEquals(0, records(lookalikeOnJob).length);
        assertEquals(1, records(back).length);
        assertEquals("0", load("soefam_filingperbase", exiting.getPkValue()).getString("listtype"));
    }
}
