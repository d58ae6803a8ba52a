/*
 * Finds the earliest or latest date in a list, skipping null entries.
 */
package kd.hr.haos.business.util;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * 日期区间工具
 */
public class LocalDateRangeUtils {

    private LocalDateRangeUtils() {
    }

    /**
     * @return 最早的非空日期，没有时为 null
     */
    public static Date getMinDate(List<Date> dates) {
        // An empty list, or one holding only nulls, gives null; a null list throws
        // NullPointerException.
        return dates.stream().filter(Objects::nonNull).min(Date::compareTo).orElse(null);
    }

    /**
     * @return 最晚的非空日期，没有时为 null
     */
    public static Date getMaxDate(List<Date> dates) {
        return dates.stream().filter(Objects::nonNull).max(Date::compareTo).orElse(null);
    }
}
