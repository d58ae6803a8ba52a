/*
 * Writes project team change events into haos_projchangeevent, one row per version, with all rows
 * of one call sharing a single event id. The history path takes the event id and the new versions
 * from a batch change response. The cooperation path generates a fresh event id and uses the given
 * effective versions. Both paths end in one batch save.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队变动事件（haos_projchangeevent）：每个新版本一行，记下变化操作、变动类型、场景与原因
 */
public class ProjChangeEventService {

    private static final HRBaseServiceHelper EVENT_HELPER = new HRBaseServiceHelper("haos_projchangeevent");

    private ProjChangeEventService() {
    }

    /**
     * 变更结果中各版本的事件
     */
    public static void handleChangeEventHis(HisResponse<BatchVersionChangeRespData> response, String entity, boolean withReason) {
        BatchVersionChangeRespData data = response.getData();
        saveEvents(data.getEventId(), data.getVersionChangeRespDataList().stream()
            .flatMap(resp -> Arrays.stream(resp.getNewDynamicObjects())).toArray(DynamicObject[]::new));
    }

    /**
     * 协作关系变更的事件，记在项目团队生效的版本上
     */
    public static void handleCoopRelChangeEvent(DynamicObject[] effectingVersions) {
        // The event id comes from the ORM id generator for this entity, so these rows get an id of
        // their own rather than one from a history response.
        saveEvents(ORM.create().genLongId("haos_projchangeevent"), effectingVersions);
    }

    private static void saveEvents(long eventId, DynamicObject[] versions) {
        // All events are built first and then saved in a single call.
        EVENT_HELPER.save(Arrays.stream(versions).map(version -> {
            DynamicObject event = EVENT_HELPER.generateEmptyDynamicObject();
            event.set("eventid", eventId);
            event.set("projectteam", version.getLong("boid"));
            event.set("version", version.getLong("id"));
            event.set("bsed", version.getDate("bsed"));
            // Each of the four reference fields stores the id of the version's reference; for
            // example, changetype is read from changetype.id.
            Arrays.asList("changeoperate", "changetype", "changescene", "changereason")
                .forEach(field -> event.set(field, version.getLong(field + ".id")));
            return event;
        }).toArray(DynamicObject[]::new));
    }
}
