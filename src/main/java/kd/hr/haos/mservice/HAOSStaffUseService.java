/*
 * Implements the Try, confirm and cancel phases of a TCC distributed transaction that occupies or
 * releases staff headcount for business bills. Try casts the parameters to StaffUseParam and
 * validates each entry. It then sorts entries into occupancy data and data needing a staff-record
 * check, and checks the bills' change-event state. After that it verifies that employees have
 * staff records, checks headcount occupancy, and hands the adjusted entries to staffTry. The
 * bill-state and staff-record checks call saveData with a marker before throwing. cancel reads
 * loadData and skips the rollback when that marker is present. confirm forwards every entry to
 * staffConfirm, and cancel rolls back by bill id through staffRollback.
 */
package kd.hr.haos.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.service.staff.bean.StaffBillDataBO;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.haos.business.service.staff.service.impl.PersonStaffServiceImpl;
import kd.hr.haos.business.util.StaffActivityHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRStringUtils;

public class HAOSStaffUseService extends TCCAdapterService {

    private static final Log logger = LogFactory.getLog(HAOSStaffUseService.class);

    /**
     * Marker passed to saveData when a bill-state or staff-record check rejects Try; cancel looks
     * for it to skip rolling back.
     */
    private static final String dataSign = "billValidateFail";

