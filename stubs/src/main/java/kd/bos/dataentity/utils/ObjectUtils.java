// Stand-in for the platform's object helpers.
package kd.bos.dataentity.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

public class ObjectUtils {

    /** true for null, an empty string, collection, map or array (the same rule as the HR helper) */
    public static boolean isEmpty(Object obj) {
        return HRObjectUtils.isEmpty(obj);
    }
}
