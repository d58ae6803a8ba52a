/*
 * Loads every staff-activity extension row and indexes it by the number of its change event.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工活动扩展：占用或释放编制的异动事件
 */
public class StaffActivityHelper {

    /**
     * One shared helper bound to the haos_staffactivity entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("haos_staffactivity");

    /**
     * 异动事件编码对应的员工活动扩展
     */
    public static Map<String, DynamicObject> getStaffActivityMap() {
        // When two rows share a change-event number, the first one met is kept.
        return Arrays.stream(HELPER.query("", null)).collect(Collectors.toMap(row -> row.getString("changeevent.number"), row -> row, (a, b) -> a));
    }
}
