/*
 * Drives the certificate screens' domain, form and query services against stored records and
 * in-memory views. It then checks what they write into events, list columns, models, shown-form
 * parameters, notifications or the store. Small helpers build filing persons with their own
 * employee, certificates tied to them, list views with selected rows, blank forms and one-field
 * change arguments. The request context is process-wide state that some tests replace with a
 * chosen user, so it is captured per instance and put back after every test.
 */
package kd.sihc.soefam.business.domain.certificate;

import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datastore.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;

class CertificateScreensTest {
    /**
     * One day in milliseconds, which is 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final RequestContext context = RequestContext.get();

    /** One of the list's set...Data cell methods. */
    private interface CellSetter {
        /**
         * Lets the four date-cell setters run in one loop through method references. Each setter
         * gets the cell event, the row's key, the records keyed by certificate id and the date
         * format.
         */
        void set(PackageDataEvent event, Object pk, Map<Object, DynamicObject> records, SimpleDateFormat format);
    }

    @AfterEach
    void resetContext() {
        RequestContext.set(context);
    }

    /**
     * Extra field/value pairs come first and the employee pair is appended. A new employee and
     * global person are made on every call, so persons never share an employee.
     */
    private static DynamicObject person(String name, String number, Object... values) {
        List<Object> all = new ArrayList<>(Arrays.asList(values));
        all.addAll(Arrays.asList("employee", save("hrpi_employee", "name", name, "empnumber", number, "globalperson", save("hrpi_globalperson"))));
        return save("soefam_filpermanage", all.toArray());
    }

    /**
     * Each certificate gets a new type record named "Passport", so type ids differ even where the
     * names match.
     */
    private static DynamicObject cert(DynamicObject filPerson, Object... values) {
        List<Object> all = new ArrayList<>(Arrays.asList(values));
        all.addAll(Arrays.asList("filperson", filPerson, "employee", filPerson.get("employee"), "concerttype", save("soefam_concerttype", "name", "Passport")));
        return save("soefam_certificate", all.toArray());
    }

    /**
     * Selected keys are added in order, duplicates included. The current row is the first key, or
     * null when no key is given.
     */
    private static ListView list(String formId, Object... selected) {
        ListView view = new ListView(formId, new FormShowParameter());
        for (Object pk : selected) {
            view.getSelectedRows().add(new ListSelectedRow(pk));
        }
        view.setCurrentSelectedRowInfo(selected.length == 0 ? null : new ListSelectedRow(selected[0]));
        return view;
    }

    private static FormView form(String entity) {
        return new FormView(new FormDataModel(new DynamicObject(entity)));
    }

