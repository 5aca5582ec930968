/*
 * Stand-in for the platform's attachment service. Attachments are records of "bos_attachment" in
 * the store (formid, interid = the owner's pk, attachmentpanel, name, path = the file's path in the
 * file service); each is handed out as a map with its name, download url and relative url.
 */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    private static final HRBaseServiceHelper ATTACHMENT = new HRBaseServiceHelper("bos_attachment");

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachPanelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pkId)
                .and("attachmentpanel", "=", attachPanelKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject attachment : ATTACHMENT.query(null, filter.toArray())) {
            String relativeUrl = encode(attachment.getString("path"));
            Map<String, Object> map = new HashMap<>(4);
            map.put("name", attachment.getString("name"));
            map.put("relativeUrl", relativeUrl);
            map.put("url", UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + relativeUrl);
            attachments.add(map);
        }
        return attachments;
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
