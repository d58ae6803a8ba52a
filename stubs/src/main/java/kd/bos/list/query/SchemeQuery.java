// Stand-in for the platform's filter-scheme query: a saved scheme (bos_filterscheme) by its id.
package kd.bos.list.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SchemeQuery {

    /** null when no scheme has this id */
    public FilterScheme getScheme(String schemeId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_filterscheme", "scheme", new QFilter[]{new QFilter("id", "=", schemeId)});
        return row == null ? null : new FilterScheme(row.getString("scheme"));
    }
}
