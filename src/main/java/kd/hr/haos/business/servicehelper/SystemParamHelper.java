/*
 * Reads the haos app's staffpastmonthmodify parameter for one organization from the platform
 * parameter cache and turns it into a boolean.
 */
package kd.hr.haos.business.servicehelper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 行政组织应用（haos）的系统参数
 */
public class SystemParamHelper {

    private static final String APP_ID = "haos";

    /**
     * 参数 staffpastmonthmodify：是否允许修改过往月份的编制数；未设置时为 false
     *
     * @param orgId 组织
     */
    public static Boolean getStaffPastMonthModifyParameter(Long orgId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, orgId, "staffpastmonthmodify");
        // A missing value, or any text other than "true" in any letter case, gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
