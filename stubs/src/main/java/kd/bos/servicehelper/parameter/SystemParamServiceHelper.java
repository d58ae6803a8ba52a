// Stand-in for the platform's application parameters: values per application, org and key (metadata/bos_appparameter.json).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** the value of the application's parameter for the org, or null when it is not set */
    public static Object loadAppParameterFromCache(String appId, long orgId, String paramKey) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{new QFilter("app", "=", appId),
            new QFilter("org", "=", orgId), new QFilter("paramkey", "=", paramKey)});
        return row == null ? null : row.get("value");
    }
}
