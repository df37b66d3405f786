// Stand-in of the host platform: queries over an entity's property paths, compiled to SQL on the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Out;
import standin.Sql;
import standin.Store;

/**
 * Builds SQL for entity queries with Sql.select or Sql.ids, runs it on Store and copies each
 * result row into a flat DynamicObject keyed by the selected labels. queryPrimaryKeys drops
 * repeated ids and keeps at most top of them, or all when top is negative; exists calls it with
 * top 1.
 */
public class QueryServiceHelper {
    private static final DynamicObjectType ROW = new DynamicObjectType("row", null, null);

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        Sql sql = Sql.select(entity, selectFields, filters, orderBy);
        return new SqlDataSet(sql.sql, sql.params);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** Flat rows keyed by the selected names or aliases; entry paths give one row per entry row. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Sql sql = Sql.select(entity, selectFields, filters, orderBy);
        Store.Result result = Store.query(sql.sql, sql.params);
        DynamicObjectCollection rows = new DynamicObjectCollection(ROW);
        for (Object[] values : result.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(sql.labels.get(i), Out.value(values[i]));
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Sql sql = Sql.ids(entity, filters, orderBy);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : Store.query(sql.sql, sql.params).rows) {
            Long id = ((Number) row[0]).longValue();
            if (!ids.contains(id) && (top < 0 || ids.size() < top)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whether the entity has a record of that pk (a Long, an Integer or a numeric text). */
    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", DynamicObject.toLong(pk)).toArray());
    }
}
