/*
 * Reads superior org teams as of a day, and adds, changes, enables or disables org teams in
 * batches through OrgTeamServiceImpl. Each save method passes a per-team step to saveAll. saveAll
 * runs all teams under one transaction handle, sets a missing bsed to the current time before the
 * step, and collects boids. A runtime exception from any team marks the whole batch for rollback,
 * and the result then carries success false and the exception message. The update and enable steps
 * first load the stored team, so an unknown boid fails the batch.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.domain.service.impl.orgteam.OrgTeamServiceImpl;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队的批量查询与保存。保存类方法整批在一个事务中，结果为 {success, data: boid列表} 或 {success: false, message}
 */
public class OrgTeamServiceHelper {

    private OrgTeamServiceHelper() {
    }

    /**
     * 各组织团队在日期当天、按协作关系类型的上级组织团队
     *
     * @return 每个关系一项：orgteam, suporgteam, number, name（上级当天的编码与名称）
     */
    public static List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgTeamIdList, Date date, Long coopType) {
        // Both the relation filter and the superior lookup use this same day value.
        Date day = HisVersionService.day(date);
        List<Map<String, Object>> result = new ArrayList<>();
        // Selects relations of the given type that are effective, enabled history rows covering
        // the day; a team with several such relations yields one entry for each.
        DynamicObject[] rels = new HRBaseServiceHelper(OrgTeamServiceImpl.COOP_REL).query("orgteam, parentorgteam", new QFilter[]{
            new QFilter("orgteam", "in", orgTeamIdList), new QFilter("coopreltype", "=", coopType), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "=", "1"), new QFilter("enable", "=", "1"), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
        for (DynamicObject rel : rels) {
            // Looks up the superior's version on the day; when there is none, the entry is still
            // added with a null number and name.
            DynamicObject sup = HisVersionService.versionAt(OrgTeamServiceImpl.ORG_TEAM, rel.getLong("parentorgteam.id"), day);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("orgteam", rel.getLong("orgteam.id"));
            info.put("suporgteam", rel.getLong("parentorgteam.id"));
            info.put("number", sup == null ? null : sup.getString("number"));
            info.put("name", sup == null ? null : sup.getString("name"));
            result.add(info);
        }
        return result;
    }

    /**
     * 新增组织团队，自 bsed 生效，在其分类唯一对应的结构项目中
     */
    public static Map<String, Object> batchAddOrgTeam(DynamicObject[] orgTeamArr) {
        return saveAll(orgTeamArr, ot -> {
            // The classify's structure project is used only when exactly one exists; otherwise 0
            // is passed.
            DynamicObject[] structProjects = StructProjectRepository.getInstance().queryStructProjectByOtClassify("id",
                Collections.singletonList(ot.getLong("otclassify.id")));
            // A boid of 0 gets a fresh id. A given boid must not already exist, or the exception
            // fails the whole batch.
            if (ot.getLong("boid") == 0L) {
                ot.set("boid", ORM.create().genLongId(OrgTeamServiceImpl.ORG_TEAM));
            } else if (OTQueryRepository.getInstance().queryByPk("id", ot.getLong("boid")) != null) {
                throw new KDBizException(String.format("orgteam %d already exists", ot.getLong("boid")));
            }
            // Only a null enable defaults to 1.
            if (ot.get("enable") == null) {
                ot.set("enable", "1");
            }
            OrgTeamServiceImpl.getInstance().add(Collections.singletonList(ot), structProjects.length == 1 ? structProjects[0].getLong("id") : 0L);
        });
    }

    /**
     * 变更组织团队信息：待生效的原地修改，已生效的自 bsed 起新版本；未给的字段沿用当前版本的值
     */
    public static Map<String, Object> batchUpdateOrgTeamInfo(DynamicObject[] orgTeamArr) {
        return saveAll(orgTeamArr, ot -> {
            DynamicObject stored = stored(ot);
            // Passes each stored value to putIfAbsent on ot's values, so fields given in ot keep
            // their value and only absent keys take the stored one.
            stored.getValues().forEach(ot.getValues()::putIfAbsent);
            // A stored enable of 10 goes to modify; any other value goes to change.
            if ("10".equals(stored.getString("enable"))) {
                OrgTeamServiceImpl.getInstance().modify(Collections.singletonList(ot), 0L);
            } else {
                OrgTeamServiceImpl.getInstance().change(Collections.singletonList(ot), 0L);
            }
        });
    }

    /**
     * 按 enable（"1" 启用，"0" 停用）自 bsed 起改变使用状态
     */
    public static Map<String, Object> batchUpdateOrgTeamEnable(DynamicObject[] orgTeamArr) {
        return saveAll(orgTeamArr, ot -> {
            // 组织团队须已存在
            stored(ot);
            // Any value other than 1, null included, disables.
            if ("1".equals(ot.getString("enable"))) {
                OrgTeamServiceImpl.getInstance().enable(Collections.singletonList(ot), 0L);
            } else {
                OrgTeamServiceImpl.getInstance().disable(Collections.singletonList(ot), 0L);
            }
        });
    }

    private static DynamicObject stored(DynamicObject ot) {
        DynamicObject stored = OTQueryRepository.getInstance().queryByPk("enable, number, name, org, parent", ot.getLong("boid"));
        if (stored == null) {
            throw new KDBizException(String.format("orgteam %d does not exist", ot.getLong("boid")));
        }
        return stored;
    }

    private static Map<String, Object> saveAll(DynamicObject[] orgTeamArr, Consumer<DynamicObject> save) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Long> boIds = new ArrayList<>(orgTeamArr.length);
        // The whole batch shares this handle, and a failure marks it for rollback before it
        // closes.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (DynamicObject ot : orgTeamArr) {
                    // bsed is set before the step, so the services see the current time when none
                    // was given.
                    if (ot.get("bsed") == null) {
                        ot.set("bsed", new Date());
                    }
                    save.accept(ot);
                    // boid is read after the step, so it picks up an id assigned during the step.
                    boIds.add(ot.getLong("boid"));
                }
                result.put("success", true);
                result.put("data", boIds);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                result.put("success", false);
                result.put("message", e.getMessage());
            }
        }
        return result;
    }
}
