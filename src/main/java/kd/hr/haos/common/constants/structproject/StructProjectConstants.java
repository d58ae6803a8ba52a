/*
 * Identifies the administrative organization structure project by id 1010 and supplies a filter on
 * structproject equal to it, built anew on each get so callers can extend it with and.
 */
package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;

/**
 * 架构方案常量
 */
public final class StructProjectConstants {

    /**
     * 行政组织架构方案
     */
    public static final Long ADMIN_ORG_STRUCT_PROJECT_ID = 1010L;

    /**
     * 行政组织架构方案的过滤条件；每次 get 都是新的 QFilter，因为 QFilter.and 会改变接收者
     */
    public static final Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", ADMIN_ORG_STRUCT_PROJECT_ID);

    private StructProjectConstants() {
    }
}
