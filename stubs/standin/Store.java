// Stand-in of the host platform: the store, one in-memory H2 database that every route reaches. Its tables are
// created from the metadata: main table = the entity's table (pk fid), entry table (fentryid, fid, fseq),
// sub-entry table (fdetailid, fentryid, fseq); field abc is column fabc, basedata field abc is column fabcid.
// Two entities may share a main table (the same records): it has the columns of both.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.SqlParameter;

public final class Store {
    /** The rows of a query, with their column labels. */
    public static final class Result {
        public final String[] labels;
        public final List<Object[]> rows = new ArrayList<>();

        Result(String[] labels) {
            this.labels = labels;
        }
    }

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static Connection connection;

    private Store() {
    }

    /** A new empty database with every table of the metadata. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:store" + DATABASES.incrementAndGet()
                    + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE SEQUENCE seq_id START WITH 900000001");
                st.execute("CREATE SEQUENCE seq_billno START WITH 1");
                Set<String> tables = new HashSet<>();
                for (DynamicObjectType type : Meta.entities().values()) {
                    if (!tables.add(type.getAlias().toLowerCase())) {
                        shareTable(st, type);
                    }
                    createTables(st, type);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(Statement st, DynamicObjectType type) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias())
                .append(" (").append(type.pkColumn()).append(" BIGINT PRIMARY KEY");
        if (type.level() > 0) {
            sql.append(", ").append(type.fkColumn()).append(" BIGINT, fseq INT DEFAULT 0");
        }
        for (Field field : type.getFields().values()) {
            sql.append(", ").append(field.column()).append(' ').append(field.sqlType());
        }
        st.execute(sql.append(')').toString());
        for (DynamicObjectType entry : type.getEntries().values()) {
            createTables(st, entry);
        }
    }

    /** A second entity on a table that is already there: the table gets the entity's columns it lacks. */
    private static void shareTable(Statement st, DynamicObjectType type) throws SQLException {
        for (Field field : type.getFields().values()) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + field.column() + " "
                    + field.sqlType());
        }
    }

    private static Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    public static synchronized Result query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] labels = new String[md.getColumnCount()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = md.getColumnLabel(i + 1);
            }
            Result result = new Result(labels);
            while (rs.next()) {
                Object[] row = new Object[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                result.rows.add(row);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static synchronized int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Runs the statement once for each parameter row, in one JDBC batch. */
    public static synchronized int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, List.of(row));
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Runs a script of statements separated by semicolons at line ends; "--" starts a comment line. */
    public static void script(String text) {
        StringBuilder statement = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String sql = statement.toString().trim();
                execute(sql.substring(0, sql.length() - 1), List.of());
                statement.setLength(0);
            }
        }
    }

    public static long genId() {
        return next("seq_id");
    }

    public static synchronized long next(String sequence) {
        return ((Number) query("SELECT NEXT VALUE FOR " + sequence, List.of()).rows.get(0)[0]).longValue();
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toSql(params.get(i)));
        }
    }

    /** Booleans are kept as '1'/'0', characters as text, dates as timestamps; SQL parameters give their value. */
    public static Object toSql(Object value) {
        if (value instanceof SqlParameter) {
            return toSql(((SqlParameter) value).getValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return value;
    }
}
