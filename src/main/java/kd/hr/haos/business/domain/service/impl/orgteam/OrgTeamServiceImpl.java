/*
 * Saves organization teams in haos_adminorgteam through the history version service and keeps each
 * team's affiliation row in haos_orgteamcooprel in step. Every public method loops over the given
 * teams. For each team it writes the team, then looks up its current affiliation and edits it the
 * same way, creates it, or leaves it. Pending teams are edited in place (modify, enableEnabling);
 * effective teams get a new version from bsed (change, enable, disable). A missing version ends in
 * KDBizException.
 */
package kd.hr.haos.business.domain.service.impl.orgteam;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队的保存：组织团队（haos_adminorgteam）及其在结构项目中的隶属关系（haos_orgteamcooprel）按历史模型记录
 */
public class OrgTeamServiceImpl {

    private static final OrgTeamServiceImpl INSTANCE = new OrgTeamServiceImpl();

    public static final String ORG_TEAM = "haos_adminorgteam";

    public static final String COOP_REL = "haos_orgteamcooprel";

    /**
     * 变更时从入参取值的信息字段
     */
    private static final List<String> INFO_FIELDS = Arrays.asList("number", "name", "org", "parent");

    public static OrgTeamServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 新增组织团队，自 bsed 生效；有上级时在结构项目中建立隶属关系
     */
    public void add(List<DynamicObject> otList, long structProjectId) {
        for (DynamicObject ot : otList) {
            // addNew returns the written version, whose boid identifies the new team for its
            // affiliation.
            long boId = HisVersionService.addNew(ot, ot.getDate("bsed")).getLong("boid");
            addAffiliation(boId, ot.getLong("parent.id"), structProjectId, ot.getDate("bsed"), ot.getString("enable"));
        }
    }

    /**
     * 待生效的组织团队：原地修改信息与生效日期，不产生新版本
     */
    public void modify(List<DynamicObject> otList, long structProjectId) {
        for (DynamicObject ot : otList) {
            // Truncated to the day once, then reused for bsed and firstbsed on both the team and
            // its affiliation.
            Date bsed = HisVersionService.day(ot.getDate("bsed"));
            HisVersionService.modify(ORG_TEAM, ot.getLong("boid"), row -> {
                copyInfo(ot, row);
                row.set("bsed", bsed);
                row.set("firstbsed", bsed);
            });
            DynamicObject rel = currentAffiliation(ot.getLong("boid"));
            // A team without an affiliation gets one here, provided the input now names a parent.
            if (rel == null) {
                addAffiliation(ot.getLong("boid"), ot.getLong("parent.id"), structProjectId, bsed, ot.getString("enable"));
            } else {
                HisVersionService.modify(COOP_REL, rel.getLong("boid"), row -> {
                    row.set("parentorgteam", ot.getLong("parent.id"));
                    row.set("bsed", bsed);
                    row.set("firstbsed", bsed);
                });
            }
        }
    }

    /**
     * 已生效的组织团队：自 bsed 起的新版本；上级变化时隶属关系自 bsed 起随之变更
     */
    public void change(List<DynamicObject> otList, long structProjectId) {
        for (DynamicObject ot : otList) {
            long boId = ot.getLong("boid");
            Date bsed = ot.getDate("bsed");
            long parentId = ot.getLong("parent.id");
            // Read before newVersion writes the change, so its parent.id is the value in force at
            // bsed before this call.
            DynamicObject before = HisVersionService.versionAt(ORG_TEAM, boId, bsed);
            newVersion(ORG_TEAM, boId, bsed, version -> copyInfo(ot, version));
            // The affiliation changes only when the parent changes; edits to number, name or org
            // leave it alone. Example: with parent 5 before and 5 in the input, only the team
            // version is written.
            if (before.getLong("parent.id") != parentId) {
                DynamicObject rel = currentAffiliation(boId);
                if (rel == null) {
                    addAffiliation(boId, parentId, structProjectId, bsed, ot.getString("enable"));
                } else {
                    newVersion(COOP_REL, rel.getLong("boid"), bsed, version -> version.set("parentorgteam", parentId));
                }
            }
        }
    }

