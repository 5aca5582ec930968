/*
 * Checks the import of filing-person rows from start to finish. Rows are built in memory with
 * their own ids and checked by getValidateMsgMap. In the first test they then go through doSave,
 * are stored with HRBaseServiceHelper, and are passed to initCertificate, in that order. Each test
 * instance saves a business unit, a department under it, and an enabled manage unit. TAG and the
 * static seq keep every generated number and name distinct within a run.
 */
package kd.sihc.soefam.business.domain.init;

import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FilPerInitDataServiceTest {
    /**
     * Suffix for generated numbers and names. seq is static and counts up across all tests, so no
     * two employees or manage units in one run share a number.
     */
    private static final String TAG = "FI" + System.nanoTime();
    private static int seq;

    private final FilPerInitDataService service = new FilPerInitDataService();
    private final DynamicObject bu = save("haos_adminorghr", "name", "BU");
    private final DynamicObject dept = save("haos_adminorghr", "name", "Dept", "hrbu", bu);
    private final DynamicObject unit = manageUnit("1");

    static Date days(int n) {
        // n * 86400000L is computed as a long, so days(3000), which is 259,200,000,000 ms ahead,
        // cannot overflow int.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    /** An imported row, not stored, with an id as the import gives it. */
    static DynamicObject importRow(String entity, Object... values) {
        DynamicObject row = new DynamicObject(entity);
        // The id is set before anything is saved. getValidateMsgMap keys its messages by this id,
        // and the test later loads the stored row with the same pk.
        row.set("id", ORM.create().genLongId(entity));
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    static ExtendedDataEntity[] wrap(DynamicObject... rows) {
        // Wraps each row in the ExtendedDataEntity form that getValidateMsgMap takes.
        return Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }

    static String values(DynamicObject record, String... paths) {
        // Joins getString of each path with "|" so one assertEquals can compare many fields; for
        // example, paths "id" and "globalperson.id" give "123|456".
        return Arrays.stream(paths).map(record::getString).collect(Collectors.joining("|"));
    }

    private static DynamicObject manageUnit(String enable) {
        DynamicObject org = save("haos_adminorghr", "name", "MO" + TAG + (++seq));
        // A manage unit is an admin org plus a soefam_manageorgrange row with controlclass "1".
        // Passing enable "0" gives the disabled unit that validation must reject.
        save("soefam_manageorgrange", "manageorg", org, "controlclass", "1", "enable", enable);
        return org;
    }

    /** An employee with its assignment and primary position relation. */
    private DynamicObject employee(String primary, String businessStatus) {
        // Both ids are generated first because the records point at each other: the assignment
        // names the employee and itself as primary, and the employee names the assignment.
        long employeeId = ORM.create().genLongId("hrpi_employee");
        long assignmentId = ORM.create().genLongId("hrpi_assignment");
        save("hrpi_assignment", "id", assignmentId, "employee", employeeId, "primaryassignment", assignmentId,
                "startdate", days(-3000), "enddate", days(3000));
        // The primary position relation carries businessStatus. Passing "0" makes validation
        // report "人员已离职", and passing primary "0" to the employee makes it report "只能对主员工进行备案".
        save("hrpi_empposorgrel", "employee", employeeId, "assignment", assignmentId, "isprimary", "1",
                "businessstatus", businessStatus, "startdate", days(-300), "enddate", days(3000), "adminorg", dept,
                "company", save("haos_adminorghr", "name", "Co"), "job", save("hbjm_jobhr", "name", "Clerk"),
                "position", save("hbpm_positionhr", "name", "Desk"));
        String number = TAG + "-" + (++seq);
        return save("hrpi_employee", "id", employeeId, "empnumber", number, "name", "N" + number,
                "isprimary", primary, "globalperson", save("hrpi_globalperson"), "assignment", assignmentId);
    }

    private DynamicObject row(Object person, String effStatus, Date iRegScopeDate, String filingStatus, Date regDate,
            DynamicObject manageOrg) {
        // A null person gives number "none"+TAG, which matches no employee and so produces
        // "人员不存在。".
        String number = person instanceof DynamicObject ? ((DynamicObject) person).getString("empnumber") : "none" + TAG;
        return importRow("soefam_filpermanage", "personnumber", number, "personname", "N" + number, "effstatus", effStatus,
                "iregscopedate", iRegScopeDate, "filingstatus", filingStatus, "regdate", regDate, "primanageorg", manageOrg);
    }

    @Test
    void importFillsValidRowsFromHrRecordsAndStartsCertificatesOfEffectiveOnes() {
        DynamicObject type = save("soefam_recpersontype", "name", "Type" + TAG);
        DynamicObject certType = save("soefam_concerttype", "name", "Pass" + TAG, "enable", "1", "status", "C",
                "controlclassify", "1");
        DynamicObject effective = employee("1", "1");
        DynamicObject effRow = row(effective, "1", days(-10), "B", days(-5), unit);
        // recpersontype is given as the type's name text, and the stored row is expected to hold
        // the type's id, so the import resolves it by name.
        effRow.set("recpersontype", "Type" + TAG);
        // The second row leaves effstatus, both dates and filingstatus empty, which makes it a
        // pending-entry row.
        DynamicObject pendingRow = row(employee("1", "1"), null, null, null, null, unit);
        DynamicObject[] rows = {effRow, pendingRow};

        // "[, ]" means two rows, each with an empty message: both pass validation.
        assertEquals("[, ]", service.getValidateMsgMap(wrap(rows)).values().toString());

        service.doSave(rows);
        new HRBaseServiceHelper("soefam_filpermanage").save(rows);
        service.initCertificate(rows);

        DynamicObject saved = load("soefam_filpermanage", effRow.getPkValue());
        // The stored effective row takes employee, globalperson, department, business unit and
        // names from the HR records. It also gets listtype 0, entrymethod 0, status C and enable
        // 1.
        assertEquals(values(effective, "id", "globalperson.id") + "|" + dept.getPkValue() + "|" + bu.getPkValue() + "|"
                + type.getPkValue() + "|Co|Dept|Clerk|Desk|0|0|C|1", values(saved, "employee.id", "globalperson.id",
                "admorg", "org", "recpersontype", "company", "depemp", "job", "position", "listtype", "entrymethod",
                "status", "enable"));
        assertEquals(effective.getString("empnumber"), saved.getString("number"));
        DynamicObjectCollection manageOrgs = saved.getDynamicObjectCollection("manageorg");
        // The manage unit is expected as the last entry of the manageorg multi-select.
        assertEquals(unit.getLong("id"), manageOrgs.get(manageOrgs.size() - 1).getLong("fbasedataid_id"));
        // The row without effstatus is stored with listtype "1".
        assertEquals("1", load("soefam_filpermanage", pendingRow.getPkValue()).getString("listtype"));

        HRBaseServiceHelper certificates = new HRBaseServiceHelper("soefam_certificate");
        // The query is limited to the certificate type saved in this test, so certificates from
        // other tests do not count.
        DynamicObject[] created = certificates.query(new QFilter("filperson", "in", Arrays.asList(effRow.getPkValue(),
                pendingRow.getPkValue())).and("concerttype", "=", certType.getPkValue()).toArray());
        // Only the effective row gets a certificate. It has stockstatus A and the row's manage
        // unit.
        assertEquals(1, created.length);
        assertEquals(effRow.getPkValue() + "|A|" + unit.getPkValue(), values(created[0], "filperson", "stockstatus", "manageorg"));
    }

    @Test
    void validationGivesEachRowTheMessagesOfItsMistakes() {
        DynamicObject ok = employee("1", "1");
        DynamicObject filed = employee("1", "1");
        // filed already has an effective filing with listtype 0, and waiting has one with listtype
        // 1. Each yields its own duplicate message below.
        save("soefam_filpermanage", "employee", filed, "globalperson", filed.get("globalperson"), "effstatus", "1",
                "listtype", "0");
        DynamicObject waiting = employee("1", "1");
        save("soefam_filpermanage", "employee", waiting, "globalperson", waiting.get("globalperson"), "listtype", "1");
        DynamicObject disabled = manageUnit("0");

        // Each row has exactly one mistake, and expected has its message at the same index. ok
        // appears in eight rows, yet each row expects only its own message, so other rows of the
        // same batch do not count as existing filings. The rows show the date rules: effstatus 1
        // needs iregscopedate and an empty effstatus needs it empty; filingstatus must be A or B,
        // or empty when effstatus is empty; B needs regdate and A needs it empty.
        DynamicObject[] rows = {
            row(null, "1", days(-1), "A", null, unit),
            row(employee("1", "0"), "1", days(-1), "A", null, unit),
            row(employee("0", "1"), "1", days(-1), "A", null, unit),
            row(filed, "1", days(-1), "A", null, unit),
            row(waiting, "1", days(-1), "A", null, unit),
            row(ok, "1", null, "A", null, unit),
            row(ok, null, days(-1), null, null, unit),
            row(ok, "1", days(-1), "C", null, unit),
            row(ok, null, null, "A", null, unit),
            row(ok, "1", days(-1), "A", null, disabled),
            row(ok, "1", days(-1), "A", null, null),
            row(ok, "1", days(-1), "B", null, unit),
            row(ok, "1", days(-1), "A", days(-1), unit),
        };
        String[] expected = {
            "人员不存在。",
            "人员已离职。",
            "只能对主员工进行备案。",
            "该员工已存在备案人员数据，请检查数据。已存在已生效的备案人员。",
            "该员工已存在备案人员数据，请检查数据。人员已在待进入名单管理。",
            "请填写进入备案人员日期。",
            "进入备案人员日期应为空。",
            "备案状态应为未备案或已备案。",
            "备案状态应为空。",
            "外事管理单位“" + disabled.getString("name") + "”不可用。",
            "外事管理单位“”不可用。",
            "请填写备案日期。",
            "备案日期应为空。",
        };
        Map<Long, String> msgs = service.getValidateMsgMap(wrap(rows));
        for (int i = 0; i < rows.length; i++) {
            // Messages are looked up by the id importRow set, and "row i" names the failing index.
            assertEquals(expected[i], msgs.get(rows[i].getLong("id")), "row " + i);
        }
    }
}
