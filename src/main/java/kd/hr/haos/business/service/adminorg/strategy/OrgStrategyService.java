/*
 * Keeps one strategy record per administrative organisation in haos_orgstrategy. The init path
 * looks each organisation up by boid, creates a record with its parent if none exists, and marks
 * it enabled. The disable path loads the records for a list of ids and marks them disabled in one
 * update.
 */
package kd.hr.haos.business.service.adminorg.strategy;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织策略：每个行政组织（boid）一条
 */
public class OrgStrategyService {

    private static final OrgStrategyService INSTANCE = new OrgStrategyService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgstrategy");

    public static OrgStrategyService getInstance() {
        return INSTANCE;
    }

    /**
     * 按顺序为组织创建启用的策略（已有的重新启用），跳过空元素
     */
    public void addStrategy4Init(List<DynamicObject> orgs) {
        orgs.stream().filter(Objects::nonNull).forEach(org -> {
            // Only the id is selected for an existing strategy.
            DynamicObject strategy = helper.queryOne("id", new QFilter[]{new QFilter("org", "=", org.getLong("boid"))});
            // Only a newly created strategy takes org and parentorg from the organisation; an
            // existing one keeps its stored parent and is just re-enabled.
            if (strategy == null) {
                strategy = helper.generateEmptyDynamicObject();
                strategy.set("org", org.getLong("boid"));
                strategy.set("parentorg", org.getLong("parentorg.id"));
            }
            strategy.set("enable", "1");
            helper.saveOne(strategy);
        });
    }

    /**
     * 停用这些组织的策略
     */
    public void disableOrgStrategy(List<Long> orgIds) {
        // Returns before querying, so no "in" filter is built from an empty list.
        if (orgIds.isEmpty()) {
            return;
        }
        DynamicObject[] strategies = helper.query("enable", new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject strategy : strategies) {
            strategy.set("enable", "0");
        }
        // All loaded strategies are written back in one update call.
        helper.update(strategies);
    }
}
