/*
 * Keeps one strategy row per project team in haos_projstrategy, holding the team's parent
 * organisation and an enabled flag. Adding reads boid and parent from the project repository and
 * saves enabled rows. Changing the parent and disabling both go through one private helper. That
 * helper loads the rows for the given teams, applies a change to each, and saves them back.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目策略（haos_projstrategy）：项目团队与其隐含的上级组织
 */
public enum ProjStrategyService {

    INSTANCE;

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projstrategy");

    public void addStrategy(List<Long> projectIds) {
        helper.save(Arrays.stream(PRJOrgRepository.getInstance().queryOriginalByPks("boid, parentorg", projectIds)).map(pjt -> {
            DynamicObject strategy = helper.generateEmptyDynamicObject();
            strategy.set("projectteam", pjt.getLong("boid"));
            strategy.set("parentorg", pjt.getLong("parentorg.id"));
            strategy.set("enable", "1");
            return strategy;
        }).toArray(DynamicObject[]::new));
    }

    /**
     * @param params 每项 projId 项目团队、projParentId 新上级
     */
    public void updateStrategy(List<Map<String, Object>> params) {
        // Each map entry runs its own query and save, so n entries cost n round trips.
        // projParentId is written exactly as given.
        params.forEach(param -> update(Arrays.asList((Long) param.get("projId")), strategy -> strategy.set("parentorg", param.get("projParentId"))));
    }

    public void disableStrategy(List<Long> projectIds) {
        update(projectIds, strategy -> strategy.set("enable", "0"));
    }

    private void update(List<Long> projectIds, Consumer<DynamicObject> change) {
        // Teams with no stored strategy are absent from the result, so nothing is created for them
        // here.
        DynamicObject[] strategies = helper.query("", new QFilter[]{new QFilter("projectteam", "in", projectIds)});
        Arrays.stream(strategies).forEach(change);
        helper.save(strategies);
    }
}
