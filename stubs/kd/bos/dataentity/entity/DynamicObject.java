// Stand-in of the host platform: a data object (a bill, a base-data record, an entry row or a flat query row).
// Basedata fields keep the referenced id under "<field>_id" and load the referenced object on access.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Field;
import standin.Orm;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Field field : type.getFields().values()) {
            if (field.defaultValue() != null) {
                values.put(field.getName(), field.defaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private Field basedata(String prop) {
        Field field = type.getFields().get(prop);
        return field != null && field.isBasedata() ? field : null;
    }

    public Object get(String prop) {
        Field field = type.getFields().get(prop);
        if (values.containsKey(prop) && (field == null || !field.isBasedata())) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0 && field == null) {
            Object head = get(prop.substring(0, dot));
            String rest = prop.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (prop.endsWith("_id") && basedata(prop.substring(0, prop.length() - 3)) != null) {
            return values.getOrDefault(prop, 0L);
        }
        if (field == null) {
            DynamicObjectType entry = type.getEntries().get(prop);
            return entry == null ? values.get(prop) : values.computeIfAbsent(prop, k -> new DynamicObjectCollection(entry));
        }
        if (field.isBasedata()) {
            long id = toLong(values.get(prop + "_id"));
            Object ref = values.get(prop);
            if (ref == null && id != 0L) {
                ref = Orm.load(field.ref(), id);
                values.put(prop, ref);
            }
            return ref;
        }
        Object value = values.get(prop);
        return value == null && "decimal".equals(field.type()) ? BigDecimal.ZERO : value;
    }

    public void set(String prop, Object value) {
        Field field = prop.endsWith("_id") ? basedata(prop.substring(0, prop.length() - 3)) : basedata(prop);
        if (field == null) {
            values.put(prop, value);
            return;
        }
        values.remove(field.getName());
        if (value instanceof DynamicObject) {
            if (((DynamicObject) value).getDynamicObjectType().getName().equals(field.ref())) {
                values.put(field.getName(), value);
            }
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(field.getName() + "_id", toLong(value));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String prop) {
        return toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(get(prop));
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    /** An id, a number or a numeric text as a long; empty gives 0. */
    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
