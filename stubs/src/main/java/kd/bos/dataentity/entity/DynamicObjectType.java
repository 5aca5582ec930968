/*
 * Stand-in for the platform's entity metadata: the entity number and its properties in order.
 */
package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties;

    DynamicObjectType(String name, List<String> propertyNames) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(propertyNames);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
