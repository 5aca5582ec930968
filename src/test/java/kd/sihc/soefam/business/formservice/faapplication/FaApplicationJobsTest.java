/*
 * Exercises the foreign-affairs application jobs against stored records: the begin-operation
 * handlers for save, submit, unsubmit, audit and terminate, the duplicate-applicant checks, the
 * query and domain look-ups, and the shared-service task handling. Helpers build employees,
 * filings, certificates and bills through the Records support and HRBaseServiceHelper. `operate`
 * runs a handler on a freshly loaded bill, then stores the status the operation would reach. Tests
 * then read back lend-out registrations, certificate statuses and ssc_task rows to check the
 * effects. Some tests set the hrssc property or another request user, so `reset` restores both
 * after every test.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import static java.util.Arrays.asList;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datastore.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.application.service.faapply.FaapplyApplicationService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.task.SscTaskService;

/** The jobs of foreign-affairs applications: operations, duplicate check, look-ups and shared-service tasks. */
class FaApplicationJobsTest {
    private static final String ORG = "haos_adminorghr";
    /**
     * Milliseconds in a day; `current` uses it to date its versions, the first one starting 9 *
     * DAY ago.
     */
    private static final long DAY = 86400000L;
    /**
     * An empty certificate array: a bill built with it gets no concerttype rows at all.
     */
    private static final DynamicObject[] NONE = new DynamicObject[0];
    private final FaApplyQueryService queries = new FaApplyQueryService();

    @AfterEach
    void reset() {
        System.clearProperty("soefam.hrssc.open");
        // Tests switch to users 4242, 77 or a nanoTime value; resetting to user 1 keeps that from
        // leaking into the next test.
        RequestContext.set(new RequestContext(1L));
    }

    private static DynamicObject employee(String name) {
        // Each employee gets its own new global person, which `filing` copies onto the filing.
        return save("hrpi_employee", "name", name, "globalperson", save("hrpi_globalperson"));
    }

    /**
     * A filing record for the employee; the given manage orgs fill its multi-value manageorg
     * property, and with none given it has no manage orgs.
     */
    private static DynamicObject filing(DynamicObject employee, DynamicObject... manageOrgs) {
        DynamicObject filing = new DynamicObject("soefam_filpermanage");
        filing.set("employee", employee);
        filing.set("globalperson", employee.getDynamicObject("globalperson"));
        multi(filing, "manageorg", manageOrgs);
        return store(filing);
    }

