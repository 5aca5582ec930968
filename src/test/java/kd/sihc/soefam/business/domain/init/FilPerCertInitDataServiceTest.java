/*
 * Tests the certificate part of the initial data import. Rows built with helpers from the
 * filing-person import test name certificates of freshly made effective filing persons. The rows
 * are validated into one message per row id, then saved so each certificate goes into storage with
 * a new latest storage registration. Names and numbers carry a per-run tag and a counter, so
 * records left in the store by other runs cannot trip the duplicate checks.
 */
package kd.sihc.soefam.business.domain.init;

import static kd.sihc.soefam.business.domain.init.FilPerInitDataServiceTest.days;
import static kd.sihc.soefam.business.domain.init.FilPerInitDataServiceTest.importRow;
import static kd.sihc.soefam.business.domain.init.FilPerInitDataServiceTest.values;
import static kd.sihc.soefam.business.domain.init.FilPerInitDataServiceTest.wrap;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FilPerCertInitDataServiceTest {
    private static final String TAG = "CI" + System.nanoTime();
    /**
     * The counter is shared by all instances, so every name and number built in a run is unique.
     */
    private static int seq;

    private final FilPerCertInitDataService service = new FilPerCertInitDataService();
    /**
     * A new enabled type is made for each test, since JUnit creates a fresh instance per test
     * method.
     */
    private final DynamicObject type = save("soefam_concerttype", "name", "Pass" + TAG + (++seq), "enable", "1", "status", "C");

    /** A certificate of the type, with this info, of a new effective filing person. */
    private DynamicObject certificate(DynamicObject certInfo) {
        // The employee's name is "N" plus its number, which matches the person name the import row
        // gives.
        String number = TAG + "-" + (++seq);
        DynamicObject employee = save("hrpi_employee", "empnumber", number, "name", "N" + number,
                "globalperson", save("hrpi_globalperson"));
        DynamicObject filPerson = save("soefam_filpermanage", "employee", employee, "globalperson",
                employee.get("globalperson"), "effstatus", "1");
        return save("soefam_certificate", "filperson", filPerson.getLong("id"), "employee", employee, "concerttype", type,
                "enable", "1", "stockstatus", "A", "org", save("haos_adminorghr", "name", "BU"), "certinfo", certInfo);
    }

    private DynamicObject row(DynamicObject certificate, DynamicObject certType, String certNumber, Date signDate,
            Date perValDate, Date storageDate) {
        // With no certificate, the row names a person number that no employee has.
        String number = certificate == null ? "none" + TAG : certificate.getString("filperson.employee.empnumber");
        return importRow("soefam_certificate", "personnumber", number, "personname", "N" + number, "concerttype", certType,
                "certnumber", certNumber, "signdate", signDate, "pervaldate", perValDate, "storagedate", storageDate,
                "storageplace", "Safe 1", "onfilenum", "F-" + certNumber);
    }

    @Test
    void importPutsTheImportedCertificatesInStorage() {
        DynamicObject[] certificates = {certificate(null), certificate(null), certificate(null)};
        // A storage registration marked latest for the first certificate, which the import must
        // demote.
        DynamicObject oldReg = save("soefam_certinreg", "certificate", certificates[0].getLong("id"), "latestrecord", "1");
        DynamicObject[] rows = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Each certificate is signed 100 days ago, valid for 1000 more days and stored
            // yesterday, so every row passes.
            rows[i] = row(certificates[i], type, "P" + TAG + i, days(-100), days(1000), days(-1));
        }
        // One empty message per row means no mistakes were found.
        assertEquals("[, , ]", service.getValidateMsgMap(wrap(rows)).values().toString());

        service.doSave(rows);

        for (int i = 0; i < 3; i++) {
            DynamicObject saved = load("soefam_certificate", certificates[i].getPkValue());
            assertEquals("B|A|Safe 1|F-P" + TAG + i + "|P" + TAG + i + "|1", values(saved, "stockstatus", "managestatus",
                    "storageplace", "onfilenum", "certinfo.certnumber", "certinfo.effectivestatus"));
            DynamicObject[] regs = new HRBaseServiceHelper("soefam_certinreg").query(
                    new QFilter("certificate", "=", certificates[i].getPkValue()).and("latestrecord", "=", "1").toArray());
            // Each certificate has exactly one latest storage registration, holding the storage
            // place and the certificate info id.
            assertEquals(1, regs.length);
            assertEquals("Safe 1|" + saved.getLong("certinfo.id"), values(regs[0], "storagelocation", "certinfo"));
        }
        assertEquals("0", load("soefam_certinreg", oldReg.getPkValue()).getString("latestrecord"));

        // Deleting by id removes the stored certificate.
        service.delCertificateByIds(Collections.singletonList(certificates[2].getLong("id")));
        assertNull(load("soefam_certificate", certificates[2].getPkValue()));
    }

    @Test
    void validationGivesEachRowTheMessagesOfItsMistakes() {
        DynamicObject clean = certificate(null);
        DynamicObject sameNumber = certificate(save("soefam_certinfo", "certnumber", "DUP" + TAG, "effectivestatus", "0"));
        DynamicObject effective = certificate(save("soefam_certinfo", "certnumber", "EFF" + TAG, "effectivestatus", "1"));
        DynamicObject disabled = save("soefam_concerttype", "name", "Off" + TAG, "enable", "0", "status", "C");

        // Rows 0 to 5 each carry one mistake: an unknown person, a sign date after the expiry
        // date, a number this type already has, a person who already has an effective certificate
        // of this type, a disabled type, and a future storage date. The last row, with no storage
        // date, gets an empty message.
        DynamicObject[] rows = {
            row(null, type, "X1", null, null, days(-1)),
            row(clean, type, "X2", days(10), days(5), days(-1)),
            row(sameNumber, type, "DUP" + TAG, null, null, days(-1)),
            row(effective, type, "X3", null, null, days(-1)),
            row(clean, disabled, "X4", null, null, days(-1)),
            row(clean, type, "X5", null, null, days(1)),
            row(clean, type, "X6", null, null, null),
        };
        String[] expected = {
            "无已生效的备案人员。",
            "签发日期应早于有效期至日期。",
            "“" + type.getString("name") + "”存在相同证照号码“DUP" + TAG + "”。",
            "存在生效中的“" + type.getString("name") + "”。",
            "管控证照类型“Off" + TAG + "”不可用。",
            "入库日期应早于或等于当前日期。",
            "",
        };
        // Messages are keyed by the import row's id.
        Map<Long, String> msgs = service.getValidateMsgMap(wrap(rows));
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], msgs.get(rows[i].getLong("id")), "row " + i);
        }
    }
}
