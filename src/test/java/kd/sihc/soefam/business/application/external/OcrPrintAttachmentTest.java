/*
 * Exercises the OCR, print-template and attachment lookups against a file service rooted in a
 * temporary directory. Before each test the kd.fileservice.root property is pointed at the temp
 * directory and afterwards it is put back, so uploads from these tests never land in a shared
 * root. Images are uploaded as plain text under .jpg names, and the OCR helper is expected to
 * return the key/value fields written into that text, or null when the content is blank or the
 * template is unknown. Print templates live on a per-run form so the template counts start at
 * zero.
 */
package kd.sihc.soefam.business.application.external;

import static kd.sihc.soefam.testsupport.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.datastore.EntityStore;
import kd.sihc.soefam.business.application.external.attachment.AttachmentQueryServiceHelper;
import kd.sihc.soefam.business.application.external.ocr.OcrExternalService;

class OcrPrintAttachmentTest {
    /** A form of its own, so that no other test's templates count. */
    private static final String ENTITY = "soefam_certoutreg_" + EntityStore.nextId();
    @TempDir
    Path root;
    private String rootBefore;

    @BeforeEach
    void useTempFileService() {
        // setProperty returns the previous value or null, which the teardown uses to decide
        // between restoring and clearing.
        rootBefore = System.setProperty("kd.fileservice.root", root.toString());
    }

    @AfterEach
    void restoreFileService() {
        // System.setProperty rejects a null value with a NullPointerException, so an absent
        // earlier root has to be cleared instead.
        if (rootBefore == null) {
            System.clearProperty("kd.fileservice.root");
        } else {
            System.setProperty("kd.fileservice.root", rootBefore);
        }
    }

    private static String upload(String text) {
        // A fresh id in each file name keeps uploads within one test, such as the two blank and
        // non-blank images, from overwriting each other.
        return FileServiceFactory.getImageFileService().upload("ocr/" + EntityStore.nextId() + ".jpg",
                text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void ocrReturnsTheFieldsReadFromTheStoredImage() {
        OcrExternalService service = new OcrExternalService();
        // The default template reads "key: value" lines, while the explicit OPM-Passport template
        // reads "key=value" lines from the second image.
        JSONObject pass = service.identifyDocument("soefam_certificate", upload("number: H0012\nterm: 2020.01.01-2030.01.01"));
        assertEquals("H0012", pass.getString("number"));
        assertEquals("2020.01.01-2030.01.01", pass.getString("term"));
        JSONObject passport = service.identifyDocument("soefam_certificate", upload("passportNumber=E77\nauthority=NIA"), "OPM-Passport");
        assertEquals("E77", passport.getString("passportNumber"));
        assertEquals("NIA", passport.getString("authority"));
    }

    @Test
    void ocrGivesNullWhenTheServiceReportsAnErrorOrTheTemplateIsUnknown() {
        OcrExternalService service = new OcrExternalService();
        // Blank content makes the service report an error, which must come back as null with or
        // without a named template.
        String blank = upload("   ");
        assertNull(service.identifyDocument("soefam_certificate", blank));
        assertNull(service.identifyDocument("soefam_certificate", blank, "OPM-Passport"));
        assertNull(service.identifyDocument("soefam_certificate", upload("number: 1"), "OCRTEMPLATE-Other"));
    }

    @Test
    void printingListsTheUsersTemplatesPicksTheDefaultOrMatchedOneAndLinksThePdf() {
        // With no template saved for this form, the count is 0 and both lookups give null even for
        // an existing record.
        assertEquals(0, PrintTemplateExternalService.getNumberOfTemplate(ENTITY).intValue());
        assertNull(PrintTemplateExternalService.getFirstPrintTemplate(ENTITY));
        DynamicObject plain = save(ENTITY, "outdate", new java.util.Date(0L), "remark", "plain");
        assertNull(PrintTemplateExternalService.defaultPrintTemplate(ENTITY, plain.getLong("id")));
        DynamicObject urgent = save(ENTITY, "remark", "urgent");
        // The conditional template applies only to records whose remark equals urgent; the
        // standard one is flagged as the default.
        DynamicObject special = save("bos_printtemplate", "entity", ENTITY, "name", "Urgent", "isdefault", false,
                "condprop", "remark", "condvalue", "urgent");
        DynamicObject standard = save("bos_printtemplate", "entity", ENTITY, "name", "Standard", "isdefault", true);

        assertEquals(2, PrintTemplateExternalService.getNumberOfTemplate(ENTITY).intValue());
        // The first template returned is the conditional one, not the default, so first and
        // default lookups are expected to differ.
        assertEquals(special.getString("id"), PrintTemplateExternalService.getFirstPrintTemplate(ENTITY).get("metaId"));
        assertEquals(standard.getString("id"), PrintTemplateExternalService.defaultPrintTemplate(ENTITY, plain.getLong("id")).get("metaId"));
        // The urgent record satisfies the remark condition, so the matched template wins over the
        // default here.
        Map<String, Object> matched = PrintTemplateExternalService.defaultPrintTemplate(ENTITY, urgent.getLong("id"));
        assertEquals(special.getString("id"), matched.get("metaId"));

        String url = PrintTemplateExternalService.getDownloadUrl(standard.getString("id"), Arrays.<Object>asList(plain.getLong("id")));
        // The download link must carry numeric taskId and attachId query parameters.
        assertTrue(url.matches("http://localhost:8080/ierp/api/print/download\\.do\\?taskId=\\d+&attachId=\\d+"), url);
    }

    @Test
    void attachmentIsFoundByItsUid() {
        String uid = "uid-" + EntityStore.nextId();
        DynamicObject attachment = save("bos_attachment", "fnumber", uid, "name", "scan.jpg");
        // Attachments are found by their fnumber; a different uid finds nothing.
        assertEquals(attachment.getLong("id"), AttachmentQueryServiceHelper.getAttachmentByUid(uid).getLong("id"));
        assertNull(AttachmentQueryServiceHelper.getAttachmentByUid(uid + "-other"));
    }
}
