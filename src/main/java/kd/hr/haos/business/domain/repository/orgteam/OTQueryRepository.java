/*
 * Query helpers for organization teams in haos_adminorgteam, used through one shared instance.
 * Most lookups add the current-version condition built by current(), while queryColByNumber reads
 * effective history versions instead. Array results come from queryOriginalArray and collections
 * from queryOriginalCollection. queryOriginalByPks only delegates to queryOriginalArrById.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队（haos_adminorgteam）查询仓储。当前版本行 id = boid
 */
public class OTQueryRepository {

    private static final OTQueryRepository INSTANCE = new OTQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");

    private OTQueryRepository() {
    }

    public static OTQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return boid 在集合中的当前版本，每个boid至多一行
     */
    public DynamicObject[] queryOriginalCurrentVersionById(String selectFields, Set<Long> boIds) {
        // Matches on boid, unlike queryOriginalArrById, which matches on id; both keep only the
        // current version.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("boid", "in", boIds), current()});
    }

    /**
     * @return id（即boid）在集合中的当前版本
     */
    public DynamicObject[] queryOriginalArrById(String selectFields, Set<Long> ids) {
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids), current()});
    }

    /**
     * @return 当前版本，不存在时为 null
     */
    public DynamicObject queryByPk(String selectFields, Object pk) {
        // Combines the id with the current-version condition, so a pk naming a history version
        // returns null.
        return serviceHelper.queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk), current()});
    }

    /**
     * @return 编码在集合中、且不属于给定boid的各版本
     */
    public DynamicObjectCollection queryColByNumber(String selectFields, Set<String> numbers, Set<Long> boIds) {
        // Finds effective history versions of other teams that use the given numbers, leaving out
        // the given boids.
        return serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("number", "in", numbers),
            new QFilter("boid", "not in", boIds), new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", "1")});
    }

    /**
     * @return 结构编码在集合中的当前版本
     */
    public DynamicObjectCollection queryColByStructNumber(String selectFields, Set<String> structNumbers) {
        return serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("structnumber", "in", structNumbers), current()});
    }

    /**
     * @return 上级在集合中的当前版本
     */
    public DynamicObjectCollection queryColByParent(String selectFields, Set<Long> parentIds) {
        return serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("parent.id", "in", parentIds), current()});
    }

    private static QFilter current() {
        // Builds a new filter on each call, so filter arrays never share one mutable QFilter.
        return new QFilter("iscurrentversion", "=", "1");
    }

    public DynamicObject genEmptyDy(List<String> props) {
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * @return id（即boid）在集合中的当前版本
     */
    public DynamicObject[] queryOriginalByPks(String selectFields, Set<Long> ids) {
        return queryOriginalArrById(selectFields, ids);
    }
}
