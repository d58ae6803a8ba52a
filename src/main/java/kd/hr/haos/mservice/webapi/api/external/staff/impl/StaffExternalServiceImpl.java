/*
 * Exposes a staffing (编制) record to external callers. queryStaffById reads a stored record into a
 * StaffBo tree of use-org entries, each holding position, job and labor-relation-type sub-entries.
 * validateStaff and saveStaff accept such a tree as a partial change and run one fixed path in
 * validateAndCallOp: a required-id check, a rebuild of the stored tree with getStaffBo, field and
 * range checks against that tree, a merge of set incoming values onto it with coverBoData,
 * conversion back onto the loaded entity with buildStaffDyn, and the platform "save" operation.
 * Staff cycle and staff dimension records are loaded once per class into static maps. A
 * per-instance map turns a month number 1 to 12, or 13 for the year, into the matching
 * StaffCountBo getter, and entry ids for rows without a stored id come from one shared
 * ConcurrentIdCreator.
 */
package kd.hr.haos.mservice.webapi.api.external.staff.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.staff.StaffCycleRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffBo;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffControlBo;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffCountBo;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffDimensionBaseBo;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffMultiDimensionBo;
import kd.hr.haos.business.service.staff.externalInterface.bean.StaffUseOrgBo;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.mservice.webapi.api.external.staff.IStaffExternalService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * desc: 查询编制
 */
public class StaffExternalServiceImpl implements IStaffExternalService, OrgStaffConstants {
    private static final Log logger = LogFactory.getLog(StaffExternalServiceImpl.class);
    /**
     * Key 13 in monthVsGetStaffMap selects the year total instead of a month, so year checks and
     * month checks share one lookup; pastYearMonthValidate passes it for year-cycle records.
     */
    private static final Integer YEAR_STAFF_COUNT = 13;
    /**
     * Shared by all instances. It supplies entry ids for use-org rows that have no saved detail
     * row, for position entries added by synPositionDimension, and for incoming multi-dimension
     * entries whose entryId is null or 0.
     */
    private static final ConcurrentIdCreator idCreator = new ConcurrentIdCreator();
    /**
     * Staff cycle records keyed by id and filled by the static block. buildStaffDyn resolves the
     * merged cycle id through this map, so a cycle id that is absent here is written as a null
     * reference.
     */
    private static Map<Long, DynamicObject> staffCycleIdVsDynMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Staff dimension records keyed by id. staffDimensionRangeValidate treats the key set as the
     * allowed dimension ids, and coverStaffDimensionForDyn turns ids back into records through the
     * same map.
     */
    private static Map<Long, DynamicObject> staffDimensionIdVsDynMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Maps a stored enable code "1" or "0" to its localized word for the multi-entry delete
     * message. Although the map is static, it is filled by each constructor call, which rewrites
     * the same two keys.
     */
    private static Map<String, String> enableVsNameMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Lets a loop over month numbers read a count generically: key i from 1 to 12 returns
     * getMonthStaffi, and key 13 returns getYearStaff. For a key outside 1 to 13, get returns
     * null, so calling apply on the result would fail.
     */
    private Map<Integer, Function<StaffCountBo,Integer>> monthVsGetStaffMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Set to -1 in the constructor. setMonthCount compares each month count against it to decide
     * that the field is to be cleared.
     */
    private Integer negative;

    static {
        // Runs once when the class is loaded, so cycle or dimension records added later are not
        // seen by this class until it is loaded again. Collectors.toMap rejects two records with
        // the same id by throwing IllegalStateException.
        DynamicObject[] staffCycleDynArr = StaffCycleRepository.getInstance().loadAllDynamicObjectArray();
        staffCycleIdVsDynMap = Arrays.stream(staffCycleDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        DynamicObject[] staffDimensionDynArr = StaffDimensionRepository.getInstance().loadAllDynamicObjectArray();
        staffDimensionIdVsDynMap = Arrays.stream(staffDimensionDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Fills the month-getter map and the enable names. The map must be complete before any check
     * or build step, because staffCountValidate, pastYearMonthValidate, pastYearValidateForMul and
     * setMonthCount all index it by month number.
     */
    public StaffExternalServiceImpl(){
        monthVsGetStaffMap.put(1, StaffCountBo::getMonthStaff1);
        monthVsGetStaffMap.put(2, StaffCountBo::getMonthStaff2);
        monthVsGetStaffMap.put(3, StaffCountBo::getMonthStaff3);
        monthVsGetStaffMap.put(4, StaffCountBo::getMonthStaff4);
        monthVsGetStaffMap.put(5, StaffCountBo::getMonthStaff5);
        monthVsGetStaffMap.put(6, StaffCountBo::getMonthStaff6);
        monthVsGetStaffMap.put(7, StaffCountBo::getMonthStaff7);
        monthVsGetStaffMap.put(8, StaffCountBo::getMonthStaff8);
        monthVsGetStaffMap.put(9, StaffCountBo::getMonthStaff9);
        monthVsGetStaffMap.put(10, StaffCountBo::getMonthStaff10);
        monthVsGetStaffMap.put(11, StaffCountBo::getMonthStaff11);
        monthVsGetStaffMap.put(12, StaffCountBo::getMonthStaff12);
        monthVsGetStaffMap.put(YEAR_STAFF_COUNT, StaffCountBo::getYearStaff);
        enableVsNameMap.put("1", ResManager.loadKDString("启用","DutyOrgOccupyChain_1",
                "hrmp-haos-mservice"));
        enableVsNameMap.put("0", ResManager.loadKDString("禁用","DutyOrgOccupyChain_2",
                "hrmp-haos-mservice"));
        negative = -1;
    }

    /**
     * Sets StaffCommonService.STAFF_INTERFACE_STAFF_ID before getStaffBo, so the
     * StaffCommonService queries that getStaffBo runs see this id. Returns fail when no record
     * exists or when the record's enable is "0". Any other enable value, including "10", returns
     * the whole StaffBo as the success payload.
     */
    @Override
    public HRMServiceResult queryStaffById(Long staffId) {
        StaffCommonService.STAFF_INTERFACE_STAFF_ID.set(staffId);
        StaffBo staffBo = getStaffBo(staffId);
        if(Objects.isNull(staffBo)){
            return HRMServiceResult.fail(ResManager.loadKDString("staffid填写有误，没有此编制信息；",
                    "StaffExternalServiceImpl_0", "hrmp-haos-mservice"));
        }
        // Only the value "0" is refused. The full tree is built before this test, so the whole
        // load runs even for a record that is then refused.
        if(HRStringUtils.equals("0" ,staffBo.getEnable())){
            return HRMServiceResult.fail(ResManager.loadKDString(
                    "不允许查询禁用的编制信息；",
                    "StaffExternalServiceImpl_1", "hrmp-haos-mservice"));
        }

        return HRMServiceResult.success(staffBo);
    }

    /**
     * Builds the in-memory tree from the stored record: header fields, staff-level dimensions,
     * staff-level control read from fields prefixed "staff", and then the use-org entries via
     * assembleStaffUseOrgBoList. Returns null only when the repository yields no object; both
     * callers turn that into a fail result.
     */
    private StaffBo getStaffBo(Long staffId) {
        DynamicObject staffDyn = StaffRepository.getInstance().loadDynamicObject(staffId);
        if (Objects.isNull(staffDyn)) {
            return null;
        }
        StaffBo staffBo = new StaffBo();
        staffBo.setStaffId(staffDyn.getLong("id"));
        staffBo.setName(staffDyn.getString("name"));
        staffBo.setNumber(staffDyn.getString("number"));
        staffBo.setOrgId(staffDyn.getLong("org.id"));
        staffBo.setStaffCycleId(staffDyn.getLong("staffcycle.id"));
        staffBo.setStaffProjectId(staffDyn.getLong("staffproject.id"));
        Date year = staffDyn.getDate("year");
        staffBo.setYear(staffDyn.getDate("year"));
        String enable = staffDyn.getString("enable");
        staffBo.setEnable(enable);
        // staffStatus stays unset when enable is "10". Otherwise it is "1" while the staff year is
        // the current year or later, and "0" for an earlier year.
        if(!HRStringUtils.equals(enable, "10")){
            staffBo.setStaffStatus(isUsing(year)?"1":"0");
        }

        setStaffDimension(staffDyn, staffBo);
        setStaffControl(staffDyn, "staff", staffBo);
        List<StaffUseOrgBo> staffUseOrgBoList = assembleStaffUseOrgBoList(staffDyn);
        staffBo.setUseOrgEntryBoList(staffUseOrgBoList);
        return staffBo;
    }

    /**
     * Only calendar years are compared, so a record for the current year or any later year counts
     * as in use whatever the month.
     */
    private boolean isUsing(Date staffYear) {
        return HRDateTimeUtils.getYear(staffYear) >= HRDateTimeUtils.getYear(new Date());
    }

    /**
     * 汇总staffUseOrgBoList
     */
    private List<StaffUseOrgBo> assembleStaffUseOrgBoList(DynamicObject staffDyn) {
        // Combines three sources. Saved duty-org rows, keyed by dutyorg.id, give an org's total
        // including sub-orgs. Saved use-org rows are keyed by useorgbo. The third source is the
        // admin-org rows returned by the SQL from buildSqlWithPerm. Each SQL row becomes one entry
        // even without a saved use-org row, so the entry list follows the org rows the query
        // returns, not only what was saved.
        long staffId = staffDyn.getLong("id");
        long orgId = staffDyn.getLong("org.id");
        List<StaffUseOrgBo> staffUseOrgBoList = Lists.newArrayListWithExpectedSize(16);
        DynamicObject[] dutyOrgInfoArr = StaffCommonService.queryStaffTempAndEffectData("haos_dutyorgdetail",
                staffId, "dutyorg, staffcount");
        // Collectors.toMap needs distinct dutyorg ids among the returned rows; a repeated id
        // raises IllegalStateException. The same holds for useorgbo in the next map.
        Map<Long, DynamicObject> dutyOrgIdInfoMap = Arrays.stream(dutyOrgInfoArr).collect(Collectors.toMap(dyn -> dyn.getLong("dutyorg.id"), dyn -> dyn));
        DynamicObject[] useOrgInfoArr = StaffCommonService.queryStaffTempAndEffectData("haos_useorgdetail",
                staffId, "id, useorg.id, useorg.enable, useorg, useorgbo, dutyorg.id, sequence, pid," +
                        "staffdimension.fbasedataid, controlstrategy, elasticcontrol, elasticcount, yearstaff, " +
                        "halfyearstaff1, halfyearstaff2, quarterstaff1, quarterstaff2, quarterstaff3, quarterstaff4, " +
                        "monthstaff1, monthstaff2, monthstaff3, monthstaff4, monthstaff5, monthstaff6, monthstaff7," +
                        " monthstaff8, monthstaff9, monthstaff10, monthstaff11, monthstaff12");
        Map<Long, DynamicObject> useOrgBoIdInfoMap = Arrays.stream(useOrgInfoArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo"), dyn -> dyn));
        StringBuilder sql = StaffCommonService.buildSqlWithPerm(null, false);
        logger.info("StaffExternalServiceImpl#queryStaffById.sql={}",sql);
        Date date = new Date();
        // The SQL takes eight positional parameters in this order: the first six are bound to the
        // current time and the last two to the record's main org id.
        Object[] param = {date, date, date, date, date, date, orgId, orgId};
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet after its rows have been copied into a plain
        // collection.
        try (DataSet dataSet = HRDBUtil.queryDataSet("haos_adminOrgHisSearch", new DBRoute("hr"),
                sql.toString(), param)) {

            DynamicObjectCollection retDynCol = orm.toPlainDynamicObjectCollection(dataSet);
            // The row order of the query decides the entry order of the returned list, and
            // buildStaffDyn later writes entries in that order.
            for (int i = 0; i < retDynCol.size(); i++) {
                DynamicObject rowDyn = retDynCol.get(i);
                StaffUseOrgBo staffUseOrgBo = buildUseOrgBo(staffDyn, dutyOrgIdInfoMap, useOrgBoIdInfoMap, rowDyn);
                staffUseOrgBoList.add(staffUseOrgBo);
            }
        }
        // Must run after every row is built, because parent entry ids come from the entryIds of
        // the finished list. assembleMultiDimensionBo then relies on the dimension ids that
        // buildUseOrgBo set on each entry.
        setParentEntryId(staffUseOrgBoList);
        assembleMultiDimensionBo(staffId, staffUseOrgBoList);
        return staffUseOrgBoList;
    }

    /**
     * Two cases. With no saved use-org row for the org's boid, the entry gets a fresh id, copies
     * the staff-level dimensions and control (prefix "staff"), and carries no counts. With a saved
     * row, the entry keeps the saved id, reads dimensions, control (no prefix) and all counts from
     * that row, and takes yearStaffNumWithSub from the duty-org row of the same admin org id when
     * one exists.
     */
    private StaffUseOrgBo buildUseOrgBo(DynamicObject staffDyn, Map<Long, DynamicObject> dutyOrgIdInfoMap,
                                        Map<Long, DynamicObject> useOrgBoIdInfoMap, DynamicObject rowDyn) {
        StaffUseOrgBo staffUseOrgBo = new StaffUseOrgBo();
        long adminOrgId = rowDyn.getLong("id");
        long boId = rowDyn.getLong("boid");
        long parentOrgBoId = rowDyn.getLong("parentorg");
        staffUseOrgBo.setAdminOrgId(adminOrgId);
        staffUseOrgBo.setAdminOrgBoId(boId);
        staffUseOrgBo.setParentOrgBoId(parentOrgBoId);
        DynamicObject useOrgInfo = useOrgBoIdInfoMap.get(boId);
        if (useOrgInfo == null) {
            staffUseOrgBo.setEntryId(idCreator.getId());
            setStaffDimension(staffDyn, staffUseOrgBo);
            setStaffControl(staffDyn, "staff", staffUseOrgBo);
        } else {
            staffUseOrgBo.setEntryId(useOrgInfo.getLong("id"));
            setStaffDimension(useOrgInfo, staffUseOrgBo);
            setStaffControl(useOrgInfo, "", staffUseOrgBo);
            // The duty-org map is keyed by dutyorg.id, so it is looked up with the org's id
            // (adminOrgId), not its boid.
            DynamicObject dutyOrgInfo = dutyOrgIdInfoMap.get(adminOrgId);
            if (dutyOrgInfo != null) {
                staffUseOrgBo.setYearStaffNumWithSub(dutyOrgInfo.getInt("staffcount"));
            }
            setStaffCount(useOrgInfo, staffUseOrgBo);
        }
        return staffUseOrgBo;
    }

    /**
     * Never sets null: with no stored dimension rows the Bo gets an empty list. Later code calls
     * contains, size and new HashSet on this list without a null check.
     */
    private void setStaffDimension(DynamicObject staffDyn, StaffDimensionBaseBo bo) {
        DynamicObjectCollection dimensionDynCol = staffDyn.getDynamicObjectCollection("staffdimension");
        List<Long> useOrgDimensionIdList = Lists.newArrayListWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(dimensionDynCol)) {
            useOrgDimensionIdList = dimensionDynCol.stream()
                    .map(dyn -> dyn.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
        }
        bo.setStaffDimensionIdList(useOrgDimensionIdList);
    }

    /**
     * Links each entry to its parent by business id: the parent's entryId becomes this entry's
     * parentEntryId, and the parent is flagged hasSub. Example: entries A (boid 10) and B (boid
     * 20, parentOrgBoId 10) give B.parentEntryId = A.entryId and A.hasSub = TRUE. A parent boid
     * not in the list leaves parentEntryId null and flags nothing, and a null parentOrgBoId gives
     * 0. Two entries with the same boid make toMap throw IllegalStateException.
     */
    private void setParentEntryId(List<StaffUseOrgBo> staffUseOrgBoList) {
        Map<Long, Long> adminOrgBoIdVsEntryIdMap = staffUseOrgBoList.stream().collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo.getEntryId()));
        Map<Long, StaffUseOrgBo> adminOrgBoIdVsBoMap = staffUseOrgBoList.stream().collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo));
        for (StaffUseOrgBo staffUseOrgBo : staffUseOrgBoList) {
            Long parentOrgBoId = staffUseOrgBo.getParentOrgBoId();
            if(parentOrgBoId == null){
                staffUseOrgBo.setParentEntryId(0L);
                continue;
            }
            Long entryId = adminOrgBoIdVsEntryIdMap.get(parentOrgBoId);
            staffUseOrgBo.setParentEntryId(entryId);
            StaffUseOrgBo parentStaffUseOrgBo = adminOrgBoIdVsBoMap.get(parentOrgBoId);
            if(parentStaffUseOrgBo != null){
                parentStaffUseOrgBo.setHasSub(Boolean.TRUE);
            }
        }
    }

