/*
 * Reads the current structure rows of organizations in the administrative organization structure
 * project from haos_adminorgstruct, through a shared singleton.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织结构 仓储
 */
public class AdminOrgStructRepository {

    private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");

    private AdminOrgStructRepository() {
    }

    public static AdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 组织在行政组织架构中当前生效的结构行（adminorg 为组织 boid，structlongnumber 为以 ! 分隔的长编码）
     *
     * @param adminOrgBoIds 组织 boid
     */
    public DynamicObject[] queryEffStructInfoByOrgId(String selectFields, List<Long> adminOrgBoIds) {
        // The project condition comes from StructProjectConstants.ORG_STRUCT_FILTER.get() at each
        // call; together with iscurrentversion "1" it limits rows to that project's current
        // structure.
        return helper.query(selectFields, new QFilter[]{new QFilter("adminorg", "in", adminOrgBoIds),
            new QFilter("iscurrentversion", "=", "1"), StructProjectConstants.ORG_STRUCT_FILTER.get()});
    }
}
