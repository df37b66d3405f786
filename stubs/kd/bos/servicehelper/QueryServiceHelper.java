// Stand-in of the host platform: queries over an entity's property paths, compiled to SQL on the store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.orm.query.QFilter;
import standin.Sql;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        Sql sql = Sql.select(entity, selectFields, filters, orderBy);
        return new SqlDataSet(sql.sql, sql.params);
    }
}
