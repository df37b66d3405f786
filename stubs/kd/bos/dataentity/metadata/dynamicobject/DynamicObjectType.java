// Stand-in of the host platform: the type of a data object (an entity, an entry or a flat query row), built
// from the metadata files by standin.Meta.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Field;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DynamicObjectType parent;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, DynamicObjectType parent) {
        this.name = name;
        this.alias = alias;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** The physical table name. */
    public String getAlias() {
        return alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** 0 for a main entity (or a flat row), 1 for an entry, 2 for a sub-entry. */
    public int level() {
        return parent == null ? 0 : parent.level() + 1;
    }

    public String pkColumn() {
        return new String[]{"fid", "fentryid", "fdetailid"}[level()];
    }

    /** The column that points at the parent row. */
    public String fkColumn() {
        return parent == null ? null : parent.pkColumn();
    }

    /** The entry or sub-entry of that key anywhere below this type. */
    public DynamicObjectType findEntry(String key) {
        DynamicObjectType found = entries.get(key);
        for (DynamicObjectType entry : entries.values()) {
            if (found == null) {
                found = entry.findEntry(key);
            }
        }
        return found;
    }

    /** The property of that name on this type or any entry below it, null when none. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty found = fields.get(name);
        for (DynamicObjectType entry : entries.values()) {
            if (found == null) {
                found = entry.findProperty(name);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return name;
    }
}
