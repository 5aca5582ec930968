/*
 * Runs the certificate application, domain and query services on stored records: one certificate
 * per filing person and certificate type, stock and manage status moves on registrations and
 * applications, certificate info merging, org and validity sweeps, and permission-filtered
 * dashboard queries. Static helpers build orgs, certificate types, audited filing persons and
 * certificates; status renders a stored certificate as stockstatus/managestatus, for example B/A,
 * or D/ when the manage status is empty. The HR shared service centre switch is cleared after
 * every test so a test that turns it on cannot affect the next.
 */
package kd.sihc.soefam.business.application.service.certificate;

import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datastore.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

class CertificateApplicationServiceTest {
    /**
     * One day is 86,400,000 ms; the long first factor keeps the product and the 365-day multiples
     * below in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final CertificateApplicationService app = ServiceFactory.getService(CertificateApplicationService.class);
    private final CertificateDomainService domain = ServiceFactory.getService(CertificateDomainService.class);

    @AfterEach
    void closeCentre() {
        // getOpenHrSsc falls back to false when this property is absent, so clearing it turns the
        // centre off.
        System.clearProperty("soefam.hrssc.open");
    }

    static DynamicObject org() {
        return save("haos_adminorghr", "name", "org");
    }

    static DynamicObject type(String classify) {
        // The number is set after saving to T plus the generated id, so every type gets a distinct
        // number, and updateOne stores it. Types with controlclassify 0 are expected to take an
        // on-business manage org and types with 1 the person's primary manage org.
        DynamicObject type = save("soefam_concerttype", "enable", "1", "status", "C", "controlclassify", classify);
        type.set("number", "T" + type.getLong("id"));
        new HRBaseServiceHelper("soefam_concerttype").updateOne(type);
        return type;
    }

    /** An audited filing person with its org, primary manage org and manage orgs. */
    static DynamicObject person(DynamicObject org, DynamicObject priManageOrg, DynamicObject... manageOrgs) {
        DynamicObject globalPerson = save("hrpi_globalperson");
        DynamicObject employee = save("hrpi_employee", "globalperson", globalPerson, "empnumber", "E" + globalPerson.getLong("id"));
        // Each manage org row sets both the base data object and its _id column, as the
        // certificate code reads either form.
        DynamicObjectCollection rows = new DynamicObjectCollection("manageorg");
        for (DynamicObject manageOrg : manageOrgs) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", manageOrg);
            row.set("fbasedataid_id", manageOrg.getLong("id"));
        }
        // Reloading after save lets callers read nested paths such as employee.id, org.id and
        // primanageorg.id.
        return load("soefam_filpermanage", save("soefam_filpermanage", "globalperson", globalPerson, "employee", employee,
                "org", org, "primanageorg", priManageOrg, "manageorg", rows, "status", "C", "effstatus", "1").getPkValue());
    }

    static DynamicObject cert(DynamicObject person, DynamicObject type, String stock, String manage) {
        // The certificate copies employee, org and primary manage org from the person, as the
        // service is expected to do itself.
        return load("soefam_certificate", save("soefam_certificate", "filperson", person.getLong("id"), "concerttype", type.getLong("id"),
                "employee", person.getLong("employee.id"), "org", person.getLong("org.id"), "manageorg", person.getLong("primanageorg.id"),
                "stockstatus", stock, "managestatus", manage, "enable", "1").getPkValue());
    }

    static DynamicObject[] certs(DynamicObject person, DynamicObject type) {
        // All certificates of one person and one type; the length asserts rely on this to prove no
        // duplicates are made.
        return new HRBaseServiceHelper("soefam_certificate").query(null, new QFilter[] {
            new QFilter("filperson", "=", person.getLong("id")), new QFilter("concerttype", "=", type.getLong("id"))});
    }

    static DynamicObject[] rows(String entity, String property, Object value) {
        return new HRBaseServiceHelper(entity).query(null, new QFilter(property, "=", value).toArray());
    }

    static String status(DynamicObject cert) {
        DynamicObject stored = load("soefam_certificate", cert.getPkValue());
        return stored.getString("stockstatus") + "/" + stored.getString("managestatus");
    }

    @Test
    void filingPersonOperationsKeepOneCertificatePerPersonAndType() {
        DynamicObject org = org();
        DynamicObject priOrg = org();
        DynamicObject onBusOrg = org();
        DynamicObject newOnBusOrg = org();
        // Range records with controlclass 0 mark these orgs as on-business manage orgs, which
        // controlclassify 0 types draw from.
        save("soefam_manageorgrange", "manageorg", onBusOrg, "controlclass", "0", "enable", "1");
        save("soefam_manageorgrange", "manageorg", newOnBusOrg, "controlclass", "0", "enable", "1");
        DynamicObject onBusType = type("0");
        DynamicObject priType = type("1");
        DynamicObject first = person(org, priOrg, onBusOrg);
        DynamicObject second = person(org, priOrg, onBusOrg);

        // Audit and enable both run for the same persons, yet each person and type must still end
        // with exactly one certificate.
        app.initCertificate("audit", new DynamicObject[] {first, second});
        app.initCertificate("enable", new DynamicObject[] {first, second});

        DynamicObject[] onBus = certs(first, onBusType);
        assertEquals(1, onBus.length);
        // A new certificate starts in stock status A.
        assertEquals("A", onBus[0].getString("stockstatus"));
        assertEquals(onBusOrg.getLong("id"), onBus[0].getLong("manageorg.id"));
        assertEquals(org.getLong("id"), onBus[0].getLong("org.id"));
        assertEquals(first.getLong("employee.id"), onBus[0].getLong("employee.id"));
        assertEquals(priOrg.getLong("id"), certs(first, priType)[0].getLong("manageorg.id"));
        assertEquals(1, certs(second, priType).length);

        // the first person moves to another on-business manage org and is saved
        DynamicObject row = first.getDynamicObjectCollection("manageorg").get(0);
        // Only the first person's manage org row changes; re-running for the on-business type must
        // move that certificate alone.
        row.set("fbasedataid", newOnBusOrg);
        row.set("fbasedataid_id", newOnBusOrg.getLong("id"));
        new HRBaseServiceHelper("soefam_filpermanage").updateOne(first);
        app.initCertificateForConType("save", new DynamicObject[] {onBusType});
        assertEquals(newOnBusOrg.getLong("id"), certs(first, onBusType)[0].getLong("manageorg.id"));
        assertEquals(onBusOrg.getLong("id"), certs(second, onBusType)[0].getLong("manageorg.id"));

        // never-filled certificates go away when the person is unaudited
        app.initCertificate("unaudit", new DynamicObject[] {second});
        assertEquals(0, certs(second, onBusType).length);
        assertEquals(0, certs(second, priType).length);
        assertEquals(1, certs(first, priType).length);
    }

    @Test
    void certificatesKeepTheirTypesManageOrgAndABillReleasesOnlyWhatItReserved() {
        DynamicObject org = org();
        DynamicObject priOrg = org();
        DynamicObject onBusOrg = org();
        save("soefam_manageorgrange", "manageorg", onBusOrg, "controlclass", "0", "enable", "1");
        DynamicObject passport = type("0");
        DynamicObject permit = type("1");
        DynamicObject person = person(org, priOrg, onBusOrg);
        // This person's only manage org has no range record, but a passport certificate is still
        // expected for it.
        DynamicObject unpublished = person(org, priOrg, org());

        // Audit, save, enable and a second audit in a row must still leave one passport
        // certificate.
        app.initCertificate("audit", new DynamicObject[] {person, unpublished});
        app.initCertificate("save", new DynamicObject[] {person});
        app.initCertificate("enable", new DynamicObject[] {person});
        app.initCertificate("audit", new DynamicObject[] {unpublished});

        DynamicObject[] passports = certs(person, passport);
        assertEquals(1, passports.length);
        assertEquals(onBusOrg.getLong("id"), passports[0].getLong("manageorg.id"));
        assertEquals(priOrg.getLong("id"), certs(person, permit)[0].getLong("manageorg.id"));
        assertEquals(1, certs(unpublished, passport).length);

        // bill A's passport is lent out, then bill B asks for it and for another one, and is terminated
        DynamicObject lent = cert(person, type("1"), "B", "A");
        DynamicObject reserved = cert(person, type("1"), "B", "A");
        DynamicObject billA = save("soefam_notgacapply");
        DynamicObject billB = save("soefam_notgacapply");
        save("soefam_certlentoutreg", "faid", billA.getLong("id"), "certificate", lent.getLong("id"));
        // Bill A reserves the lent certificate and its lending registration moves it to manage
        // status C.
        app.initCertificateManageStatus("fa_apply", billA);
        app.initCertificateManageStatus("lentout_reg", new DynamicObject[] {load("soefam_certificate", lent.getPkValue())});
        save("soefam_certlentoutreg", "faid", billB.getLong("id"), "certificate", lent.getLong("id"));
        save("soefam_certlentoutreg", "faid", billB.getLong("id"), "certificate", reserved.getLong("id"));
        // Bill B asks for both certificates and is then terminated; it may release only what it
        // reserved, so the certificate lent under bill A stays B/C while the other returns to B/A.
        app.initCertificateManageStatus("fa_apply", billB);
        app.initCertificateManageStatus("fa_over", billB);

        assertEquals("B/C", status(lent));
        assertEquals("B/A", status(reserved));
    }

    @Test
    void unauditAndAuditMoveStockStatuses() {
        DynamicObject person = person(org(), org());
        DynamicObject[] types = {type("1"), type("1"), type("1"), type("1"), type("1")};
        DynamicObject notIn = cert(person, types[0], "A", "");
        DynamicObject filled = cert(person, types[1], "A", "A");
        // Linking a certificate info is what separates this certificate from the never-filled one
        // in status A.
        filled.set("certinfo", save("soefam_certinfo", "certificate", filled.getLong("id")).getLong("id"));
        new HRBaseServiceHelper("soefam_certificate").updateOne(filled);
        DynamicObject in = cert(person, types[2], "B", "A");
        DynamicObject toOut = cert(person, types[3], "C", "A");
        DynamicObject out = cert(person, types[4], "D", "");

        // Disabling deletes the never-filled certificate, sends the filled one from A to D, moves
        // in-stock B to C and leaves C and D as they are.
        app.initCertificate("disable", new DynamicObject[] {person});

        assertNull(load("soefam_certificate", notIn.getPkValue()));
        assertArrayEquals(new String[] {"D/", "C/A", "C/A", "D/"},
                new String[] {status(filled), status(in), status(toOut), status(out)});

        // Auditing again recreates the deleted certificate in A and moves D back to A and C back
        // to B.
        app.initCertificate("audit", new DynamicObject[] {person});

        assertEquals("A", certs(person, types[0])[0].getString("stockstatus"));
        assertArrayEquals(new String[] {"A/", "B/A", "B/A", "A/"},
                new String[] {status(filled), status(in), status(toOut), status(out)});
    }

    @Test
    void registrationsChangeStatusesCloseLendingAndAskTheCentreForLendTasks() {
        DynamicObject person = person(org(), org());
        DynamicObject waited = cert(person, type("1"), "A", "");
        DynamicObject plain = cert(person, type("1"), "A", "");
        // Two open registrations (state 0) on one certificate; the in registration then gives it
        // manage status B instead of A.
        DynamicObject reg = save("soefam_certlentoutreg", "certificate", waited.getLong("id"), "registerstate", "0");
        DynamicObject other = save("soefam_certlentoutreg", "certificate", waited.getLong("id"), "registerstate", "0");

        // With the centre on, an in registration also creates one lend task for the certificate
        // with an open registration and none for the plain one.
        System.setProperty("soefam.hrssc.open", "true");
        app.initCertificateManageStatus("in_reg", new DynamicObject[] {waited, plain});

        assertEquals("B/B", status(waited));
        assertEquals("B/A", status(plain));
        DynamicObject[] tasks = rows("ssc_task", "billid", waited.getLong("id"));
        assertEquals(1, tasks.length);
        assertEquals("soefam_certlend_ssc", tasks[0].getString("entitynumber"));
        assertEquals(0, rows("ssc_task", "billid", plain.getLong("id")).length);

        // With the centre off, a return registration adds no further task.
        System.clearProperty("soefam.hrssc.open");
        app.initCertificateManageStatus("return_reg", new DynamicObject[] {load("soefam_certificate", waited.getPkValue())});
        assertEquals(1, rows("ssc_task", "billid", waited.getLong("id")).length);

        // Taking the certificate out closes every open registration with state 2; only the first
        // is expected to carry the remark and the latest-record flag 1.
        app.initCertificateManageStatus("out_reg", new DynamicObject[] {load("soefam_certificate", waited.getPkValue())});

        assertEquals("D/", status(waited));
        DynamicObject closed = load("soefam_certlentoutreg", reg.getPkValue());
        assertEquals("2", closed.getString("registerstate"));
        assertEquals("基于证照出库终止借出", closed.getString("remark"));
        assertEquals("1", closed.getString("latestrecord"));
        assertEquals("2", load("soefam_certlentoutreg", other.getPkValue()).getString("registerstate"));
        assertEquals("0", load("soefam_certlentoutreg", other.getPkValue()).getString("latestrecord"));
    }

    @Test
    void eachRegistrationLeadsToItsStatus() {
        DynamicObject person = person(org(), org());
        // Each row is operation, stock status, manage status and expected result; for example
        // lentout_reg from C/A gives C/C, keeping stock C, while from B/B it gives B/C.
        String[][] cases = {
            {"in_reg", "A", "", "B/A"}, {"in_reg", "D", "", "B/A"},
            {"lentout_reg", "B", "B", "B/C"}, {"lentout_reg", "C", "A", "C/C"},
            {"return_reg", "B", "C", "B/A"}, {"over_reg", "B", "C", "B/A"},
            {"out_reg", "B", "A", "D/"}, {"out_reg", "C", "C", "D/"},
            {"replace_reg", "B", "C", "B/C"}};
        for (String[] one : cases) {
            DynamicObject cert = cert(person, type("1"), one[1], one[2]);
            // storageplace holds the operation name so the assert below shows the service saves
            // other fields of the passed object too.
            cert.set("storageplace", one[0]);
            app.initCertificateManageStatus(one[0], new DynamicObject[] {cert});
            assertEquals(one[3], status(cert), one[0] + " from " + one[1] + "/" + one[2]);
            assertEquals(one[0], load("soefam_certificate", cert.getPkValue()).getString("storageplace"));
        }
    }

    @Test
    void inRegistrationMergesInfoIntoTheEffectiveRecord() {
        DynamicObject person = person(org(), org());
        DynamicObject renewed = cert(person, type("1"), "A", "");
        DynamicObject fresh = cert(person, type("1"), "A", "");
        // The renewed certificate already has an effective info record, and the new info must be
        // merged into it instead of added.
        DynamicObject effective = save("soefam_certinfo", "certificate", renewed.getLong("id"), "certnumber", "OLD",
                "effectivestatus", "1", "pervaldate", new Date(System.currentTimeMillis() - DAY));
        DynamicObject renewal = new DynamicObject("soefam_certinfo");
        renewal.set("certificate", renewed.getLong("id"));
        renewal.set("certnumber", "NEW");
        renewal.set("pervaldate", new Date(System.currentTimeMillis() + 365 * DAY));
        DynamicObject expired = new DynamicObject("soefam_certinfo");
        // The certificate is set as an object here and as an id above; both forms must be handled.
        expired.set("certificate", fresh);
        expired.set("certnumber", "X1");
        expired.set("pervaldate", new Date(System.currentTimeMillis() - DAY));

        DynamicObject[] saved = app.initCertinfo("in_reg", new DynamicObject[] {renewal, expired});

        // The saved result carries the id of the existing effective record, and that certificate
        // ends with one info holding NEW.
        assertEquals(effective.getLong("id"), saved[0].getLong("id"));
        DynamicObject[] renewedInfos = rows("soefam_certinfo", "certificate", renewed.getLong("id"));
        assertEquals(1, renewedInfos.length);
        assertEquals("NEW", renewedInfos[0].getString("certnumber"));
        assertEquals(renewed.getLong("id"), renewedInfos[0].getLong("certificate.id"));
        assertEquals("1", renewedInfos[0].getString("effectivestatus"));
        DynamicObject[] freshInfos = rows("soefam_certinfo", "certificate", fresh.getLong("id"));
        // An info already past its validity is stored with effectivestatus 0, enable 1 and status
        // C.
        assertEquals("X1/0/1/C", freshInfos[0].getString("certnumber") + "/" + freshInfos[0].getString("effectivestatus")
                + "/" + freshInfos[0].getString("enable") + "/" + freshInfos[0].getString("status"));
    }

    /**
     * Adds a visa process row to the application with its checked flag, matter type and
     * certificate type.
     */
    static DynamicObject visa(DynamicObject fa, boolean checked, String matterType, DynamicObject type) {
        DynamicObject row = fa.getDynamicObjectCollection("visaprocessentity").addNew();
        row.set("ischecked", checked);
        row.set("certpromattertype", matterType);
        row.set("certtype", type);
        return row;
    }

    @Test
    void applicationRegistersLendingMarksCertificatesAndNewOnes() {
        DynamicObject person = person(org(), org());
        DynamicObject[] types = {type("1"), type("1"), type("1")};
        DynamicObject lent = cert(person, types[0], "B", "A");
        DynamicObject returning = cert(person, types[1], "B", "C");
        DynamicObject untouched = cert(person, types[2], "B", "A");
        DynamicObject fa = save("soefam_notgacapply", "employee", person.getDynamicObject("employee"));
        visa(fa, true, "1", types[0]);
        visa(fa, false, "2", types[1]);
        visa(fa, true, "4", types[2]);
        DynamicObject[] applied = {types[0], types[1]};

        // Calling twice must not duplicate registrations: two applied types give exactly two rows.
        app.generateToLentOutReg(fa, applied, new DynamicObject[] {person});
        app.generateToLentOutReg(fa, applied, new DynamicObject[] {person});
        assertEquals(2, rows("soefam_certlentoutreg", "faid", fa.getLong("id")).length);

        // The application moves only the checked, applied type's certificate to B/B and records
        // the bill on it; the unchecked one and the type not applied stay as they were.
        app.initCertificateManageStatus("fa_apply", fa);
        assertEquals("B/B", status(lent));
        assertEquals("B/C", status(returning));
        assertEquals(fa.getLong("id"), load("soefam_certificate", lent.getPkValue()).getLong("recentfaid"));
        assertEquals("B/A", status(untouched));
        for (DynamicObject reg : rows("soefam_certlentoutreg", "faid", fa.getLong("id"))) {
            assertEquals("0", reg.getString("registerstate"));
        }

        // Ending the application releases the certificate back to B/A and closes its
        // registrations.
        app.initCertificateManageStatus("fa_over", fa);
        assertEquals("B/A", status(lent));
        for (DynamicObject reg : rows("soefam_certlentoutreg", "faid", fa.getLong("id"))) {
            assertEquals("2", reg.getString("registerstate"));
        }

        // Only the lent certificate is expected to get newcert 1.
        app.batchUpdateNewCert(fa);
        assertArrayEquals(new String[] {"1", "", ""}, new String[] {load("soefam_certificate", lent.getPkValue()).getString("newcert"),
            load("soefam_certificate", returning.getPkValue()).getString("newcert"), load("soefam_certificate", untouched.getPkValue()).getString("newcert")});
    }

    @Test
    void sweepsAndSyncsRewriteOrgsValidityTypesAndManageOrgs() {
        DynamicObject oldOrg = org();
        DynamicObject newOrg = org();
        DynamicObject person = person(oldOrg, org());
        DynamicObject onBusType = type("0");
        DynamicObject cert = cert(person, onBusType, "B", "A");
        DynamicObject info = save("soefam_certinfo", "certificate", cert.getLong("id"), "org", oldOrg.getLong("id"),
                "pervaldate", new Date(System.currentTimeMillis() + DAY));

        // The new org is set in memory only; updateCertOrg must take it from the passed person and
        // rewrite both certificate and info.
        person.set("org", newOrg);
        app.updateCertOrg(new DynamicObject[] {person});
        assertEquals(newOrg.getLong("id"), load("soefam_certificate", cert.getPkValue()).getLong("org.id"));
        assertEquals(newOrg.getLong("id"), load("soefam_certinfo", info.getPkValue()).getLong("org.id"));

        DynamicObject expired = save("soefam_certinfo", "certificate", cert.getLong("id"), "enable", "1", "effectivestatus", "1",
                "pervaldate", new Date(System.currentTimeMillis() - DAY));
        // The sweep is expected to mark the expired info 0 and the info still valid for a day 1.
        domain.updateEffectiveStatus();
        assertEquals("0", load("soefam_certinfo", expired.getPkValue()).getString("effectivestatus"));
        assertEquals("1", load("soefam_certinfo", info.getPkValue()).getString("effectivestatus"));

        // Linking a credentials type makes updateConCertType copy its number and name onto the
        // certificate type.
        onBusType.set("credentialstype", save("credentialstype", "number", "PASS", "name", "Passport"));
        new HRBaseServiceHelper("soefam_concerttype").updateOne(onBusType);
        domain.updateConCertType();
        DynamicObject synced = load("soefam_concerttype", onBusType.getPkValue());
        assertEquals("PASS/Passport", synced.getString("number") + "/" + synced.getString("name"));

        DynamicObject published = org();
        // The on-business certificate takes the newly published org as its manage org.
        domain.updateManageOrg(published.getLong("id"));
        assertEquals(published.getLong("id"), load("soefam_certificate", cert.getPkValue()).getLong("manageorg.id"));
    }
    /**
     * Ids are sorted so the compare ignores query order.
     */
    static long[] ids(DynamicObject[] records) {
        return Arrays.stream(records).mapToLong(record -> record.getLong("id")).sorted().toArray();
    }

    @Test
    void dashboardPickerAndSelectionFollowTheUsersPermissions() {
        DynamicObject org = org();
        DynamicObject person = person(org, org());
        DynamicObject other = person(org(), org());
        DynamicObject type = type("1");
        DynamicObject notIn = cert(person, type, "A", "");
        DynamicObject in = cert(person, type, "B", "B");
        DynamicObject toOut = cert(person, type, "C", "C");
        cert(person, type("1"), "A", "");
        cert(person, type, "D", "");
        cert(other, type, "A", "");
        long user = EntityStore.nextId();
        // The user may see only this org and only certificates of this type, which excludes the
        // other type's certificate and the other person's.
        save("perm_userorgperm", "user", user, "org", org);
        save("perm_userdataperm", "user", user, "entity", "soefam_certificate", "property", "concerttype", "value", type.getString("id"));
        RequestContext before = RequestContext.get();
        RequestContext.set(new RequestContext(user));
        try {
            CertificateQueryService query = ServiceFactory.getService(CertificateQueryService.class);
            // Counts in order: not in stock 1, to receive 2 (B and C), to lend 1, to return 1, to
            // ship out 1; the D certificate counts nowhere.
            assertArrayEquals(new int[] {1, 2, 1, 1, 1}, new int[] {query.getCertificateDidNoCount(), query.getCertificateReceiveCount(),
                query.getCertificateLendCount(), query.getCertificateReturnCount(), query.getCertificateShipOutCount()});
            assertArrayEquals(ids(new DynamicObject[] {in, toOut}), ids(query.getCertificateReceive()));
            assertArrayEquals(ids(new DynamicObject[] {in}), ids(query.getCertificateLend()));
            assertArrayEquals(ids(new DynamicObject[] {toOut}), ids(query.getCertificateReturn()));
            assertArrayEquals(ids(new DynamicObject[] {toOut}), ids(query.getCertificateShipOut()));
            assertEquals("1", query.getCerReceiveType()[0].getString("concerttype.controlclassify"));

            ListShowParameter picker = new CertificateserFormService().getCertificateListShowParameter(
                    new CloseCallBack(this, "pick"), "pick", new QFilter("stockstatus", "=", "A"));
            assertEquals("soefam_listf7_noselected", picker.getFormId());
            QFilter shown = picker.getListFilterParameter().getFilter();
            assertArrayEquals(ids(new DynamicObject[] {notIn}), ids(new HRBaseServiceHelper("soefam_certificate").query(null, shown.toArray())));

            ListView list = new ListView("soefam_certificate", new FormShowParameter());
            list.getSelectedRows().add(new ListSelectedRow(notIn.getPkValue()));
            list.getSelectedRows().add(new ListSelectedRow(in.getPkValue()));
            // Both selected certificates belong to one person, so one employee number is expected.
            assertEquals(Arrays.asList(person.getString("employee.empnumber")), query.getCertificateData(list));
        } finally {
            // The earlier request context is put back even when an assert fails, so later tests
            // run as the earlier user.
            RequestContext.set(before);
        }
    }
}
