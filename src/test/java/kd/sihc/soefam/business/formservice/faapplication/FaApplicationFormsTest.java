/*
 * Checks the static handlers of FAApplicationService and the form services for private, business
 * and other application forms, run against in-memory FormViews. Person builds an employee with an
 * org, a position, contact, region and an effective filing. The small helpers build views and
 * entry rows and read back values, visibility and shown forms. login replaces the current user,
 * and the @AfterEach restores the context captured when the instance was made.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import static kd.sihc.soefam.business.formservice.faapplication.FAApplicationService.*;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;

class FaApplicationFormsTest {
    /**
     * A fixed instant, so the card test can format the expected remark text from it.
     */
    private static final Date WHEN = new Date(1700000000000L);
    private final ForApplyFormService forApply = new ForApplyFormService();
    private final OnBusAbroadFormService onBus = new OnBusAbroadFormService();
    private final OnBusHandInsService handling = new OnBusHandInsService();
    private final RequestContext context = RequestContext.get();

    /** An employee of a fresh org (HR unit bu) with a primary position, contact, region and filing. */
    static final class Person {
        final DynamicObject bu = save("haos_adminorghr");
        final DynamicObject org = save("haos_adminorghr", "parent", bu, "hrbu", bu);
        final DynamicObject type = save("soefam_recpersontype");
        final DynamicObject employee;
        final DynamicObject filing;

        Person(String name, long user) {
            DynamicObject job = save("hrpi_assignment");
            DynamicObject person = save("hrpi_globalperson");
            employee = save("hrpi_employee", "name", name, "empnumber", "N1", "globalperson", person, "assignment", job,
                "user", user, "isprimary", "1");
            save("hrpi_empposorgrel", "employee", employee, "assignment", job, "isprimary", "1", "adminorg", org,
                "company", bu, "position", save("hbpm_positionhr"), "job", save("hbjm_jobhr"));
            save("hrpi_percontact", "employee", employee, "phone", "13812345678");
            save("hrpi_perregion", "employee", employee, "nativeplace", new LocaleString("Hangzhou"));
            filing = save("soefam_filpermanage", "employee", employee, "globalperson", person, "effstatus", "1",
                "recpersontype", type);
        }
    }

    @AfterEach
    void restoreContext() {
        RequestContext.set(context);
    }

    /** A new user, made the current one. */
    private static long login() {
        long user = id(save("bos_user"));
        RequestContext.set(new RequestContext(user));
        return user;
    }

    private static long id(Object record) {
        return ((DynamicObject) record).getLong("id");
    }

    private static DynamicObject row(DynamicObject owner, String entry, Object... values) {
        // With a null entry the pairs are set on owner itself; otherwise a new row is appended to
        // that entry and filled. Pairs run name, value, as in ("applylend", "1").
        DynamicObject row = entry == null ? owner : owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    private static FormView view(String entity, Object... values) {
        return new FormView(new FormDataModel(row(new DynamicObject(entity), null, values)));
    }

    private static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    private static FormShowParameter last(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The values at the paths, or at one path through each row of an entry. */
    private static List<Object> values(DynamicObject record, String... paths) {
        // With one path such as "famaterialentity.famaterialtpl.id", it splits at the first dot
        // and reads "famaterialtpl.id" from every row of famaterialentity. With several paths it
        // reads each from the record.
        Stream<Object> found = paths.length == 1 ? record.getDynamicObjectCollection(paths[0].split("\\.")[0]).stream()
            .map(row -> row.get(paths[0].substring(paths[0].indexOf('.') + 1))) : Stream.of(paths).map(record::get);
        return found.collect(Collectors.toList());
    }

    private static List<Object> shown(FormView view, String param) {
        // A null param gives the form id of each shown form; otherwise it gives that custom param.
        return view.getShownForms().stream().map(form -> param == null ? form.getFormId() : form.getCustomParam(param))
            .collect(Collectors.toList());
    }

    /**
     * visible is a Boolean so null can be asserted for controls whose visibility was never set.
     */
    private static void visible(FormView view, Boolean visible, String... keys) {
        for (String key : keys) {
            assertEquals(visible, view.getVisible(key), key);
        }
    }

    private static long registered(String entity, String manageStatus, String state) {
        // Builds an application bill plus a registration of the given entity and registerstate,
        // linked to a certificate with stockstatus D and the given managestatus. Returns the bill
        // id.
        long billId = id(save("soefam_faapplication"));
        save(entity, "faid", billId, "registerstate", state, "certificate",
            save("soefam_certificate", "stockstatus", "D", "managestatus", manageStatus));
        return billId;
    }

    private static DynamicObject template(DynamicObject org, String types, String must, long time) {
        // A current, enabled, audited material template of org. assapply lists the application
        // types separated by commas, and ismustupload is the must-upload flag.
        return save("soefam_famaterialtpl", "iscurrentversion", "1", "datastatus", "1", "status", "C", "enable", "1",
            "createorg", org, "assapply", types, "ismustupload", must, "modifytime", new Date(time));
    }

    private FormView card(FormView sight, int index) {
        FormShowParameter shown = sight.getShownForms().get(index);
        // Opens the index-th form shown from sight as a child view, then fills it with
        // initCardContent.
        FormView card = new FormView(new FormDataModel(new DynamicObject(shown.getFormId())), shown);
        card.setParentView(sight);
        handling.initCardContent(card);
        return card;
    }

    @Test
    void opensEachTypeOnItsForm() {
        // Application types A, B and C each open their own form in VIEW status.
        for (String[] form : new String[][] {{"A", "soefam_notgacapply"}, {"B", "soefam_proutbapply"}, {"C", "soefam_onbusabroad"}}) {
            long billId = id(save("soefam_faapplication", "applyformtype", form[0]));
            BillShowParameter parameter = getBillShowParameter(billId);
            assertEquals(Arrays.asList(form[1], billId, BillOperationStatus.VIEW),
                Arrays.asList(parameter.getFormId(), parameter.getPkId(), parameter.getBillStatus()));
        }
    }

    @Test
    void pickedEmployeeFillsTheApplicant() {
        Person p = new Person("Li", 0L);
        FormView view = view("soefam_proutbapply", "gotocountry", "JP", "idno", "X1");
        row(data(view), "vispersonentity");
        AttachmentPanel panel = view.getControl("attachmentpanel");
        panel.addAttachment(new HashMap<>());
        // clearFieldValue for type B empties gotocountry and the attachments but keeps idno, as
        // the assertions below show.
        clearFieldValue(view, "B");
        personInfoAssignment(p.employee, view);
        setContactInfo(view, p.employee);
        personBaseInfoAssignment(view, p.employee);
        assertEquals(Arrays.asList(null, "X1", "Li", "N1", "Hangzhou", "13812345678"),
            values(data(view), "gotocountry", "idno", "recipient", "number", "nativeplace", "telephone"));
        assertTrue(panel.getAttachmentData().isEmpty());
        // The filing, its person type in the visiting entry and admorg from the position relation
        // are filled as well.
        assertEquals(Arrays.asList(id(p.filing), id(p.type), id(p.org)), Arrays.asList(id(data(view).get("filpermanage")),
            data(view).getLong("vispersonentity.visrecpersontype.id"), data(view).getLong("admorg.id")));
        personInfoAssignment(save("hrpi_employee"), view);
        // Picking an employee without a filing clears filpermanage.
        assertNull(data(view).get("filpermanage"));
    }

    @Test
    void materialsFollowTheOrgTemplatesOfTheType() throws Exception {
        Person p = new Person("Han", 0L);
        // For type B both the org's A,B template and the business unit's B template are picked up.
        // The org's newer template for A only is left out.
        DynamicObject must = template(p.org, "A,B", "1", 2000L);
        DynamicObject optional = template(p.bu, "B", "0", 1000L);
        template(p.org, "A", "1", 3000L);
        DynamicObject file = save("bos_attachment", "formid", "soefam_famaterialtpl", "interid", id(must),
            "attachmentpanel", "materialattachment", "name", "f.doc", "path", "/tpl/f.doc");
        FormView view = view("soefam_proutbapply", "org", p.org);
        faMaterialAssignment(view, "B");
        // Running twice still gives two rows, so assignment replaces the entry rather than
        // appending to it.
        faMaterialAssignment(view, "B");
        assertEquals(Arrays.asList(id(must), id(optional)), values(data(view), "famaterialentity.famaterialtpl.id"));
        visible(view, true, "famaterialentityflex");
        data(view).set("famaterialentity", null);
        row(data(view), "famaterialentity", "famaterialtpl", must);
        // faMaterialDownload fills the download column with the template attachment's name.
        faMaterialDownload(view);
        assertEquals(Arrays.asList("f.doc"), values(data(view), "famaterialentity.materialdownload"));
        downFAMaterial(new CellClickEvent(view, "materialdownload"), view);
        assertEquals("/tpl/f.doc", getPathfromDownloadUrl(view.getDownloads().get(0)));
        new HRBaseServiceHelper("bos_attachment").delete(new Object[] {id(file)});
        downFAMaterial(new CellClickEvent(view, "materialdownload"), view);
        // Once the attachment is deleted, downloading it gives an error instead.
        assertEquals("数据已不存在，请刷新页面。", view.getNotifications("error").get(0));

        FormView mobile = view("soefam_proutbapply_self", "org", p.bu);
        faMaterialAssignmentMob(mobile, "B");
        // The mobile form on bu gets only bu's template and hides the material panel.
        assertEquals(Arrays.asList(id(optional)), values(data(mobile), "famaterialentity.famaterialtpl.id"));
        visible(mobile, false, "famaterialentityflex");
    }

    @Test
    void insightTabFollowsEachFormsRegistrationRule() {
        Person p = new Person("Wang", 0L);
        long billId = registered("soefam_certlentoutreg", "C", "1");
        // The certificate is lent out (managestatus C, state 1) and there is no workflow, so the
        // insight tab shows and is selected while approval and the flow chart are hidden.
        FormView view = view("soefam_proutbapply", "id", billId, "billstatus", "C", "isexistsworkflow", false,
            "filpermanage", p.filing);
        setTabVisible(view);
        visible(view, true, "insighttab", "otherflex");
        visible(view, false, "approvaltab", "bar_viewflowchart");
        assertEquals("insighttab", ((Tab) view.getControl("tabap")).getCurrentTab());
        tabSelectedHandle(new TabSelectEvent(view, "insighttab"), view);
        // Selecting the tab opens soefam_handleinsight for the bill.
        assertEquals(Arrays.asList("soefam_handleinsight", billId), Arrays.asList(last(view).getFormId(), last(view).getCustomParam("id")));

        long waitingReturn = registered("soefam_certreturnreg", "A", "0");
        data(view).set("id", waitingReturn);
        setTabVisible(view);
        // A return registration with managestatus A and state 0 hides the insight tab.
        visible(view, false, "insighttab", "otherflex");
        FormView onBusView = view("soefam_onbusabroad", "id", waitingReturn, "billstatus", "C", "isexistsworkflow", true);
        row(data(onBusView), "vispersonentity", "visfilpermanage", p.filing);
        setOnBusTabVisible(onBusView);
        // With a workflow, the business form shows approval, insight and the flow chart, hides
        // submit-effect, and opens soefam_onbusinslayout.
        visible(onBusView, true, "approvaltab", "insighttab", "bar_viewflowchart");
        visible(onBusView, false, "bar_submiteffect");
        assertEquals("soefam_onbusinslayout", last(onBusView).getFormId());
    }

    @Test
    void operationsAndClicksOpenTheirForms() {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        FormView view = view("soefam_proutbapply", "id", 7L, "processstatus", "C", "applyformtype", "B");
        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        afterDoOperationFormHandle(new AfterDoOperationEventArgs("donothing_termination", ok), view, plugin);
        // Termination while processstatus is C opens a form with callback terProcess. With D it
        // posts a tip instead. Three operations are invoked over the three calls.
        assertEquals("terProcess", last(view).getCloseCallBack().getActionId());
        view.getModel().setValue("processstatus", "D");
        afterDoOperationFormHandle(new AfterDoOperationEventArgs("donothing_termination", ok), view, plugin);
        assertEquals(1, view.getNotifications("tip").size());
        afterDoOperationFormHandle(new AfterDoOperationEventArgs("donothing_viewflowchart", ok), view, plugin);
        assertEquals(3, view.getInvokedOperations().size());
        clickHandle(new EventObject(new Control("viewinstruction")), view);
        assertEquals(Arrays.asList("soefam_terfaprocess", "soefam_instruction"), shown(view, null));
        // Clicking viewinstruction opens soefam_instruction with the bill's applyformtype.
        assertEquals("B", last(view).getCustomParam("applyformtype"));
    }

    @Test
    void selfServicePresetsFiltersAndGuards() {
        long user = login();
        Person p = new Person("Self", user);
        FormView view = view("soefam_proutbapply_self");
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        selfBeforeBindDataHandle(view, "soefam_proutbapply_self");
        // A new self-service form takes org from the person's HR unit and employee from the
        // current user, and gets a PROUTBAPPLY_SELF number. The desktop form gets no employee.
        assertEquals(Arrays.asList(id(p.bu), id(p.employee)), Arrays.asList(id(data(view).get("org")), id(data(view).get("employee"))));
        assertTrue(data(view).getString("billno").startsWith("PROUTBAPPLY_SELF"));
        FormView desktop = view("soefam_proutbapply");
        selfBeforeBindDataHandle(desktop, "soefam_proutbapply");
        assertNull(data(desktop).get("employee"));

        DynamicObject own = save("soefam_faapplication", "employee", p.employee);
        DynamicObject other = save("soefam_faapplication", "employee", new Person("Other", 0L).employee, "billstatus", "A");
        SetFilterEvent event = new SetFilterEvent();
        selfSetFilterHandle(event);
        DynamicObject[] listed = new HRBaseServiceHelper("soefam_faapplication").query(event.getCustomQFilters().toArray(new QFilter[0]));
        // The self-service filter lists only the current user's applications.
        assertEquals(Arrays.asList(id(own)), Stream.of(listed).map(b -> id(b)).collect(Collectors.toList()));
        ListView list = new ListView("soefam_proutbapply_self", new FormShowParameter());
        list.setCurrentSelectedRowInfo(new ListSelectedRow(id(other)));
        HyperLinkClickArgs click = new HyperLinkClickArgs();
        isCanBeViewed(click, list);
        // Opening another person's application from the list is cancelled.
        assertTrue(click.isCancel());
        data(view).set("id", id(own));
        showMobPersonInfoPage(view);
        assertEquals("soefam_personinfo_m", last(view).getFormId());
    }

    @Test
    void duplicateBillNumberIsReplaced() {
        String number = "DUP" + System.nanoTime();
        long stored = id(save("soefam_faapplication", "billno", number));
        FormView copy = view("soefam_proutbapply_self", "id", 0L, "billno", number);
        prSelfBeforeDoOperationFormHandle(new BeforeDoOperationEventArgs(new FormOperate("save")), copy);
        // Saving a new bill (id 0) whose number already exists renumbers it.
        assertTrue(data(copy).getString("billno").startsWith("PROUTBAPPLY"));
        BeforeDoOperationEventArgs submit = new BeforeDoOperationEventArgs(new FormOperate("submit"));
        FormView itself = view("soefam_notgacapply_self", "id", stored, "billno", number);
        notGacSelfBeforeDoOperationFormHandle(submit, itself);
        // Submitting the stored bill under its own number keeps that number. Once its id is 0 the
        // same number is replaced.
        assertEquals(number, data(itself).get("billno"));
        data(itself).set("id", 0L);
        notGacSelfBeforeDoOperationFormHandle(submit, itself);
        assertTrue(data(itself).getString("billno").startsWith("NOTGACAPPLY"));
    }

    @Test
    void lendCardFollowsCheckedLendRows() {
        DynamicObject passport = save("soefam_concerttype");
        FormView view = view("soefam_proutbapply", "businesstype", "1");
        // Three rows: a checked lend row with the passport, an unchecked lend row, and a checked
        // non-lend row with the passport.
        DynamicObject lend = row(data(view), "visaprocessentity", "applylend", "1", "ischecked", true, "certtype", passport);
        DynamicObject unchecked = row(data(view), "visaprocessentity", "applylend", "1", "ischecked", false);
        row(data(view), "visaprocessentity", "applylend", "0", "ischecked", true, "certtype", passport);
        setIsLendCard(view);
        setMulConcertType(view);
        assertEquals("1", data(view).get("lendcard"));
        // lendcard becomes "1" and concerttype ends up holding the passport once.
        assertEquals(Arrays.asList(passport.get("id")), values(data(view), "concerttype.fbasedataid_id"));
        setEntryNotChanged(data(view), "visaprocessentity");
        assertFalse(lend.getDataEntityState().isBizChanged(2));
        lend.set("applylend", "0");
        unchecked.set("applylend", "0");
        setIsLendCard(view);
        setMulConcertType(view);
        // With no lend rows left, lendcard is "0" and concerttype is empty.
        assertEquals(Arrays.asList("0", 0), Arrays.asList(data(view).get("lendcard"), data(view).getDynamicObjectCollection("concerttype").size()));
        view.getModel().setValue("businesstype", "0");
        setMulConcertType(view);
        // Switching businesstype to "0" empties the visa entry.
        assertTrue(data(view).getDynamicObjectCollection("visaprocessentity").isEmpty());
    }

    @Test
    void privateFormsCheckPermissionAndFields() {
        long user = login();
        PreOpenFormEventArgs denied = new PreOpenFormEventArgs(new FormShowParameter());
        forApply.queryPermission(denied, "soefam_proutbapply_self", "Exit");
        save("perm_userfuncperm", "user", user, "app", "hssc", "entity", "soefam_proutbapply_self", "permitem", "47150e89000000ac");
        PreOpenFormEventArgs granted = new PreOpenFormEventArgs(new FormShowParameter());
        forApply.queryPermission(granted, "soefam_proutbapply_self", "Exit");
        // Without a function permission the opening is cancelled with a message naming "Exit".
        // After the perm_userfuncperm row is saved for this entity it is not cancelled.
        assertEquals("无“Exit”的“查询”权限，请联系管理员。", denied.getCancelMessage());
        assertFalse(granted.isCancel());

        Person p = new Person("Id", 0L);
        save("hrpi_percre", "employee", p.employee, "credentialstype", 1010L, "number", "110101199003071233");
        FormView view = view("soefam_proutbapply", "businesstype", "1", "filpermanage", p.filing, "employee", p.employee,
            "certrecmethod", "2");
        DynamicObject lend = row(data(view), "visaprocessentity", "applylend", "1", "ischecked", true);
        forApply.setBusFieldVisData(view);
        // businesstype 1 with a checked lend row and certrecmethod 2 shows the ID, receive-method
        // and sub-recipient panels. Unchecking the row hides the last two.
        visible(view, true, "idnoflex", "certrecmethodflex", "subrecipientflex");
        visible(view, false, "concerttypeflex", "posdelflex");
        lend.set("ischecked", false);
        forApply.setBusFieldVisData(view);
        visible(view, false, "certrecmethodflex", "subrecipientflex");
        forApply.dealIdNo(view);
        // dealIdNo copies the stored credential number into idno, which validNumber accepts. A
        // number differing only in its last digit gives one error.
        forApply.validNumber(view, data(view).getString("idno"));
        assertTrue(view.getNotifications("error").isEmpty());
        forApply.validNumber(view, "110101199003071234");
        assertEquals(1, view.getNotifications("error").size());
    }

    @Test
    void materialCardsAndVisaRows() {
        FormView view = view("soefam_proutbapply_self");
        CardEntry cards = new CardEntry("famaterialentity");
        view.addControl(cards);
        for (String must : new String[] {"0", "1", "1"}) {
            row(data(view), "famaterialentity", "famaterialtpl", save("soefam_famaterialtpl", "ismustupload", must));
        }
        forApply.setFaMaterialVis(view);
        // The optional template row hides its attachment field and the first must row hides its
        // line panel. The second must row and the outer panel are not touched, so they stay null.
        assertEquals(Arrays.asList(false, false, null), Arrays.asList(cards.getChildVisible(0, "famaterialatt"),
            cards.getChildVisible(1, "cardentrylineflex"), cards.getChildVisible(2, "cardentrylineflex")));
        visible(view, null, "famaterialentityflex");

        DynamicObject visa = save("soefam_concerttype", "enable", "1", "status", "C", "controlclassify", "1",
            "credentialstype", save("hbss_credentialstype", "orinumber", "1020_S"));
        forApply.dealVisaEntity(view);
        // One enabled, audited, controlled certificate type with this credential type gets three
        // visa rows, with matter types 1, 2 and 5.
        assertEquals(Arrays.asList("1", "2", "5"), data(view).getDynamicObjectCollection("visaprocessentity").stream()
            .filter(r -> r.getLong("certtype.id") == id(visa)).map(r -> r.get("certpromattertype")).collect(Collectors.toList()));
    }

    @Test
    void businessFormFillsPersonsAndPanels() {
        Person a = new Person("Chen", 0L);
        Person b = new Person("Lin", 0L);
        FormView view = view("soefam_onbusabroad");
        DynamicObject bill = data(view);
        DynamicObject noPost = save("hrpi_employee", "name", "Wu", "assignment", save("hrpi_assignment"));
        onBus.setInSysPersonEntity(Arrays.asList(id(a.employee), id(b.employee), id(noPost)), view);
        // The employee without a position relation still gets a row, but with no filing and no
        // org.
        assertEquals(Arrays.asList(id(a.filing), id(b.filing), null), values(bill, "vispersonentity.visfilpermanage.id"));
        assertEquals(Arrays.asList(id(a.org), id(b.org), null), values(bill, "vispersonentity.inorg.id"));
        // the form opens on its first tab page, the in-system persons
        ((Tab) view.getControl("tabap")).selectTab("intabpage");
        // With the in-system tab selected, in-tab and its delete button show while the out-tab and
        // its delete button are hidden.
        onBus.setAccPerFlexVis(view);
        visible(view, true, "intabpage", "sysindel");
        visible(view, false, "outtabpage", "sysoutdel");
        // The employee picker filter rejects an employee who is already on the bill.
        assertFalse(onBus.getEmployeeShowParam(bill, null).getListFilterParameter().getFilter().test(a.employee));
        BillShowParameter title = new BillShowParameter();
        onBus.setBillTitle(title, id(save("soefam_faapplication", "groupname", "Trade")));
        // The caption is the fixed title joined by "-" to the bill's groupname.
        assertEquals("因公出国（境）申请-Trade", title.getCaption());
    }

    @Test
    void procedureCardsShowLendOutAndReturnStates() {
        Person[] people = {new Person("Ann", 0L), new Person("Bob", 0L), new Person("Cai", 0L)};
        DynamicObject passport = save("soefam_concerttype", "name", "Passport", "credentialstype", save("hbss_credentialstype", "number", "1"));
        DynamicObject permit = save("soefam_concerttype", "name", "Permit", "credentialstype", save("hbss_credentialstype", "number", "2"));
        DynamicObject bill = new DynamicObject("soefam_onbusabroad");
        row(bill, "concerttype", "fbasedataid", permit);
        row(bill, "concerttype", "fbasedataid", passport);
        for (Person person : people) {
            row(bill, "vispersonentity", "visemployee", person.employee, "visfilpermanage", person.filing);
        }
        long billId = id(new HRBaseServiceHelper("soefam_onbusabroad").saveOne(bill));
        // Each row is {entity, person index, managestatus, registerstate}. Lend-outs are Ann B/0,
        // Bob C/1 and Cai A/0, and returns are Bob C/1 and Ann B/2. All use the passport.
        Object[][] registrations = {{"soefam_certlentoutreg", 0, "B", "0"}, {"soefam_certlentoutreg", 1, "C", "1"},
            {"soefam_certlentoutreg", 2, "A", "0"}, {"soefam_certreturnreg", 1, "C", "1"}, {"soefam_certreturnreg", 0, "B", "2"}};
        for (Object[] reg : registrations) {
            save((String) reg[0], "faid", billId, "registerstate", reg[3], "modifytime", WHEN, "certificate", save("soefam_certificate",
                "concerttype", passport, "filperson", people[(Integer) reg[1]].filing, "managestatus", reg[2]));
        }
        FormView layout = view("soefam_onbusinslayout");
        handling.showOnBusInsSightForm(billId, layout);
        // The layout shows two sight forms, showType "0" and "1".
        assertEquals(Arrays.asList("0", "1"), shown(layout, "showType"));
        FormView sight = view("soefam_onbusinsight");
        handling.showOnBusInsCarForm("0", billId, sight);
        // One card per certificate type: Passport comes before Permit although Permit was added to
        // the bill first.
        assertEquals(Arrays.asList("Passport", "Permit"), shown(sight, "name"));

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(WHEN);
        FormView lendCard = card(sight, 0);
        // The lend card lists Ann as waiting and Bob as lent at WHEN; Cai, with managestatus A, is
        // left out, and lab_several reads 1.
        assertEquals(Arrays.asList("Ann", "Bob"), values(data(lendCard), "entryentity.text_certname"));
        assertEquals(Arrays.asList("证照待领取", "证照于 " + time + " 借出。"), values(data(lendCard), "entryentity.text_remark"));
        assertEquals("1", ((Label) lendCard.getControl("lab_several")).getText());
        visible(lendCard, false, "lab_complete");
        visible(sight, true, "panel_content");
        // The Permit card has no registrations and closes itself.
        assertTrue(card(sight, 1).isClosed());
        FormView returnSight = view("soefam_onbusinsight");
        handling.showOnBusInsCarForm("1", billId, returnSight);
        FormView returnCard = card(returnSight, 0);
        // Only Bob's return, with state 1, is shown; Ann's, with state 2, is not.
        assertEquals(Arrays.asList("证照于 " + time + " 归还。"), values(data(returnCard), "entryentity.text_remark"));
        visible(returnCard, false, "lab_several", "lab_desc");
    }
}