    /**
     * Builds change arguments for one field with one new value. The stub property answers only its
     * name and an ordinal of 0.
     */
    private static PropertyChangedArgs changed(String field, Object value) {
        IDataEntityProperty property = new IDataEntityProperty() {
            public String getName() {
                return field;
            }

            public int getOrdinal() {
                return 0;
            }
        };
        return new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(value)});
    }

    /**
     * Covers the certificate list: date and application cells, column pinning per form, the modal
     * lending form, and error prefixes. It also checks the employee numbers of the selection and
     * the application form opened for each bill type.
     */
    @Test
    void certificateListFillsCellsPinsColumnsOpensFormsAndPrefixesErrors() throws Exception {
        CertificateMgDomainService service = CertificateMgDomainService.init();
        // Pairs each application form type with the form that should open for a certificate whose
        // latest bill has that type.
        String[][] types = {{"A", "soefam_notgacapply"}, {"B", "soefam_proutbapply"}, {"C", "soefam_onbusabroad"}};
        long[] bills = new long[3];
        for (int i = 0; i < 3; i++) {
            bills[i] = save("soefam_faapplication", "applyformtype", types[i][0]).getLong("id");
        }
        // Only the first certificate has certificate info with a number, which later decides its
        // error prefix.
        DynamicObject first = cert(person("Li", "E1"), "certinfo", save("soefam_certinfo", "certnumber", "G123"), "recentfaid", bills[0]);
        long pk = first.getLong("id");
        long other = cert(person("Wang", "E2"), "recentfaid", bills[1]).getLong("id");
        long third = cert(person("Zhao", "E3"), "recentfaid", bills[2]).getLong("id");
        // The third certificate is left out of the filter, because it is used only in the
        // application-form loop.
        QFilter mine = new QFilter("certificate", "in", Arrays.asList(pk, other));
        String[][] pages = {{"soefam_certinreg", "storagedate"}, {"soefam_certlentoutreg", "lenddate"},
                {"soefam_certreturnreg", "returndate"}, {"soefam_certoutreg", "outdate"}};
        CellSetter[] setters = {service::setWareHousingDateData, service::setReceiveDateData, service::setReturnDataData, service::setOutBoundDateData};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < pages.length; i++) {
            // The register date for page i is 2024-0(i+1)-15, so i = 1 gives 2024-02-15. Only the
            // first certificate gets a date, so the second certificate's cell must stay null.
            save(pages[i][0], "certificate", first, pages[i][1], format.parse("2024-0" + (i + 1) + "-15"));
            // Records come back keyed by the certificate id named in the last argument, and the
            // setters look up a row's key in that map.
            Map<Object, DynamicObject> records = service.queryValidData(pages[i][0], mine, "certificate," + pages[i][1], "certificate.id");
            PackageDataEvent cell = new PackageDataEvent();
            PackageDataEvent empty = new PackageDataEvent();
            setters[i].set(cell, pk, records, format);
            setters[i].set(empty, other, records, format);
            assertEquals("2024-0" + (i + 1) + "-15", cell.getFormatValue(), pages[i][0]);
            assertNull(empty.getFormatValue(), pages[i][0]);
        }
        PackageDataEvent application = new PackageDataEvent();
        // The application cell goes from certificate key to type id 9 to name, so it shows
        // "Private".
        service.setForeignApplicationData(application, pk, Collections.singletonMap(pk, 9L), Collections.singletonMap(9L, "Private"));
        assertEquals("Private", application.getFormatValue());

        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs();
        for (String key : "filperson.employee.empnumber,filperson.filingstatus,filperson.employee.name,filperson.regdate,concerttype.name".split(",")) {
            args.addListColumn(new ListColumn(key));
        }
        // The same args are pinned twice. The first form pins the register date and the merged
        // type column but not the type name, and the second form also pins the type name and the
        // employee name.
        args.getMergeListColumns().add(new MergeListColumn("concerttype"));
        service.lockListField(args, list("soefam_certificatedidno"));
        assertTrue(args.getListColumn("filperson.regdate").isFixed() && args.getMergeListColumns().get(0).isFixed());
        assertFalse(args.getListColumn("concerttype.name").isFixed());
        service.lockListField(args, list("soefam_certificate"));
        assertTrue(args.getListColumn("concerttype.name").isFixed() && args.getListColumn("filperson.employee.name").isFixed());

        // Key pk is selected twice, and the employee-number query below collapses it to one entry.
        ListView view = list("soefam_certificate", pk, other, pk);
        // Opening the lending page should show it as a modal, with the id list and a refresh
        // callback.
        service.buildParameter(new FormShowParameter(), "soefam_certlentoutreg", view, null, Arrays.asList(pk));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("soefam_certlentoutreg", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(pk), shown.getCustomParam("idList"));
        assertEquals("CALLBACK_REFRESH", shown.getCloseCallBack().getActionId());

        OperationResult result = new OperationResult();
        result.getAllErrorOrValidateInfo().add(new OperateInfo(pk, "failed"));
        result.getAllErrorOrValidateInfo().add(new OperateInfo(other, "failed"));
        // Each error message gets a prefix per key. The prefix is the certificate number when
        // there is one ("G123"), otherwise the employee name and type name joined by a hyphen
        // ("Wang-Passport").
        service.updateOperationResult(result, new Object[] {pk, other});
        assertEquals("G123: failed", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("Wang-Passport: failed", result.getAllErrorOrValidateInfo().get(1).getMessage());

        assertEquals(Arrays.asList("E1", "E2"), new CertificateQueryService().getCertificateData(view));

        long[] certificates = {pk, other, third};
        // Each single-row list opens the form for its bill's type in view mode. The page id is the
        // list's page id followed by the bill id.
        for (int i = 0; i < 3; i++) {
            view = list("soefam_certificate", certificates[i]);
            service.showForeignApplicationForm(view);
            shown = view.getShownForms().get(0);
            assertEquals(types[i][1], shown.getFormId());
            assertEquals(OperationStatus.VIEW, shown.getStatus());
            assertEquals(view.getPageId() + bills[i], shown.getPageId());
        }
    }

    /**
     * Covers the registration form: OCR on the face image, validity from the expiry date, and the
     * filing panels picked by person type.
     */
    @Test
    void registrationFormSetsValidityAndPanelsButOcrStopsAtTheLicence() {
        DynamicObject type = save("soefam_concerttype", "name", "Passport", "tempnumber", "OPM-Passport");
        FormView view = form("soefam_certificateser");
        view.getPageCache().put("cache_concert_type_id", type.getString("id"));
        view.getModel().setValue("faceimage", "ocr/passport.jpg");
        CertificateMgDomainService service = CertificateMgDomainService.init();
        service.OCRIdentify(changed("faceimage", "ocr/passport.jpg"), view);
        // The licence for this template is off, so OCR stops there: no number is filled in, no
        // loading text appears and no error is shown.
        assertEquals(Boolean.FALSE, new CertificateserFormService().getOCRLicense("OPM-Passport"));
        assertNull(view.getModel().getValue("certnumberreg"));
        assertNull(view.getLoadingText());
        assertTrue(view.getNotifications("error").isEmpty());

        // An expiry date one day in the past makes the certificate not effective ("0").
        view.getModel().setValue("pervaldatereg", new Date(System.currentTimeMillis() - DAY));
        service.OCRIdentify(changed("pervaldatereg", null), view);
        assertEquals("0", view.getModel().getValue("effectivestatus"));

        // A person type with this name shows the special filing panel and hides the cadre panel.
        service.modifyRecPersonType(cert(person("Li", "E1", "recpersontype", save("soefam_recpersontype", "name", "特殊身份备案"))), view);
        assertEquals(Boolean.TRUE, view.getVisible("specialfiling"));
        assertEquals(Boolean.FALSE, view.getVisible("cadrefiling"));
    }

    /**
     * Validity is judged by whole days. Today's date counts as effective even though its time is
     * already behind the check, and no date leaves the status empty.
     */
    @Test
    void validityComparesDaysAndPanelsFollowThePersonType() {
        FormView view = form("soefam_certificateser");
        CertificateMgDomainService service = CertificateMgDomainService.init();
        Object[][] cases = {{new Date(), "1"}, {null, ""}};
        for (Object[] one : cases) {
            view.getModel().setValue("pervaldatereg", one[0]);
            service.OCRIdentify(changed("pervaldatereg", one[0]), view);
            assertEquals(one[1], view.getModel().getValue("effectivestatus"));
        }
        // This type name shows the cadre panel instead, and a person with no type hides it again.
        service.modifyRecPersonType(cert(person("Li", "E1", "recpersontype", save("soefam_recpersontype", "name", "领导干部备案"))), view);
        assertEquals(Boolean.FALSE, view.getVisible("specialfiling"));
        assertEquals(Boolean.TRUE, view.getVisible("cadrefiling"));
        service.modifyRecPersonType(cert(person("Li", "E1")), view);
        assertEquals(Boolean.FALSE, view.getVisible("cadrefiling"));
    }

    /**
     * Covers return registration: finding pending returns per certificate, saving a return onto
     * the matching one, and the licence check that cancels the save click.
     */
    @Test
    void returnRegistrationClosesTheMatchedPendingReturnAndTheLicenceCancelsTheClick() {
        // Sets user 77 so the saved return's modifier can be checked.
        RequestContext.set(new RequestContext(77L));
        DynamicObject certificate = cert(person("Li", "E1"));
        long pk = certificate.getLong("id");
        String reg = "soefam_certreturnreg";
        // Two pending returns (state "0") differ only by bill and modify time. The third record is
        // an earlier finished return marked latest.
        DynamicObject older = save(reg, "certificate", certificate, "faid", 11L, "registerstate", "0", "modifytime", new Date(1000L));
        DynamicObject newer = save(reg, "certificate", certificate, "faid", 12L, "registerstate", "0", "modifytime", new Date(2000L));
        DynamicObject history = save(reg, "certificate", certificate, "faid", 10L, "registerstate", "1", "latestrecord", "1");
        CertificateReturnDomainService service = new CertificateReturnDomainService();
        // The finished, latest-marked return is not counted. Among the pending ones, the newest
        // wins by modify time, 2000 over 1000.
        assertEquals(2, service.getFaidsByCertId(pk).length);
        assertEquals(newer.getLong("id"), service.getnewFaidsByCertId(Arrays.asList(pk)).get(pk).getLong("id"));

        FormView view = form(reg);
        DynamicObject row = view.getModel().getEntryEntity("entryentity").addNew();
        row.set("certificateentity", certificate);
        row.set("faid", 12L);
        row.set("returndate", new Date(5000L));
        row.set("remark", "back");
        List<DynamicObject> outCerts = new ArrayList<>();
        // The row's bill 12 picks the newer pending return. That return is marked finished and
        // latest and takes the row's date, remark and user 77. The older latest record loses its
        // mark, and the other pending return stays open.
        service.updateCertreturn(view.getModel().getEntryEntity("entryentity"), outCerts, Arrays.asList(pk), Arrays.asList(12L));
        DynamicObject returned = load(reg, newer.getPkValue());
        assertEquals("1", returned.getString("registerstate"));
        assertEquals("1", returned.getString("latestrecord"));
        assertEquals("back", returned.getString("remark"));
        assertEquals(new Date(5000L), returned.getDate("returndate"));
        assertEquals(77L, returned.getLong("modifier"));
        assertEquals("0", load(reg, history.getPkValue()).getString("latestrecord"));
        assertEquals("0", load(reg, older.getPkValue()).getString("registerstate"));
        // The certificate is handed back to the caller through the list passed in.
        assertEquals(pk, outCerts.get(0).getLong("id"));

        BeforeClickEvent click = new BeforeClickEvent(view);
        // With no licence, the click is cancelled and one error is shown.
        service.checkEffectLicense(view, click);
        assertTrue(click.isCancel());
        assertEquals(1, view.getNotifications("error").size());
    }

    /**
     * Covers replacement registration: showing the current row's certificate, loading the listed
     * certificates, and saving the replacement date and remark.
     */
    @Test
    void replacementRegistrationShowsTheRowLoadsTheListedCertificatesAndSavesTheReg() {
        // The cadre files give sort numbers 2 and 1, so the certificate listed later sorts first.
        DynamicObject late = cert(person("Li", "E1", "cadrefile", save("soebs_cadrefile", "rulesortnum", 2)));
        DynamicObject early = cert(person("Wang", "E2", "cadrefile", save("soebs_cadrefile", "rulesortnum", 1)));
        FormShowParameter opened = new FormShowParameter();
        opened.setCustomParam("idList", Arrays.<Object>asList(late.getLong("id"), early.getLong("id")));
        FormView view = new FormView(new FormDataModel(new DynamicObject("soefam_certreplacereg")), opened);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        rows.addNew().set("certificateentity", late);
        DynamicObject row = rows.addNew();
        row.set("certificateentity", early);
        row.set("newcertnumber", "N2");
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("entryentity", 1);

        CertificateRepRegDomainService service = CertificateRepRegDomainService.init();
        // The current row is index 1, so the form opens on the early certificate with that row's
        // new number.
        service.showCertificateInfo(view, null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("soefam_certificateser", shown.getFormId());
        assertEquals("CLOSE_CERTIFICATESER_PAGE", shown.getCloseCallBack().getActionId());
        assertEquals("N2", shown.getCustomParam("certnumber"));
        assertEquals(early.getLong("id"), shown.getCustomParam("id"));

        // Certificates come back ordered by the cadre file's sort number, not by the order of the
        // id list.
        DynamicObject[] certificates = service.getCertificateArray(view);
        assertEquals(early.getLong("id"), certificates[0].getLong("id"));
        assertEquals(late.getLong("id"), certificates[1].getLong("id"));

        DynamicObject reg = save("soefam_certreplacereg", "certificate", early);
        service.updateReplaceReg(reg.getPkValue(), new Date(3000L), "lost");
        assertEquals(new Date(3000L), load("soefam_certreplacereg", reg.getPkValue()).getDate("replacedate"));
        assertEquals("lost", load("soefam_certreplacereg", reg.getPkValue()).getString("remark"));
    }

    /**
     * Removing a key from the parent's JSON sends the parent one update. A key that is not present
     * changes nothing and sends no update.
     */
    @Test
    void loadingCounterRemovesOnlyAPendingKeyFromTheParentPage() {
        FormView parent = form("soefam_certificate");
        parent.getModel().setValue("jsonstr", "{\"a\":1,\"b\":2}");
        FormView child = form("soefam_certificateser");
        child.setParentView(parent);
        CertificateForRegDomainService service = new CertificateForRegDomainService();
        service.remove(child, "a");
        service.remove(child, "x");
        assertEquals("{\"b\":2}", service.getJsonStr(child));
        assertEquals(Collections.singletonList(parent), child.getFormActionsSent());
    }

    /**
     * Covers the certificate picker and form. The picker's filter keeps only certificates that are
     * in a permitted org or one of its children and that match the user's data rule.
     */
    @Test
    void certificateFormsAndPickerKeepToThePermittedOrgsAndDataRule() {
        // A fresh user id keeps permissions saved by other tests from applying.
        long user = EntityStore.nextId();
        RequestContext.set(new RequestContext(user));
        DynamicObject org = save("haos_adminorghr", "name", "HQ");
        DynamicObject branch = save("haos_adminorghr", "name", "Branch", "parent", org);
        save("perm_userorgperm", "user", user, "org", org);
        save("perm_userdataperm", "user", user, "entity", "soefam_certificate", "property", "managestatus", "value", "A");
        // Of the three certificates, only the first is in a permitted org (Branch, under HQ) with
        // managestatus "A". The second fails the data rule and the third fails the org check.
        long allowed = cert(person("Li", "E1"), "org", branch, "managestatus", "A").getLong("id");
        long lent = cert(person("Li", "E1"), "org", branch, "managestatus", "C").getLong("id");
        long elsewhere = cert(person("Li", "E1"), "org", save("haos_adminorghr", "name", "Other"), "managestatus", "A").getLong("id");

        CertificateserFormService service = new CertificateserFormService();
        CloseCallBack callBack = new CloseCallBack(null, "pick");
        ListShowParameter picker = service.getCertificateListShowParameter(callBack, "Pick", new QFilter("id", "in", Arrays.asList(allowed, lent, elsewhere)));
        assertEquals("soefam_listf7_noselected", picker.getFormId());
        // Querying with the picker's own filter shows which rows the picker would list.
        DynamicObject[] shown = new HRBaseServiceHelper("soefam_certificate").query(null, picker.getListFilterParameter().getFilter().toArray());
        assertEquals(1, shown.length);
        assertEquals(allowed, shown[0].getLong("id"));

        // The form opens the chosen certificate and passes the save flag through as a custom
        // parameter.
        BaseShowParameter form = service.getFormShowParameter(callBack, allowed, "save");
        assertEquals("soefam_certificateser", form.getFormId());
        assertEquals(allowed, form.getPkId());
        assertEquals("save", form.getCustomParam("saveOrConFlag"));
    }
}
