/*
 * Stand-in for the platform's ordered property list, looked up by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(List<String> names) {
        for (int i = 0; i < names.size(); i++) {
            final String name = names.get(i);
            final int ordinal = i;
            add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public int getOrdinal() {
                    return ordinal;
                }
            });
        }
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
