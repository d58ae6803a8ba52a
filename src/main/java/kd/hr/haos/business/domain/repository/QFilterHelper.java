/*
 * Builds the filter shared by queries for effective current-version rows of historized entities.
 */
package kd.hr.haos.business.domain.repository;

import kd.bos.orm.query.QFilter;

/**
 * 通用过滤条件
 */
public final class QFilterHelper {

    private QFilterHelper() {
    }

    /**
     * 有效的当前版本数据：当前版本且数据状态为生效；每次调用都是新的 QFilter，因为 QFilter.and 会改变接收者
     */
    public static QFilter createValidHisCurrentDataFilter() {
        return new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
    }
}
