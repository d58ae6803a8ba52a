/*
 * Singleton lookup of configuration rows in haos_odcconfigparam by parameter number.
 */
package kd.hr.haos.business.domain.repository.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ODC配置参数 仓储
 */
public class OdcConfigParamRepository {

    private static final OdcConfigParamRepository INSTANCE = new OdcConfigParamRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");

    private OdcConfigParamRepository() {
    }

    public static OdcConfigParamRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按参数编码查询配置参数
     *
     * @param param 参数编码
     * @return 配置行（含 value），未配置时为 null
     */
    public DynamicObject queryParamValueOfOdcConfigParam(String param) {
        // Only value is selected, so the returned row carries no other field.
        return serviceHelper.queryOne("value", new QFilter[]{new QFilter("number", "=", param)});
    }
}
