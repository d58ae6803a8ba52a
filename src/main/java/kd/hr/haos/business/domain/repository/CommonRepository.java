/*
 * Loads entity rows with every property in the entity's metadata except the ignored ones, so
 * callers need not spell out field lists.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 通用仓储
 */
public final class CommonRepository {

    private CommonRepository() {
    }

    /**
     * 查询实体除忽略字段外的全部字段
     *
     * @param entity 实体编码
     * @param ignoreKeys 不查询的字段
     * @param orderBy 排序
     * @param filters 过滤条件
     * @return 查询结果
     */
    public static DynamicObject[] queryDynamicObjects(String entity, Set<String> ignoreKeys, String orderBy, QFilter[] filters) {
        // Property keys come from the runtime entity type and are joined with commas; an ignored
        // key that is not among them changes nothing.
        String selectFields = MetadataServiceHelper.getDataEntityType(entity).getProperties().keySet().stream()
            .filter(key -> !ignoreKeys.contains(key)).collect(Collectors.joining(","));
        return BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy);
    }
}
