/*
 * Looks up one bos_attachment record whose fnumber equals a given uid, through a single helper
 * instance shared by all calls.
 */
package kd.sihc.soefam.business.application.external.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentQueryServiceHelper {

    private static final HRBaseServiceHelper ATTACHMENTSERVICEHELPER = new HRBaseServiceHelper(
            "bos_attachment");

    /**
     * The uid is matched exactly against fnumber, and loadDynamicObject returns a single record
     * for that filter.
     */
    public static DynamicObject getAttachmentByUid(String uid) {
        QFilter filter = new QFilter("fnumber", "=", uid);
        return ATTACHMENTSERVICEHELPER.loadDynamicObject(filter);
    }

}