    /**
     * Each value becomes a new row holding both the object and its primary key; an empty values
     * array adds no rows.
     */
    private static void multi(DynamicObject record, String property, DynamicObject... values) {
        for (DynamicObject value : values) {
            DynamicObject row = record.getDynamicObjectCollection(property).addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getPkValue());
        }
    }

    /** A certificate of the filing person, of a new type unless one is given. */
    private static DynamicObject cert(DynamicObject filing, DynamicObject type, String manageStatus) {
        // A fresh type per certificate keeps certificates apart; passing another certificate's
        // type makes both share it, so a bill choosing that type takes in both, as in the
        // business-abroad test.
        return save("soefam_certificate", "filperson", filing, "concerttype", type == null ? save("soefam_concerttype") : type,
                "enable", "1", "managestatus", manageStatus);
    }

    /** A new draft bill, not stored yet, on the form of the type (A, B, C), choosing the types of the certificates. */
    private static DynamicObject bill(String type, DynamicObject[] certs, Object... values) {
        // "A" and "B" pick their own forms; any other type, "C" included, falls to the
        // business-abroad form.
        String form = "A".equals(type) ? "soefam_notgacapply" : "B".equals(type) ? "soefam_proutbapply" : "soefam_onbusabroad";
        DynamicObject bill = new DynamicObject(form);
        // nanoTime keeps bill numbers distinct, so the expected duplicate message can quote them
        // exactly.
        bill.set("billno", "FA" + System.nanoTime());
        bill.set("applyformtype", type);
        // Draft status is set before the values, so a billstatus pair among the values overrides
        // it.
        bill.set("billstatus", "A");
        // Values are name/value pairs; an odd count makes values[i + 1] run past the array.
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        // The bill records certificate types, not certificates: each certificate's concert type
        // becomes one concerttype row.
        multi(bill, "concerttype", Arrays.stream(certs).map(c -> c.getDynamicObject("concerttype")).toArray(DynamicObject[]::new));
        return bill;
    }

    /**
     * Adds a visiting-person row; the filing may be null, as `onBus` passes.
     */
    private static DynamicObject person(DynamicObject bill, DynamicObject employee, DynamicObject filing) {
        DynamicObject row = bill.getDynamicObjectCollection("vispersonentity").addNew();
        row.set("visemployee", employee);
        row.set("visfilpermanage", filing);
        return row;
    }

    /**
     * Saves under the record's own entity number and hands back the same object so calls can be
     * chained.
     */
    private static DynamicObject store(DynamicObject record) {
        new HRBaseServiceHelper(record.getEntityNumber()).saveOne(record);
        return record;
    }

    /**
     * A fresh copy read by primary key, so assertions see what was persisted rather than in-memory
     * changes.
     */
    private static DynamicObject reload(DynamicObject record) {
        return load(record.getEntityNumber(), record.getPkValue());
    }

    /** Loads the bill, runs the handler on it, sets the new bill status (if any) and saves it. */
    private static DynamicObject operate(Consumer<BeginOperationTransactionArgs> handler, String billStatus, DynamicObject bill) {
        // The handler works on a loaded copy wrapped as the single data entity, the way an
        // operation receives it.
        DynamicObject entity = reload(bill);
        handler.accept(new BeginOperationTransactionArgs(new DynamicObject[] {entity}));
        // Save and terminate pass null, leaving whatever status the handler itself set.
        if (billStatus != null) {
            entity.set("billstatus", billStatus);
        }
        // Stored and reloaded again so the result holds both the handler's changes and the new
        // status.
        return reload(store(entity));
    }

    /** The certificates of the bill's lend-out registrations in the state ("" for unset). */
    private static List<Long> regs(DynamicObject bill, String state) {
        // Registrations are matched by bill id in faid and by state; an unset state is matched
        // with "".
        QFilter filter = new QFilter("faid", "=", bill.getPkValue()).and("registerstate", "=", state);
        return Arrays.stream(new HRBaseServiceHelper("soefam_certlentoutreg").query(null, filter.toArray(), "certificate"))
                .map(r -> r.getLong("certificate")).collect(Collectors.toList());
    }

    /**
     * Each path is read as a string, so ids come back as decimal text, e.g. "" + id(org).
     */
    private static List<String> strings(DynamicObject record, String... paths) {
        return Arrays.stream(paths).map(record::getString).collect(Collectors.toList());
    }

    private static long id(DynamicObject record) {
        return record.getLong("id");
    }

    private static List<Object> ids(DynamicObject... records) {
        return ids(asList(records));
    }

    private static List<Object> ids(List<DynamicObject> records) {
        // A null record maps to null, so a missing result keeps its position in the compared list.
        return records.stream().map(r -> r == null ? null : r.getPkValue()).collect(Collectors.toList());
    }

    /** A version in force since yesterday; its business object is the version that ended then. */
    private static DynamicObject current(String entity) {
        // Two versions: the old one from nine days ago to yesterday, the current one from
        // yesterday whose boid is the old one's key. Tests store boid on the bill, expect submit
        // to put the current id there and unsubmit to put boid back.
        long now = System.currentTimeMillis();
        DynamicObject old = save(entity, "bsed", new Date(now - 9 * DAY), "bsled", new Date(now - DAY));
        return save(entity, "boid", old.getPkValue(), "bsed", new Date(now - DAY));
    }

    /**
     * Counts ssc_task rows whose billid is among the ids; the tests pass certificate ids, so tasks
     * are expected per certificate.
     */
    private static int tasks(Object... billIds) {
        return new HRBaseServiceHelper("ssc_task").query(null, new QFilter("billid", "in", billIds).toArray()).length;
    }

    @Test
    void privateExitBillIsSavedSubmittedUnsubmittedAndAuditedWithALendingTask() {
        // With the centre on, audit is expected to create one task per registered certificate.
        System.setProperty("soefam.hrssc.open", "true");
        DynamicObject emp = employee("Li");
        DynamicObject filing = filing(emp);
        DynamicObject c1 = cert(filing, null, "A");
        DynamicObject c2 = cert(filing, null, "A");
        // A third certificate of a type the bill does not choose; it must get no registration.
        cert(filing, null, "A");
        DynamicObject org = current(ORG);
        // The company is set to the old version, so submit can be seen replacing it.
        DynamicObject bill = bill("B", new DynamicObject[] {c1, c2}, "filpermanage", filing, "company", org.getLong("boid"));
        person(bill, emp, filing);
        bill.getDynamicObjectCollection("visaprocessentity").addAll(asList(new DynamicObject("r"), new DynamicObject("r")));
        store(bill);

        // Save is expected to set process status A and register the chosen certificates with an
        // unset state.
        assertEquals("A", operate(FAApplicationOpService::saveBeginOpHandle, null, bill).getString("processstatus"));
        assertEquals(ids(c1, c2), regs(bill, ""));
        DynamicObject submitted = operate(args -> {
            // One of the two visa rows is removed before submit, yet two rows are expected
            // afterwards.
            args.getDataEntities()[0].getDynamicObjectCollection("visaprocessentity").remove(0);
            FAApplicationOpService.submitSetEntity(args);
            FAApplicationOpService.submitBeginOpHandle(args);
        }, "B", bill);
        // Submit moves the process status to C and the company to the current version's id.
        assertEquals(asList("C", "" + id(org)), strings(submitted, "processstatus", "company"));
        assertEquals(2, submitted.getDynamicObjectCollection("visaprocessentity").size());
        assertNotNull(submitted.get("submittime"));
        assertEquals(ids(c1, c2), regs(bill, ""));
        DynamicObject unsubmitted = operate(FAApplicationOpService::unSubmitBeginOpHandle, "A", bill);
        // Unsubmit goes back to process status A and the old version in company.
        assertEquals(asList("A", org.getString("boid")), strings(unsubmitted, "processstatus", "company"));

        // The bill is submitted again, since audit is run on a submitted bill.
        operate(FAApplicationOpService::submitBeginOpHandle, "B", bill);
        DynamicObject audited = operate(FAApplicationOpService::auditBeginOpHandle, "C", bill);
        // Audit ends in process status D and puts the current version into each person row's
        // affcompany.
        assertEquals(asList("D", "" + id(org)), strings(audited, "processstatus", "vispersonentity.affcompany"));
        assertEquals(ids(c1, c2), regs(bill, "0"));
        // Both certificates become status B and c1's recentfaid points at the bill.
        assertEquals(asList("B", bill.getPkValue(), "B"), asList(reload(c1).getString("managestatus"),
                reload(c1).get("recentfaid"), reload(c2).getString("managestatus")));
        assertEquals(2, tasks(c1.getPkValue(), c2.getPkValue()));
    }

    @Test
    void businessAbroadBillRegistersEveryPersonsCertificatesAndSwapsRowReferences() {
        DynamicObject f1 = filing(employee("P1"));
        DynamicObject f2 = filing(employee("P2"));
        DynamicObject c1 = cert(f1, null, "A");
        // c2 belongs to the second filing but shares c1's type, so the bill, which chooses only
        // c1, registers it too.
        DynamicObject c2 = cert(f2, c1.getDynamicObject("concerttype"), "A");
        cert(f2, null, "A");
        DynamicObject org = current(ORG);
        DynamicObject bill = bill("C", new DynamicObject[] {c1});
        // The first person's affcompany is a version whose sourcevid is the current org; submit is
        // expected to swap it for id(org).
        person(bill, f1.getDynamicObject("employee"), f1).set("affcompany", save(ORG, "sourcevid", org.getPkValue()));
        person(bill, f2.getDynamicObject("employee"), f2);
        store(bill);

        operate(FAApplicationOpService::saveOnBusBeginOpHandle, null, bill);
        assertEquals(ids(c1, c2), regs(bill, ""));
        DynamicObject submitted = operate(FAApplicationOpService::submitOnBusBeginOpHandle, "B", bill);
        assertEquals(asList("C", "" + id(org)), strings(submitted, "processstatus", "vispersonentity.affcompany"));
        DynamicObject unsubmitted = operate(FAApplicationOpService::unSubmitOnBusBeginOpHandle, "A", bill);
        assertEquals(asList("A", org.getString("boid")), strings(unsubmitted, "processstatus", "vispersonentity.affcompany"));
        assertEquals("D", operate(FAApplicationOpService::auditOnBusBeginOpHandle, "C", bill).getString("processstatus"));
        assertEquals(ids(c1, c2), regs(bill, "0"));
        assertEquals("B", reload(c2).getString("managestatus"));
        // `reset` cleared the centre property, so no tasks are expected here.
        assertEquals(0, tasks(c1.getPkValue(), c2.getPkValue()));
    }

    @Test
    void saveGoesOnOnlyForADraftOrAReturnedBillAndKeepsAnInProgressStatus() {
        DynamicObject filing = filing(employee("N"));
        DynamicObject cert = cert(filing, null, "A");
        DynamicObject[] bills = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Three bills: status B with process C, G with process C, and A with process E.
            bills[i] = operate(FAApplicationOpService::saveBeginOpHandle, null, store(bill("A", new DynamicObject[] {cert},
                    "filpermanage", filing, "billstatus", "BGA".substring(i, i + 1), "processstatus", i == 2 ? "E" : "C")));
        }
        // The B bill is left alone, the G bill keeps C, and the draft's E is reset to A.
        assertEquals(asList("C", "C", "A"), asList(bills[0].getString("processstatus"),
                bills[1].getString("processstatus"), bills[2].getString("processstatus")));
        // Only the G and A bills get registrations.
        assertEquals(asList(ids(), ids(cert), ids(cert)), asList(regs(bills[0], ""), regs(bills[1], ""), regs(bills[2], "")));
        DynamicObject noFiling = reload(bills[2]);
        noFiling.set("filpermanage", null);
        // Without a filing, save registers nothing.
        assertEquals(ids(), regs(operate(FAApplicationOpService::saveBeginOpHandle, null, store(noFiling)), ""));
    }

    @Test
    void terminateReleasesThePendingRegistrationsOfAnApprovedBillOnly() throws IOException {
        // The operator written by terminate is the request user, read back as "4242".
        RequestContext.set(new RequestContext(4242L));
        DynamicObject applicant = employee("T");
        DynamicObject filing = filing(applicant);
        DynamicObject released = cert(filing, null, "B");
        DynamicObject pending = cert(filing, released.getDynamicObject("concerttype"), "B");
        // A pending registration in state 0 under another bill id, 1, for the second certificate
        // of the shared type.
        save("soefam_certlentoutreg", "faid", 1L, "certificate", pending.getPkValue(), "registerstate", "0");
        DynamicObject approved = bill("A", new DynamicObject[] {released}, "filpermanage", filing);
        person(approved, applicant, filing);
        approved = store(approved);
        operate(FAApplicationOpService::submitBeginOpHandle, "B", approved);
        approved = operate(FAApplicationOpService::auditBeginOpHandle, "C", approved);
        // This business-abroad bill is only submitted, never audited, and shares the filing and
        // type.
        DynamicObject open = bill("C", new DynamicObject[] {released});
        person(open, employee("U"), filing);
        open = operate(FAApplicationOpService::submitOnBusBeginOpHandle, "B", store(open));

        DynamicObject dialog = new DynamicObject("soefam_terfaprocess");
        dialog.set("terapplyreason", save("soefam_terapplyreason"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The dialog record goes into the option as Java-serialised, Base64-encoded bytes under
        // "terDataEntity"; the handler is expected to take the reason from it.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dialog);
        }
        OperateOption option = new OperateOption();
        option.setVariableValue("terDataEntity", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        for (DynamicObject bill : new DynamicObject[] {approved, open}) {
            DynamicObject ended = operate(args -> FAApplicationOpService.terProcessBeginOpHandle(args, option), null, bill);
            // Both bills end with status F, process status E, the dialog's reason and the current
            // user as operator.
            assertEquals(asList("F", "E", dialog.getString("terapplyreason"), "4242"),
                    strings(ended, "billstatus", "processstatus", "terapplyreason", "operator"));
            assertNotNull(ended.get("operationdate"));
        }
        // Only the approved bill's registrations move to state 2, for both certificates.
        assertEquals(ids(released, pending), regs(approved, "2"));
        // The released certificate returns to A while the one with the other pending registration
        // stays B.
        assertEquals(asList("A", "B"), asList(reload(released).getString("managestatus"), reload(pending).getString("managestatus")));
        // The open bill's registrations stay unset.
        assertEquals(ids(released, pending), regs(open, ""));
    }

    /**
     * A business-abroad bill with no certificate types whose persons carry no filing.
     */
    private static DynamicObject onBus(String processStatus, DynamicObject... employees) {
        DynamicObject bill = bill("C", NONE, "processstatus", processStatus);
        Arrays.stream(employees).forEach(employee -> person(bill, employee, null));
        return store(bill);
    }

    @Test
    void applicantsWithAWaitingOrInProgressBillAreNamedAndBlocked() {
        DynamicObject wang = employee("Wang");
        DynamicObject zhao = employee("Zhao");
        DynamicObject sun = employee("Sun");
        DynamicObject inProgress = onBus("C", wang, employee("Other"));
        DynamicObject waiting = onBus("A", zhao);
        onBus("D", sun);
        // Sun's only other open bill is a private-exit bill, a different form type.
        DynamicObject privateBill = store(bill("B", NONE, "processstatus", "C", "employee", sun));
        List<Long> applicants = new ArrayList<>(asList(id(wang), id(zhao), id(sun)));

        // The message names the blocked applicants in list order and quotes their bill numbers.
        assertEquals("Wang、Zhao当前已有进行中的因公出国（境）申请单“" + inProgress.getString("billno") + "、" + waiting.getString("billno")
                + "”，不能再次发起申请。", new FaapplyApplicationService().isExistOnBusAbrApplicant(applicants, "C", null));
        // The check removes the named applicants from the passed list, leaving only Sun, whose
        // business-abroad bill has process status D.
        assertEquals(Collections.singletonList(id(sun)), applicants);
        // Passing Wang's own bill id excludes it, so nothing blocks and null comes back.
        assertNull(new FaapplyApplicationService().isExistOnBusAbrApplicant(new ArrayList<>(asList(id(wang))), "C", id(inProgress)));
        assertEquals(ids(waiting), ids(queries.getExistOnBusAbrApplicant(id(zhao), "C", null)));
        // The same-applicant check finds Sun's private bill, returns null when that bill is
        // excluded, and finds nothing for Wang.
        assertEquals(ids(privateBill, null, null), ids(queries.isExistSameApplicant(id(sun), "B", null),
                queries.isExistSameApplicant(id(sun), "B", id(privateBill)), queries.isExistSameApplicant(id(wang), "B", null)));
    }

    @Test
    void billsAreFoundByCertificateFilingPersonAndStatusWithinTheUsersPermissions() {
        // A nanoTime user id keeps its permission rows apart from those of other tests.
        long user = System.nanoTime();
        RequestContext.set(new RequestContext(user));
        DynamicObject org = save("haos_adminorghr");
        // The user gets org permission for `org` and function permission on the A and C forms
        // only.
        save("perm_userorgperm", "user", user, "org", org);
        for (String form : new String[] {"soefam_notgacapply", "soefam_onbusabroad"}) {
            save("perm_userfuncperm", "user", user, "app", "soefam", "entity", form, "permitem", "47150e89000000ac");
        }
        DynamicObject manageOrg = save("haos_adminorghr");
        DynamicObject emp = employee("Q");
        DynamicObject filing = filing(emp, manageOrg);
        DynamicObject cert = cert(filing, null, "A");
        DynamicObject[] bills = new DynamicObject[5];
        for (int i = 0; i < 5; i++) {
            // Bills 0 to 2 are approved (C, A, C, bill 2 in another org); bills 3 (C) and 4 (B)
            // are in process; bill i was audited i days ago.
            bills[i] = bill("CACCB".substring(i, i + 1), new DynamicObject[] {cert}, "billstatus",
                    i < 3 ? "C" : "B", "processstatus", i < 3 ? "D" : "C", "org", i == 2 ? save("haos_adminorghr") : org,
                    "auditdate", new Date(System.currentTimeMillis() - i * DAY));
            person(bills[i], emp, filing);
            save("soefam_certlentoutreg", "faid", store(bills[i]).getPkValue(), "certificate", cert.getPkValue());
        }
        List<Long> orgs = Collections.singletonList(id(manageOrg));
        long person = emp.getLong("globalperson.id");

        // Only bills 0 and 1 come back, newest audit date first.
        assertEquals(ids(bills[0], bills[1]), ids(queries.getFaApplyByCertId(id(cert))));
        assertEquals(ids(bills[0], bills[1]), ids(queries.getFaApplyByFilPersonId(person, orgs, orgs, orgs)));
        // An empty second org list drops bill 0, the business-abroad bill, and keeps bill 1.
        assertEquals(ids(bills[1]), ids(queries.getFaApplyByFilPersonId(person, orgs, Collections.emptyList(), orgs)));
        Map<String, List<DynamicObject>> inApproval = queries.getInAppFABill();
        // Results are keyed by form type; only bill 3 is listed, under "C".
        assertEquals(asList(ids(), ids(), ids(bills[3])), asList(ids(inApproval.get("A")), ids(inApproval.get("B")), ids(inApproval.get("C"))));
        Date now = new Date();
        // The last half-day takes in bill 0's audit time only; bill 1 lies a full day back.
        assertEquals(ids(bills[0]), ids(queries.getApprovedFABillByDateRange(new Date(now.getTime() - DAY / 2), now).get("C")));
    }

    @Test
    void anEmployeeWithoutAPrimaryAssignmentIsStoppedOnDesktopAndMobile() {
        DynamicObject assigned = employee("With");
        save("hrpi_assignment", "employee", assigned, "isprimary", "1");
        FormView view = new FormView(new FormDataModel(new DynamicObject("soefam_proutbapply")));
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this);
        // An employee with a primary assignment passes and leaves the operation uncancelled.
        boolean pass = queries.checkPrimaryAssignmentInfo(args, assigned, view) && !args.isCancel();

        // The same args object is reused, so its cancel flag after the second call shows that call
        // cancelled it; the mobile check returns false.
        assertEquals(asList(true, false, true, false), asList(pass, queries.checkPrimaryAssignmentInfo(args, employee("No"), view),
                args.isCancel(), queries.checkPrimaryAssignmentForMob(employee("No"), view, plugin)));
        // The desktop check posts one error notification.
        assertEquals(Collections.singletonList("获取人员信息异常，请联系管理员。"), view.getNotifications("error"));
        // The mobile check opens the feedback form.
        assertEquals("soefam_applyfeedback", view.getShownForms().get(0).getFormId());
    }

    @Test
    void newCertificatesComeFromCheckedNewCertificateRowsOfApprovedNoExitBills() {
        FaApplyDomainService service = new FaApplyDomainService();
        DynamicObject emp = employee("New");
        DynamicObject passport = cert(filing(emp), null, "A");
        DynamicObject permit = cert(passport.getDynamicObject("filperson"), null, "A");
        // Rows hold the checked flag, the certificate matter type and the certificate whose type
        // goes on the visa row.
        Object[][] rows = {{true, "1", passport}, {true, "3", passport}, {true, "4", permit}, {false, "2", permit},
            {true, "2", passport}, {true, "1", permit}};
        DynamicObject[] bills = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Bills 0 and 1 have business type 1, bill 2 type 0; their audit dates run three, two
            // and one days back.
            bills[i] = bill("A", NONE, "billstatus", "C", "businesstype", i == 2 ? "0" : "1", "employee", emp,
                    "auditdate", new Date(System.currentTimeMillis() - (3 - i) * DAY), "certrecmethod", "0");
            // Bill 0 takes the first four rows, bill 1 row 4, bill 2 row 5.
            for (Object[] row : i == 0 ? Arrays.copyOf(rows, 4) : new Object[][] {rows[i + 3]}) {
                DynamicObject visa = bills[i].getDynamicObjectCollection("visaprocessentity").addNew();
                visa.set("ischecked", row[0]);
                visa.set("certpromattertype", row[1]);
                visa.set("certtype", ((DynamicObject) row[2]).getDynamicObject("concerttype"));
            }
            store(bills[i]);
        }
        List<Long> newIds = service.getNewCertIds();
        List<DynamicObject> passportBills = service.getNewCertApplyBills(id(passport));

        // Bill 2 is left out by its business type; the others come newest first.
        assertEquals(ids(bills[1], bills[0]), ids(service.getNewCertNotGacApplyBills(new QFilter("employee", "=", emp.getPkValue()))));
        // Every permit row is on bill 2, unchecked, or of matter type 4, so permit is not new,
        // though it is in the full id list.
        assertEquals(asList(true, false, true, true), asList(newIds.contains(id(passport)), newIds.contains(id(permit)),
                service.getAllCertIds().contains(id(permit)), service.getNewCertApplyBills(id(permit)).isEmpty()));
        // Each bill's checked matter types for the passport are joined with a trailing comma: "2,"
        // on bill 1 and "1,3," on bill 0.
        assertEquals(asList("2,", "1,3,"), asList(passportBills.get(0).getString("certpromatterstr"),
                passportBills.get(1).getString("certpromatterstr")));
        // A form type code gives the form's label, and a bill gives its employee's name.
        assertEquals(asList("不出国（境）申请单", "New"), asList(service.applyFormTypeToString((Object) "A"),
                service.applyFormTypeToString(bills[0])));
    }

    /** The task of the bill, taken by person 9 if so asked (as the centre's allocation does). */
    private static long task(long bill, boolean taken) {
        // The first task whose billid is the bill; the helper is used right after one task per
        // bill is created.
        DynamicObject task = new HRBaseServiceHelper("ssc_task").query(null, new QFilter("billid", "=", bill).toArray())[0];
        if (taken) {
            task.set("state", "inprocess");
            task.set("currentperson", 9L);
            new HRBaseServiceHelper("ssc_task").updateOne(task);
        }
        return id(task);
    }

    private static String state(long task) {
        DynamicObject record = load("ssc_task", task);
        // "deleted" when the task is gone, otherwise state followed by operator id, e.g.
        // "terminated77".
        return record == null ? "deleted" : record.getString("state") + record.getLong("operator");
    }

    @Test
    void billsTasksAreCompletedOrDeletedAndTerminatedOnlyWithTheCentreOn() {
        System.setProperty("soefam.hrssc.open", "true");
        RequestContext.set(new RequestContext(77L));
        // Fresh ids stand in for bills; the tasks only record them as billid.
        List<Long> bills = asList(EntityStore.nextId(), EntityStore.nextId(), EntityStore.nextId(), EntityStore.nextId());
        SscTaskExternalService.createTask4HRNotActivity("soefam_certlend_ssc", bills);
        long[] tasks = {task(bills.get(0), true), task(bills.get(1), false), task(bills.get(2), true), task(bills.get(3), false)};

        // Action "1" returns the taken task and completes it; the untaken task is left waiting for
        // allocation.
        assertEquals(asList(tasks[0]), SscTaskService.shareTaskHandle(bills.subList(0, 2), "1", "soefam_certlend_ssc"));
        // Action "2" terminates the taken task under user 77 and deletes the untaken one.
        assertEquals(asList(tasks[2]), SscTaskService.shareTaskHandle(bills.subList(2, 4), "2", "soefam_certlend_ssc"));
        assertEquals(asList("completed0", "toallocation0", "terminated77", "deleted"),
                asList(state(tasks[0]), state(tasks[1]), state(tasks[2]), state(tasks[3])));

        System.setProperty("soefam.hrssc.open", "false");
        long bill = EntityStore.nextId();
        SscTaskExternalService.createTask4HRNotActivity("soefam_certlend_ssc", Collections.singletonList(bill));
        // With the centre off, handling returns no tasks and leaves the waiting task as it was.
        assertEquals(Collections.emptyList(), SscTaskService.shareTaskHandle(bills.subList(0, 2), "2", "soefam_certlend_ssc"));
        // Task creation also does nothing while the centre is off.
        assertEquals(asList("toallocation0", 0), asList(state(tasks[1]), tasks(bill)));
    }
}