    /**
     * 自 bsed 起启用
     */
    public void enable(List<DynamicObject> otList, long structProjectId) {
        changeEnable(otList, "1");
    }

    /**
     * 待生效的组织团队自 bsed 起生效：原地修改
     */
    public void enableEnabling(List<DynamicObject> otList, long structProjectId) {
        for (DynamicObject ot : otList) {
            Date bsed = HisVersionService.day(ot.getDate("bsed"));
            // One consumer is applied to both the team and its affiliation, so both get the same
            // enable flag, bsed and firstbsed.
            Consumer<DynamicObject> enabling = row -> {
                row.set("enable", "1");
                row.set("bsed", bsed);
                row.set("firstbsed", bsed);
            };
            HisVersionService.modify(ORG_TEAM, ot.getLong("boid"), enabling);
            DynamicObject rel = currentAffiliation(ot.getLong("boid"));
            if (rel != null) {
                HisVersionService.modify(COOP_REL, rel.getLong("boid"), enabling);
            }
        }
    }

    /**
     * 自 bsed 起停用
     */
    public void disable(List<DynamicObject> otList, long structProjectId) {
        changeEnable(otList, "0");
    }

    private void changeEnable(List<DynamicObject> otList, String enable) {
        for (DynamicObject ot : otList) {
            // bsed is passed as given here, without HisVersionService.day.
            newVersion(ORG_TEAM, ot.getLong("boid"), ot.getDate("bsed"), version -> version.set("enable", enable));
            DynamicObject rel = currentAffiliation(ot.getLong("boid"));
            if (rel != null) {
                newVersion(COOP_REL, rel.getLong("boid"), ot.getDate("bsed"), version -> version.set("enable", enable));
            }
        }
    }

    private static void newVersion(String entity, long boId, Date bsed, Consumer<DynamicObject> change) {
        // A null result means there is no version at bsed. The exception message names the entity,
        // the boid and the date in yyyy-mm-dd form.
        if (HisVersionService.newVersion(entity, boId, bsed, change) == null) {
            throw new KDBizException(String.format("%s %d has no version at %tF", entity, boId, bsed));
        }
    }

    private static void copyInfo(DynamicObject ot, DynamicObject row) {
        // Example: an input holding name and parent, but not number or org, copies only name and
        // parent and leaves the other two as they were on the row.
        INFO_FIELDS.stream().filter(ot.getValues()::containsKey).forEach(field -> row.set(field, ot.get(field)));
    }

    private static void addAffiliation(long boId, long parentId, long structProjectId, Date bsed, String enable) {
        // A parent id of 0 means the team has no parent, so no affiliation row is created.
        if (parentId == 0L) {
            return;
        }
        DynamicObject rel = new HRBaseServiceHelper(COOP_REL).generateEmptyDynamicObject();
        rel.set("orgteam", boId);
        rel.set("parentorgteam", parentId);
        rel.set("coopreltype", ProjectGroupValidHelper.AFFILIATION_REL_TYPE);
        rel.set("structproject", structProjectId);
        rel.set("enable", enable);
        HisVersionService.addNew(rel, bsed);
    }

    /**
     * @return 组织团队当前的隶属关系，没有时为 null
     */
    private static DynamicObject currentAffiliation(long boId) {
        // Not filtered by enable, so enable, disable and enableEnabling still find and version a
        // disabled affiliation.
        return new HRBaseServiceHelper(COOP_REL).queryOne("boid", new QFilter[]{new QFilter("orgteam", "=", boId),
            new QFilter("coopreltype", "=", ProjectGroupValidHelper.AFFILIATION_REL_TYPE), new QFilter("iscurrentversion", "=", "1")});
    }
}
