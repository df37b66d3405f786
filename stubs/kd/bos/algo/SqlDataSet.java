// Stand-in of the host platform: a data set that is a lazily composed SQL query over the store.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store;

public class SqlDataSet implements DataSet {
    private static final Pattern LONG_LITERAL = Pattern.compile("\\b(\\d+)[lL]\\b");
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][\\w.]*");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)(.+?)\\s+as\\s+\"?([\\w.]+)\"?");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)(.*[\\w)'\"])\\s+([A-Za-z_]\\w*)");
    private static final Pattern ORDER = Pattern.compile("(?is)(.+?)\\s+(asc|desc)");
    private static final Set<String> KEYWORDS = Set.of("null", "true", "false");
    private static final Set<String> NOT_ALIAS = Set.of("end", "null", "true", "false", "asc", "desc");
    private static final Set<String> NOT_BEFORE_ALIAS = Set.of("is", "not", "and", "or", "then", "else", "when",
            "case", "like", "in", "between", "distinct", "as");

    /** The query and, once run, its rows; shared by copies. */
    private static final class Source {
        final String sql;
        final List<Object> params;
        RowMeta meta;
        List<Row> rows;

        Source(String sql, List<Object> params) {
            this.sql = sql;
            this.params = params;
        }
    }

    /** A row of values, still valid after iteration. */
    static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    private final Source source;
    private int cursor;

    public SqlDataSet(String sql, List<Object> params) {
        this(new Source(sql, params == null ? List.of() : new ArrayList<>(params)));
    }

    private SqlDataSet(Source source) {
        this.source = source;
    }

    /** A data set over rows already in memory; composing it sends the rows to the store as VALUES. */
    public static SqlDataSet of(String[] fields, List<Object[]> rows) {
        String[] types = new String[fields.length];
        StringJoiner names = new StringJoiner(", ");
        for (int i = 0; i < fields.length; i++) {
            names.add(quote(fields[i]));
            for (Object[] row : rows) {
                if (row[i] != null) {
                    types[i] = sqlType(row[i]);
                    break;
                }
            }
            types[i] = types[i] == null ? "VARCHAR" : types[i];
        }
        List<Object> params = new ArrayList<>();
        String sql;
        if (rows.isEmpty()) {
            StringJoiner items = new StringJoiner(", ");
            for (int i = 0; i < fields.length; i++) {
                items.add("CAST(NULL AS " + types[i] + ") AS " + quote(fields[i]));
            }
            sql = "SELECT " + items + " WHERE 1=0";
        } else {
            StringJoiner tuples = new StringJoiner(", ");
            for (Object[] row : rows) {
                StringJoiner tuple = new StringJoiner(", ", "(", ")");
                for (int i = 0; i < fields.length; i++) {
                    tuple.add("CAST(? AS " + types[i] + ")");
                    params.add(row[i]);
                }
                tuples.add(tuple.toString());
            }
            sql = "SELECT * FROM (VALUES " + tuples + ") V(" + names + ")";
        }
        SqlDataSet dataSet = new SqlDataSet(sql, params);
        RowMeta meta = new RowMeta(fields);
        List<Row> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new ArrayRow(meta, row.clone()));
        }
        dataSet.source.meta = meta;
        dataSet.source.rows = list;
        return dataSet;
    }

    private static String sqlType(Object value) {
        if (value instanceof Long || value instanceof Short || value instanceof Byte) {
            return "BIGINT";
        }
        if (value instanceof Integer) {
            return "INTEGER";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return "DECFLOAT";
        }
        return value instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }

    /** Any data set as a SQL one; other kinds are read from a copy. */
    static SqlDataSet sql(DataSet dataSet) {
        if (dataSet instanceof SqlDataSet) {
            return (SqlDataSet) dataSet;
        }
        RowMeta meta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet.copy()) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return of(meta.getFieldNames(), rows);
    }

    String getSql() {
        return source.sql;
    }

    List<Object> getParams() {
        return Collections.unmodifiableList(source.params);
    }

    private List<Row> rows() {
        if (source.rows == null) {
            Store.Result result = Store.query(source.sql, source.params);
            RowMeta meta = source.meta != null ? source.meta : new RowMeta(result.labels);
            List<Row> list = new ArrayList<>(result.rows.size());
            for (Object[] values : result.rows) {
                list.add(new ArrayRow(meta, values));
            }
            source.meta = meta;
            source.rows = list;
        }
        return source.rows;
    }

    private SqlDataSet wrap(String prefix, String suffix) {
        return new SqlDataSet(prefix + "(" + source.sql + ") D1" + suffix, source.params);
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(source);
    }

    @Override
    public DataSet select(String fields) {
        return select(split(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        StringJoiner items = new StringJoiner(", ");
        Set<String> seen = new HashSet<>();
        for (String field : fields) {
            String item = selectItem(field, "", seen);
            if (item != null) {
                items.add(item);
            }
        }
        return wrap("SELECT " + items + " FROM ", "");
    }

    @Override
    public DataSet filter(String expr) {
        return wrap("SELECT * FROM ", " WHERE " + rewrite(expr));
    }

    @Override
    public DataSet distinct() {
        return wrap("SELECT DISTINCT * FROM ", "");
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet right = sql(other);
        List<Object> params = new ArrayList<>(source.params);
        params.addAll(right.source.params);
        return new SqlDataSet("SELECT * FROM (" + source.sql + ") U1 UNION ALL SELECT * FROM ("
                + right.source.sql + ") U2", params);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringJoiner items = new StringJoiner(", ");
        for (String field : fields) {
            String text = field.trim();
            String direction = "";
            Matcher m = ORDER.matcher(text);
            if (m.matches()) {
                text = m.group(1).trim();
                direction = " " + m.group(2).toUpperCase(Locale.ROOT);
            }
            items.add((PLAIN.matcher(text).matches() ? quote(text) : rewrite(text)) + direction);
        }
        return wrap("SELECT * FROM ", " ORDER BY " + items);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, sql(right), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public RowMeta getRowMeta() {
        if (source.meta == null) {
            source.meta = new RowMeta(Store.query("SELECT * FROM (" + source.sql + ") X WHERE 1=0",
                    source.params).labels);
        }
        return source.meta;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows().get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing frees nothing in this stub, and the rows stay readable afterwards, unlike the
     * platform's data sets, which release their resources on close.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "SqlDataSet[" + source.sql + "] " + source.params;
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Java-style literals and operators as SQL: 0L becomes 0 and == becomes =, outside quotes. */
    static String rewrite(String expr) {
        StringBuilder out = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        char quote = 0;
        for (char c : expr.toCharArray()) {
            if (quote == 0 && (c == '\'' || c == '"')) {
                out.append(rewritePlain(plain.toString()));
                plain.setLength(0);
                quote = c;
                out.append(c);
            } else if (quote != 0) {
                out.append(c);
                quote = c == quote ? 0 : quote;
            } else {
                plain.append(c);
            }
        }
        return out.append(rewritePlain(plain.toString())).toString();
    }

    private static String rewritePlain(String text) {
        return LONG_LITERAL.matcher(text).replaceAll("$1").replace("==", "=");
    }

    /** A select item as SQL with a quoted alias; null when the alias was already taken. */
    static String selectItem(String item, String qualifier, Set<String> seen) {
        String text = item.trim();
        String expr = text;
        String alias = null;
        Matcher m = AS_ALIAS.matcher(text);
        if (PLAIN.matcher(text).matches() && !KEYWORDS.contains(text.toLowerCase(Locale.ROOT))) {
            alias = text;
        } else if (m.matches()) {
            expr = m.group(1).trim();
            alias = m.group(2);
        } else {
            m = BARE_ALIAS.matcher(text);
            if (m.matches() && !NOT_ALIAS.contains(m.group(2).toLowerCase(Locale.ROOT))) {
                String before = m.group(1).trim();
                String last = before.substring(Math.max(0, before.lastIndexOf(' ') + 1)).toLowerCase(Locale.ROOT);
                if (!NOT_BEFORE_ALIAS.contains(last)) {
                    expr = before;
                    alias = m.group(2);
                }
            }
        }
        String sql = PLAIN.matcher(expr).matches() && !KEYWORDS.contains(expr.toLowerCase(Locale.ROOT))
                ? qualifier + quote(expr) : rewrite(expr);
        if (alias == null) {
            return sql;
        }
        return seen.add(alias.toLowerCase(Locale.ROOT)) ? sql + " AS " + quote(alias) : null;
    }

    /** Splits a list on commas outside parentheses and quotes. */
    static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : list.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts;
    }
}
