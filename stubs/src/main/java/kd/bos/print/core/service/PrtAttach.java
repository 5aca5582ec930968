/*
 * Stand-in for the platform's print result: the print run's task id and the files it made.
 */
package kd.bos.print.core.service;

import java.util.List;

public class PrtAttach {
    private final String taskId;
    private final List<AttachDetail> attachDetail;

    public PrtAttach(String taskId, List<AttachDetail> attachDetail) {
        this.taskId = taskId;
        this.attachDetail = attachDetail;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One printed file: its id. */
    public static class AttachDetail {
        private final String attachId;

        public AttachDetail(String attachId) {
            this.attachId = attachId;
        }

        public String getAttachId() {
            return attachId;
        }
    }
}
