package kd.hr.haos.business.application.structproject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 组织架构视图 应用服务
 */
public interface IStructProjectApplication {

    /**
     * 查询组织架构配置
     *
     * @param entityType 实体编码
     * @param propKey 字段标识
     * @param otClassify 组织团队分类id
     * @return 匹配的组织架构配置行
     */
    List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassify);

    /**
     * 查询组织架构配置，另按基础资料类型过滤
     *
     * @param entityType 实体编码
     * @param propKey 字段标识
     * @param otClassify 组织团队分类id
     * @param baseDataType 基础资料类型
     * @return 匹配的组织架构配置行
     */
    List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassify, String baseDataType);

    /**
     * 批量查询组织架构配置
     *
     * @param structConfigParam 调用方键 -> {entityType, propKey, otClassify, baseDataType}
     * @return 各请求匹配的配置行
     */
    List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, Object>> structConfigParam);

    /**
     * 查询组织在组织架构中某日的结构信息
     *
     * @param orgIds 组织id
     * @param queryDate 查询日期
     * @param structProjectId 组织架构id
     * @param needStructLongNameAndNumber 是否返回结构长名称和长编码
     * @return 组织id -> 结构信息
     */
    Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> orgIds, Date queryDate, Long structProjectId, boolean needStructLongNameAndNumber);

    /**
     * 查询组织在组织架构中某日所属指定层级的组织
     *
     * @param orgIds 组织id
     * @param queryDate 查询日期
     * @param structProjectId 组织架构id
     * @param level 层级
     * @return 组织id -> 该层级组织的结构信息
     */
    Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> orgIds, Date queryDate, Long structProjectId, Integer level);

    /**
     * 按id查询组织架构
     *
     * @param structProjectIds 组织架构id
     * @return 组织架构id -> 组织架构信息
     */
    Map<String, Map<String, Object>> queryStructProjectById(List<Long> structProjectIds);

    /**
     * 查询组织架构某日的根组织
     *
     * @param structProjectId 组织架构id
     * @param queryDate 查询日期
     * @return 根组织的结构信息，没有时为空
     */
    Map<String, Object> queryRootByStructId(Long structProjectId, Date queryDate);
}
