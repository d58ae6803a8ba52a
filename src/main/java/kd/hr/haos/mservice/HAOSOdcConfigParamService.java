/*
 * Looks up ODC configuration parameters by name. An empty name throws a KDException. Otherwise
 * OdcConfigParamRepository is asked for the record and its value field is returned, or "0" when no
 * record exists.
 */
package kd.hr.haos.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.other.OdcConfigParamRepository;
import kd.hr.haos.mservice.api.IHAOSOdcConfigParamService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * ODC配置参数
 */
public class HAOSOdcConfigParamService implements IHAOSOdcConfigParamService {

    private static final Log LOGGER = LogFactory.getLog(HAOSOdcConfigParamService.class);

    /**
     * 根据给定的参数名称，查询参数的值
     *
     * @param param 参数名称
     * @return 参数的值，未配置时为"0"
     */
    @Override
    public String queryParamValueOfOdcConfigParam(String param) {
        // An empty name throws instead of returning "0", so it cannot be mistaken for a parameter
        // that is simply unset.
        if (HRStringUtils.isEmpty(param)) {
            throw new KDException(
                new ErrorCode("queryParamValueOfOdcConfigParam", "param is empty"), new Object[0]);
        }
        DynamicObject result =
            OdcConfigParamRepository.getInstance().queryParamValueOfOdcConfigParam(param);
        if (result != null) {
            return result.getString("value");
        }
        return "0";
    }

}
