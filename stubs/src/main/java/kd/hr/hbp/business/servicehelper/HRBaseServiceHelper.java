// Stand-in for the HR base platform's data helper: queries, loads and saves of one entity.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityStore.type(entityName));
    }

    /** the matching objects (never null); references are objects, so "org.id" resolves */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        // The selectFields argument is ignored in this stub, so every stored field of each
        // matching object comes back, whereas the platform loads only the listed properties.
        return EntityStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    /** flat rows keyed by the selected paths */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    /**
     * rows of a query entity whose selected paths may go through its references ("haos_adminorgdetail.number"),
     * ordered, from row start, at most limit rows; the flag is not used by the stand-in
     */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean flag, int start, int limit) {
        List<Map<String, Object>> rows = QueryServiceHelper.flatRows(entityName, selectFields, filters, orderBy);
        int from = Math.min(Math.max(start, 0), rows.size());
        return new DataSet(rows.subList(from, Math.min(rows.size(), from + Math.max(limit, 0))));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, filters, null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !EntityStore.query(entityName, filters, null).isEmpty();
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    public void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public void updateOne(DynamicObject obj) {
        SaveServiceHelper.update(new DynamicObject[]{obj});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }
}
