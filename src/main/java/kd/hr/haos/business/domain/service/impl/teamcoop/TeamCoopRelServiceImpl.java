/*
 * Changes team cooperation relations in haos_teamcooprel through the history version service.
 * batchChangeOnlyAd points each team's current affiliation at a new cooperating team, while
 * batchChangeAll matches a team's other relations to a given list. Both stamp eventid on every row
 * they write and use each relation's own date when effDate is null. New rows go through add and
 * changed rows through newVersion, which turns a missing version into KDBizException.
 */
package kd.hr.haos.business.domain.service.impl.teamcoop;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 团队协作关系（haos_teamcooprel）按历史模型变更；生效日期为空时取各关系自己的生效日期
 */
public class TeamCoopRelServiceImpl {

    public static final String ENTITY = "haos_teamcooprel";

    private static final TeamCoopRelServiceImpl INSTANCE = new TeamCoopRelServiceImpl();

    public static TeamCoopRelServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 只变更隶属关系：各团队当前的隶属关系改为指向新上级，没有时新建
     */
    public void batchChangeOnlyAd(Map<Long, List<TeamCoopRelBO>> orgIdVsBo, Date effDate, Long eventId) {
        orgIdVsBo.forEach((orgId, bos) -> bos.forEach(bo -> {
            // The current relations are queried again for each bo, and the first one whose type is
            // affiliation is taken.
            DynamicObject current = Arrays.stream(TeamCoopRelRepository.getInstance()
                    .queryOriginalArray4EnabledCurrentVersionByOt("", Collections.singleton(orgId)))
                .filter(rel -> rel.getLong("coopreltype.id") == ProjectGroupValidHelper.AFFILIATION_REL_TYPE)
                .findFirst().orElse(null);
            Date date = effDate == null ? bo.getEffDate() : effDate;
            if (current == null) {
                // With no current affiliation, the whole relation is created from bo, including
                // its type, cooperating team and seq.
                add(bo, date, eventId);
            } else {
                newVersion(current.getLong("boid"), date, version -> {
                    // Only the cooperating team and the event change; type and seq keep their
                    // earlier values.
                    version.set("cooporgteam", bo.getCoopOrgTeamId());
                    version.set("eventid", eventId);
                });
            }
        }));
    }

    /**
     * 各团队除隶属关系外的协作关系变为给定的列表：有 boId 的更新，无 boId 的新建，不在列表中的停用
     */
    public void batchChangeAll(Map<Long, List<TeamCoopRelBO>> orgIdVsBo, Date effDate, Long eventId) {
        orgIdVsBo.forEach((orgId, bos) -> {
            // Example: current non-affiliation relations with boids 1, 2 and 3, and a list with
            // boIds 2 and 0, disable 1 and 3. They also write a new version of 2 from its bo and
            // create a new relation for the bo with boId 0.
            Set<Long> keptBoIds = bos.stream().map(TeamCoopRelBO::getBoId).collect(Collectors.toSet());
            Arrays.stream(TeamCoopRelRepository.getInstance()
                    .queryOriginalArray4EnabledCurrentVersionWithoutAdByOt("", Collections.singleton(orgId)))
                .filter(rel -> !keptBoIds.contains(rel.getLong("boid")))
                .forEach(rel -> newVersion(rel.getLong("boid"), effDate, version -> {
                    version.set("enable", "0");
                    version.set("eventid", eventId);
                }));
            for (TeamCoopRelBO bo : bos) {
                Date date = effDate == null ? bo.getEffDate() : effDate;
                // A boId of 0 marks a relation that has not been saved yet.
                if (bo.getBoId() == 0L) {
                    add(bo, date, eventId);
                } else {
                    newVersion(bo.getBoId(), date, version -> {
                        setRel(version, bo);
                        version.set("eventid", eventId);
                    });
                }
            }
        });
    }

    private static void add(TeamCoopRelBO bo, Date date, Long eventId) {
        DynamicObject rel = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        rel.set("org", bo.getOrgTeamId());
        setRel(rel, bo);
        // New relations always start enabled.
        rel.set("enable", "1");
        rel.set("eventid", eventId);
        HisVersionService.addNew(rel, date);
    }

    private static void setRel(DynamicObject rel, TeamCoopRelBO bo) {
        rel.set("coopreltype", bo.getCoopRelTypeId());
        rel.set("cooporgteam", bo.getCoopOrgTeamId());
        rel.set("seq", bo.getSeq());
    }

    private static void newVersion(long boId, Date date, Consumer<DynamicObject> change) {
        if (HisVersionService.newVersion(ENTITY, boId, date, change) == null) {
            throw new KDBizException(String.format("%s %d has no version at %tF", ENTITY, boId, date));
        }
    }
}
