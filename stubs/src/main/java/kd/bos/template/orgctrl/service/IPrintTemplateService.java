/*
 * Stand-in for the platform's print-template service.
 */
package kd.bos.template.orgctrl.service;

import java.util.List;
import java.util.Map;

public interface IPrintTemplateService {
    /** The templates of the entity that the current user may print with. */
    List<Map<String, Object>> getUserPermPrintTemplateList(String entityNumber);
}
