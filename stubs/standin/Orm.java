// Stand-in of the host platform: loads and saves whole data objects (header, entries, sub-entries) in the store.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /** The object of that entity and id, or null. */
    public static DynamicObject load(String entity, Object id) {
        List<DynamicObject> found = load(Meta.entity(entity), List.of(DynamicObject.toLong(id)));
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Sql ids = Sql.ids(entity, filters, orderBy);
        List<Object> pks = new ArrayList<>();
        for (Object[] row : Store.query(ids.sql, ids.params).rows) {
            if (!pks.contains(row[0])) {
                pks.add(row[0]);
            }
        }
        return load(Meta.entity(entity), pks);
    }

    /** The objects of those ids, in the order of the ids. */
    public static List<DynamicObject> load(DynamicObjectType type, List<Object> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Object id : ids) {
            byId.put(DynamicObject.toLong(id), null);
        }
        for (DynamicObject obj : rows(type, type.pkColumn(), new ArrayList<>(byId.keySet()), null)) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> result = new ArrayList<>(byId.values());
        result.removeAll(Collections.singleton(null));
        return result;
    }

    private static List<DynamicObject> rows(DynamicObjectType type, String keyColumn, List<Object> keys,
                                            Map<Object, DynamicObject> parents) {
        List<DynamicObject> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + "?,".repeat(keys.size() - 1)
                + "?)" + (type.level() > 0 ? " ORDER BY fseq, " + type.pkColumn() : "");
        Store.Result found = Store.query(sql, keys);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object[] values : found.rows) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < values.length; i++) {
                row.put(found.labels[i], values[i]);
            }
            DynamicObject obj;
            if (parents == null) {
                obj = new DynamicObject(type);
            } else {
                obj = parents.get(row.get(keyColumn)).getDynamicObjectCollection(type.getName()).addNew();
                obj.set("seq", row.get("fseq"));
            }
            obj.set("id", row.get(type.pkColumn()));
            for (Field field : type.getFields().values()) {
                Object value = row.get(field.column());
                if ("boolean".equals(field.type())) {
                    value = "1".equals(value);
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros();
                }
                obj.set(field.getName(), value);
            }
            byPk.put(obj.getPkValue(), obj);
            result.add(obj);
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            rows(entry, entry.fkColumn(), new ArrayList<>(byPk.keySet()), byPk);
        }
        return result;
    }

    /** Writes the objects, entries included; objects without an id get a new one. */
    public static void save(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", Store.genId());
        }
        delete(obj);
        insert(obj, null, 0);
    }

    /** A new unsaved object with the values and entry rows of the source; ids and the bill number are left out, each
     * status field with a default takes it (a copy is a new draft). */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (Field field : type.getFields().values()) {
            String key = field.isBasedata() ? field.getName() + "_id" : field.getName();
            copy.set(key, field.getName().equals("billno") ? null
                    : field.getName().endsWith("status") && field.defaultValue() != null ? field.defaultValue()
                    : source.get(key));
        }
        copy.set("seq", source.get("seq"));
        for (DynamicObjectType entry : type.getEntries().values()) {
            for (DynamicObject row : source.getDynamicObjectCollection(entry.getName())) {
                copy.getDynamicObjectCollection(entry.getName()).add(copy(row));
            }
        }
        return copy;
    }

    /** Gives the object's fields their default values ("@currentorg": the user's current org); the object. */
    public static DynamicObject defaults(DynamicObject obj) {
        for (Field field : obj.getDynamicObjectType().getFields().values()) {
            if (field.defaultValue() != null) {
                obj.set(field.getName(), "@currentorg".equals(field.defaultValue()) ? Auth.orgId() : field.defaultValue());
            }
        }
        return obj;
    }

    /** The next bill number of the entity's code rule. */
    public static String newNumber(String entity) {
        // No code rule is consulted in this stub: every number is the entity name in upper case, a
        // dash and a five-digit value of one sequence shared by all entities. For example, the
        // seventh number drawn for "aca_bill" is "ACA_BILL-00007". The platform instead builds
        // bill numbers from the coding rule set up for the entity.
        return entity.toUpperCase() + "-" + String.format("%05d", Store.next("seq_billno"));
    }

    public static void delete(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        deleteEntries(type, List.of(obj.getPkValue()));
        Store.execute("DELETE FROM " + type.getAlias() + " WHERE fid = ?", List.of(obj.getPkValue()));
    }

    private static void deleteEntries(DynamicObjectType type, List<Object> pks) {
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (pks.isEmpty()) {
                return;
            }
            String in = " IN (" + "?,".repeat(pks.size() - 1) + "?)";
            List<Object> entryPks = new ArrayList<>();
            for (Object[] row : Store.query("SELECT " + entry.pkColumn() + " FROM " + entry.getAlias() + " WHERE "
                    + entry.fkColumn() + in, pks).rows) {
                entryPks.add(row[0]);
            }
            deleteEntries(entry, entryPks);
            Store.execute("DELETE FROM " + entry.getAlias() + " WHERE " + entry.fkColumn() + in, pks);
        }
    }

    private static void insert(DynamicObject obj, Object parentPk, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", Store.genId());
        }
        List<String> columns = new ArrayList<>(List.of(type.pkColumn()));
        List<Object> values = new ArrayList<>(List.of(obj.getPkValue()));
        if (parentPk != null) {
            columns.add(type.fkColumn());
            values.add(parentPk);
            columns.add("fseq");
            values.add(seq);
        }
        for (Field field : type.getFields().values()) {
            Object value = field.isBasedata() ? obj.get(field.getName() + "_id") : obj.get(field.getName());
            if (value != null) {
                columns.add(field.column());
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        Store.execute("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                + "?,".repeat(columns.size() - 1) + "?)", values);
        for (DynamicObjectType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                insert(rows.get(i), obj.getPkValue(), i + 1);
            }
        }
    }
}
