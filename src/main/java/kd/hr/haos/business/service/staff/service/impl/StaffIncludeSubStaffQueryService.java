/*
 * For each admin organization, takes the duty-org detail's staffcount when one exists on the date;
 * otherwise adds up the cycle counts of use-org details for the organization and every
 * sub-organization the admin-org helper returns, reusing StaffOccupyServiceImpl.getStaffCount so
 * the cycle rules match the occupation checks. Results keep the input order.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.service.staff.service.IStaffIncludeSubStaffQueryService;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;

/**
 * 含下级组织的编制数：组织是责任组织时取其含下级的编制数，否则为组织及其下级组织的使用组织编制数之和
 */
public class StaffIncludeSubStaffQueryService implements IStaffIncludeSubStaffQueryService {

    @Override
    public Map<Long, Integer> queryIncludeSubStaffQueryByAdminOrg(Date queryDate, List<Long> adminOrgIds) {
        Map<Long, Integer> result = new LinkedHashMap<>();
        // A repeated id is computed again and overwrites the same key.
        for (Long adminOrgId : adminOrgIds) {
            DynamicObject dutyOrgDetail = StaffRepository.getInstance().queryDutyOrgDetailAt(adminOrgId, queryDate);
            if (dutyOrgDetail != null) {
                result.put(adminOrgId, dutyOrgDetail.getInt("staffcount"));
                continue;
            }
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(adminOrgId);
            for (Map<String, Object> subOrg : AdminOrgQueryServiceHelper.batchQueryAllSubOrg(Collections.singletonList(adminOrgId), queryDate)) {
                orgIds.add((Long) subOrg.get("boid"));
            }
            int staffCount = 0;
            for (DynamicObject useOrgDetail : StaffRepository.getInstance().queryUseOrgDetailAt(orgIds, queryDate)) {
                staffCount += StaffOccupyServiceImpl.getStaffCount(useOrgDetail, queryDate);
            }
            // An organization with no use-org detail anywhere in its subtree gets 0 rather than
            // being left out.
            result.put(adminOrgId, staffCount);
        }
        return result;
    }
}
