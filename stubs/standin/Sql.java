// Stand-in of the host platform: compiles a query over an entity (select list of property paths, filters,
// order) into SQL joins over the store: entries and sub-entries give one row per entry row, basedata paths
// join the referenced table.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Sql {
    public final String sql;
    public final List<Object> params = new ArrayList<>();
    public final List<String> labels = new ArrayList<>();

    private final DynamicObjectType main;
    /** path prefix to [alias, join clause]. */
    private final Map<String, String[]> joins = new LinkedHashMap<>();

    private Sql(DynamicObjectType main, String select, QFilter[] filters, String orderBy, boolean distinct) {
        this.main = main;
        List<String> columns = new ArrayList<>();
        for (String item : splitList(select)) {
            String[] parts = item.split("(?i)\\s+as\\s+|\\s+");
            String expr = parts[0];
            String label = parts.length > 1 ? parts[parts.length - 1] : expr;
            labels.add(label);
            columns.add(value(expr) + " AS \"" + label + "\"");
        }
        List<Object> whereParams = new ArrayList<>();
        List<String> where = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(filter.toSql(this::column, whereParams));
                }
            }
        }
        List<String> order = new ArrayList<>();
        for (String item : splitList(orderBy)) {
            String[] parts = item.split("\\s+");
            order.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        StringBuilder text = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "")
                .append(String.join(", ", columns)).append(" FROM ").append(main.getAlias()).append(" T0");
        for (String[] join : joins.values()) {
            text.append(join[1]);
        }
        if (!where.isEmpty()) {
            text.append(" WHERE ").append(String.join(" AND ", where));
        }
        if (!order.isEmpty()) {
            text.append(" ORDER BY ").append(String.join(", ", order));
        }
        sql = text.toString();
        params.addAll(whereParams);
    }

    public static Sql select(String entity, String select, QFilter[] filters, String orderBy) {
        return new Sql(Meta.entity(entity), select, filters, orderBy, false);
    }

    /** The distinct main-entity ids that match the filters. */
    public static Sql ids(String entity, QFilter[] filters, String orderBy) {
        return new Sql(Meta.entity(entity), "id", filters, orderBy, orderBy == null || orderBy.isEmpty());
    }

    private static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** A selected value: a constant, or a property path (a boolean field gives a SQL boolean). */
    private String value(String expr) {
        if (!Character.isLetter(expr.charAt(0))) {
            return expr;
        }
        Field field = field(expr);
        String column = column(expr);
        return field != null && "boolean".equals(field.type()) ? "(" + column + " = '1')" : column;
    }

    private Field field(String path) {
        DynamicObjectType type = main;
        Field field = null;
        for (String part : path.split("\\.")) {
            DynamicObjectType entry = type.findEntry(part);
            if (entry != null) {
                type = entry;
                continue;
            }
            field = type.getFields().get(part);
            if (field == null || !field.isBasedata()) {
                return field;
            }
            type = Meta.entity(field.ref());
        }
        return field;
    }

    /** The column of a property path, adding the joins it needs. */
    public String column(String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType type = main;
        String alias = "T0";
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (part.equals("id")) {
                return alias + "." + type.pkColumn();
            }
            if (part.equals("seq") && type.level() > 0) {
                return alias + ".fseq";
            }
            DynamicObjectType entry = type.findEntry(part);
            if (entry != null) {
                if (entry.getParent() != type) {
                    alias = join(prefix + entry.getParent().getName(), entry.getParent(), alias, type.pkColumn());
                }
                alias = join(prefix + part, entry, alias, entry.getParent().pkColumn());
                prefix += part + ".";
                type = entry;
                if (last) {
                    return alias + "." + type.pkColumn();
                }
                continue;
            }
            Field field = type.getFields().get(part);
            if (field == null && part.endsWith("_id")) {
                field = type.getFields().get(part.substring(0, part.length() - 3));
            }
            if (field == null) {
                throw new IllegalArgumentException("no field " + path + " on " + main.getName());
            }
            if (last || !field.isBasedata() || (parts[i + 1].equals("id") && i + 2 == parts.length)) {
                return alias + "." + field.column();
            }
            DynamicObjectType ref = Meta.entity(field.ref());
            prefix += part + ".";
            String refAlias = "B" + joins.size();
            String join = " LEFT JOIN " + ref.getAlias() + " " + refAlias + " ON " + refAlias + ".fid = " + alias + "."
                    + field.column();
            alias = joins.computeIfAbsent(prefix, k -> new String[]{refAlias, join})[0];
            type = ref;
        }
        throw new IllegalArgumentException("bad path " + path);
    }

    private String join(String key, DynamicObjectType entry, String parentAlias, String parentPk) {
        String alias = "E" + joins.size();
        return joins.computeIfAbsent(key, k -> new String[]{alias, " LEFT JOIN " + entry.getAlias() + " " + alias
                + " ON " + alias + "." + entry.fkColumn() + " = " + parentAlias + "." + parentPk})[0];
    }
}
