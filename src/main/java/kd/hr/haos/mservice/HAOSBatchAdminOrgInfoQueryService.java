/*
 * Answers batch admin-org queries by passing each call straight to a delegate, with the same
 * arguments and the same result. The by-id, by-number, sub-org, time-range and history lookups go
 * to the static AdminOrgQueryServiceHelper. The level-filtered lookups and the boid lookup go to
 * the one IAdminOrgApplication instance that this service holds. No method checks, reshapes or
 * caches anything, so what happens on null or empty lists, null dates or a null level depends on
 * those delegates.
 */
package kd.hr.haos.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.application.adminorg.IAdminOrgApplication;
import kd.hr.haos.business.application.impl.adminorg.AdminOrgNewApplicationImpl;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.haos.mservice.api.IHAOSBatchAdminOrgInfoQueryService;

public class HAOSBatchAdminOrgInfoQueryService implements IHAOSBatchAdminOrgInfoQueryService {

    /**
     * Built with the no-argument AdminOrgNewApplicationImpl constructor when the service is
     * created. Only the last three methods use it, and each instance of the service gets its own.
     */
    private IAdminOrgApplication adminOrgApplication = new AdminOrgNewApplicationImpl();

    @Override
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIdList, Date date) {
        return AdminOrgQueryServiceHelper.batchQueryAdminOrgInfo(orgIdList, date);
    }

    @Override
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date date) {
        return AdminOrgQueryServiceHelper.batchQueryAllSubOrg(orgIdList, date);
    }

    @Override
    public List<Map<String, Object>> batchQuerySubOrg(List<Long> orgIdList, Date date, Integer level) {
        return AdminOrgQueryServiceHelper.batchQuerySubOrg(orgIdList, date, level);
    }

    @Override
    public Map<Long, List<Map<String, Object>>> batchGetOrgInfo(Date startDate, Date endDate, List<Long> boIdList) {
        return AdminOrgQueryServiceHelper.batchQueryOrgInfo(startDate, endDate, boIdList);
    }

    @Override
    public DynamicObject[] getAdminOrgHisByBoids(List<Long> orgIdList) {
        return AdminOrgQueryServiceHelper.batchQueryAdminOrgHis(orgIdList);
    }

    @Override
    public Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumberList, Date date) {
        return AdminOrgQueryServiceHelper.getAdminOrgInfoByNumber(orgNumberList, date);
    }

    @Override
    public Map<String, Map<String, Object>> batchGetAdminOrgInfoByNumberList(List<String> orgNumberList, Date date) {
        return AdminOrgQueryServiceHelper.batchQueryOrgInfoByOrgNumberList(orgNumberList, date);
    }

    /**
     * Both the id list and the number list are passed on unchanged. How the two are combined, and
     * how level limits the result, is left to the application layer.
     */
    @Override
    public Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date) {
        return adminOrgApplication.queryAssignLevelOrgInfoById(orgIds, orgNumbers, level, date);
    }

    @Override
    public Map<String, Map<String, Object>> queryAssignLevelOrgInfoByIdAndStrProId(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date, Long structProjectId) {
        return adminOrgApplication.queryAssignLevelOrgInfoByIdAndStrProId(orgIds, orgNumbers, level, date, structProjectId);
    }

    @Override
    public List<Long> queryAdminBoIdByIds(List<Long> idList) {
        return adminOrgApplication.queryAdminBoIdByIds(idList);
    }

}
