/*
 * Fronts organisation team services in two ways. The batch methods hand their arguments straight
 * to OrgTeamServiceHelper and return its maps unchanged. Add, change, enable and disable each
 * build a fresh AbstractDataService subclass for the call, log the request map as JSON, run
 * execute, then log the response before returning it. No state is kept between calls, since each
 * call creates its own data service.
 */
package kd.hr.haos.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.servicehelper.OrgTeamServiceHelper;
import kd.hr.haos.mservice.api.IHAOSOrgTeamService;
import kd.hr.haos.mservice.ot.AbstractDataService;
import kd.hr.haos.mservice.ot.AddDataService;
import kd.hr.haos.mservice.ot.ChangeDataService;
import kd.hr.haos.mservice.ot.DisableDataService;
import kd.hr.haos.mservice.ot.EnableDataService;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 组织团队
 */
public class HAOSOrgTeamService implements IHAOSOrgTeamService {
    /**
     * Logger used by the four map-based methods for their request and response JSON.
     */
    private static final Log LOGGER = LogFactory.getLog(HAOSOrgTeamService.class);

    public HAOSOrgTeamService() {
    }

    @Override
    public List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgTeamIdList, Date date, Long coopType) {
        // Pure delegation; the id list, date and coopType pass through with no checks here.
        return OrgTeamServiceHelper.batchGetSupOrgTeamInfo(orgTeamIdList, date, coopType);
    }

    @Override
    public Map<String, Object> batchAddOrgTeam(DynamicObject[] orgTeamArr) {
        return OrgTeamServiceHelper.batchAddOrgTeam(orgTeamArr);
    }

    @Override
    public Map<String, Object> batchUpdateOrgTeamInfo(DynamicObject[] orgTeamArr) {
        return OrgTeamServiceHelper.batchUpdateOrgTeamInfo(orgTeamArr);
    }

    @Override
    public Map<String, Object> batchUpdateOrgTeamEnable(DynamicObject[] orgTeamArr) {
        return OrgTeamServiceHelper.batchUpdateOrgTeamEnable(orgTeamArr);
    }

    @Override
    public HrApiResponse<Map<String, Object>> add(Map<String,Object> param) {
        LOGGER.info(SerializationUtils.toJsonString(param));
        // A new AddDataService per call keeps calls independent; the four map methods differ only
        // in which subclass runs execute.
        AbstractDataService abstractDataService = new AddDataService();
        HrApiResponse<Map<String, Object>> response =  abstractDataService.execute(param);
        // The response is serialised after execute, so this entry records the final result that
        // goes back to the caller.
        LOGGER.info(SerializationUtils.toJsonString(response));
        return response;
    }

    @Override
    public HrApiResponse<Map<String, Object>> change(Map<String,Object> param) {
        LOGGER.info(SerializationUtils.toJsonString(param));
        // ChangeDataService receives the same param map, untouched.
        AbstractDataService abstractDataService = new ChangeDataService();
        HrApiResponse<Map<String, Object>> response = abstractDataService.execute(param);
        LOGGER.info(SerializationUtils.toJsonString(response));
        return response;
    }

    @Override
    public HrApiResponse<Map<String, Object>> enable(Map<String,Object> param) {
        LOGGER.info(SerializationUtils.toJsonString(param));
        AbstractDataService abstractDataService = new EnableDataService();
        HrApiResponse<Map<String, Object>> response = abstractDataService.execute(param);
        LOGGER.info(SerializationUtils.toJsonString(response));
        return response;
    }

    @Override
    public HrApiResponse<Map<String, Object>> disable(Map<String,Object> param) {
        LOGGER.info(SerializationUtils.toJsonString(param));
        AbstractDataService abstractDataService = new DisableDataService();
        HrApiResponse<Map<String, Object>> response = abstractDataService.execute(param);
        LOGGER.info(SerializationUtils.toJsonString(response));
        return response;
    }
}
