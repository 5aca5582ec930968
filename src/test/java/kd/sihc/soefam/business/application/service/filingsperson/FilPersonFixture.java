/*
 * Saves linked HR and filing records for the filing-person tests and returns them so callers can
 * chain them. Each employee gets its own global person and assignment, and each filing row copies
 * the person and name from its employee.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import static kd.sihc.soefam.testsupport.Records.save;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * HR records and filing persons for the filing-person tests: employees with an assignment, their
 * primary position relations in admin orgs that name an HR business unit.
 */
public final class FilPersonFixture {
    /**
     * Set once when the class loads, 24 hours before that moment, so any relation using it has a
     * start date already in the past.
     */
    public static final Date YESTERDAY = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);

    private FilPersonFixture() {
    }

    public static DynamicObject org(String name, DynamicObject hrBu) {
        return save("haos_adminorghr", "name", name, "hrbu", hrBu);
    }

    public static DynamicObject employee(String name) {
        DynamicObject person = save("hrpi_globalperson", "name", name);
        // The employee number is built from the global person's id, so id 42 gives "E42" and
        // numbers differ per person.
        return save("hrpi_employee", "name", name, "empnumber", "E" + person.getLong("id"), "globalperson", person, "isprimary", "1",
            "assignment", save("hrpi_assignment"));
    }

    public static DynamicObject primary(DynamicObject employee, DynamicObject org) {
        // Uses the employee's own assignment, so the relation and the employee share it.
        return save("hrpi_empposorgrel", "employee", employee, "assignment", employee.get("assignment"), "adminorg", org,
            "isprimary", "1", "startdate", YESTERDAY);
    }

    public static DynamicObject filing(DynamicObject employee, String effStatus, String listType, String filingStatus) {
        // Null statuses are saved as given.
        return save("soefam_filingperbase", "employee", employee, "globalperson", employee.get("globalperson"),
            "name", employee.getString("name"), "effstatus", effStatus, "listtype", listType, "filingstatus", filingStatus);
    }

    public static List<Long> ids(DynamicObject... records) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }
}