    /**
     * Distributes saved multi-dimension rows to entries by useorg.boid. Each row goes to at most
     * one list, tested in the order position, job, labor relation type; the first non-null
     * reference whose enable is "1" wins, and a row with none enabled is dropped. With no saved
     * rows the method returns before synPositionDimension, so positions are filled in only when at
     * least one multi-dimension row exists.
     */
    private void assembleMultiDimensionBo(Long staffId, List<StaffUseOrgBo> staffUseOrgBoList) {
        DynamicObject[] dimensionInfoArr =
                StaffCommonService.queryStaffTempAndEffectData("haos_muldimendetail",
                    staffId, "id, useorg.id, useorg.enable, useorg.boid, orgteam, dutyworkrole, " +
                            "job,basicdata1,basicdata2,basicdata3,basicdata4,basicdata5, laborreltype, sequence, " +
                            "controlstrategy, elasticcontrol, elasticcount, yearstaff, halfyearstaff1, halfyearstaff2, "
                        + "quarterstaff1, quarterstaff2, quarterstaff3, quarterstaff4, monthstaff1, monthstaff2, "
                        + "monthstaff3, monthstaff4, monthstaff5, monthstaff6, monthstaff7, monthstaff8, monthstaff9, "
                        + "monthstaff10, monthstaff11, monthstaff12");
        if (dimensionInfoArr == null || dimensionInfoArr.length == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> dimensionInfoMap = Arrays.stream(dimensionInfoArr).collect(
                Collectors.groupingBy(dyn -> dyn.getLong("useorg.boid")));
        for (StaffUseOrgBo staffUseOrgBo : staffUseOrgBoList) {
            Long adminOrgBoId = staffUseOrgBo.getAdminOrgBoId();
            List<DynamicObject> dimensionDynList = dimensionInfoMap.get(adminOrgBoId);
            if (CollectionUtils.isEmpty(dimensionDynList)) {
                continue;
            }
            for (DynamicObject dimensionDyn : dimensionDynList) {
                // A row that holds an enabled position and also a job is placed among positions
                // only, because the else-if chain stops at the first match.
                if (dimensionDyn.get("dutyworkrole") != null && "1".equals(dimensionDyn.getString("dutyworkrole.enable"))) {
                    buildMultiDimensionBo(dimensionDyn, "dutyworkrole.id", staffUseOrgBo.getPositionDimensionBoList());
                } else if (dimensionDyn.get("job") != null && "1".equals(dimensionDyn.getString("job.enable"))) {
                    buildMultiDimensionBo(dimensionDyn, "job.id", staffUseOrgBo.getJobDimensionBoList());
                } else if (dimensionDyn.get("laborreltype") != null && "1".equals(dimensionDyn.getString("laborreltype.enable"))) {
                    buildMultiDimensionBo(dimensionDyn, "laborreltype.id", staffUseOrgBo.getLaborDimensionBoList());
                }
            }
        }

        synPositionDimension(staffUseOrgBoList);
    }

    /**
     * Completes the position entries of use-orgs whose dimension list holds DIMENSION_POSITION.
     * Only those whose control strategy is not "4" are sent to
     * StaffCommonService.getPositionAndJobIds. For each use-org that gets an array back, element 0
     * is taken as the position ids; ids already present are removed, and each remaining id gets a
     * new entry built from the org's control settings with no counts. Orgs with strategy "4" were
     * not requested, so they find a null array and are skipped.
     */
    private void synPositionDimension(List<StaffUseOrgBo> staffUseOrgBoList) {
        List<Long> adminOrgBOIdList = staffUseOrgBoList.stream().filter(staffUseOrgBo1 -> {
            String controlStrategy = staffUseOrgBo1.getStaffControlStrategy();
            Set<Long> dimensionIds = new HashSet<>(staffUseOrgBo1.getStaffDimensionIdList());
            return  dimensionIds.contains(DIMENSION_POSITION) && !"4".equals(controlStrategy);
        }).map(StaffUseOrgBo::getAdminOrgBoId).collect(Collectors.toList());
        // One service call covers all qualifying orgs instead of one call per org.
        Map<Long, HashSet<Long>[]> positionAndJobIds = StaffCommonService.getPositionAndJobIds(adminOrgBOIdList);
        for(StaffUseOrgBo staffUseOrgBo : staffUseOrgBoList) {
            List<Long> staffDimensionIdList = staffUseOrgBo.getStaffDimensionIdList();
            if(staffDimensionIdList.contains(DIMENSION_POSITION)) {
                Long adminOrgBoId = staffUseOrgBo.getAdminOrgBoId();
                List<Long> existPositionIdList = staffUseOrgBo.getPositionDimensionBoList().stream().map(StaffMultiDimensionBo::getKeyFieldId).collect(Collectors.toList());
                HashSet<Long>[] positionIdAndJobIdSet = positionAndJobIds.get(adminOrgBoId);
                if(positionIdAndJobIdSet == null){
                    continue;
                }
                HashSet<Long> positionIdAll = positionAndJobIds.get(adminOrgBoId)[0];
                // removeAll changes the set held in the returned map, so the loop below sees only
                // the ids that are still missing.
                positionIdAll.removeAll(existPositionIdList);
                for(Long positionId : positionIdAll){
                    staffUseOrgBo.getPositionDimensionBoList().add(buildNewPositionDimensionBo(staffUseOrgBo, positionId));
                }
            }
        }
    }

    /**
     * The new entry carries a fresh id and the use-org's strategy, elastic mode and elastic count.
     * Its counts are left unset.
     */
    private StaffMultiDimensionBo buildNewPositionDimensionBo(StaffUseOrgBo staffUseOrgBo, Long positionId) {
        StaffMultiDimensionBo staffMultiDimensionBo = new StaffMultiDimensionBo();
        staffMultiDimensionBo.setEntryId(idCreator.getId());
        staffMultiDimensionBo.setAdminOrgBoId(staffUseOrgBo.getAdminOrgBoId());
        staffMultiDimensionBo.setKeyFieldId(positionId);
        staffMultiDimensionBo.setStaffControlStrategy(staffUseOrgBo.getStaffControlStrategy());
        staffMultiDimensionBo.setStaffElasticControl(staffUseOrgBo.getStaffElasticControl());
        staffMultiDimensionBo.setStaffElasticCount(staffUseOrgBo.getStaffElasticCount());

        return staffMultiDimensionBo;
    }

    /**
     * The second argument is the field path the key id is read from, such as "job.id", and the
     * list is whichever of the three entry lists the caller chose. Control and count values come
     * from the saved row itself, not from the parent use-org.
     */
    private void buildMultiDimensionBo(DynamicObject dimensionDyn, String dutyWorkRoleId, List<StaffMultiDimensionBo> positionDimensionBoList) {
        StaffMultiDimensionBo staffMultiDimensionBo = new StaffMultiDimensionBo();
        // The org's boid is kept on the entry, so validation and merging can build the "boid +
        // keyFieldId" key from the entry alone.
        long useOrgBoId = dimensionDyn.getLong("useorg.boid");
        staffMultiDimensionBo.setEntryId(dimensionDyn.getLong("id"));
        staffMultiDimensionBo.setKeyFieldId(dimensionDyn.getLong(dutyWorkRoleId));
        staffMultiDimensionBo.setAdminOrgBoId(useOrgBoId);
        staffMultiDimensionBo.setStaffControlStrategy(dimensionDyn.getString("controlstrategy"));
        staffMultiDimensionBo.setStaffElasticControl(dimensionDyn.getString("elasticcontrol"));
        staffMultiDimensionBo.setStaffElasticCount(dimensionDyn.getInt("elasticcount"));

        setStaffCount(dimensionDyn, staffMultiDimensionBo);
        positionDimensionBoList.add(staffMultiDimensionBo);
    }

    /**
     * The prefix is joined directly to the field names. "staff" reads staffcontrolstrategy,
     * staffelasticcontrol and staffelasticcount from the header, while "" reads the plain names on
     * a detail row.
     */
    private void setStaffControl(DynamicObject sourceDyn, String prefix, StaffControlBo staffControlBo) {
        staffControlBo.setStaffControlStrategy(sourceDyn.getString(prefix + "controlstrategy"));
        staffControlBo.setStaffElasticControl(sourceDyn.getString(prefix + "elasticcontrol"));
        staffControlBo.setStaffElasticCount(sourceDyn.getInt(prefix + "elasticcount"));
    }

    /**
     * Copies the year total and the twelve months as Integer, leaving null where the row has no
     * value. The half-year and quarter fields that the queries also load are not copied.
     */
    private void setStaffCount(DynamicObject sourceDyn, StaffCountBo staffCountBo){
        staffCountBo.setYearStaff((Integer) sourceDyn.get("yearstaff"));
        staffCountBo.setMonthStaff1((Integer) sourceDyn.get("monthstaff1"));
        staffCountBo.setMonthStaff2((Integer) sourceDyn.get("monthstaff2"));
        staffCountBo.setMonthStaff3((Integer) sourceDyn.get("monthstaff3"));
        staffCountBo.setMonthStaff4((Integer) sourceDyn.get("monthstaff4"));
        staffCountBo.setMonthStaff5((Integer) sourceDyn.get("monthstaff5"));
        staffCountBo.setMonthStaff6((Integer) sourceDyn.get("monthstaff6"));
        staffCountBo.setMonthStaff7((Integer) sourceDyn.get("monthstaff7"));
        staffCountBo.setMonthStaff8((Integer) sourceDyn.get("monthstaff8"));
        staffCountBo.setMonthStaff9((Integer) sourceDyn.get("monthstaff9"));
        staffCountBo.setMonthStaff10((Integer) sourceDyn.get("monthstaff10"));
        staffCountBo.setMonthStaff11((Integer) sourceDyn.get("monthstaff11"));
        staffCountBo.setMonthStaff12((Integer) sourceDyn.get("monthstaff12"));
    }

    /**
     * Runs the same validate, merge and save path as saveStaff, but passes "onlyValidate", which
     * callOp puts into the operation option callType.
     */
    @Override
    public HRMServiceResult validateStaff(StaffBo staffBoIn) {
        return validateAndCallOp(staffBoIn, "onlyValidate");
    }

    /**
     * Collects one message per missing id rather than stopping at the first; null and 0 both count
     * as missing. A null or empty use-org list passes. An empty return string means all required
     * ids are present.
     */
    private String mustInputValidate(StaffBo staffBoIn, Long staffId) {
        StringBuilder msgSb = new StringBuilder();
        if (StaffExternalServiceImpl.longIsNullOrZero(staffId)) {
            msgSb.append(ResManager.
                loadKDString("staffid 未填写；",
                    "StaffExternalServiceImpl_2", "hrmp-haos-mservice"));
        }

        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        if(!CollectionUtils.isEmpty(useOrgEntryBoList)) {
            for (StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList) {
                Long adminOrgBoId = staffUseOrgBo.getAdminOrgBoId();
                if (StaffExternalServiceImpl.longIsNullOrZero(adminOrgBoId)) {
                    msgSb.append(ResManager.loadKDString("存在使用组织adminOrgBoId未填写；",
                        "StaffExternalServiceImpl_3", "hrmp-haos-mservice"));
                }
                List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
                if (!CollectionUtils.isEmpty(positionDimensionBoList)) {
                    for (StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList) {
                        Long positionId = positionDimensionBo.getKeyFieldId();
                        if (StaffExternalServiceImpl.longIsNullOrZero(positionId)) {
                            msgSb.append(ResManager.loadKDString("存在岗位分录keyFieldId未填写；",
                                "StaffExternalServiceImpl_4", "hrmp-haos-mservice"));
                        }
                    }
                }
                List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
                if (!CollectionUtils.isEmpty(jobDimensionBoList)) {
                    for (StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList) {
                        Long jobId = jobDimensionBo.getKeyFieldId();
                        if (StaffExternalServiceImpl.longIsNullOrZero(jobId)) {
                            msgSb.append(ResManager.loadKDString("存在职位分录keyFieldId未填写；",
                                "StaffExternalServiceImpl_5", "hrmp-haos-mservice"));
                        }
                    }
                }
                List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
                if (!CollectionUtils.isEmpty(laborDimensionBoList)) {
                    for (StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList) {
                        Long laborId = laborDimensionBo.getKeyFieldId();
                        if (StaffExternalServiceImpl.longIsNullOrZero(laborId)) {
                            msgSb.append(ResManager.loadKDString("存在用工关系类型分录keyFieldId未填写；",
                                "StaffExternalServiceImpl_6", "hrmp-haos-mservice"));
                        }
                    }
                }
            }
        }
        return msgSb.toString();
    }

    /**
     * Joins every error and validation message of the operation, each followed by ";". With no
     * messages the result is an empty string.
     */
    private String packageErrorMsg(OperationResult operationResult) {
        List<String> errorMsgList = operationResult.getAllErrorOrValidateInfo().stream()
            .map(IOperateInfo::getMessage)
            .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (String errorMsg : errorMsgList) {
            sb.append(errorMsg).append(";");
        }
        return sb.toString();
    }

    /**
     * 前置校验
     * @param staffBoIn 接口入参对象
     * @param staffBo 编制数据
     * @param staffDyn 编制动态实体
     * @return 校验信息汇总字符串
     */
    private String beforeValidateInBoParameter(StaffBo staffBoIn,
                                               StaffBo staffBo, DynamicObject staffDyn) {
        // 校验staffBoIn是否存在非法的，对主文和多维分录的情况进行校验
        StringBuilder errMsg = new StringBuilder();
        // Built once from the stored tree and shared by the key-range check and the past-period
        // check, so both compare against the same snapshot.
        Map<String, StaffCountBo> groupIdVsBoMap = getGroupIdVsBoMap(staffBo);
        // 实体字段值范围校验
        validateKeyFieldRange(staffBoIn, errMsg, groupIdVsBoMap);
        // Returns early because the later checks look up stored entries by the incoming keys.
        // yearStaffNumWithSubValidate, for one, reads hasSub from the stored entry and needs that
        // entry to exist.
        if(HRStringUtils.isNotEmpty(errMsg.toString())){
            return errMsg.toString();
        }
        // 不可改字段校验
        cantModify(errMsg, staffBoIn, staffDyn);

        // From here on, checks add their messages instead of stopping, so one response can report
        // several problems. Each range check still stops at its own first hit.
        controlStrategyRangeValidate(errMsg, staffBoIn);
        elasticControlRangeValidate(errMsg, staffBoIn);
        staffDimensionRangeValidate(errMsg, staffBoIn);
        controlStrategyStringValidate(errMsg, staffBoIn);

        // 历史数据不可修改，因此获取编制原数据
        pastYearMonthValidate(staffBoIn, staffBo, errMsg, groupIdVsBoMap);
        // 编制数范围：[0,100000000]
        staffCountValidate(errMsg, staffBoIn);

        // 多维分录不可删除，注：增加取staffDyn原因，需要判断是否启用
        multiEntryDeleteValidate(errMsg, staffBoIn, staffDyn);
        // 如果当前组织不存在下级时 不允许填写年度编制总额
        yearStaffNumWithSubValidate(staffBoIn, staffBo, errMsg);
        return errMsg.toString();
    }

    // 编制维度不能填写可填范围外的维度
    private void staffDimensionRangeValidate(StringBuilder errMsg, StaffBo staffBoIn) {
        // The allowed set is every dimension id loaded when the class was initialised. The header,
        // each use-org and each of its three entry lists are checked in turn, and the first
        // offender ends the check with a single message.
        Set<Long> staffDimensionIdSet = staffDimensionIdVsDynMap.keySet();
        // true为不合法 false为合法
        if(validateStaffDimension(staffBoIn, staffDimensionIdSet)){
            errMsg.append(ResManager.loadKDString("不能填写可填范围外的编制维度；",
                "StaffExternalServiceImpl_7", "hrmp-haos-mservice"));
            return;
        }

        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        // For each use-org the order is the org itself, then its positions, jobs and labor types.
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            if(validateStaffDimension(staffUseOrgBo, staffDimensionIdSet)){
                errMsg.append(ResManager.loadKDString("不能填写可填范围外的编制维度；",
                    "StaffExternalServiceImpl_7", "hrmp-haos-mservice"));
                return;
            }
            List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList){
                if(validateStaffDimension(positionDimensionBo, staffDimensionIdSet)){
                    errMsg.append(ResManager.loadKDString("不能填写可填范围外的编制维度；",
                        "StaffExternalServiceImpl_7", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                if(validateStaffDimension(jobDimensionBo, staffDimensionIdSet)){
                    errMsg.append(ResManager.loadKDString("不能填写可填范围外的编制维度；",
                        "StaffExternalServiceImpl_7", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                if(validateStaffDimension(laborDimensionBo, staffDimensionIdSet)){
                    errMsg.append(ResManager.loadKDString("不能填写可填范围外的编制维度；",
                        "StaffExternalServiceImpl_7", "hrmp-haos-mservice"));
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the object is invalid. A null or empty list is valid, because
     * coverStaffDimension then keeps the stored dimensions; otherwise any id outside the set makes
     * the object invalid.
     */
    private boolean validateStaffDimension(StaffDimensionBaseBo staffDimensionBaseBo, Set<Long> staffDimensionIdSet) {
        List<Long> staffDimensionIdList = staffDimensionBaseBo.getStaffDimensionIdList();
        if(CollectionUtils.isEmpty(staffDimensionIdList)){
            return false;
        }
        for(Long staffDimensionId : staffDimensionIdList){
            if(!staffDimensionIdSet.contains(staffDimensionId)){
                return true;
            }
        }
        return false;
    }

    // 弹性方式不能填写可填范围外
    private void elasticControlRangeValidate(StringBuilder errMsg, StaffBo staffBoIn) {
        // Walks the header, then each use-org and its three entry lists, and stops at the first
        // invalid object with a single message.
        if(validateElasticControl(staffBoIn)){
            errMsg.append(ResManager.
                loadKDString("不能填写可填范围外的弹性方式；",
                    "StaffExternalServiceImpl_8", "hrmp-haos-mservice"));
            return;
        }

        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            if(validateElasticControl(staffUseOrgBo)){
                errMsg.append(ResManager.
                    loadKDString("不能填写可填范围外的弹性方式；",
                        "StaffExternalServiceImpl_8", "hrmp-haos-mservice"));
                return;
            }
            List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList){
                if(validateElasticControl(positionDimensionBo)){
                    errMsg.append(ResManager.
                        loadKDString("不能填写可填范围外的弹性方式；",
                            "StaffExternalServiceImpl_8", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                if(validateElasticControl(jobDimensionBo)){
                    errMsg.append(ResManager.
                        loadKDString("不能填写可填范围外的弹性方式；",
                            "StaffExternalServiceImpl_8", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                if(validateElasticControl(laborDimensionBo)){
                    errMsg.append(ResManager.
                        loadKDString("不能填写可填范围外的弹性方式；",
                            "StaffExternalServiceImpl_8", "hrmp-haos-mservice"));
                    return;
                }
            }
        }
    }

    // 弹性方式为空或弹性额度为空时，提醒必填
    private void controlStrategyStringValidate(StringBuilder errMsg, StaffBo staffBoIn) {
        // Uses the same walk as the other range checks. An object is invalid when its strategy
        // equals CONTROL_ELASTIC but its elastic mode is empty or its elastic count is null.
        if(validateStringControlStrategy(staffBoIn)){
            errMsg.append(ResManager.loadKDString("控编方式为弹性方式时，弹性方式和弹性额度必填；",
                "StaffExternalServiceImpl_9", "hrmp-haos-mservice"));
            return;
        }

        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            if(validateStringControlStrategy(staffUseOrgBo)){
                errMsg.append(ResManager.loadKDString("控编方式为弹性方式时，弹性方式和弹性额度必填；",
                    "StaffExternalServiceImpl_9", "hrmp-haos-mservice"));
                return;
            }
            List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList){
                if(validateStringControlStrategy(positionDimensionBo)){
                    errMsg.append(ResManager.loadKDString("控编方式为弹性方式时，弹性方式和弹性额度必填；",
                        "StaffExternalServiceImpl_9", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                if(validateStringControlStrategy(jobDimensionBo)){
                    errMsg.append(ResManager.loadKDString("控编方式为弹性方式时，弹性方式和弹性额度必填；",
                        "StaffExternalServiceImpl_9", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                if(validateStringControlStrategy(laborDimensionBo)){
                    errMsg.append(ResManager.loadKDString("控编方式为弹性方式时，弹性方式和弹性额度必填；",
                        "StaffExternalServiceImpl_9", "hrmp-haos-mservice"));
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when the strategy equals CONTROL_ELASTIC and either the elastic mode is
     * empty or the count is null. Any other strategy, including an empty one, passes.
     */
    private boolean validateStringControlStrategy(StaffControlBo staffControlBo) {
        String staffControlStrategy = staffControlBo.getStaffControlStrategy();
        if(HRStringUtils.equals(staffControlStrategy, CONTROL_ELASTIC)){
            String staffElasticControl = staffControlBo.getStaffElasticControl();
            Integer staffElasticCount = staffControlBo.getStaffElasticCount();
            if(HRStringUtils.isEmpty(staffElasticControl) || Objects.isNull(staffElasticCount)){
                return true;
            }
        }
        return false;
    }

    /**
     * Only objects whose strategy is CONTROL_ELASTIC are checked. Their elastic mode may be empty,
     * "1" or "2"; any other value returns true. The allowed list is rebuilt on each call.
     */
    private boolean validateElasticControl(StaffControlBo staffControlBo) {
        List<String> elasticControlList = Arrays.asList("1", "2");
        String staffControlStrategy = staffControlBo.getStaffControlStrategy();
        if(HRStringUtils.equals(staffControlStrategy, CONTROL_ELASTIC)) {
            String staffElasticControl = staffControlBo.getStaffElasticControl();
            if (HRStringUtils.isNotEmpty(staffElasticControl)
                    && !elasticControlList.contains(staffElasticControl)) {
                return true;
            }
        }
        return false;
    }

    // 控编方式范围内容要校验
    private void controlStrategyRangeValidate(StringBuilder errMsg, StaffBo staffBoIn) {
        // Use-org entries may carry "1" to "4", while the header and every multi-dimension entry
        // may carry only "1" to "3". An empty value passes everywhere, because coverStaffControl
        // then keeps the stored value. An incoming "4" on a use-org makes coverBoData clear its
        // entry lists and keeps synPositionDimension from adding positions to it.
        List<String> controlStrategyRangeList = Arrays.asList("1", "2", "3", "4");
        List<String> multiEntryControlStrategyRangeList = Arrays.asList("1", "2", "3");
        String staffControlStrategy = staffBoIn.getStaffControlStrategy();
        if (HRStringUtils.isNotEmpty(staffControlStrategy)
                && !multiEntryControlStrategyRangeList.contains(staffControlStrategy)) {
            errMsg.append(ResManager
                    .loadKDString("基本信息中控编方式填写的值超出可填范围；",
                        "StaffExternalServiceImpl_10", "hrmp-haos-mservice"));
            return;
        }

        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            String staffControlStrategyForUseOrg = staffUseOrgBo.getStaffControlStrategy();
            if(HRStringUtils.isNotEmpty(staffControlStrategyForUseOrg)
                && !controlStrategyRangeList.contains(staffControlStrategyForUseOrg)) {
                errMsg.append(ResManager
                    .loadKDString("使用组织中的控编方式填写的值超出可填范围；",
                        "StaffExternalServiceImpl_31", "hrmp-haos-mservice"));
                return;
            }
            List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList){
                String staffControlStrategyForMulti = positionDimensionBo.getStaffControlStrategy();
                if (HRStringUtils.isNotEmpty(staffControlStrategyForMulti)
                        && !multiEntryControlStrategyRangeList.contains(staffControlStrategyForMulti)) {
                    errMsg.append(ResManager
                            .loadKDString("多维分录中的控编方式填写的值超出可填范围；",
                                "StaffExternalServiceImpl_32", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                String staffControlStrategyForMulti = jobDimensionBo.getStaffControlStrategy();
                if (HRStringUtils.isNotEmpty(staffControlStrategyForMulti)
                        && !multiEntryControlStrategyRangeList.contains(staffControlStrategyForMulti)) {
                    errMsg.append(ResManager
                            .loadKDString("多维分录中的控编方式填写的值超出可填范围；",
                                "StaffExternalServiceImpl_33", "hrmp-haos-mservice"));
                    return;
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                String staffControlStrategyForMulti = laborDimensionBo.getStaffControlStrategy();
                if (HRStringUtils.isNotEmpty(staffControlStrategyForMulti)
                        && !multiEntryControlStrategyRangeList.contains(staffControlStrategyForMulti)) {
                    errMsg.append(ResManager
                            .loadKDString("多维分录中的控编方式填写的值超出可填范围；",
                                "StaffExternalServiceImpl_33", "hrmp-haos-mservice"));
                    return;
                }
            }
        }
    }

    /**
     * Checks months 1 to 12 of each incoming use-org entry. The loop stops below 13, so the year
     * total is not read here, and multi-dimension entries are not checked. One message is added at
     * the first value out of range.
     */
    private void staffCountValidate(StringBuilder errMsg, StaffBo staffBoIn) {
        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList) {
            for(int i = 1; i < 13; i++){
                Integer count = monthVsGetStaffMap.get(i).apply(staffUseOrgBo);
                if(!validateIntegerRange(count)){
                    errMsg.append(ResManager
                            .loadKDString("编制数范围为[0, 100000000],请修改；",
                                "StaffExternalServiceImpl_11", "hrmp-haos-mservice"));
                    return;
                }
            }
        }
    }

    /**
     * null passes because it means no change. The accepted range is -1 to 100000000: -1 passes and
     * later clears the field, -2 fails, 100000000 passes and 100000001 fails.
     */
    private boolean validateIntegerRange(Integer count) {
        if(count != null && (count > 100000000 || count < - 1)){
            return false;
        }
        return true;
    }

    /**
     * Skipped when the stored enable is "10". Otherwise any job or labor entry marked changeType
     * "2" adds one message, which names the stored state through enableVsNameMap. Position entries
     * are not checked.
     */
    private void multiEntryDeleteValidate(StringBuilder errMsg, StaffBo staffBoIn, DynamicObject staffDyn) {
        String enable = staffDyn.getString("enable");
        if(HRStringUtils.equals(enable, "10")) {
            return;
        }
        List<StaffUseOrgBo> useOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                String changeType = jobDimensionBo.getChangeType();
                // "2" is the changeType that coverMultiDimensionBo treats as removal, so this
                // check keeps such entries from being removed for these records.
                if(HRStringUtils.equals(changeType, "2")){
                    errMsg.append(String.format(ResManager
                            .loadKDString("已%s的编制信息不允许删除多维分录；",
                                "StaffExternalServiceImpl_12", "hrmp-haos-mservice"),
                                enableVsNameMap.get(enable)));
                    return;
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                String changeType = laborDimensionBo.getChangeType();
                if(HRStringUtils.equals(changeType, "2")){
                    errMsg.append(String.format(ResManager
                                    .loadKDString("已%s的编制信息不允许删除多维分录；",
                                        "StaffExternalServiceImpl_12", "hrmp-haos-mservice"),
                            enableVsNameMap.get(enable)));
                    return;
                }
            }
        }
    }

    /**
     * Reads hasSub from the stored entry with the same boid. The early return in
     * beforeValidateInBoParameter guarantees that a stored entry exists for each incoming boid. A
     * null incoming total, or one equal to the stored total, passes, and each offending org adds
     * its own message.
     */
    private void yearStaffNumWithSubValidate(StaffBo staffBoIn, StaffBo staffBo, StringBuilder errMsg) {
        Map<Long, StaffUseOrgBo> adminOrgBoIdVsBoMap = staffBo.getUseOrgEntryBoList().stream()
            .collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo));
        for(StaffUseOrgBo inUseOrgEntryBo : staffBoIn.getUseOrgEntryBoList()){
            Long adminOrgBoId = inUseOrgEntryBo.getAdminOrgBoId();
            StaffUseOrgBo useOrgEntryBo = adminOrgBoIdVsBoMap.get(adminOrgBoId);
            Boolean hasSub = useOrgEntryBo.getHasSub();
            Integer yearStaffNumWithSub = inUseOrgEntryBo.getYearStaffNumWithSub();
            // The stored row decides hasSub; an org without sub-orgs may not change its stored total.
            if(!hasSub && yearStaffNumWithSub != null
                && !yearStaffNumWithSub.equals(useOrgEntryBo.getYearStaffNumWithSub())){
                errMsg.append(ResManager
                    .loadKDString("当前组织没有下级，不允许修改年度编制总额；",
                        "StaffExternalServiceImpl_13", "hrmp-haos-mservice"));
            }
        }
    }

    /**
     * Keys are strings: the boid alone for a use-org, and the boid followed directly by keyFieldId
     * for an entry, so boid 12 with keyFieldId 345 gives "12345". Every incoming use-org and
     * position entry must already exist. Job and labor entries are checked only when their
     * changeType is "1", so other job or labor entries may name keys not yet stored.
     */
    private void validateKeyFieldRange(StaffBo staffBo, StringBuilder errMsg, Map<String, StaffCountBo> groupIdVsBoMap) {
        List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
        for(StaffUseOrgBo useOrgEntryBo : useOrgEntryBoList){
            Long adminOrgBoId = useOrgEntryBo.getAdminOrgBoId();
            // Checking goes on after a miss, so every unknown key in the input gets its own
            // message in the result.
            if(Objects.isNull(groupIdVsBoMap.get("" + adminOrgBoId))) {
                errMsg.append(String.format(ResManager
                        .loadKDString("编制信息内不存在adminOrgBoId为[%s]的组织；",
                            "StaffExternalServiceImpl_14", "hrmp-haos-mservice"),
                        adminOrgBoId));
            }
            List<StaffMultiDimensionBo> positionDimensionBoList = useOrgEntryBo.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList){
                String groupId = "" + adminOrgBoId + positionDimensionBo.getKeyFieldId();
                if(Objects.isNull(groupIdVsBoMap.get(groupId))){
                    errMsg.append(String.format(ResManager
                            .loadKDString("编制信息内不存在keyfieldId为[%s]的岗位；",
                                "StaffExternalServiceImpl_15", "hrmp-haos-mservice"),
                            positionDimensionBo.getKeyFieldId()));
                }
            }
            List<StaffMultiDimensionBo> jobDimensionBoList = useOrgEntryBo.getJobDimensionBoList();
            for(StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList){
                String groupId = "" + adminOrgBoId + jobDimensionBo.getKeyFieldId();
                if(HRStringUtils.equals(jobDimensionBo.getChangeType(),"1")
                    && Objects.isNull(groupIdVsBoMap.get(groupId))){
                    errMsg.append(String.format(ResManager
                            .loadKDString("编制信息内不存在keyfieldId为[%s]的职位；",
                                "StaffExternalServiceImpl_16", "hrmp-haos-mservice"),
                        jobDimensionBo.getKeyFieldId()));
                }
            }
            List<StaffMultiDimensionBo> laborDimensionBoList = useOrgEntryBo.getLaborDimensionBoList();
            for(StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList){
                String groupId = "" + adminOrgBoId + laborDimensionBo.getKeyFieldId();
                if(HRStringUtils.equals(laborDimensionBo.getChangeType(), "1")
                        && Objects.isNull(groupIdVsBoMap.get(groupId))){
                    errMsg.append(String.format(ResManager
                            .loadKDString("编制信息内不存在keyfieldId为[%s]的岗位；",
                                "StaffExternalServiceImpl_17", "hrmp-haos-mservice"),
                        laborDimensionBo.getKeyFieldId()));
                }
            }
        }
    }

    // 统一编制维度校验
    private void unityStaffDimensionValidate(StaffBo staffBoIn, StaffBo staffBo,
                                             StringBuilder errMsg, DynamicObject staffProjectDyn) {
        // Applies only when the staff project's unitystaffdimension flag is set. The header and
        // each use-org found in the stored tree must keep their stored dimension set; incoming
        // use-orgs without a stored match are skipped.
        boolean unityStaffDimension = staffProjectDyn.getBoolean("unitystaffdimension");
        if(unityStaffDimension) {
            validateSameDimension(staffBoIn, staffBo, errMsg);
            List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
            Map<Long, StaffUseOrgBo> adminOrgBoIdVsBoMap = useOrgEntryBoList.stream().collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo));
            List<StaffUseOrgBo> inUseOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
            for(StaffUseOrgBo inStaffUseOrgBo : inUseOrgEntryBoList){
                Long adminOrgBoId = inStaffUseOrgBo.getAdminOrgBoId();
                StaffUseOrgBo staffUseOrgBo = adminOrgBoIdVsBoMap.get(adminOrgBoId);
                if(Objects.isNull(staffUseOrgBo)){
                    continue;
                }
                validateSameDimension(inStaffUseOrgBo, staffUseOrgBo, errMsg);
            }
        }
    }

    // 统一控编方式校验
    private void unityControlModeValidate(StaffBo staffBoIn, StaffBo staffBo,
                                           StringBuilder errMsg, DynamicObject staffProjectDyn) {
        // 基本信息控编方式  使用组织控编  多维分录控编
        boolean unityControlMode = staffProjectDyn.getBoolean("unitycontrolmode");
        // When unitycontrolmode is set, a non-empty incoming strategy or elastic mode, or a
        // non-null incoming elastic count, must equal the stored value at header, use-org and
        // entry level. Stored use-orgs are matched by boid and entries by keyFieldId; job and
        // labor entries without a stored match are skipped.
        if(unityControlMode) {
            validateSameStaffControl(staffBoIn, staffBo, errMsg);
            List<StaffUseOrgBo> inUseOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
            List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
            Map<Long, StaffUseOrgBo> adminOrgBoIdVsBoMap = useOrgEntryBoList.stream().collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo));
            for(StaffUseOrgBo inStaffUseOrgBo : inUseOrgEntryBoList){
                Long adminOrgBoId = inStaffUseOrgBo.getAdminOrgBoId();
                StaffUseOrgBo staffUseOrgBo = adminOrgBoIdVsBoMap.get(adminOrgBoId);
                if(Objects.isNull(staffUseOrgBo)){
                    continue;
                }

                validateSameStaffControl(inStaffUseOrgBo, staffUseOrgBo, errMsg);
                List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
                Map<Long, StaffMultiDimensionBo> positionIdVsBoMap = positionDimensionBoList.stream().collect(Collectors.toMap(bo -> bo.getKeyFieldId(), bo -> bo));
                List<StaffMultiDimensionBo> inPositionDimensionBoList = inStaffUseOrgBo.getPositionDimensionBoList();
                for(StaffMultiDimensionBo inPositionDimensionBo : inPositionDimensionBoList){
                    Long positionId = inPositionDimensionBo.getKeyFieldId();
                    StaffMultiDimensionBo positionDimensionBo = positionIdVsBoMap.get(positionId);
                    validateSameStaffControl(inPositionDimensionBo, positionDimensionBo, errMsg);
                }
                List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
                Map<Long, StaffMultiDimensionBo> jobIdVsBoMap = jobDimensionBoList.stream().collect(Collectors.toMap(bo -> bo.getKeyFieldId(), bo -> bo));
                List<StaffMultiDimensionBo> inJobDimensionBoList = inStaffUseOrgBo.getJobDimensionBoList();
                for(StaffMultiDimensionBo inJobDimensionBo : inJobDimensionBoList){
                    Long jobId = inJobDimensionBo.getKeyFieldId();
                    StaffMultiDimensionBo jobDimensionBo = jobIdVsBoMap.get(jobId);
                    if(Objects.nonNull(jobDimensionBo)) {
                        validateSameStaffControl(inJobDimensionBo, jobDimensionBo, errMsg);
                    }
                }
                List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
                Map<Long, StaffMultiDimensionBo> laborIdVsBoMap = laborDimensionBoList.stream().collect(Collectors.toMap(bo -> bo.getKeyFieldId(), bo -> bo));
                List<StaffMultiDimensionBo> inLaborDimensionBoList = inStaffUseOrgBo.getLaborDimensionBoList();
                for(StaffMultiDimensionBo inLaborDimensionBo : inLaborDimensionBoList){
                    Long laborId = inLaborDimensionBo.getKeyFieldId();
                    StaffMultiDimensionBo laborDimensionBo = laborIdVsBoMap.get(laborId);
                    if(Objects.nonNull(laborDimensionBo)) {
                        validateSameStaffControl(inLaborDimensionBo, laborDimensionBo, errMsg);
                    }
                }
            }
        }
    }

    /**
     * One map holds both kinds of key: use-org keys as "" + boid and entry keys as "" + boid +
     * keyFieldId, so a single lookup serves both checks. toMap over the use-orgs throws
     * IllegalStateException on a repeated boid, while entry keys are added with put, so a later
     * entry with the same key replaces an earlier one.
     */
    private Map<String, StaffCountBo> getGroupIdVsBoMap(StaffBo staffBo) {
        List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
        Map<String, StaffCountBo> groupIdVsBoMap = useOrgEntryBoList.stream()
            .collect(Collectors.toMap(bo -> "" + bo.getAdminOrgBoId(), bo -> bo));

        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
            positionDimensionBoList.stream().forEach(bo -> groupIdVsBoMap.put("" + staffUseOrgBo.getAdminOrgBoId() + bo.getKeyFieldId(), bo));
            List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
            jobDimensionBoList.stream().forEach(bo -> groupIdVsBoMap.put("" + staffUseOrgBo.getAdminOrgBoId() + bo.getKeyFieldId(), bo));
            List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
            laborDimensionBoList.stream().forEach(bo -> groupIdVsBoMap.put("" + staffUseOrgBo.getAdminOrgBoId() + bo.getKeyFieldId(), bo));
        }

        return groupIdVsBoMap;
    }

    // 过往年月校验
    private void pastYearMonthValidate(StaffBo staffBoIn,
                                       StaffBo staffBo, StringBuilder errMsg,
                                       Map<String, StaffCountBo> groupIdVsBoMap) {
        // 是否允许编制过往月份系统参数：true为允许
        Long orgId = staffBo.getOrgId();
        // Nothing is checked when the system parameter for the record's org allows editing past
        // periods, or when the stored enable is "10". Otherwise, counts for closed periods must
        // equal the stored counts; a null incoming value means unchanged and always passes.
        Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
        String enable = staffBo.getEnable();
        if(!enableModify && !HRStringUtils.equals(enable, "10")) {
            // 13表示年数据
            Long staffCycleId = staffBo.getStaffCycleId();
            Date yearFromDyn = staffBo.getYear();
            Date date = new Date();
            int year = HRDateTimeUtils.getYear(yearFromDyn);
            int curYear = HRDateTimeUtils.getYear(date);
            // Year-cycle records are locked only when the staff year is before the current year,
            // and then only the year total (key YEAR_STAFF_COUNT) is compared. Other cycles
            // compare months.
            if (staffCycleId.equals(STAFF_CYCLE_YEAR)) {
                // 填报期间为年，直接验证年即可
                if (year < curYear) {
                    List<StaffUseOrgBo> inUseOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
                    for (StaffUseOrgBo inUseOrgEntryBo : inUseOrgEntryBoList) {
                        // Both sides are read with the same year getter. Integer.equals makes a
                        // stored null against an incoming 5 fail, while an incoming null is never
                        // compared.
                        Integer inYearStaff = monthVsGetStaffMap.get(YEAR_STAFF_COUNT).apply(inUseOrgEntryBo);
                        Long adminOrgBoId = inUseOrgEntryBo.getAdminOrgBoId();
                        // An incoming use-org that is absent from the stored tree is skipped here;
                        // validateKeyFieldRange has already rejected such input.
                        StaffCountBo staffCountBo = groupIdVsBoMap.get("" + adminOrgBoId);
                        if(Objects.isNull(staffCountBo)){
                            continue;
                        }
                        Integer yearStaff = monthVsGetStaffMap.get(YEAR_STAFF_COUNT).apply(staffCountBo);
                        if (inYearStaff != null && !inYearStaff.equals(yearStaff)) {
                            errMsg.append(ResManager
                                    .loadKDString("不能修改过往年份编制数；",
                                        "StaffExternalServiceImpl_18", "hrmp-haos-mservice"));
                        }
                        pastYearValidateForMul(errMsg, groupIdVsBoMap, inUseOrgEntryBo.getPositionDimensionBoList(), YEAR_STAFF_COUNT, staffCycleId, adminOrgBoId);
                        pastYearValidateForMul(errMsg, groupIdVsBoMap, inUseOrgEntryBo.getJobDimensionBoList(), YEAR_STAFF_COUNT, staffCycleId, adminOrgBoId);
                        pastYearValidateForMul(errMsg, groupIdVsBoMap, inUseOrgEntryBo.getLaborDimensionBoList(), YEAR_STAFF_COUNT, staffCycleId, adminOrgBoId);
                    }
                }
            } else {
                // For a past year all twelve months are checked. For the current year the months
                // before the current one are checked. Future years check nothing.
                int validateMonthRange = 0;
                // Example: for a record of the current year checked in month 5, validateMonthRange
                // is 5, so months 1 to 4 are compared and month 5 itself stays editable. A past
                // year gives 13, so months 1 to 12 are compared. A later year leaves 0, and the
                // loop body never runs.
                if (year < curYear) {
                    validateMonthRange = 13;
                } else if (year == curYear) {
                    validateMonthRange = HRDateTimeUtils.getMonth(date);
                }
                // The use-org list is walked again for each month. With four locked months, every
                // use-org and its entries are compared four times, and an entry changed in two of
                // those months adds two messages.
                for (int i = 1; i < validateMonthRange; i++) {
                    List<StaffUseOrgBo> inUseOrgEntryBoList = staffBoIn.getUseOrgEntryBoList();
                    for (StaffUseOrgBo inStaffUseOrgBo : inUseOrgEntryBoList) {
                        Integer inMonthStaff = monthVsGetStaffMap.get(i).apply(inStaffUseOrgBo);
                        Long adminOrgBoId = inStaffUseOrgBo.getAdminOrgBoId();
                        StaffCountBo staffCountBo = groupIdVsBoMap.get("" + adminOrgBoId);
                        if(Objects.isNull(staffCountBo)){
                            continue;
                        }
                        Integer monthStaff = monthVsGetStaffMap.get(i).apply(staffCountBo);
                        if (inMonthStaff != null && !inMonthStaff.equals(monthStaff)) {
                            errMsg.append(ResManager
                                    .loadKDString("不能修改过往月份编制数；",
                                        "StaffExternalServiceImpl_19", "hrmp-haos-mservice"));
                        }
                        pastYearValidateForMul(errMsg, groupIdVsBoMap,
                                inStaffUseOrgBo.getPositionDimensionBoList(), i, staffCycleId, adminOrgBoId);
                        pastYearValidateForMul(errMsg, groupIdVsBoMap,
                                inStaffUseOrgBo.getJobDimensionBoList(), i, staffCycleId, adminOrgBoId);
                        pastYearValidateForMul(errMsg, groupIdVsBoMap,
                                inStaffUseOrgBo.getLaborDimensionBoList(), i, staffCycleId, adminOrgBoId);
                    }
                }
            }
        }
    }

    /**
     * For each incoming entry of one kind, reads the count for the given month (or 13 for the
     * year) on both sides. An entry with no stored key counts as a change to a closed period as
     * soon as it carries any non-null count there. A stored entry fails only if the incoming value
     * differs. The message says year or month depending on the cycle.
     */
    private void pastYearValidateForMul(StringBuilder errMsg, Map<String, StaffCountBo> groupIdVsBoMap,
                                         List<StaffMultiDimensionBo> laborDimensionBoList, int month, Long staffCycleId, Long adminOrgBoId) {
        List<StaffMultiDimensionBo> inLaborDimensionBoList = laborDimensionBoList;
        for(StaffMultiDimensionBo inLaborDimensionBo : inLaborDimensionBoList){
            String groupId = "" + adminOrgBoId + inLaborDimensionBo.getKeyFieldId();
            Integer inMultiMonthStaff = monthVsGetStaffMap.get(month).apply(inLaborDimensionBo);
            if(Objects.isNull(groupIdVsBoMap.get(groupId))){
                if(inMultiMonthStaff != null){
                    if (staffCycleId.equals(STAFF_CYCLE_YEAR)) {
                        errMsg.append(ResManager
                                .loadKDString("不能修改过往年份编制数；",
                                    "StaffExternalServiceImpl_18", "hrmp-haos-mservice"));
                    } else {
                        errMsg.append(ResManager
                                .loadKDString("不能修改过往月份编制数；",
                                    "StaffExternalServiceImpl_19", "hrmp-haos-mservice"));
                    }
                }
                continue;
            }
            Integer multiMonthStaff = monthVsGetStaffMap.get(month).apply(groupIdVsBoMap.get(groupId));
            if (inMultiMonthStaff!= null && !inMultiMonthStaff.equals(multiMonthStaff)) {
                if (staffCycleId.equals(STAFF_CYCLE_YEAR)) {
                    errMsg.append(ResManager
                            .loadKDString("不能修改过往年份编制数；",
                                "StaffExternalServiceImpl_18", "hrmp-haos-mservice"));
                } else {
                    errMsg.append(ResManager
                            .loadKDString("不能修改过往月份编制数；",
                                "StaffExternalServiceImpl_19", "hrmp-haos-mservice"));
                }
            }
        }
    }

    /**
     * Compares a field only when the incoming value is set, meaning a non-empty string or a
     * non-null count. Each differing field adds its own message, so one object can add up to
     * three.
     */
    private void validateSameStaffControl(
        StaffControlBo staffBoIn, StaffControlBo staffBo, StringBuilder errMsg) {
        String inStaffControlStrategy = staffBoIn.getStaffControlStrategy();
        String staffControlStrategy = staffBo.getStaffControlStrategy();
        if (HRStringUtils.isNotEmpty(inStaffControlStrategy)
                && !HRStringUtils.equals(inStaffControlStrategy, staffControlStrategy)) {
            errMsg.append(ResManager
                    .loadKDString("统一控编方式时，不允许修改控编方式；",
                        "StaffExternalServiceImpl_20", "hrmp-haos-mservice"));
        }
        String inStaffElasticControl = staffBoIn.getStaffElasticControl();
        String staffElasticControl = staffBo.getStaffElasticControl();
        if (HRStringUtils.isNotEmpty(inStaffElasticControl)
                && !HRStringUtils.equals(inStaffElasticControl, staffElasticControl)) {
            errMsg.append(ResManager
                    .loadKDString("统一控编方式时，不允许修改弹性方式；",
                        "StaffExternalServiceImpl_21", "hrmp-haos-mservice"));
        }
        Integer inStaffElasticCount = staffBoIn.getStaffElasticCount();
        Integer staffElasticCount = staffBo.getStaffElasticCount();
        if (inStaffElasticCount != null
                && !inStaffElasticCount.equals(staffElasticCount)) {
            errMsg.append(ResManager
                    .loadKDString("统一控编方式时，不允许修改弹性额度；",
                        "StaffExternalServiceImpl_22", "hrmp-haos-mservice"));
        }
    }

    /**
     * A null incoming list passes. Otherwise the lists must have equal size and the incoming list
     * must contain every stored id, so order is ignored: [a, b] matches [b, a], while [a, a]
     * against [a, b] fails on containsAll.
     */
    private void validateSameDimension(
            StaffDimensionBaseBo staffBoIn, StaffDimensionBaseBo staffBo, StringBuilder errMsg) {
        List<Long> inStaffDimensionIdList = staffBoIn.getStaffDimensionIdList();
        if(Objects.isNull(inStaffDimensionIdList)){
            return;
        }
        List<Long> staffIdDimensionIdList = staffBo.getStaffDimensionIdList();
        // Sizes are compared first because containsAll alone would accept an incoming list that
        // holds extra ids.
        if (inStaffDimensionIdList.size() != staffIdDimensionIdList.size()
            || !inStaffDimensionIdList.containsAll(staffIdDimensionIdList)) {
            errMsg.append(ResManager
                .loadKDString("统一编制维度，不允许修改编制维度；", "StaffExternalServiceImpl_23",
                    "hrmp-haos-mservice"));
        }
    }

    // 不可改字段校验
    private void cantModify(StringBuilder errMsg, StaffBo staffBoIn, DynamicObject staffDyn) {
        // Each changed field appends its label ending in "、". At the end the last character is cut
        // off and the labels are formatted into one message: changed number and year give
        // "编码、编制年份、", trimmed to "编码、编制年份". Empty or null inputs never count as changes.
        StringBuilder fieldSb = new StringBuilder();
        String inNumber = staffBoIn.getNumber();
        if (HRStringUtils.isNotEmpty(inNumber)
            && !HRStringUtils.equals(inNumber, staffDyn.getString("number"))) {
            fieldSb.append(ResManager.loadKDString("编码、",
                "StaffExternalServiceImpl_24", "hrmp-haos-mservice"));
        }
        Long inOrgId = staffBoIn.getOrgId();
        if (inOrgId != null
            && !inOrgId.equals(staffDyn.getLong("org.id"))) {
            fieldSb.append(ResManager.loadKDString("主管责任、",
                "StaffExternalServiceImpl_25", "hrmp-haos-mservice"));
        }
        Long inStaffProjectId = staffBoIn.getStaffProjectId();
        if (inStaffProjectId != null
                && !inStaffProjectId.equals(staffDyn.getLong("staffproject.id"))) {
            fieldSb.append(ResManager.loadKDString("控编规则、",
                "StaffExternalServiceImpl_26", "hrmp-haos-mservice"));
        }
        Date yearIn = staffBoIn.getYear();
        if (Objects.nonNull(yearIn)
                && !Objects.equals(HRDateTimeUtils.truncateDate(staffDyn.getDate("year")), HRDateTimeUtils.truncateDate(yearIn))) {
            fieldSb.append(ResManager.loadKDString("编制年份、",
                    "StaffExternalServiceImpl_27", "hrmp-haos-mservice"));
        }
        String enable = staffDyn.getString("enable");
        // The staff cycle is locked only when the stored enable is "1". In any other state a
        // different cycle id is accepted here and later merged by coverBoData.
        if(HRStringUtils.equals(enable, "1")) {
            Long inStaffCycleId = staffBoIn.getStaffCycleId();
            if (inStaffCycleId != null
                && !inStaffCycleId.equals(staffDyn.getLong("staffcycle.id"))) {
                fieldSb.append(ResManager.loadKDString("填报期间、",
                    "StaffExternalServiceImpl_28", "hrmp-haos-mservice"));
            }
        }
        if (HRStringUtils.isNotEmpty(fieldSb.toString())) {
            errMsg.append(String.format(ResManager
                .loadKDString("%s不允许修改；", "StaffExternalServiceImpl_29",
                    "hrmp-haos-mservice"), fieldSb.substring(0, fieldSb.length() - 1)));
        }
    }

    // 数据覆盖
    private void coverBoData(StaffBo staffBo, StaffBo staffBoIn) {
        // Merges the incoming tree onto the stored one. Set values overwrite; empty strings, nulls
        // and a cycle id of 0 keep the stored values. Incoming use-orgs are matched by boid, and
        // stored use-orgs without a match stay as they are. Position entries are updated only when
        // already present, while job and labor entries can also be added or dropped through
        // coverMultiDimensionBo. The closing synPositionDimension adds missing positions for each
        // use-org whose merged dimensions include positions.
        if(HRStringUtils.isNotEmpty(staffBoIn.getName())){
            staffBo.setName(staffBoIn.getName());
        }
        // A cycle id of 0 is treated like null and keeps the stored cycle.
        if(!longIsNullOrZero(staffBoIn.getStaffCycleId())){
            staffBo.setStaffCycleId(staffBoIn.getStaffCycleId());
        }
        coverStaffDimension(staffBo, staffBoIn);
        coverStaffControl(staffBo, staffBoIn);

        List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
        // Repeated boids in the incoming list make toMap throw IllegalStateException.
        Map<Long, StaffUseOrgBo> adminOrgIdVsBoList = staffBoIn.getUseOrgEntryBoList().stream()
            .collect(Collectors.toMap(bo -> bo.getAdminOrgBoId(), bo -> bo));
        for(StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList){
            Long adminOrgBoId = staffUseOrgBo.getAdminOrgBoId();
            StaffUseOrgBo staffUseOrgBoForIn = adminOrgIdVsBoList.get(adminOrgBoId);
            if(Objects.isNull(staffUseOrgBoForIn)){
                continue;
            }

            coverStaffDimension(staffUseOrgBo, staffUseOrgBoForIn);
            coverStaffControl(staffUseOrgBo, staffUseOrgBoForIn);
            // A total of -1 is copied here too; buildStaffDyn later treats it as no total and
            // skips the duty-org row.
            if(Objects.nonNull(staffUseOrgBoForIn.getYearStaffNumWithSub())){
                staffUseOrgBo.setYearStaffNumWithSub(staffUseOrgBoForIn.getYearStaffNumWithSub());
            }
            coverStaffCount(staffUseOrgBo, staffUseOrgBoForIn);

            // 控编方式为4时，清空下面的多维分录
            String staffControlStrategy = staffUseOrgBoForIn.getStaffControlStrategy();
            // Only the incoming strategy is tested, so a stored "4" with no incoming strategy
            // leaves the lists in place. coverStaffControl above has already copied the incoming
            // "4" onto the merged entry, so synPositionDimension at the end skips this org as
            // well.
            if(HRStringUtils.equals(staffControlStrategy, "4")){
                staffUseOrgBo.getPositionDimensionBoList().clear();
                staffUseOrgBo.getJobDimensionBoList().clear();
                staffUseOrgBo.getLaborDimensionBoList().clear();
                continue;
            }
            // Entries are matched by the same "boid + keyFieldId" key used in validation. Incoming
            // positions without a match are ignored here.
            Map<String, StaffMultiDimensionBo> groupKeyVsPositionDimensionBoMap =
                staffUseOrgBo.getPositionDimensionBoList().stream().collect(Collectors.toMap(bo -> "" + bo.getAdminOrgBoId() + bo.getKeyFieldId(), bo -> bo));
            List<StaffMultiDimensionBo> positionDimensionBoForInList = staffUseOrgBoForIn.getPositionDimensionBoList();
            for(StaffMultiDimensionBo positionDimensionBoForIn : positionDimensionBoForInList){
                Long keyFieldIdForIn = positionDimensionBoForIn.getKeyFieldId();
                StaffMultiDimensionBo positionDimensionBo = groupKeyVsPositionDimensionBoMap.get("" + adminOrgBoId + keyFieldIdForIn);
                if(Objects.isNull(positionDimensionBo)){
                    continue;
                }
                coverStaffControl(positionDimensionBo, positionDimensionBoForIn);
                coverStaffCount(positionDimensionBo, positionDimensionBoForIn);
            }

            Map<String, StaffMultiDimensionBo> groupKeyVsJobDimensionBoMap =
                staffUseOrgBo.getJobDimensionBoList().stream().collect(Collectors.toMap(bo -> "" + bo.getAdminOrgBoId() + bo.getKeyFieldId(), bo -> bo));
            List<StaffMultiDimensionBo> jobDimensionBoForInList = staffUseOrgBoForIn.getJobDimensionBoList();
            coverMultiDimensionBo(staffUseOrgBo, staffUseOrgBo.getJobDimensionBoList(),
                    groupKeyVsJobDimensionBoMap, jobDimensionBoForInList);

            Map<String, StaffMultiDimensionBo> groupKeyVsLaborDimensionBoMap =
                staffUseOrgBo.getLaborDimensionBoList().stream().collect(Collectors.toMap(bo -> "" + bo.getAdminOrgBoId() + bo.getKeyFieldId(), bo -> bo));
            List<StaffMultiDimensionBo> laborDimensionBoForInList = staffUseOrgBoForIn.getLaborDimensionBoList();
            coverMultiDimensionBo(staffUseOrgBo, staffUseOrgBo.getLaborDimensionBoList(),
                    groupKeyVsLaborDimensionBoMap, laborDimensionBoForInList);
        }

        synPositionDimension(useOrgEntryBoList);
    }

    /**
     * For each incoming entry, changeType "2" first removes stored entries with the same
     * keyFieldId from the list. With no stored match in the map, the incoming object itself is
     * appended, after getting an id if it has none and taking the use-org's strategy, elastic mode
     * and elastic count where its own are empty, null or 0. With a match, changeType, control and
     * counts are copied onto the stored object.
     */
    private void coverMultiDimensionBo(StaffUseOrgBo staffUseOrgBo,
                                       List<StaffMultiDimensionBo> multiDimensionBoList,
                                       Map<String, StaffMultiDimensionBo> groupKeyVsLaborDimensionBoMap,
                                       List<StaffMultiDimensionBo> laborDimensionBoForInList) {
        for(StaffMultiDimensionBo laborDimensionBoForIn : laborDimensionBoForInList){
            String changeType = laborDimensionBoForIn.getChangeType();
            if(HRStringUtils.equals(changeType, "2")){
                // The map was built before any removal, so a removed entry can still be found
                // below and receive changeType "2". buildStaffDyn skips job and labor entries
                // marked "2", so neither that entry nor an appended entry marked "2" reaches the
                // saved rows.
                multiDimensionBoList.removeIf(bo -> bo.getKeyFieldId().equals(laborDimensionBoForIn.getKeyFieldId()));
            }
            Long keyFieldIdForIn = laborDimensionBoForIn.getKeyFieldId();
            StaffMultiDimensionBo laborDimensionBo = groupKeyVsLaborDimensionBoMap.get("" + staffUseOrgBo.getAdminOrgBoId() + keyFieldIdForIn);
            if(Objects.isNull(laborDimensionBo)){
                // Input without an entry id gets a new one, so the row buildStaffDyn writes for it
                // has an id.
                if(StaffExternalServiceImpl.longIsNullOrZero(laborDimensionBoForIn.getEntryId())){
                    laborDimensionBoForIn.setEntryId(idCreator.getId());
                }
                if(HRStringUtils.isEmpty(laborDimensionBoForIn.getStaffControlStrategy())){
                    laborDimensionBoForIn.setStaffControlStrategy(staffUseOrgBo.getStaffControlStrategy());
                }
                if(HRStringUtils.isEmpty(laborDimensionBoForIn.getStaffElasticControl())){
                    laborDimensionBoForIn.setStaffElasticControl(staffUseOrgBo.getStaffElasticControl());
                }
                // A count of 0 is treated like an unset count and replaced by the use-org's count.
                if(laborDimensionBoForIn.getStaffElasticCount() == null ||
                        laborDimensionBoForIn.getStaffElasticCount().equals(0)){
                    laborDimensionBoForIn.setStaffElasticCount(staffUseOrgBo.getStaffElasticCount());
                }
                multiDimensionBoList.add(laborDimensionBoForIn);
                continue;
            }
            if(StaffExternalServiceImpl.longIsNullOrZero(laborDimensionBoForIn.getEntryId())){
                laborDimensionBoForIn.setEntryId(idCreator.getId());
            }
            // Copying changeType lets buildStaffDyn drop a stored entry that the input marked "2".
            laborDimensionBo.setChangeType(laborDimensionBoForIn.getChangeType());
            coverStaffControl(laborDimensionBo, laborDimensionBoForIn);
            coverStaffCount(laborDimensionBo, laborDimensionBoForIn);
        }
    }

    /**
     * Non-empty strings and non-null counts from the input win; anything else leaves the target as
     * it was.
     */
    private void coverStaffControl(StaffControlBo staffBo, StaffControlBo staffBoIn) {
        if(HRStringUtils.isNotEmpty(staffBoIn.getStaffControlStrategy())){
            staffBo.setStaffControlStrategy(staffBoIn.getStaffControlStrategy());
        }
        if(HRStringUtils.isNotEmpty(staffBoIn.getStaffElasticControl())){
            staffBo.setStaffElasticControl(staffBoIn.getStaffElasticControl());
        }
        if(Objects.nonNull(staffBoIn.getStaffElasticCount())){
            staffBo.setStaffElasticCount(staffBoIn.getStaffElasticCount());
        }
    }

    /**
     * Writes nothing when the merged strategy is empty. For CONTROL_ELASTIC the elastic mode and
     * count are written. Any other strategy clears them to "" and 0, so an elastic setting left
     * from before is not saved beside a non-elastic strategy. With prefix "b", the fields are
     * bcontrolstrategy, belasticcontrol and belasticcount.
     */
    private void coverStaffControlForDyn(DynamicObject dyn, String prefix, StaffControlBo staffBo) {
        String staffControlStrategy = staffBo.getStaffControlStrategy();
        if(HRStringUtils.isNotEmpty(staffControlStrategy)){
            dyn.set(prefix + "controlstrategy", staffBo.getStaffControlStrategy());
            if(HRStringUtils.equals(staffControlStrategy, CONTROL_ELASTIC)) {
                dyn.set(prefix + "elasticcontrol", staffBo.getStaffElasticControl());
                dyn.set(prefix + "elasticcount", staffBo.getStaffElasticCount());
            } else {
                dyn.set(prefix + "elasticcontrol", "");
                dyn.set(prefix + "elasticcount", 0);
            }
        }
    }

    /**
     * Replaces the whole list with the input; a null input list keeps the stored list.
     */
    private void coverStaffDimension(StaffDimensionBaseBo staffDimensionBaseBo, StaffDimensionBaseBo inStaffDimensionBaseBo) {
        List<Long> staffDimensionIdListForUseOrgBoIn = inStaffDimensionBaseBo.getStaffDimensionIdList();
        // 使用用户传值最终生效
        if(Objects.nonNull(staffDimensionIdListForUseOrgBoIn)){
            staffDimensionBaseBo.setStaffDimensionIdList(staffDimensionIdListForUseOrgBoIn);
        }
    }

    /**
     * Copies only non-null fields, so a partial input changes only the months it names. -1 is
     * copied like any other value and becomes a cleared field in coverStaffCountForDyn.
     */
    private void coverStaffCount(StaffCountBo staffCountBo, StaffCountBo staffCountBoIn) {
        if(staffCountBoIn.getYearStaff() != null) {
            staffCountBo.setYearStaff(staffCountBoIn.getYearStaff());
        }
        if(staffCountBoIn.getMonthStaff1() != null) {
            staffCountBo.setMonthStaff1(staffCountBoIn.getMonthStaff1());
        }
        if(staffCountBoIn.getMonthStaff2() != null) {
            staffCountBo.setMonthStaff2(staffCountBoIn.getMonthStaff2());
        }
        if(staffCountBoIn.getMonthStaff3() != null) {
            staffCountBo.setMonthStaff3(staffCountBoIn.getMonthStaff3());
        }
        if(staffCountBoIn.getMonthStaff4() != null) {
            staffCountBo.setMonthStaff4(staffCountBoIn.getMonthStaff4());
        }
        if(staffCountBoIn.getMonthStaff5() != null) {
            staffCountBo.setMonthStaff5(staffCountBoIn.getMonthStaff5());
        }
        if(staffCountBoIn.getMonthStaff6() != null) {
            staffCountBo.setMonthStaff6(staffCountBoIn.getMonthStaff6());
        }
        if(staffCountBoIn.getMonthStaff7() != null) {
            staffCountBo.setMonthStaff7(staffCountBoIn.getMonthStaff7());
        }
        if(staffCountBoIn.getMonthStaff8() != null) {
            staffCountBo.setMonthStaff8(staffCountBoIn.getMonthStaff8());
        }
        if(staffCountBoIn.getMonthStaff9() != null) {
            staffCountBo.setMonthStaff9(staffCountBoIn.getMonthStaff9());
        }
        if(staffCountBoIn.getMonthStaff10() != null) {
            staffCountBo.setMonthStaff10(staffCountBoIn.getMonthStaff10());
        }
        if(staffCountBoIn.getMonthStaff11() != null) {
            staffCountBo.setMonthStaff11(staffCountBoIn.getMonthStaff11());
        }
        if(staffCountBoIn.getMonthStaff12() != null) {
            staffCountBo.setMonthStaff12(staffCountBoIn.getMonthStaff12());
        }
    }

    private void afterValidateInBoParameter(StaffBo staffBoIn, StaffBo staffBo, DynamicObject staffDyn) {

    }

    /**
     * Writes the merged tree onto the loaded entity. Header fields come first; then struct long
     * numbers, admin orgs, positions, jobs and labor types are fetched once for all entries. Each
     * use-org becomes a new row in "bentryentity" carrying the Bo's entry id and parent id, plus a
     * row in "aentryentity" when it has a year total with subs. Child rows go to "centryentity",
     * "dentryentity" and "eentryentity". setStaffNumWithSub then rolls counts up to parents.
     */
    private void buildStaffDyn(DynamicObject staffDyn, StaffBo staffBo) {
        staffDyn.set("name", staffBo.getName());
        // A cycle id that is not in staffCycleIdVsDynMap sets the reference to null.
        staffDyn.set("staffcycle", staffCycleIdVsDynMap.get(staffBo.getStaffCycleId()));
        coverStaffControlForDyn(staffDyn, "staff", staffBo);
        coverStaffDimensionForDyn(staffDyn, "", staffBo);

        List<StaffUseOrgBo> useOrgEntryBoList = staffBo.getUseOrgEntryBoList();
        Map<Long, String> adminOrgBoIdVsLongNumberMap = getAdminOrgBoIdVsLongMap(useOrgEntryBoList);
        Map<Long, DynamicObject> adminOrgIdVsDynMap = getAdminOrgIdVsDynMap(useOrgEntryBoList);
        Map<Long, DynamicObject> positionIdVsDynMap = getPositionIdVsDynMap(useOrgEntryBoList);
        Map<Long, DynamicObject> jobIdVsDynMap = getJobIdVsDynMap(useOrgEntryBoList);
        Map<Long, DynamicObject> laborIdVsDynMap = getLaborIdVsDynMap(useOrgEntryBoList);

        DynamicObjectCollection dutyOrgEntryCol = staffDyn.getDynamicObjectCollection("aentryentity");
        DynamicObjectType dutyOrgEntryType = dutyOrgEntryCol.getDynamicObjectType();

        DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection("bentryentity");
        DynamicObjectType useOrgEntryType = useOrgEntryCol.getDynamicObjectType();
        for (StaffUseOrgBo staffUseOrgBo : useOrgEntryBoList) {
            // 使用组织分录
            DynamicObject newUseOrgEntryDyn = new DynamicObject(useOrgEntryType);
            newUseOrgEntryDyn.set("id", staffUseOrgBo.getEntryId());
            newUseOrgEntryDyn.set("pid", staffUseOrgBo.getParentEntryId());
            Long adminOrgId = staffUseOrgBo.getAdminOrgId();
            Long adminOrgBoId = staffUseOrgBo.getAdminOrgBoId();
            // The org reference is built from adminOrgId, while the boid and struct long number
            // are stored beside it from the Bo.
            newUseOrgEntryDyn.set("buseorg", generateEmptyDynByEntityNameAndId("haos_adminorgdetail", adminOrgId, adminOrgIdVsDynMap.get(adminOrgId)));
            newUseOrgEntryDyn.set("buseorgboid", staffUseOrgBo.getAdminOrgBoId());
            newUseOrgEntryDyn.set("bstructlongnumber", adminOrgBoIdVsLongNumberMap.get(staffUseOrgBo.getAdminOrgBoId()));
            coverStaffControlForDyn(newUseOrgEntryDyn, "b", staffUseOrgBo);
            coverStaffDimensionForDyn(newUseOrgEntryDyn, "b", staffUseOrgBo);

            Integer yearStaffNumWithSub = staffUseOrgBo.getYearStaffNumWithSub();
            // -1 here means no total, so neither byearstaffnumwithsub nor a duty-org row is
            // written. Otherwise the duty-org row copies the use-org's control but takes its
            // dimensions from the header-level staffBo, not from the use-org.
            if(Objects.nonNull(yearStaffNumWithSub) && !yearStaffNumWithSub.equals(-1)) {
                newUseOrgEntryDyn.set("byearstaffnumwithsub", yearStaffNumWithSub);
                DynamicObject newDutyOrgEntryDyn = new DynamicObject(dutyOrgEntryType);
                newDutyOrgEntryDyn.set("adutyorg", generateEmptyDynByEntityNameAndId("haos_adminorgdetail", adminOrgId, adminOrgIdVsDynMap.get(adminOrgId)));
                newDutyOrgEntryDyn.set("astructlongnumber", adminOrgBoIdVsLongNumberMap.get(adminOrgBoId));
                newDutyOrgEntryDyn.set("astaffcount", yearStaffNumWithSub);
                coverStaffControlForDyn(newDutyOrgEntryDyn, "a", staffUseOrgBo);
                coverStaffDimensionForDyn(newDutyOrgEntryDyn, "a", staffBo);
                dutyOrgEntryCol.add(newDutyOrgEntryDyn);
            }
            coverStaffCountForDyn(newUseOrgEntryDyn, "b", staffUseOrgBo);

            // Dimensions are read back from the row just written, so the child rows below follow
            // the merged dimensions. A use-org whose dimensions lack DIMENSION_JOB gets no job
            // rows, even if its Bo still holds job entries.
            List<Long> dimensionIdListForUseOrg = newUseOrgEntryDyn.
                getDynamicObjectCollection("bstaffdimension").stream().map(dimension -> dimension.getLong("fbasedataid.id")).collect(Collectors.toList());
            // 岗位分录
            if(dimensionIdListForUseOrg.contains(DIMENSION_POSITION)) {
                List<StaffMultiDimensionBo> positionDimensionBoList = staffUseOrgBo.getPositionDimensionBoList();
                DynamicObjectCollection positionEntryDynCol = newUseOrgEntryDyn.getDynamicObjectCollection("centryentity");
                DynamicObjectType positionEntryType = positionEntryDynCol.getDynamicObjectType();
                for (StaffMultiDimensionBo positionDimensionBo : positionDimensionBoList) {
                    DynamicObject newPositionEntryDyn = new DynamicObject(positionEntryType);
                    newPositionEntryDyn.set("id", positionDimensionBo.getEntryId());
                    // generateEmptyDynByEntityNameAndId uses the adminOrgId argument only for
                    // "haos_adminorgdetail"; here the id comes from the position record.
                    newPositionEntryDyn.set("cdutyworkrole", generateEmptyDynByEntityNameAndId("hbpm_dutyworkroles", adminOrgId, positionIdVsDynMap.get(positionDimensionBo.getKeyFieldId())));
                    coverStaffControlForDyn(newPositionEntryDyn, "c", positionDimensionBo);
                    coverStaffCountForDyn(newPositionEntryDyn, "c", positionDimensionBo);
                    positionEntryDynCol.add(newPositionEntryDyn);
                }
            }

            // 职位分录
            if(dimensionIdListForUseOrg.contains(DIMENSION_JOB)) {
                List<StaffMultiDimensionBo> jobDimensionBoList = staffUseOrgBo.getJobDimensionBoList();
                DynamicObjectCollection jobEntryDynCol = newUseOrgEntryDyn.getDynamicObjectCollection("dentryentity");
                DynamicObjectType jobEntryType = jobEntryDynCol.getDynamicObjectType();
                for (StaffMultiDimensionBo jobDimensionBo : jobDimensionBoList) {
                    String changeType = jobDimensionBo.getChangeType();
                    // Entries marked "2" are dropped here, and so are job ids not found among
                    // enabled jobs, because getJobIdVsDynMap filters on enable = "1".
                    if (HRStringUtils.equals(changeType, "2")) {
                        continue;
                    }
                    DynamicObject newJobEntryDyn = new DynamicObject(jobEntryType);
                    newJobEntryDyn.set("id", jobDimensionBo.getEntryId());
                    DynamicObject jobDyn = jobIdVsDynMap.get(jobDimensionBo.getKeyFieldId());
                    // Unlike the position branch, a job entry whose job is missing from the
                    // enabled set is left out without any message.
                    if (Objects.isNull(jobDyn)) {
                        continue;
                    }
                    newJobEntryDyn.set("djob", generateEmptyDynByEntityNameAndId("hbjm_jobhr", adminOrgId, jobDyn));
                    coverStaffControlForDyn(newJobEntryDyn, "d", jobDimensionBo);
                    coverStaffCountForDyn(newJobEntryDyn, "d", jobDimensionBo);
                    jobEntryDynCol.add(newJobEntryDyn);
                }
            }

            // 用工分录
            if(dimensionIdListForUseOrg.contains(DIMENSION_LABOR_REL_TYPE)) {
                List<StaffMultiDimensionBo> laborDimensionBoList = staffUseOrgBo.getLaborDimensionBoList();
                DynamicObjectCollection laborEntryDynCol = newUseOrgEntryDyn.getDynamicObjectCollection("eentryentity");
                DynamicObjectType laborEntryType = laborEntryDynCol.getDynamicObjectType();
                for (StaffMultiDimensionBo laborDimensionBo : laborDimensionBoList) {
                    String changeType = laborDimensionBo.getChangeType();
                    if (HRStringUtils.equals(changeType, "2")) {
                        continue;
                    }
                    DynamicObject newLaborEntryDyn = new DynamicObject(laborEntryType);
                    newLaborEntryDyn.set("id", laborDimensionBo.getEntryId());
                    DynamicObject laborDyn = laborIdVsDynMap.get(laborDimensionBo.getKeyFieldId());
                    if (Objects.isNull(laborDyn)) {
                        continue;
                    }
                    newLaborEntryDyn.set("elaborreltype", generateEmptyDynByEntityNameAndId("hbss_laborreltype", adminOrgId, laborDyn));
                    coverStaffControlForDyn(newLaborEntryDyn, "e", laborDimensionBo);
                    coverStaffCountForDyn(newLaborEntryDyn, "e", laborDimensionBo);
                    laborEntryDynCol.add(newLaborEntryDyn);
                }
            }

            useOrgEntryCol.add(newUseOrgEntryDyn);
        }

        setStaffNumWithSub(staffDyn, useOrgEntryCol);
    }

    /**
     * Adds each use-org's own figure to its parent's bstaffnumwithsub. The figure is
     * byearstaffnumwithsub when set; otherwise it is the largest month count for a month cycle, or
     * byearstaff for other cycles. A row with no figure, or whose pid matches no row in the
     * collection, adds nothing. Only the row's own figure is passed up, not the sum it received,
     * so a parent gets the total of its direct children: children with 5 and 8 give the parent 13.
     */
    private void setStaffNumWithSub(DynamicObject staffDyn, DynamicObjectCollection useOrgEntryCol) {
        Map<Long, DynamicObject> idVsDynMap = useOrgEntryCol.stream()
            .collect(Collectors.toMap(info -> info.getLong("id"), info -> info, (o1, o2) -> o1));
        // Rows are sorted by structure long number and walked from the end, so rows later in that
        // order are visited first. For duplicate ids, idVsDynMap keeps the first row.
        List<DynamicObject> useOrgInfoSortList = useOrgEntryCol.stream()
            .sorted(Comparator.comparing(o -> o.getString("bstructlongnumber")))
            .collect(Collectors.toList());
        long staffCycleId = staffDyn.getLong("staffcycle.id");
        for(int i = useOrgInfoSortList.size() - 1; i >= 0; i--) {
            DynamicObject useOrgInfo = useOrgInfoSortList.get(i);
            Object yearNumWithSubObject = useOrgInfo.get("byearstaffnumwithsub");
            Integer staffCount = 0;

            if(Objects.isNull(yearNumWithSubObject)) {
                Integer maxStaffCount = getCurUseOrgEntryMaxStaffCount(staffCycleId, useOrgInfo);
                if (Objects.isNull(maxStaffCount)) {
                    continue;
                }
                staffCount = maxStaffCount;
            } else {
                staffCount = (Integer) yearNumWithSubObject;
            }

            long parentEntryId = useOrgInfo.getLong("pid");
            DynamicObject parentDyn = idVsDynMap.get(parentEntryId);
            if(Objects.isNull(parentDyn)) {
                continue;
            }
            // The first child sets the parent's value, and later children add to it.
            Object staffNumWithSubObject = parentDyn.get("bstaffnumwithsub");
            Integer staffNumWithSub = 0;
            if(Objects.nonNull(staffNumWithSubObject)) {
                staffNumWithSub = (Integer) staffNumWithSubObject;
                staffNumWithSub += staffCount;
            } else {
                staffNumWithSub = staffCount;
            }

            parentDyn.set("bstaffnumwithsub", staffNumWithSub);
        }
    }

    /**
     * Turns the effective structure rows of the entries' boids into a map from adminorg.id to
     * structlongnumber. buildStaffDyn reads this map with boid keys to fill bstructlongnumber and
     * astructlongnumber.
     */
    private Map<Long, String> getAdminOrgBoIdVsLongMap(List<StaffUseOrgBo> useOrgEntryBoList) {
        List<Long> adminOrgBoIdList = useOrgEntryBoList.stream()
            .map(bo -> bo.getAdminOrgBoId()).collect(Collectors.toList());
        DynamicObject[] orgStructDynArr = AdminOrgStructRepository.getInstance()
            .queryEffStructInfoByOrgId("id, adminorg, structlongnumber", adminOrgBoIdList);
        return Arrays.stream(orgStructDynArr)
            .collect(
                Collectors.toMap(dyn -> dyn.getLong("adminorg.id"),
                    dyn -> dyn.getString("structlongnumber")));
    }

    /**
     * Example for a month cycle: months 3 and 7 set to 4 and 9, all other months empty, give 9.
     * All months empty give null, so setStaffNumWithSub skips the row. Other cycles return
     * byearstaff, or null when it is empty.
     */
    private Integer getCurUseOrgEntryMaxStaffCount(long staffCycleId, DynamicObject useOrgEntry) {
        Integer maxStaffCount = null;
        if (STAFF_CYCLE_MONTH.equals(staffCycleId)) {
            for (int i = 1; i <= 12; i++) {
                Object o = useOrgEntry.get("bmonthstaff" + i);
                if (Objects.nonNull(o)) {
                    if (Objects.isNull(maxStaffCount)) {
                        maxStaffCount = (Integer) o;
                    } else {
                        maxStaffCount = Math.max(maxStaffCount, (Integer) o);
                    }
                }
            }
        } else if (Objects.nonNull(useOrgEntry.get("byearstaff"))) {
            maxStaffCount = (Integer) useOrgEntry.get("byearstaff");
        }
        return maxStaffCount;
    }

    /**
     * Loads the base fields of all entries' admin orgs in one query, keyed by id, for the buseorg
     * and adutyorg references.
     */
    private Map<Long, DynamicObject> getAdminOrgIdVsDynMap(List<StaffUseOrgBo> useOrgEntryBoList) {
        List<Long> adminOrgIdList = useOrgEntryBoList.stream().map(bo -> bo.getAdminOrgId()).collect(Collectors.toList());
        DynamicObject[] adminOrgDynArr = AdOrgRepository.getInstance().queryBaseFieldAdminOrgByIdList(adminOrgIdList);
        return Arrays.stream(adminOrgDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Position records are fetched by id without an enable filter and include boid, which
     * generateEmptyDynByEntityNameAndId copies for every entity except "hbss_laborreltype".
     */
    private Map<Long, DynamicObject> getPositionIdVsDynMap(List<StaffUseOrgBo> useOrgEntryBoList) {
        List<Long> positionIdList = Lists.newArrayListWithExpectedSize(16);
        useOrgEntryBoList.stream().forEach(bo -> positionIdList.addAll(
            bo.getPositionDimensionBoList().stream().map(dimensionBo -> dimensionBo.getKeyFieldId()).collect(Collectors.toList())));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(StaffEntryHelperEnum.positionEntry.getKeyFieldEntityName());
        QFilter idFilter = new QFilter("id", "in", positionIdList);
        DynamicObject[] dynArr = helper.queryOriginalArray("id, number, name, enable, boid", new QFilter[]{idFilter});
        return Arrays.stream(dynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Only enabled jobs (enable "1") are returned, so buildStaffDyn drops job entries that point
     * to disabled or unknown jobs.
     */
    private Map<Long, DynamicObject> getJobIdVsDynMap(List<StaffUseOrgBo> useOrgEntryBoList) {
        List<Long> jobIdList = Lists.newArrayListWithExpectedSize(16);
        useOrgEntryBoList.stream().forEach(bo -> jobIdList.addAll(
            bo.getJobDimensionBoList().stream().map(dimensionBo -> dimensionBo.getKeyFieldId()).collect(Collectors.toList())));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(StaffEntryHelperEnum.jobEntry.getKeyFieldEntityName());
        QFilter idFilter = new QFilter("id", "in", jobIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynArr = helper.queryOriginalArray("id, number, name, enable, boid", new QFilter[]{idFilter, enableFilter});
        return Arrays.stream(dynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Returns enabled labor relation types only. boid is not selected, which matches
     * generateEmptyDynByEntityNameAndId skipping boid for "hbss_laborreltype".
     */
    private Map<Long, DynamicObject> getLaborIdVsDynMap(List<StaffUseOrgBo> useOrgEntryBoList) {
        List<Long> laborIdList = Lists.newArrayListWithExpectedSize(16);
        useOrgEntryBoList.stream().forEach(bo -> laborIdList.addAll(
            bo.getLaborDimensionBoList().stream().map(dimensionBo -> dimensionBo.getKeyFieldId()).collect(Collectors.toList())));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(StaffEntryHelperEnum.laborRelTypeEntry.getKeyFieldEntityName());
        QFilter idFilter = new QFilter("id", "in", laborIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynArr = helper.queryOriginalArray("id, number, name, enable", new QFilter[]{idFilter, enableFilter});
        return Arrays.stream(dynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    // 编制数为-1时表示清空该字段
    private void coverStaffCountForDyn(
        DynamicObject newUseOrgEntryDyn, String prefix, StaffCountBo staffCountBo) {
        // With prefix "b": a yearStaff of -1 writes null to byearstaff, 6 writes 6, and null
        // leaves the field as it is. Months 1 to 12 follow the same rule through setMonthCount.
        if(staffCountBo.getYearStaff() != null) {
            if(staffCountBo.getYearStaff().equals(-1)){
                newUseOrgEntryDyn.set(prefix + "yearstaff", null);
            } else {
                newUseOrgEntryDyn.set(prefix + "yearstaff", staffCountBo.getYearStaff());
            }
        }
        IntStream.range(1, 13).forEach(i -> StaffExternalServiceImpl.this.setMonthCount(newUseOrgEntryDyn, prefix, i, staffCountBo));
    }

    /**
     * The field name is prefix + "monthstaff" + month, so month 7 of a position row is
     * "cmonthstaff7".
     */
    private void setMonthCount(DynamicObject newUseOrgEntryDyn, String prefix, Integer month, StaffCountBo staffCountBo) {
        Integer monthStaff = monthVsGetStaffMap.get(month).apply(staffCountBo);
        if (monthStaff != null) {
            // Uses Integer.equals against the -1 held in negative, so any other value, including
            // 0, is written as given.
            if (negative.equals(monthStaff)) {
                newUseOrgEntryDyn.set(prefix + "monthstaff" + month, null);
            } else {
                newUseOrgEntryDyn.set(prefix + "monthstaff" + month, monthStaff);
            }
        }
    }

    /**
     * Builds a fresh reference object of the given entity instead of loading one. Admin orgs take
     * their id from adminOrgId and every other entity from the record's id. boid is copied for all
     * entities except "hbss_laborreltype"; enable, number and name are always copied. The record
     * must be non-null, because its fields are read unconditionally.
     */
    private DynamicObject generateEmptyDynByEntityNameAndId(String entityName, Long adminOrgId, DynamicObject dyn) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(entityName);
        DynamicObject newDyn = adminOrgHelper.generateEmptyDynamicObject();
        if (HRStringUtils.equals("haos_adminorgdetail", entityName)) {
            newDyn.set("id", adminOrgId);
        } else {
            newDyn.set("id", dyn.getLong("id"));
        }
        if(!HRStringUtils.equals("hbss_laborreltype", entityName)) {
            newDyn.set("boid", dyn.get("boid"));
        }
        newDyn.set("enable", dyn.getString("enable"));
        newDyn.set("number", dyn.getString("number"));
        newDyn.set("name", dyn.get("name"));
        return newDyn;
    }

    /**
     * A null list leaves the field untouched. Otherwise the multi-select collection is cleared and
     * refilled in list order, so an empty list clears it. Ids resolve through
     * staffDimensionIdVsDynMap, the same map that staffDimensionRangeValidate checked them
     * against.
     */
    private void coverStaffDimensionForDyn(DynamicObject staffDyn, String prefix, StaffDimensionBaseBo staffDimensionBaseBo) {
        List<Long> staffDimensionIdList = staffDimensionBaseBo.getStaffDimensionIdList();
        if(Objects.isNull(staffDimensionIdList)){
            return;
        }
        DynamicObjectCollection dimensionMulBaseDataCol = staffDyn.getDynamicObjectCollection(prefix + "staffdimension");
        // Clearing first keeps the saved set equal to the merged list rather than adding to it.
        dimensionMulBaseDataCol.clear();
        //获取值数据类型
        DynamicObjectType entryType = dimensionMulBaseDataCol.getDynamicObjectType();
        for (Long staffDimensionId : staffDimensionIdList) {
            DynamicObject row = new DynamicObject(entryType);
            //配置对象
            row.set("fbasedataid", staffDimensionIdVsDynMap.get(staffDimensionId));
            //行加入动态对象集合中
            dimensionMulBaseDataCol.add(row);
        }
        //配置对象
        staffDyn.set(prefix + "staffdimension", dimensionMulBaseDataCol);
    }

    //调用操作执行方法
    private OperationResult callOp(String operate, DynamicObject[] staffDynArr, String type) {
        //创建操作服务的实现类对象
        final OperationServiceImpl opImpl = new OperationServiceImpl();
        // sourceType "interface" is always set. callType is set only for a non-empty type, so
        // saveStaff sets none and validateStaff sets "onlyValidate". localInvokeOperation runs the
        // operation in the current process.
        final OperateOption operateOption = OperateOption.create();
        //启用接口标记
        operateOption.setVariableValue("sourceType", "interface");
        if(HRStringUtils.isNotEmpty(type)){
            operateOption.setVariableValue("callType", type);
        }
        //执行操作
        return opImpl.localInvokeOperation(operate, staffDynArr, operateOption);
    }

    /**
     * Runs the full validate, merge and save path with an empty type, so the save operation gets
     * no callType option.
     */
    @Override
    public HRMServiceResult saveStaff(StaffBo staffBoIn) {
        return validateAndCallOp(staffBoIn,"");
    }

    /**
     * The order matters. Required ids are checked before anything is loaded, and
     * STAFF_INTERFACE_STAFF_ID is set before getStaffBo. Validation sees the untouched stored
     * tree, and only then is that tree merged and written onto staffDyn, the entity handed to
     * "save". Success carries no data; failure carries either the validation text or the
     * operation's joined messages.
     */
    private HRMServiceResult validateAndCallOp(StaffBo staffBoIn, String type) {
        Long staffId = staffBoIn.getStaffId();
        String msg = mustInputValidate(staffBoIn, staffId);
        if (HRStringUtils.isNotEmpty(msg)) {
            return HRMServiceResult.fail(msg);
        }
        // staffDyn and the tree built in getStaffBo are loaded separately with the same id. The
        // null check on staffBo covers a missing record for both.
        DynamicObject staffDyn = StaffRepository.getInstance().loadDynamicObject(staffId);
        StaffCommonService.STAFF_INTERFACE_STAFF_ID.set(staffId);
        StaffBo staffBo = getStaffBo(staffId);
        if(Objects.isNull(staffBo)){
            return HRMServiceResult.fail(ResManager.loadKDString("staffid填写有误，没有此编制信息；",
                "StaffExternalServiceImpl_30", "hrmp-haos-mservice"));
        }
        //校验请求参数的合法性
        String msgStr = beforeValidateInBoParameter(staffBoIn, staffBo, staffDyn);
        if (HRStringUtils.isNotEmpty(msgStr)) {
            return HRMServiceResult.fail(msgStr);
        }
        coverBoData(staffBo, staffBoIn);

        afterValidateInBoParameter(staffBoIn, staffBo, staffDyn);
        // 将Bo生成动态对象
        buildStaffDyn(staffDyn, staffBo);
        // The whole save operation runs even for validateStaff; only the callType option differs.
        OperationResult operationResult = callOp("save", new DynamicObject[]{staffDyn}, type);
        if (operationResult.isSuccess()) {
            return HRMServiceResult.success();
        }
        String errorMsg = packageErrorMsg(operationResult);
        return HRMServiceResult.fail(errorMsg);
    }

    /**
     * Treats 0 like null, so an id of 0 is rejected as missing.
     */
    private static boolean longIsNullOrZero(Long aLong) {
        return aLong == null || aLong == 0L;
    }
}
