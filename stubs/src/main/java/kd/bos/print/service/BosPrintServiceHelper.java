/*
 * Stand-in for the platform's print service (renderer, not rebuilt). Each print task yields one
 * file in the file service, print/<taskId>/<attachId>.<expType>, holding the template name and,
 * per printed record, its values as plain text lines; it is not laid out as the template would.
 */
package kd.bos.print.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.datastore.EntityStore;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BosPrintServiceHelper {
    private BosPrintServiceHelper() {
    }

    public static PrtAttach execPrint(PrintWork work) {
        String taskId = String.valueOf(EntityStore.nextId());
        List<PrtAttach.AttachDetail> details = new ArrayList<>();
        for (PrintTask task : work.getTaskList()) {
            DynamicObject template = new HRBaseServiceHelper("bos_printtemplate").queryOne(task.getTplId());
            if (template == null) {
                throw new IllegalArgumentException("no print template " + task.getTplId());
            }
            HRBaseServiceHelper records = new HRBaseServiceHelper(template.getString("entity"));
            StringBuilder text = new StringBuilder(template.getString("name")).append(" (")
                    .append(work.getPrintLang()).append(")\n");
            for (Object pk : task.getPkIds()) {
                DynamicObject record = records.queryOne(pk);
                text.append(record == null ? pk + ": not found" : record.getValues().toString()).append('\n');
            }
            String attachId = String.valueOf(EntityStore.nextId());
            String path = "print/" + taskId + "/" + attachId + "." + work.getExpType();
            FileServiceFactory.getImageFileService().upload(path, text.toString().getBytes(StandardCharsets.UTF_8));
            details.add(new PrtAttach.AttachDetail(attachId));
        }
        return new PrtAttach(taskId, details);
    }
}
