/*
 * Exposes staffing queries and a per-person staff sync behind IHAOSStaffService. Each call builds
 * a fresh business-layer service or repository and wraps its result in a StaffResponse. Most
 * methods reject missing arguments with an error response instead of throwing. Query inputs and
 * results are logged as JSON through fastjson. The only shared state is the static logger.
 * syncOnePersonStaff runs its sync in its own new transaction and rolls it back when the sync
 * throws.
 */
package kd.hr.haos.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.service.staff.service.IStaffIncludeSubStaffQueryService;
import kd.hr.haos.business.service.staff.service.impl.StaffIncludeSubStaffQueryService;
import kd.hr.haos.mservice.api.IHAOSStaffService;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HAOSStaffService implements IHAOSStaffService {

    private static final Log LOG = LogFactory.getLog(HAOSStaffService.class);

    /**
     * Passes the list straight to the occupy service constructor without any null or empty check,
     * so how empty input is handled depends on StaffOccupyServiceImpl.
     */
    @Override
    public StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(List<StaffQueryInParam> paramList) {
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl(paramList);
        StaffQueryOutParamMap staffQueryOutParamMap = staffOccupyService.queryStaffOccupyInfo();
        return StaffResponse.success(staffQueryOutParamMap);
    }

    @Override
    public StaffResponse<Map<String, Map<String, Object>>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds) {
        // A null date and a null or empty id list both give an error response rather than an
        // exception.
        if (queryDate == null || CollectionUtils.isEmpty(useOrgIds)) {
            return StaffResponse.error("queryDate and useOrgIds can not be empty!");
        }
        LOG.info("queryUseStaffInfo queryDate:{}, useOrgIds:{}", queryDate, JSON.toJSONString(useOrgIds));
        // The no-argument constructor is used here because the date and org ids go to the query
        // method, not the constructor.
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        Map<String, Map<String, Object>> occupyResultMap = staffOccupyService.queryUseStaffInfo(queryDate, useOrgIds);

        LOG.info("queryUseStaffInfo occupyResultMap:{}", JSON.toJSONString(occupyResultMap));
        return StaffResponse.success(occupyResultMap);
    }
    @Override
    public StaffResponse<Map<String, Map<String, Object>>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds) {
        // Same guard as queryUseStaffInfo: a null date or a null or empty position list gives an
        // error response.
        if (queryDate == null || CollectionUtils.isEmpty(positionIds)) {
            return StaffResponse.error("queryDate and positionIds can not be empty!");
        }
        LOG.info("queryPositionStaffInfo queryDate:{}, useOrgIds:{}", queryDate, JSON.toJSONString(positionIds));
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        Map<String, Map<String, Object>> occupyResultMap = staffOccupyService.queryPositionStaffInfo(queryDate, positionIds);

        LOG.info("queryPositionStaffInfo occupyResultMap:{}", JSON.toJSONString(occupyResultMap));
        return StaffResponse.success(occupyResultMap);
    }

    @Override
    public StaffResponse<Map<Long, Integer>> queryIncludeSubStaffInfo(Date queryDate, List<Long> adminOrgIds) {
        // Same guard as the other queries: a null date or a null or empty org list gives an error
        // response.
        if (queryDate == null || CollectionUtils.isEmpty(adminOrgIds)) {
            return StaffResponse.error("queryDate and adminOrgIds can not be empty!");
        }
        IStaffIncludeSubStaffQueryService staffIncludeSubStaffQueryService = new StaffIncludeSubStaffQueryService();
        Map<Long, Integer> resultMap = staffIncludeSubStaffQueryService.queryIncludeSubStaffQueryByAdminOrg(queryDate, adminOrgIds);
        LOG.info("queryIncludeSubStaffInfo resultMap:{}", JSON.toJSONString(resultMap));
        return StaffResponse.success(resultMap);
    }

    @Override
    public StaffResponse<List<Map<String, Object>>> queryStaffDynamicdimension(String staffbill) {
        if (HRStringUtils.isEmpty(staffbill)) {
            return StaffResponse.error("param staffbill is empty");
        }
        // The capacity of 10 is only a sizing hint; the list grows as needed.
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        DynamicObject[] staffDynamicdimensionArr = StaffDimensionRepository.getInstance()
                .queryStaffDynamicdimensionByStaffbill(staffbill);
        // No matching dimension records is a success with an empty list, not an error; the
        // repository result is assumed to be a non-null array.
        if (staffDynamicdimensionArr.length == 0) {
            LOG.info("queryStaffDynamicdimension resultList is empty");
            return StaffResponse.success(resultList);
        }
        // For each dimension record, scans its entryentity rows and keeps only the first row whose
        // staffbill equals the requested bill and whose isexiststaffield flag is true. For
        // example, rows (billA,false), (billA,true), (billA,true) queried for billA yield one map
        // holding the second row's mapfield. A record with no such row adds nothing.
        for (DynamicObject staffDynamicdimension : staffDynamicdimensionArr) {
            // A new map per dimension record keeps the list entries independent of each other.
            Map<String, Object> resultMap = new HashMap<>(16);
            String staffdimension = staffDynamicdimension.getString("staffdimension");
            DynamicObjectCollection collection = staffDynamicdimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject col : collection) {
                String colStaffbill = col.getString("staffbill");
                boolean isexiststaffield = col.getBoolean("isexiststaffield");
                String mapfield = col.getString("mapfield");
                if (HRStringUtils.equals(colStaffbill, staffbill) && isexiststaffield) {
                    resultMap.put("mapfield", mapfield);
                    resultMap.put("staffdimension", staffdimension);
                    resultList.add(resultMap);
                    break;
                }
            }
        }
        LOG.info("queryStaffDynamicdimension resultMap:{}", JSON.toJSONString(resultList));
        return StaffResponse.success(resultList);
    }

    @Override
    public StaffResponse<String> syncOnePersonStaff(long person, Date startDate) {
        LOG.info("syncOnePersonStaff param:  person={}, startDate={}", person, startDate);
        // A person id of 0 counts as missing.
        if (person == 0 || startDate == null) {
            return StaffResponse.error("param wrong");
        }
        // 开始日期晚于当前日期时使用当前日期
        Date now = HRDateTimeUtils.getNowDate();
        // Clamps a future start date to today, e.g. a start date of tomorrow is replaced by the
        // current date before syncing.
        if (HRDateTimeUtils.dayAfter(startDate, now)) {
            startDate = now;
        }
        ISyncPersonStaffApplication syncPersonStaffApplication = new SyncPersonStaffApplicationImpl();
        // requiresNew opens a transaction independent of any caller transaction, so this sync
        // commits or rolls back on its own.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 按人同步编制数据
            syncPersonStaffApplication.doSyncByPersonId(Collections.singletonList(person), startDate, true);
        } catch (Exception e) {
            LOG.info("syncOnePersonStaff sync wrong person={}, startDate={}", person, startDate);
            // The handle is marked for rollback before the finally block closes it, so the partial
            // sync is undone. The exception is turned into an error response instead of being
            // rethrown.
            txHandle.markRollback();
            return StaffResponse.error("syncOnePersonStaff sync wrong");
        } finally {
            // Closing in finally ends the transaction on both the success path and the error path.
            txHandle.close();
        }
        return StaffResponse.success("success");
    }

}