    @Override
    public void Try(Object params) throws Exception {
        logger.info("staff_use_TCC_try param is {}", params);
        StaffUseParam staffUseParam = transStaffUseParam(params);
        //要占用或者释放员额的数据
        List<StaffUseInParam> data = new ArrayList<>(staffUseParam.getStaffUseInParamList().size());
        //需要校验员工编制记录的数据
        List<StaffUseInParam> staffOutData = new ArrayList<>(staffUseParam.getStaffUseInParamList().size());
        //校验入参
        validateParam(staffUseParam, data, staffOutData);
        //校验单据是否流程是否完成，重提交等
        List<Long> billIdList = data.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        // Built from the bill ids of accepted entries only; its event id lists drive the
        // last-confirm and resubmit checks below.
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList,new ArrayList<>(),false,true,false);
        validateLastConfirm(staffBillDataBO);
        // validateResubmit can overwrite an entry's change event number. staffOutData holds the
        // same objects as data, so validateMsgCompleted and tryHandleData both see the rewritten
        // numbers. Keep this order.
        validateResubmit(data, staffBillDataBO);
        validateMsgCompleted(staffOutData);
        //调用占用接口
        if (!data.isEmpty()) {
            tryHandleData(data);
        }
    }

    /**
     * 验证信息是否都准备完毕
     * @param staffOutData
     */
    private void validateMsgCompleted(List<StaffUseInParam> staffOutData) {
        // Nothing to verify when no new 1030_S or 1070_S entries were collected.
        if (staffOutData.size() < 1){
            return;
        }
        List<StaffQueryInParam> newQueryDataList = new ArrayList<>(staffOutData.size());
        for (StaffUseInParam staffUseInParam : staffOutData) {
            // 需要校验信息的异动事件编码
            List<String> changeEventNumbers = Arrays.asList("1030_S","1070_S");
            StaffQueryInParam staffQueryInParam = useInParamTransQueryParam(staffUseInParam, changeEventNumbers);
            if (staffQueryInParam != null) {
                newQueryDataList.add(staffQueryInParam);
            }
        }
        //收集受控且非特殊规则的员工，校验其是否都有编制占用记录
        Set<Long> staffOutDepEmpIds = new HashSet<>(16);
        StaffQueryOutParamMap staffQueryOutParamMap = new StaffOccupyServiceImpl(newQueryDataList).queryStaffOccupyInfo();
        for (Map.Entry<String, StaffQueryOutParam> staffQueryOutParamEntry : staffQueryOutParamMap.entrySet()) {
            // Entries that are not controlled, or that fall under a special rule, do not need an
            // occupancy record. Only the remaining depEmpIds are collected, and the set collapses
            // duplicates.
            if (!staffQueryOutParamEntry.getValue().isControl() || staffQueryOutParamEntry.getValue().isSpecialRule()) {
                continue;
            }
            staffOutDepEmpIds.add(staffQueryOutParamEntry.getValue().getDepEmpId());
        }
        int orgUseStaffDetailSize = OrgUseStaffDetailRepository.getInstance().countOrgUseStaffByDepEmpId(new ArrayList<>(staffOutDepEmpIds));
        // The repository count is compared with the number of distinct depEmpIds. For example, 3
        // distinct ids with a count of 2 records the marker and rejects the bill.
        if(orgUseStaffDetailSize < staffOutDepEmpIds.size()){
            saveData(dataSign);
            throw new KDBizException(new ErrorCode("hrmp.haos.wrongProcess", "the bill can not be submit, because the employee without staff record"));
        }
    }

    /**
     * 校验是否重复提交
     * @param data
     * @param staffBillDataBO
     */
    private void validateResubmit(List<StaffUseInParam> data, StaffBillDataBO staffBillDataBO) {
        // Maps each bill id to its update flag; when several entries share a bill id, the first
        // entry's flag is kept.
        Map<Long, Boolean> billIdToIsUpdateMap = data.stream().collect(Collectors.toMap(StaffUseInParam::getBizBillId, StaffUseInParam::isUpdate,(k1 ,k2) -> k1));
        // Entries for 1050_S and 1070_S are left out of this map, so their change event number is
        // never overwritten below.
        Map<Long, StaffUseInParam> billIdToParamMap = data.stream().filter(param ->
                !"1050_S".equals(param.getChangeEventNumber())&&!"1070_S".equals(param.getChangeEventNumber())
        ).collect(Collectors.toMap(StaffUseInParam::getBizBillId, param -> param, (k1, k2) -> k1));
        List<Long> effectChangeEventIdList = staffBillDataBO.getEffectChangeEventIdList();
        if (effectChangeEventIdList.size() > 0) {
            for (Long eventId : effectChangeEventIdList) {
                DynamicObject event = staffBillDataBO.getEventIdToEventMap().get(eventId);
                if (event == null) {
                    continue;
                }
                Long billId = event.getLong("perevent");
                //校验重复提交
                if (!billIdToIsUpdateMap.getOrDefault(billId,true)) {
                    logger.info("staff_use_TCC_try_repeatsubmit billid is {}", billId);
                    saveData(dataSign);
                    throw new KDBizException(new ErrorCode("hrmp.haos.wrongProcess", "the bill can not be submit twice"));
                }
                //使用已生效异动事件的编码
                String eventNumber = event.getDynamicObject("changeevent").getString("number");
                StaffUseInParam param = billIdToParamMap.get(billId);
                if (param != null) {
                    param.setChangeEventNumber(eventNumber);
                }
            }
        }
    }

    /**
     * 校验最后一次是否确认
     * @param staffBillDataBO
     */
    private void validateLastConfirm(StaffBillDataBO staffBillDataBO) {
        List<Long> schedulEffectChangeEventIdList = staffBillDataBO.getSchedulEffectChangeEventIdList();
        // Any scheduled-effect event id at all rejects the whole Try, with the marker recorded for
        // cancel.
        if (schedulEffectChangeEventIdList.size() > 0) {
            logger.info("staff_use_TCC_try_last confirm failed billid is {}", JSONObject.toJSONString(schedulEffectChangeEventIdList));
            saveData(dataSign);
            throw new KDBizException(new ErrorCode("hrmp.haos.wrongProcess", "the bill last confirm is failed"));
        }
    }

    /**
     * 没有编制数据的数据二次处理(如有),应该占用员额
     */
    private void tryHandleData(List<StaffUseInParam> data) throws Exception {
        // Occupancy checks and no-staff flags are applied before the entries go to staffTry; an
        // overStaffing error thrown there does not record the marker.
        List<StaffUseInParam> tryData = handleStaffUseInParam(data);
        logger.info("staff_use_TCC_try_handled param is {}", JSONObject.toJSONString(tryData));
        IPersonStaffService personStaffService = new PersonStaffServiceImpl();
        personStaffService.staffTry(tryData);
    }

    @Override
    public DtxResponse confirm(Object params, Object extraParam) throws Exception {
        logger.info("staff_use_TCC_comfirm param is {}", params);
        StaffUseParam staffUseParam = transStaffUseParam(params);
        // A null or empty parameter returns null instead of a CommonDtxResponse, and nothing is
        // confirmed.
        if (staffUseParam == null || CollectionUtils.isEmpty(staffUseParam.getStaffUseInParamList())) {
            return null;
        }
        logger.info("staff_use_TCC_comfirm trans_param is {}", staffUseParam);
        confirmHandleData(staffUseParam.getStaffUseInParamList());
        return new CommonDtxResponse();
    }

    private void confirmHandleData(List<StaffUseInParam> data) throws Exception {
        IPersonStaffService personStaffService = new PersonStaffServiceImpl();
        personStaffService.staffConfirm(data);
    }

    @Override
    public void cancel(Object params) throws Exception {
        Set<String> dataSet = loadData();
        // Skips the rollback when Try recorded the validation-failure marker. A Try rejected in
        // validateParam or for overstaffing records no marker, so its cancel still rolls back.
        if(dataSet != null && dataSet.contains(dataSign)){
            return;
        }
        logger.info("staff_use_TCC_cancel param is {}", params);
        StaffUseParam staffUseParam = transStaffUseParam(params);
        if (staffUseParam == null || CollectionUtils.isEmpty(staffUseParam.getStaffUseInParamList())) {
            return;
        }
        logger.info("staff_use_TCC_cancel trans_param is {}", staffUseParam);
        // Rollback is by bill id only, covering every entry in the parameter, including those Try
        // skipped.
        List<Long> billIdList = staffUseParam.getStaffUseInParamList().stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        cancelHandleData(billIdList);
    }

    private void cancelHandleData(List<Long> data) throws Exception {
        IPersonStaffService personStaffService = new PersonStaffServiceImpl();
        personStaffService.staffRollback(data);
    }

    private void validateParam(StaffUseParam staffUseParam, List<StaffUseInParam> data,List<StaffUseInParam> staffOutData) {
        //获取员工活动扩展集合，判断入参异动信息是否有效
        Map<String, DynamicObject> staffActivityMap = StaffActivityHelper.getStaffActivityMap();
        for(StaffUseInParam staffUseInParam : staffUseParam.getStaffUseInParamList()) {
            // Update entries flagged beforeChange are skipped without any validation and are not
            // added to either list. A null beforeChange is treated as false.
            if (staffUseInParam.isUpdate() && staffUseInParam.getBeforeChange() != null && staffUseInParam.getBeforeChange()){
                continue;
            }
            // Together with the next check, this requires exactly one of depEmpId and candidateId
            // to be non-zero.
            if (isEmptyOfLong(staffUseInParam.getDepEmpId()) && isEmptyOfLong(staffUseInParam.getCandidateId())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "candidateId and depEmpId cannot be both empty"));
            }
            if (!isEmptyOfLong(staffUseInParam.getDepEmpId()) && !isEmptyOfLong(staffUseInParam.getCandidateId())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "candidateId and depEmpId cannot both have value"));
            }
            if (HRStringUtils.isEmpty(staffUseInParam.getChangeEventNumber())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "changeEventNumber cannot be empty"));
            }
            // The change event number must be a key of the staff activity map, not just non-empty.
            if (!staffActivityMap.containsKey(staffUseInParam.getChangeEventNumber())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "changeEventNumber is error"));
            }
            if(isEmptyOfLong(staffUseInParam.getBizBillId())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "bizBillId cannot be empty"));
            }
            if (staffUseInParam.getEffDate() == null) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "effDate cannot be empty"));
            }
            if (isEmptyOfLong(staffUseInParam.getOrgTeamId())) {
                throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "orgTeamId cannot be empty"));
            }

            // 非更新的1030_S、1070_S异动还需校验员工编制记录
            if (!staffUseInParam.isUpdate() && ("1030_S".equals(staffUseInParam.getChangeEventNumber()) || "1070_S".equals(staffUseInParam.getChangeEventNumber()) )){
                staffOutData.add(staffUseInParam);
            }
            data.add(staffUseInParam);
        }
    }

    private List<StaffUseInParam> handleStaffUseInParam(List<StaffUseInParam> data) {
        List<StaffQueryInParam> newQueryDataList = new ArrayList<>(data.size());
        // depEmpId 对应的异动事件编码
        Map<Long,String> depEmpIdVsEventNumberMap = data.stream().collect(Collectors.toMap(StaffUseInParam::getDepEmpId, StaffUseInParam::getChangeEventNumber, (o1, o2) -> o1));
        for (StaffUseInParam staffUseInParam : data) {
            // 需要执行占用的异动事件编码
            List<String> changeEventNumbers = Arrays.asList("1010_S","1050_S","1030_S","1090_S");
            StaffQueryInParam staffQueryInParam = useInParamTransQueryParam(staffUseInParam, changeEventNumbers);
            if (staffQueryInParam != null) {
                newQueryDataList.add(staffQueryInParam);
            }
        }
        Map<String,StaffQueryOutParam> noStaffInCandidateIdMap = new HashMap<>(16);
        Map<String,StaffQueryOutParam> noStaffInDepEmpIdMap = new HashMap<>(16);
        // 利用查询服务获取员额占用结果
        StaffQueryOutParamMap staffQueryOutParamMap = new StaffOccupyServiceImpl(newQueryDataList).queryStaffOccupyInfo();
        for (Map.Entry<String, StaffQueryOutParam> staffQueryOutParamEntry : staffQueryOutParamMap.entrySet()) {
            Long depEmpId = staffQueryOutParamEntry.getValue().getDepEmpId();
            // A result passes if its employee's event is 1030_S, it is not controlled, or it is
            // allowed; anything else fails as overstaffing. For example, a controlled, disallowed
            // result for an employee on 1010_S throws.
            if ((!isEmptyOfLong(depEmpId) && HRStringUtils.equals(depEmpIdVsEventNumberMap.get(depEmpId),"1030_S"))
                    || !staffQueryOutParamEntry.getValue().isControl() || staffQueryOutParamEntry.getValue().isAllow()) {
                // 特殊规则的数据记为无编制数据
                if (staffQueryOutParamEntry.getValue().isSpecialRule() ) {
                    noStaffDataGroup(noStaffInCandidateIdMap, noStaffInDepEmpIdMap, staffQueryOutParamEntry);
                }
                continue;
            }
            //报错员额不够，事务回滚
            throw new KDBizException(new ErrorCode("hrmp.haos.overStaffing", "overStaff"));
        }
        //命中无编制数据的记录打上不写编制数据标记
        List<StaffUseInParam> tryData = new ArrayList<>();
        // Keys are built as id|orgTeamId to match noStaffDataGroup. The flag is written into the
        // entry's other map, which the query param for that entry shares. An entry with neither id
        // set is dropped, though validation already rules that out.
        for (StaffUseInParam staffUseInParam : data) {
            Long candidateId = staffUseInParam.getCandidateId();
            Long depEmpId = staffUseInParam.getDepEmpId();
            Long orgTeamId = staffUseInParam.getOrgTeamId();
            if (!isEmptyOfLong(candidateId)){
                String key = candidateId + "|" + orgTeamId;
                if(noStaffInCandidateIdMap.containsKey(key)) {
                    staffUseInParam.getOther().put("haos_noWriteStaffData", Boolean.TRUE);
                }
                tryData.add(staffUseInParam);
            } else if (!isEmptyOfLong(depEmpId)){
                String key = depEmpId + "|" + orgTeamId;
                if(noStaffInDepEmpIdMap.containsKey(key)) {
                    staffUseInParam.getOther().put("haos_noWriteStaffData", Boolean.TRUE);
                }
                tryData.add(staffUseInParam);
            }
        }
        return tryData;
    }

    private StaffQueryInParam useInParamTransQueryParam(StaffUseInParam staffUseInParam, List<String> changeEventNumbers) {
        // Copies the entry into a query parameter only when its event number is in the given list;
        // otherwise it returns null, so callers must check.
        if (changeEventNumbers.contains(staffUseInParam.getChangeEventNumber())){
            StaffQueryInParam staffQueryInParam = new StaffQueryInParam();
            staffQueryInParam.setCandidateId(staffUseInParam.getCandidateId());
            staffQueryInParam.setDepEmpId(staffUseInParam.getDepEmpId());
            staffQueryInParam.setPersonId(staffUseInParam.getPersonId());
            staffQueryInParam.setOrgTeamId(staffUseInParam.getOrgTeamId());
            staffQueryInParam.setDutyWorkRoleId(staffUseInParam.getDutyWorkRoleId());
            staffQueryInParam.setJobId(staffUseInParam.getJobId());
            staffQueryInParam.setJobLevelId(staffUseInParam.getJobLevelId());
            staffQueryInParam.setEffDate(staffUseInParam.getEffDate());
            staffQueryInParam.setLaborRelTypeId(staffUseInParam.getLaborRelTypeId());
            staffQueryInParam.setUpdate(staffUseInParam.isUpdate());
            // The other map is passed by reference, so flags added to it later are visible through
            // both objects.
            staffQueryInParam.setOther(staffUseInParam.getOther());
            return staffQueryInParam;
        }
        return null;
    }

    private void noStaffDataGroup(Map<String, StaffQueryOutParam> noStaffInCandidateIdMap, Map<String, StaffQueryOutParam> noStaffInDepEmpIdMap, Map.Entry<String, StaffQueryOutParam> staffQueryOutParamEntry) {
        //优先按candidateId分组，否则按depEmpId分组
        if (!isEmptyOfLong(staffQueryOutParamEntry.getValue().getCandidateId())) {
            String key = staffQueryOutParamEntry.getValue().getCandidateId() + "|" + staffQueryOutParamEntry.getValue().getOrgTeamId();
            noStaffInCandidateIdMap.put(key, staffQueryOutParamEntry.getValue());
        } else if (!isEmptyOfLong(staffQueryOutParamEntry.getValue().getDepEmpId())) {
            String key = staffQueryOutParamEntry.getValue().getDepEmpId() + "|" + staffQueryOutParamEntry.getValue().getOrgTeamId();
            noStaffInDepEmpIdMap.put(key, staffQueryOutParamEntry.getValue());
        }
    }

    private StaffUseParam transStaffUseParam(Object params) {
        StaffUseParam staffUseParam = null;
        // A ClassCastException becomes a wrongParams business exception. A null parameter casts to
        // null and is returned as null.
        try {
            staffUseParam = (StaffUseParam) params;
        } catch (Exception exception) {
            throw new KDBizException(new ErrorCode("hrmp.haos.wrongParams", "Data structure conversion error"));
        }
        return staffUseParam;
    }

    private boolean isEmptyOfLong(Long value){
        // Null and 0 are both treated as an absent id.
        if (value == null || value == 0L) {
            return true;
        }else{
            return false;
        }
    }

}
