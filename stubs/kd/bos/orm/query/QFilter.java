// Stand-in of the host platform: a query condition on property paths, compiled to SQL with bound parameters.
// and/or change the receiver: a.and(x); a.or(y) gives (a AND x) OR y.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private static final Pattern WORD = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "between", "true", "false", "exists");

    private final String property;
    private final String cp;
    private final Object value;
    private final String expr;
    private final Object[] exprParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expr, Object[] exprParams) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expr = expr;
        this.exprParams = exprParams;
    }

    /** A raw condition over property names with ? parameters, e.g. "1=0" or "status = ? or qty > 0". */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(null, null, null, expr, params);
    }

    /** A filter passed on as text: its condition, as for of. */
    public static QFilter fromSerializedString(String s) {
        // The text is taken here as a raw condition, whereas the platform parses the form that a
        // filter was serialised to.
        return of(s);
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"OR", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The SQL of this condition; columns resolves a property path to its column, params receives the values. */
    public String toSql(Function<String, String> columns, List<Object> params) {
        String sql = expr != null ? rawSql(columns, params) : leafSql(columns, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(columns, params) + ")";
        }
        return sql;
    }

    private String rawSql(Function<String, String> columns, List<Object> params) {
        Matcher m = WORD.matcher(expr);
        StringBuilder sql = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            boolean keep = word.startsWith("'") || KEYWORDS.contains(word.toLowerCase());
            m.appendReplacement(sql, Matcher.quoteReplacement(keep ? word : columns.apply(word)));
        }
        m.appendTail(sql);
        params.addAll(Arrays.asList(exprParams));
        return "(" + sql + ")";
    }

    private String leafSql(Function<String, String> columns, List<Object> params) {
        String column = columns.apply(property);
        String op = cp.trim().toLowerCase();
        if (op.equals("in") || op.equals("not in")) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                list.addAll(Arrays.asList((Object[]) value));
            } else if (value != null) {
                list.add(value);
            }
            if (list.isEmpty()) {
                return op.equals("in") ? "1=0" : "1=1";
            }
            params.addAll(list);
            return column + (op.equals("in") ? " IN (" : " NOT IN (") + "?,".repeat(list.size() - 1) + "?)";
        }
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return column + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        return column + " " + (op.equals("!=") ? "<>" : cp.trim()) + " ?";
    }

    @Override
    public String toString() {
        return expr != null ? expr : property + " " + cp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
