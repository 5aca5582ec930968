/*
 * Checks the filing-person list actions. addEmpPerOperate adds employees to the pending-entry
 * list, addFilingPerOperate moves filings to the pending-exit list, and checkEffectLicense is the
 * check before audit. It also checks the pickers and batch-row filling. Records are built with
 * FilPersonFixture helpers and read back through FILING. Results are read from the shared view: a
 * batch of several ids shows a result form, while a single id posts notifications.
 */
package kd.sihc.soefam.business.formservice;

import static kd.sihc.soefam.business.application.service.filingsperson.FilPersonFixture.*;
import static kd.sihc.soefam.testsupport.Records.load;
import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FilPersonListFormServiceTest {
    /**
     * Filings live in soefam_filingperbase. filingsOf counts them per employee to prove a refused
     * employee got no new one.
     */
    private static final HRBaseServiceHelper FILING = new HRBaseServiceHelper("soefam_filingperbase");
    private final FilPersonListFormService service = new FilPersonListFormService();
    private final FormView view = new FormView(new FormDataModel(new DynamicObject("soefam_filperlist")));

    private static DynamicObject[] filingsOf(DynamicObject employee) {
        return FILING.query(null, new QFilter("employee", "=", employee.getLong("id")).toArray());
    }

    private static String listType(DynamicObject filing) {
        // Reloads from storage so the assertion sees what the service saved, not the object in
        // memory.
        return load("soefam_filingperbase", filing.getPkValue()).getString("listtype");
    }

    private static Map<Long, Map<Long, Long>> typeAndOrg(List<Long> employeeIds, DynamicObject type, DynamicObject manageOrg) {
        // Each employee id maps to a single type id mapped to a manage org id, which is the shape
        // addEmpPerOperate takes.
        Map<Long, Map<Long, Long>> map = new HashMap<>();
        employeeIds.forEach(id -> map.put(id, Collections.singletonMap(type.getLong("id"), manageOrg.getLong("id"))));
        return map;
    }

    @Test
    void addEmployeesSavesTheNewOneAsPendingEntryAndListsTheEffectiveOnes() {
        DynamicObject bu = save("haos_adminorghr", "name", "BU");
        DynamicObject dept = org("Dept", bu);
        DynamicObject manageOrg = save("haos_adminorghr", "name", "FA office");
        DynamicObject type = save("soefam_recpersontype", "name", "Important");
        DynamicObject anna = employee("Anna");
        DynamicObject ben = employee("Ben");
        DynamicObject cleo = employee("Cleo");
        // Anna and Ben already have effective filings. Cleo has none, but has a primary position
        // relation and a cadre file the new filing should pick up.
        filing(anna, "1", "0", "A");
        filing(ben, "1", "2", "B");
        DynamicObject relation = primary(cleo, dept);
        DynamicObject cadre = save("soebs_cadrefile", "employee", cleo, "businessstatus", "1");
        List<Long> employeeIds = ids(anna, ben, cleo);

        // Three ids in one call, so the outcome is reported in a result form: 3 in total, 1 added,
        // 2 failed, with one message per failure.
        service.addEmpPerOperate(view, new ArrayList<>(employeeIds), typeAndOrg(employeeIds, type, manageOrg));

        assertEquals(1, filingsOf(anna).length);
        assertEquals(1, filingsOf(ben).length);
        DynamicObject added = filingsOf(cleo)[0];
        // The new filing is pending entry with entrymethod "1". It takes org from the department's
        // hrbu, and iscadre is 1 because a cadre file exists.
        assertEquals("1", added.getString("listtype"));
        assertEquals("1", added.getString("entrymethod"));
        assertEquals(cleo.getString("empnumber"), added.getString("number"));
        assertEquals(relation.getLong("id"), added.getLong("empposorgrel"));
        assertEquals(dept.getLong("id"), added.getLong("admorg"));
        assertEquals(bu.getLong("id"), added.getLong("org"));
        assertEquals(cadre.getLong("id"), added.getLong("cadrefile"));
        assertEquals(1, added.getInt("iscadre"));
        assertEquals(type.getLong("id"), added.getLong("recpersontype"));
        assertEquals(manageOrg.getLong("id"), added.getLong("primanageorg"));
        // The manage org is also placed in the manageorg multi-select.
        assertTrue(added.resolve("manageorg.fbasedataid.id", false).contains(manageOrg.getLong("id")));
        FormShowParameter result = view.getShownForms().get(0);
        assertEquals("共3条单据，添加成功1条，失败2条。", result.getCustomParam("title"));
        assertEquals(Arrays.asList("Anna是已生效的备案人员，无需添加。", "Ben是已生效的备案人员，无需添加。"),
            result.getCustomParam("errorMsg"));
    }

    @Test
    void addOneEmployeeRefusesEffectiveAndPendingEntryButTakesAnExitedOne() {
        DynamicObject type = save("soefam_recpersontype", "name", "Special");
        DynamicObject manageOrg = save("haos_adminorghr", "name", "FA office");
        DynamicObject anna = employee("Anna");
        DynamicObject dan = employee("Dan");
        DynamicObject eve = employee("Eve");
        filing(anna, "1", "0", "A");
        filing(dan, null, "1", null);
        filing(eve, "0", null, null);
        Map<Long, Map<Long, Long>> types = typeAndOrg(ids(anna, dan, eve), type, manageOrg);

        // One id per call, so results arrive as notifications: two errors and one success over the
        // three calls.
        service.addEmpPerOperate(view, new ArrayList<>(ids(anna)), types);
        service.addEmpPerOperate(view, new ArrayList<>(ids(dan)), types);
        service.addEmpPerOperate(view, new ArrayList<>(ids(eve)), types);

        assertEquals(Arrays.asList("Anna是已生效的备案人员，无需添加。", "Dan在待进入名单管理中已存在，无法重复添加。"),
            view.getNotifications("error"));
        assertEquals(Collections.singletonList("添加成功。"), view.getNotifications("success"));
        assertEquals(1, filingsOf(anna).length);
        assertEquals(1, filingsOf(dan).length);
        // Eve's exited filing is kept and a second one is added beside it, so an exited filing
        // does not block a new entry.
        assertEquals(2, filingsOf(eve).length);
    }

    @Test
    void moveToPendingExitTakesTheEffectiveOneAndListsTheOthers() {
        DynamicObject anna = filing(employee("Anna"), "1", "0", "A");
        DynamicObject ben = filing(employee("Ben"), "1", "2", "B");
        DynamicObject cleo = filing(employee("Cleo"), "0", null, null);

        // addFilingPerOperate takes filing ids, not employee ids. Only Anna's effective filing
        // moves, to listtype "2".
        service.addFilingPerOperate(view, new ArrayList<>(ids(anna, ben, cleo)));

        assertEquals("2", listType(anna));
        FormShowParameter result = view.getShownForms().get(0);
        assertEquals("共3条单据，添加成功1条，失败2条。", result.getCustomParam("title"));
        assertEquals(Arrays.asList("Ben在待退出名单管理中已存在，无法重复添加。", "Cleo是已失效的备案人员，无需添加。"),
            result.getCustomParam("errorMsg"));
    }

    @Test
    void moveOneToPendingExitRefusesPendingExitAndExited() {
        DynamicObject anna = filing(employee("Anna"), "1", "0", "B");
        DynamicObject ben = filing(employee("Ben"), "1", "2", "B");
        DynamicObject cleo = filing(employee("Cleo"), "0", null, null);

        // Ben is refused as already pending exit and Cleo as expired. Cleo's listtype stays empty,
        // while Anna moves although her filing status is B.
        service.addFilingPerOperate(view, new ArrayList<>(ids(ben)));
        service.addFilingPerOperate(view, new ArrayList<>(ids(cleo)));
        service.addFilingPerOperate(view, new ArrayList<>(ids(anna)));

        assertEquals(Arrays.asList("Ben在待退出名单管理中已存在，无法重复添加。", "Cleo是已失效的备案人员，无需添加。"),
            view.getNotifications("error"));
        assertEquals(Collections.singletonList("添加成功。"), view.getNotifications("success"));
        assertEquals("", listType(cleo));
        assertEquals("2", listType(anna));
    }

    @Test
    void licenceCheckBeforeAuditRefuses() {
        DynamicObject pending = filing(employee("Anna"), null, "1", null);
        ListView list = new ListView("soefam_filperlist", new ListShowParameter());

        // All three calls return false. With nothing selected there is a "please select data" tip,
        // a selected pending-entry filing fails with an error, and a FormView instead of a
        // ListView gets a tip.
        assertFalse(service.checkEffectLicense(list));
        list.getSelectedRows().add(new ListSelectedRow(pending.getPkValue()));
        assertFalse(service.checkEffectLicense(list));
        assertFalse(service.checkEffectLicense(view));

        assertEquals(Collections.singletonList("人员许可校验未通过，无法审核。"), list.getNotifications("error"));
        assertEquals(Collections.singletonList("please select data"), list.getNotifications("tip"));
        assertEquals(Collections.singletonList("only list calls are supported"), view.getNotifications("tip"));
    }

    @Test
    void pickersOfferOnlyAllowedRecordsAndRowsAreFilledFromFilingPersons() {
        // The current user is swapped for a new user with org permission on bu. The finally block
        // restores the old context so later tests are unaffected.
        RequestContext before = RequestContext.get();
        long user = save("bos_user").getLong("id");
        RequestContext.set(new RequestContext(user));
        try {
            DynamicObject bu = save("haos_adminorghr", "name", "BU");
            save("perm_userorgperm", "user", user, "org", bu);
            DynamicObject anna = employee("Anna");
            DynamicObject fay = employee("Fay");
            DynamicObject relation = primary(anna, org("Dept", bu));
            save("hrpi_empcadre", "employee", anna, "cadretype", save("hbss_cadrecategory", "name", "Leader"),
                "startdate", YESTERDAY);
            DynamicObject effective = filing(anna, "1", "0", "A");
            // The effective filing is linked to bu and to Anna's relation, so the batch row can
            // later find the department.
            effective.set("org", bu.getLong("id"));
            effective.set("empposorgrel", relation.getLong("id"));
            FILING.update(new DynamicObject[] {effective});
            DynamicObject pendingExit = save("soefam_filingperbase", "employee", employee("Ben"), "effstatus", "1",
                "listtype", "2", "filingstatus", "B", "org", bu.getLong("id"));

            // The pending-exit picker filter, applied to both filings, keeps only the effective
            // one; the filing already on list type 2 is left out.
            QFilter exitFilter = service.getListShowParameter(null).getListFilterParameter().getFilter();
            DynamicObject[] offered = FILING.query(null, new QFilter[] {exitFilter, new QFilter("id", "in", ids(effective, pendingExit))});
            assertEquals(ids(effective), ids(offered));

            view.getFormShowParameter().setCheckRightAppId("soefam");
            ListShowParameter employeeF7 = service.getEmployeeF7ShowParam(null, view);
            assertEquals("soefam", employeeF7.getCheckRightAppId());
            // The employee picker carries the form's check-right app id. Its first filter drops
            // Anna, who has a filing, and keeps Fay.
            QFilter notFiled = employeeF7.getListFilterParameter().getQFilters().get(0);
            DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query(null,
                new QFilter[] {notFiled, new QFilter("id", "in", ids(anna, fay))});
            assertEquals(ids(fay), ids(employees));

            FormView batch = new FormView(new FormDataModel(new DynamicObject("soefam_filperbatch")));
            // Fills row 0 of entryentity from the filing: the department name through the position
            // relation and the cadre category from the hrpi_empcadre started yesterday.
            service.entryAssignmentForBat(batch, ids(effective), 0, 1);
            DynamicObject row = batch.getModel().getEntryRowEntity("entryentity", 0);
            assertEquals(effective.getLong("id"), row.getLong("filingper"));
            assertEquals("Dept", row.getString("depemp"));
            assertEquals("Leader", row.getString("cadrecategory"));

            // The selected ids travel to the opened form as custom param "id".
            assertEquals(ids(effective), service.getFormShowParameter("soefam_modperson", null, ids(effective), "x").getCustomParam("id"));
        } finally {
            RequestContext.set(before);
        }
    }
}
