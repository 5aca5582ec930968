/*
 * Stand-in for the platform's print-template service factory. Templates are records of
 * "bos_printtemplate" in the store (entity = the form they print, name, isdefault, and an optional
 * print condition condprop/condvalue); every user may print with every template of an entity. Each
 * is handed out as a map with its id ("metaId"), "name" and "isDefault".
 */
package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PrintTemplateServiceFactory {
    private static final HRBaseServiceHelper TEMPLATE = new HRBaseServiceHelper("bos_printtemplate");

    private PrintTemplateServiceFactory() {
    }

    public static IPrintTemplateService getService() {
        return entityNumber -> {
            List<Map<String, Object>> templates = new ArrayList<>();
            for (DynamicObject template : TEMPLATE.query(null, new QFilter("entity", "=", entityNumber).toArray())) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("metaId", template.getString("id"));
                map.put("name", template.getString("name"));
                map.put("isDefault", template.getBoolean("isdefault"));
                templates.add(map);
            }
            return templates;
        };
    }
}
