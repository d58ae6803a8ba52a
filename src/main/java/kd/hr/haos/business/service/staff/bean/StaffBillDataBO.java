/*
 * The constructor loads a bill's personnel change records from hpfs_chgrecord and sorts them.
 * Records match by bill id through perevent or directly by record id, limited to the requested
 * effect statuses. They are grouped into an effective id list, a scheduled id list, and an
 * id-to-record map ordered by id. With loadEvent false, all three stay empty.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务单据的编制数据：单据在人事的异动记录（perevent 为单据 id），按生效状态分为已生效（1）、待生效（2，上次确认失败）；
 * 作废（0）的异动记录只在取作废时放入记录表
 */
public class StaffBillDataBO {

    private static final HRBaseServiceHelper CHANGE_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    private final List<Long> effectChangeEventIdList = new ArrayList<>();

    private final List<Long> schedulEffectChangeEventIdList = new ArrayList<>();

    private final Map<Long, DynamicObject> eventIdToEventMap = new LinkedHashMap<>();

    /**
     * @param billIds 单据 id
     * @param eventIds 另外要取的异动记录 id
     * @param includeInvalid 是否也取作废的异动记录
     * @param loadEvent 是否取异动记录
     * @param onlyEffect 是否只取已生效的异动记录
     */
    public StaffBillDataBO(List<Long> billIds, List<Long> eventIds, boolean includeInvalid, boolean loadEvent, boolean onlyEffect) {
        if (!loadEvent) {
            return;
        }
        // Status examples: onlyEffect and includeInvalid both true give {1, 0}; both false give
        // {1, 2}.
        List<String> statuses = new ArrayList<>(Arrays.asList("1", "2"));
        if (onlyEffect) {
            statuses.remove("2");
        }
        if (includeInvalid) {
            statuses.add("0");
        }
        // The or joins the two id sources, and the status filter in the array is applied on top of
        // both.
        QFilter filter = new QFilter("perevent", "in", billIds).or("id", "in", eventIds);
        // Sorting by id keeps the map and both lists in ascending id order.
        for (DynamicObject event : CHANGE_RECORD_HELPER.query("", new QFilter[]{filter, new QFilter("effectstatus", "in", statuses)}, "id")) {
            Long id = event.getLong("id");
            eventIdToEventMap.put(id, event);
            // Void records (0) go only into the map, not into either list.
            if ("1".equals(event.getString("effectstatus"))) {
                effectChangeEventIdList.add(id);
            } else if ("2".equals(event.getString("effectstatus"))) {
                schedulEffectChangeEventIdList.add(id);
            }
        }
    }

    public List<Long> getEffectChangeEventIdList() {
        return effectChangeEventIdList;
    }

    public List<Long> getSchedulEffectChangeEventIdList() {
        return schedulEffectChangeEventIdList;
    }

    public Map<Long, DynamicObject> getEventIdToEventMap() {
        return eventIdToEventMap;
    }
}
