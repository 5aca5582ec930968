/*
 * Stand-in for the platform's attachment panel: the attachments it lists, one map each.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    /** A copy of the listed attachments, so that a caller may remove while it iterates. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void addAttachment(Map<String, Object> attachment) {
        attachments.add(attachment);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
