// Stand-in for the org-change application's change-detail service (IHOMSAdminChgDetailService): homs_orgchgrecord rows.
package kd.hr.homs.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AdminChgDetailService {

    private static final String RECORD = "homs_orgchgrecord";

    /** one change record per map; its "orgchgentry" map is the record's one entry row */
    public Map<String, Object> saveAdminChgDetail(List<Map<String, Object>> details) {
        for (Map<String, Object> detail : details) {
            Map<String, Object> row = new HashMap<>(detail);
            row.put("orgchgentry", Collections.singletonList(detail.get("orgchgentry")));
            EntityStore.save(SerializationUtils.fromMap(EntityStore.type(RECORD), row));
        }
        return result(details.size());
    }

    public Map<String, Object> deleteAdminChgByInitBatch(Long initBatch) {
        return result(DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("initbatch", "=", initBatch)}));
    }

    private static Map<String, Object> result(int count) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("count", count);
        return result;
    }
}
