/*
 * Finds the root id among the platform's business organizations.
 */
package kd.hr.haos.common.util;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 平台业务组织的根组织
 */
public final class PlatformRootUtils {

    private PlatformRootUtils() {
    }

    /**
     * 没有上级的业务组织id（有多个时取最小的），没有时为0
     */
    public static long getLongRootIdOfPlatform() {
        // Loads id and parent of every bos_org row with no filter; rows with parent id 0 are
        // roots, so roots 5 and 3 give 3.
        return Arrays.stream(new HRBaseServiceHelper("bos_org").query("id,parent", new QFilter[0]))
            .filter(org -> org.getLong("parent.id") == 0L).map(org -> org.getLong("id"))
            .min(Comparator.naturalOrder()).orElse(0L);
    }
}
