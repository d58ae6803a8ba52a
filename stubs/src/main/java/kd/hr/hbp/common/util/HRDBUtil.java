// Stand-in for the HR base platform's SQL helper.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.EntityStore;

/**
 * Both methods ignore the route and algoKey, unlike the platform helper, which runs the SQL on the
 * route's database.
 */
public class HRDBUtil {

    /** runs one DML statement with parameters; answers the affected row count */
    public static int update(DBRoute route, String sql, Object[] params) {
        return EntityStore.execute(sql, params);
    }

    /** runs one query with parameters; answers its rows (columns by their lower-case labels) */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(EntityStore.select(sql, params));
    }
}
