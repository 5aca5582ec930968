/*
 * Stand-in for the platform's privacy centre (desensitising host, not rebuilt): every field is
 * masked by one plain rule, whatever the entity, language or scene. A text of more than 8
 * characters keeps its first 3 and last 4, a shorter one its first and last; the rest become '*'.
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;

public class PrivacyCenterServiceHelper {
    private PrivacyCenterServiceHelper() {
    }

    public static Object getDesensitizeValue(String entityNumber, String fieldName, String lang, String scene,
            DynamicObject dataEntity, String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        int head = value.length() > 8 ? 3 : 1;
        int tail = value.length() > 8 ? 4 : (value.length() > 2 ? 1 : 0);
        StringBuilder masked = new StringBuilder(value.substring(0, head));
        for (int i = head; i < value.length() - tail; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - tail)).toString();
    }
}
