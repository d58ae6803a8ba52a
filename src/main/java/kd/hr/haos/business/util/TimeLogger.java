/*
 * Logs the milliseconds between successive checkpoints of one timing run.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分段计时：每次 check 记录标签和距上次 check 的毫秒数
 */
public class TimeLogger {

    private static final Log LOG = LogFactory.getLog(TimeLogger.class);

    private long last;

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        last = System.currentTimeMillis();
    }

    public void check(String label) {
        long now = System.currentTimeMillis();
        // Call start first; otherwise last is 0 and the first check logs the milliseconds since
        // the epoch.
        LOG.info("{} cost {}ms", label, now - last);
        // Resetting last makes each check measure only the segment since the previous one.
        last = now;
    }
}
