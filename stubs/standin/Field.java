// Stand-in of the host platform: one field of an entity, as the metadata declares it.
package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Field implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String ref;
    private String defaultValue;

    public Field(String name, String type, String ref) {
        this.name = name;
        this.type = type;
        this.ref = ref;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, largetext, combo, decimal, int, long, boolean, date or basedata. */
    public String type() {
        return type;
    }

    /** The referenced entity of a basedata field. */
    public String ref() {
        return ref;
    }

    /** The value a new object or entry row starts with (a field line's "default=<value>"), or null. */
    public String defaultValue() {
        return defaultValue;
    }

    void setDefaultValue(String value) {
        defaultValue = value;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public String column() {
        return isBasedata() ? "f" + name + "id" : "f" + name;
    }

    String sqlType() {
        switch (type) {
            case "decimal": return "DECIMAL(28,10) DEFAULT 0";
            case "int": return "INT DEFAULT 0";
            case "long": case "basedata": return "BIGINT DEFAULT 0";
            case "boolean": return "CHAR(1) DEFAULT '0'";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
