package kd.hr.haos.business.application.staff;

import java.util.Date;
import java.util.List;

/**
 * 按人同步编制占用
 */
public interface ISyncPersonStaffApplication {

    /**
     * 按人员的任职重建其从开始日期起的编制占用明细
     *
     * @param personIds      人员
     * @param startDate      开始日期
     * @param clearFromStart 先清除人员从开始日期起已有的占用
     */
    void doSyncByPersonId(List<Long> personIds, Date startDate, boolean clearFromStart);
}
