/*
 * Exposes the organisation-structure project queries as a service: every method passes its
 * arguments unchanged to one shared StructProjectApplicationImpl and returns that result as is.
 * The class adds no checks or conversions of its own, so empty, null and failing inputs behave
 * exactly as the application layer handles them.
 */
package kd.hr.haos.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.haos.business.application.impl.structproject.StructProjectApplicationImpl;
import kd.hr.haos.business.application.structproject.IStructProjectApplication;
import kd.hr.haos.mservice.api.IHAOSStructProjectService;

/**
 * @description:组织发展-组织架构视图实体Service
 */
public class HAOSStructProjectService implements IHAOSStructProjectService {
    /**
     * One application instance is created with each service object and used by all methods; the
     * service holds no other state.
     */
    private IStructProjectApplication structProjectApplication = new StructProjectApplicationImpl();

    @Override
    public List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassify) {
        return structProjectApplication.queryStructProConfig(entityType, propKey, otClassify);
    }

    /**
     * Overload that also forwards baseDataType; the three-argument form above calls the
     * application's three-argument variant rather than this one.
     */
    @Override
    public List<Map<String,Object>> queryStructProConfig(String entityType, String propKey,Long otClassify,String baseDataType) {
        return structProjectApplication.queryStructProConfig(entityType, propKey, otClassify,baseDataType);
    }

    @Override
    public List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, Object>> structConfigParam) {
        return structProjectApplication.batchQueryStructProConfig(structConfigParam);
    }

    /**
     * The flag is passed through so the application layer decides whether the long name and number
     * of each structure are filled in.
     */
    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> orgIds, Date queryDate, Long structProjectId, boolean needStructLongNameAndNumber) {
        return structProjectApplication.queryStructInfoByProId(orgIds, queryDate, structProjectId, needStructLongNameAndNumber);
    }

    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> orgIds, Date queryDate, Long structProjectId, Integer level) {
        return structProjectApplication.queryStructInfoByProIdAndLevel(orgIds,queryDate,structProjectId,level);
    }

    @Override
    public Map<String, Map<String, Object>> queryStructProjectById(List<Long> structProjectIds) {
        return structProjectApplication.queryStructProjectById(structProjectIds);
    }

    @Override
    public Map<String, Object> queryRootByStructId(Long structProjectId, Date queryDate) {
        return structProjectApplication.queryRootByStructId(structProjectId, queryDate);
    }
}
