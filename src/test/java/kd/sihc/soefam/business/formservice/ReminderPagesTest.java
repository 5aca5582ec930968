/*
 * Checks the reminder send page together with its embedded person-selection page. sendPage opens
 * soefam_msgsend for a list of certificate ids. selectionPage reads those ids back from the send
 * page's custom param "id", opens soefam_selectperson inside it, sets the send page as parent, and
 * runs initFilPerInfo. That fills one card per person and writes a count label back onto the send
 * page. Certificate ids are appended in creation order, so the list groups them by person.
 */
package kd.sihc.soefam.business.formservice;

import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

class ReminderPagesTest {
    private static final String TAG = "RP" + System.nanoTime();
    private static int seq;

    private final MesReminderFormService reminder = new MesReminderFormService();
    private final SelectPersonFormService selection = new SelectPersonFormService();
    private final CloseCallBack callBack = new CloseCallBack(this, "msgsend");

    /** A filing person with this many certificates, whose ids are added to the list; returns the person's number. */
    private static String person(List<Long> certIds, int count) {
        // The counter is zero-padded, so seq 7 gives number TAG-007.
        String number = String.format("%s-%03d", TAG, ++seq);
        DynamicObject employee = save("hrpi_employee", "empnumber", number, "name", "N" + number, "headsculpture", "p.png");
        // Each person gets one effective filing and count enabled certificates, whose ids are
        // appended to certIds.
        DynamicObject filPerson = save("soefam_filpermanage", "employee", employee, "effstatus", "1");
        for (int i = 0; i < count; i++) {
            certIds.add(save("soefam_certificate", "filperson", filPerson.getLong("id"), "enable", "1").getLong("id"));
        }
        return number;
    }

    private FormView sendPage(List<Long> certIds) {
        FormShowParameter send = reminder.getMesRemFormShowPara(callBack, "recremain", certIds);
        assertEquals("soefam_msgsend|MainNewTabPage", send.getFormId() + "|" + send.getOpenStyle().getShowType());
        return new FormView(new FormDataModel(new DynamicObject("soefam_msgsend")), send);
    }

    private FormView selectionPage(FormView sendView) {
        @SuppressWarnings("unchecked")
        List<Long> certIds = (List<Long>) sendView.getFormShowParameter().getCustomParam("id");
        FormShowParameter embedded = reminder.getFormShowParameter(sendView, "recremain", "soefam_selectperson",
                "selectflex", callBack, certIds);
        // The embedded page opens in container selectflex, and its page id is the send page's id
        // followed by the current user id.
        assertEquals("InContainer|selectflex|" + sendView.getPageId() + RequestContext.get().getCurrUserId(),
                embedded.getOpenStyle().getShowType() + "|" + embedded.getOpenStyle().getTargetKey() + "|" + embedded.getPageId());
        FormView view = new FormView(new FormDataModel(new DynamicObject(embedded.getFormId())), embedded);
        view.setParentView(sendView);
        selection.initFilPerInfo(view);
        return view;
    }

    private static String parentLabel(FormView sendView) {
        return sendView.getControlMetadata("selectperflex").get("text").toString();
    }

    @Test
    void sendPageShowsTheChosenPersonsAndRemovesOne() {
        List<Long> all = new ArrayList<>();
        String first = person(all, 2);
        person(all, 1);
        person(all, 1);
        FormView sendView = sendPage(all);
        sendView.getModel().setValue("email", true);
        sendView.<RichTextEditor>getControl("emailtemplate").setText("<p>Dear</p>");
        sendView.<FieldEdit>getControl("emailtheme").setMustInput(true);

        // cleanMessageInfo unticks email, clears the template text and drops the must-input flag
        // on the subject.
        reminder.cleanMessageInfo(sendView);

        assertEquals(false, sendView.getModel().getValue("email"));
        assertNull(sendView.<RichTextEditor>getControl("emailtemplate").getText());
        assertFalse(sendView.<FieldEdit>getControl("emailtheme").isMustInput());

        FormView view = selectionPage(sendView);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        // The first card shows "name(number)", its pending count "待领用：2" for two certificates, and
        // the picture path.
        assertEquals("N" + first + "(" + first + ")|待领用：2|p.png", rows.get(0).getString("name") + "|"
                + rows.get(0).getString("certnum") + "|" + rows.get(0).getString("picturefield"));
        // The label counts persons and certificates: 3 persons and 2+1+1 = 4 certificates.
        assertEquals("已选（共3人，4份证照）", parentLabel(sendView));
        // labelap is hidden with three persons but shown in the twelve-person test.
        assertFalse(view.getVisible("labelap"));
        assertTrue(view.<CardEntry>getControl("entryentity").getChildVisible(0, "deleteap"));

        view.<CardEntry>getControl("entryentity").setSelectRows(0);
        // Deleting the first card removes that person and both of their certificates, leaving the
        // ids at positions 2 and 3 of the list.
        selection.deleteFilPers(view);

        assertEquals(2, rows.size());
        assertEquals(all.subList(2, 4), selection.getSelectedCertIds(view));
    }

    @Test
    void selectionCardShowsAtMostTenPersons() {
        List<Long> all = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            person(all, 1);
        }
        FormView sendView = sendPage(all);

        FormView view = selectionPage(sendView);

        // Only ten cards are shown for twelve persons. The label and getSelectedCertIds still
        // cover all twelve, so the cut affects only the display.
        assertEquals(10, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("已选（共12人，12份证照）", parentLabel(sendView));
        assertTrue(view.getVisible("labelap"));
        assertEquals(all, selection.getSelectedCertIds(view));
    }
}
