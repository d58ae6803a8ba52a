package kd.hr.haos.mservice.api;

/**
 * ODC配置参数服务
 */
public interface IHAOSOdcConfigParamService {

    /**
     * 根据给定的参数名称，查询参数的值
     *
     * @param param 参数名称
     * @return 参数的值，未配置时为"0"
     */
    String queryParamValueOfOdcConfigParam(String param);
}
