/*
 * Supplies the current date cut to midnight.
 */
package kd.hr.haos.business.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 时间工具
 */
public class TimeConvertUtil {

    private TimeConvertUtil() {
    }

    /**
     * @return 今天（零点）
     */
    public static Date getNowDate() {
        // Dropping the time of day lets callers compare whole days only.
        return HRDateTimeUtils.truncateDate(new Date());
    }
}
