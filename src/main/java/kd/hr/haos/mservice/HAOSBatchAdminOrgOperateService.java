/*
 * Turns batches of administrative-organization requests into fast-change bills and saves each bill
 * through OperationServiceHelper, collecting a result for each row. Create, re-parent and change
 * requests arrive as DynamicObject lists. Each row has its parent, and for changes its stored org,
 * resolved from maps fetched once up front, then passes AdminOrgOperateUtils.dataCheck and gets
 * its change scene and type set. Each row is saved on its own, so one failure does not stop the
 * rest. Enable and disable requests arrive as boid lists or a parameter map; one bill header is
 * built and reused, with a single entry added, saved and removed for each org. In the maps built
 * here, errorCode is true only when no row failed, and failures are keyed by org number.
 */
package kd.hr.haos.mservice;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.mservice.api.IHAOSBatchAdminOrgOperateService;
import kd.hr.haos.mservice.webapi.api.utils.AdminOrgOperateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 行政组织批量操作-单据处理
 *
 */
public class HAOSBatchAdminOrgOperateService implements IHAOSBatchAdminOrgOperateService {

    /**
     * 调用基础服务
     * 组织快速新增 操作
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> addNew(ArrayList<DynamicObject> dynObjList) {
        // This empty map is replaced by dataSizeCheck's result on the next step, so the batch
        // outcome is written into whatever map that call returns.
        Map<String, Object> resultMap = new HashMap<>();
        //超过最大数量返回错误
        resultMap = AdminOrgOperateUtils.dataSizeCheck(dynObjList.size());
        // A non-empty map from dataSizeCheck means the batch size was refused; it is returned as
        // is and no row is touched.
        if (!HRObjectUtils.isEmpty(resultMap)) {
            return resultMap;
        }

        //批量插入组织
        ArrayList<Object> resultList = new ArrayList<Object>();
        // Numbers of rows whose save succeeded; after the loop they are used to read back the boid
        // that each saved org received.
        ArrayList<Object> successNumberList = new ArrayList<Object>();
        // Failures are keyed by the row's number field, so two failing rows with the same number
        // keep only the later message.
        Map<String, String> errorMap = new HashMap<>(dynObjList.size());
        Map<String, Long> sucessMap = new HashMap<>(dynObjList.size());

        //提取上级组织信息，减少单据的查询
        HashMap parentMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "parentorg");

        DynamicObject dynamicObject = null;
        for (int i = 0; i < dynObjList.size(); i++) {
            dynamicObject = dynObjList.get(i);

            // Parent resolution runs before validation so that dataCheck and later steps see the
            // full parent record instead of only the boid sent in; the shared parentMap also
            // serves later rows with the same parent.
            setParentDynWhenAdd(dynamicObject, parentMap);

            //5.1  数据校验
            String checkInfo = AdminOrgOperateUtils.dataCheck(dynamicObject, 1);
            // dataCheck signals a pass with an empty string; any other text becomes the row's
            // error and the row is not saved.
            if (!checkInfo.equals("")) {
                errorMap.put((String) dynamicObject.get("number"), checkInfo);
            } else {
                //5.2  数据处理
                dynamicObject = setPropWhenAdd(dynamicObject, parentMap);

                //5.3  调用保存操作
                OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                        "homs_orgfastchgadd", new DynamicObject[]{dynamicObject}, createOperateOption());

                // A null result puts the row in neither map, so it is reported neither as saved
                // nor as failed.
                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        // Only the number is kept here; the generated boid is read back from
                        // storage after the loop.
                        successNumberList.add(dynamicObject.get("number"));
                    } else {
                        errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
                    }
                }
            }
        }

        //批量查询生成的boID返回
        QFilter idFilter = new QFilter("number", "in", successNumberList);
        // One query covers every saved number, read as of the current time, and each record found
        // maps its number to its boid.
        DynamicObject[] adminOrgDynObjs = AdOrgRepository.queryAdminHisInfo("boid,number", idFilter, new Date());
        for (DynamicObject dynObj : adminOrgDynObjs) {
            sucessMap.put((String) dynObj.get("number"), (Long) dynObj.get("boid"));
        }
        // The data list is positional: index 0 holds failures as number to message, index 1 holds
        // successes as number to boid.
        resultList.add(errorMap);
        resultList.add(sucessMap);

        // errorCode is false when at least one row failed and true when none did; data is attached
        // in both cases.
        if (errorMap.size() != 0) {
            resultMap.put("errorCode", false);
            resultMap.put("data", resultList);
        } else {
            resultMap.put("errorCode", true);
            resultMap.put("data", resultList);
        }
        return resultMap;
    }

    /**
     * Replaces the row's parentorg, which arrives holding only a boid, with the stored parent
     * record. It uses parentMap when the boid is there; otherwise it fetches the parent directly
     * and caches it when found. A parent found nowhere leaves parentorg null, the same as when no
     * boid was sent.
     */
    private void setParentDynWhenAdd(DynamicObject dynamicObject, HashMap parentMap) {
        Object parentOrgId = dynamicObject.get("parentorg.boid");
        if (parentOrgId == null) {
            dynamicObject.set("parentorg", null);
        } else {
            // Cache miss: the batch prefetch did not return this boid, so one direct lookup is
            // tried. A null result is not cached, so a later row with the same boid tries again.
            if (!parentMap.containsKey(parentOrgId)) {
                DynamicObject parentDynObj = AdminOrgOperateUtils.getParentDynObj(dynamicObject, "parentorg");
                if (parentDynObj != null) {
                    parentMap.put(parentOrgId, parentDynObj);
                }
            }
            dynamicObject.set("parentorg", parentMap.get(parentOrgId));
        }
    }

    /**
     * Fills the fields that every new org carries: the establishment date equals the requested
     * effdt, and scene and type are the new-org base data records.
     * AdminOrgOperateUtils.setDynamicObject returns the object to use from then on, so callers
     * reassign from this method's return value.
     */
    private DynamicObject setPropWhenAdd(DynamicObject dynamicObject, HashMap parentMap) {
        //设置默认字段
        dynamicObject.set("establishmentdate", dynamicObject.get("effdt"));
        dynamicObject.set("changescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", ChangeTransactionConstants.CHANGE_SCENE_NEW, null));
        dynamicObject.set("changetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", ChangeTransactionConstants.CHANGE_OPERATE_NEW, null));
        dynamicObject = AdminOrgOperateUtils.setDynamicObject(dynamicObject, parentMap);
        return dynamicObject;
    }


    /**
     * 组织转上级、组织变更共用
     *
     * @param dynObjList 单据list
     * @param type       2-组织转上级，3-组织变更
     * @return
     */
    public Map<String, Object> changeAction(ArrayList<DynamicObject> dynObjList, int type) {
        Map<String, Object> resultMap = new HashMap<>();
        DynamicObject dynamicObject = null;

        // The size is checked before any prefetch, so an oversized batch costs no queries.
        resultMap = AdminOrgOperateUtils.dataSizeCheck(dynObjList.size());
        if (!HRObjectUtils.isEmpty(resultMap)) {
            return resultMap;
        }

        //提取上级组织信息，原组织信息，减少单据的查询
        HashMap oldAdminOrgMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "adminorg");
        // The stored orgs, keyed by adminorg.boid in the map above, and the requested parents,
        // keyed by parentorg.boid, are each fetched once for the whole batch.
        HashMap parentDynObjMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "parentorg");

        Map<String, String> errorMap = new HashMap<>();
        for (int i = 0; i < dynObjList.size(); i++) {
            dynamicObject = dynObjList.get(i);
            // parentorg is swapped for the prefetched parent with the same boid. Unlike the add
            // path there is no direct lookup for each row, so a boid missing from the map leaves
            // parentorg null.
            dynamicObject.set("parentorg", parentDynObjMap.get(dynamicObject.get("parentorg.boid")));

            //数据校验
            String checkInfo = AdminOrgOperateUtils.dataCheck(dynamicObject, type);
            // A non-empty message rejects the row before its stored org is even looked up.
            if (!checkInfo.equals("")) {
                errorMap.put((String) dynamicObject.get("number"), checkInfo);
                continue;
            }

            // The org being changed, as stored now, is taken from the prefetch by the boid in
            // adminorg.
            DynamicObject oldOrgDynObj = (DynamicObject) oldAdminOrgMap.get(dynamicObject.get("adminorg.boid"));


            // The two types mirror each other: a re-parent must name a different parent boid than
            // the stored one, and a plain change must keep the same one. Example: stored parent
            // 100 and requested 100 fails type 2 with 'parent org no change' and passes type 3;
            // requested 200 does the reverse.
            if (type == 2) {
                //parentorg.boid不变则直接跳过
                if (oldOrgDynObj.get("parentorg.boid").equals(dynamicObject.get("parentorg.boid"))) {
                    errorMap.put((String) dynamicObject.get("number"), "parent org no change");
                    continue;
                }
                //对于组织转上级 需要比较上级组织boid是否一致，不一致 对changetype、changescene进行重置
                dynamicObject.set("changescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", 1020L, null));
                dynamicObject.set("changetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", 1020L, null));
            } else if (type == 3) {
                if (!oldOrgDynObj.get("parentorg.boid").equals(dynamicObject.get("parentorg.boid"))) {
                    errorMap.put((String) dynamicObject.get("number"), "parent org can not change");
                    continue;
                }
                //对于组织变更 对changetype、changescene进行重置
                dynamicObject.set("changescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", 1030L, null));
                dynamicObject.set("changetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", 1030L, null));
            }

            //数据处理
            dynamicObject = AdminOrgOperateUtils.setDynamicObject(dynamicObject, parentDynObjMap);

            // Fields the caller cannot change come from the stored org: the establishment date is
            // kept, parentorgold records the parent before this change, and nameold is blanked.
            dynamicObject.set("establishmentdate", oldOrgDynObj.get("establishmentdate"));
            dynamicObject.set("parentorgold", oldOrgDynObj.get("parentorg"));
            dynamicObject.set("nameold", "");

            //未传入org时，取原组织的org
            if (dynamicObject.get("org") == null) {
                // org is optional in the request; when it is absent, the bill falls back to the
                // stored org's value.
                dynamicObject.set("org", oldOrgDynObj.get("org"));
            }

            // openapiflag is set to '1' on every row that reaches the save.
            dynamicObject.set("openapiflag", "1");

            //保存单据
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    type == 2 ? "homs_orgfastchgparent" : "homs_orgfastchginfo", new DynamicObject[]{dynamicObject}, createOperateOption());

            // The save above goes to homs_orgfastchgparent for type 2 and to homs_orgfastchginfo
            // otherwise. Only failures are recorded, and a null result adds nothing, so with no
            // failures the returned map holds just errorCode true and no data.
            if (operationResult != null && !operationResult.isSuccess()) {
                errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
            }
        }
        if (errorMap.size() != 0) {
            resultMap.put("errorCode", false);
            resultMap.put("data", errorMap);
        } else {
            resultMap.put("errorCode", true);
        }
        return resultMap;
    }

    /**
     * 调用基础服务
     * 启用停用共用
     *
     * @param idList     批量id
     * @param buId       组织id
     * @param effectDate 生效日期
     * @param type       1-新增，2-组织转上级，3-组织变更，4-启用，5-停用
     * @param entityName 实体名称
     * @return
     */
    private Map<String, Object> disableAndEnableAction(List<Long> idList, Long buId, Date effectDate, int type, String entityName) {
        Map<String, Object> resultMap = new HashMap<>();
        //创建业务单据
        DynamicObject dynObj = new DynamicObject();

        // A missing effective date defaults to the current time before any date check runs.
        if (effectDate == null) {
            effectDate = new Date();
        }

        //超过最大数量返回错误
        resultMap = AdminOrgOperateUtils.dataSizeCheck(idList.size());
        if (!HRObjectUtils.isEmpty(resultMap)) {
            return resultMap;
        }

        //批量id为空的话
        if ((idList.size() > 0 && idList.get(0) == null)) {
            resultMap.put("message", "ids is empty");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //表头赋值
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        // The header is built from the bill entity's metadata and then filled with the fields for
        // the requested action.
        dynObj = new DynamicObject(dataEntityType);
        // Enable (4) uses scene 1070 with change type 1030, and disable (5) uses the disable
        // constants; any other type leaves both fields unset.
        if (type == 4) {
            dynObj.set("billchangescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", 1070L, null));
            dynObj.set("billchangetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", 1030L, null));
        } else if (type == 5) {
            dynObj.set("billchangescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE, null));
            dynObj.set("billchangetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", ChangeTransactionConstants.CHANGE_OPERATE_DISABLE, null));
        }
        // Bill type, bill status and audit status are preset to '1', 'C' and 'C' on the one header
        // that every save in the loop reuses.
        dynObj.set("billtype", "1");
        dynObj.set("billstatus", "C");
        dynObj.set("auditstatus", "C");

        //获取组织信息
        QFilter idFilter = new QFilter("boid", "in", idList);
        // Org records are keyed by boid and read as of the current time, whatever effectDate was
        // passed.
        DynamicObject[] adminOrgDynObjs = AdOrgRepository.queryAdminHisInfo(idFilter, new Date());
        HashMap orgDynObjMaps = new HashMap<>();
        for (DynamicObject dynamicObject : adminOrgDynObjs) {
            orgDynObjMaps.put(dynamicObject.get("boid"), dynamicObject);
        }

        //启用时：获取单据中待停用的组织
        Set<Long> disableOrgInTheBillSet = new HashSet<>();
        // Only enable consults the orgs already waiting to be disabled on existing bills. For
        // disable the set stays empty, so the parent check in the loop never fires.
        if (type == 4) {
            disableOrgInTheBillSet = AdminOrgOperateUtils.getOrgByBillEntry(ChangeTransactionConstants.CHANGE_OPERATE_DISABLE);
        }

        //0、校验，组织数量
        if (adminOrgDynObjs.length != idList.size()) {
            resultMap.put("message", "Some org don't exist");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //0-1、日期校验
        if (!AdminOrgOperateUtils.isValidDate(AdminOrgOperateUtils.dateToString(effectDate))) {
            // The date is formatted back to text and validated; a rejection ends the whole batch,
            // not a single row.
            resultMap.put("message", "The date format is incorrect");
            resultMap.put("errorCode", false);
            return resultMap;
        }
        // As its message says, an effective date after today is refused; the comparison is made
        // against the current time.
        if (HRDateTimeUtils.dayBefore(new Date(), effectDate)) {
            resultMap.put("message", "The effdt cannot be in the future");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //保存单据
        Map<String, String> errorMap = new HashMap<>();
        // One entry collection on one header is reused. Each org gets a single entry inserted at
        // position 0, the header is saved, and that entry is removed at the end of the iteration,
        // so each save carries exactly one org. Rows rejected by the checks continue before the
        // insert, which keeps every add paired with its remove.
        DynamicObjectCollection entryEntity = dynObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < idList.size(); i++) {
            Long adminOrgId = idList.get(i);
            DynamicObject dynamicObject = (DynamicObject) orgDynObjMaps.get(adminOrgId);
            DynamicObject entryDynObj = new DynamicObject(entryEntity.getDynamicObjectType());

            //1、启用：上级组织在单据上待停用
            if (!HRObjectUtils.isEmpty(disableOrgInTheBillSet) && disableOrgInTheBillSet.contains(dynamicObject.get("parentorg.boid"))) {
                errorMap.put((String) dynamicObject.get("number"), "parentorg will be disable in the bill");
                continue;
            }

            //2、启用：单据上同一上级组织下存在相同组织名
            if (type == 4) {
                // Enable only: AdminOrgOperateUtils is asked whether a bill already holds an org
                // with this name under the same parent, given the org's boid, its parent boid and
                // its name.
                boolean isSameName = AdminOrgOperateUtils.checkSameNameInTheBill((Long) dynamicObject.get("boid"), (Long) dynamicObject.get("parentorg.boid"), dynamicObject.get("name").toString());
                if (isSameName) {
                    errorMap.put((String) dynamicObject.get("number"), "exists on the bill under the same parentorg with the same name");
                    continue;
                }
            }

            //处理分录信息
            entryDynObj.set("adminorg", dynamicObject);
            entryDynObj.set("parentorg", dynamicObject.get("parentorg"));
            entryDynObj.set("adminorgtype", dynamicObject.get("adminorgtype"));
            // The entry copies parent, org type and org from the stored record and takes its
            // change type from the header.
            entryDynObj.set("entry_org", dynamicObject.get("org"));
            entryDynObj.set("changetype", dynObj.get("billchangetype"));
            // The entry is inserted at index 0 so that the remove(0) at the end of the iteration
            // takes exactly this entry out again.
            entryEntity.add(0, entryDynObj);

            //表头赋值 设置 org
            dynObj.set("org", dynamicObject.get("org"));
            dynObj.set("effdt", effectDate);
            dynObj.set("entryentity", entryEntity);

            //保存组织
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    entityName, new DynamicObject[]{dynObj}, createOperateOption());
            if (operationResult != null && !operationResult.isSuccess()) {
                errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
            }

            // Removing the entry readies the shared header for the next org; a failed save still
            // reaches this line.
            entryEntity.remove(0);
        }

        // Here data holds only failures keyed by number; when there are none, only errorCode true
        // is set.
        if (errorMap.size() > 0) {
            resultMap.put("errorCode", false);
            resultMap.put("data", errorMap);
        } else {
            resultMap.put("errorCode", true);
        }
        return resultMap;
    }

    /**
     * 调用基础服务
     * 组织转上级 操作
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    public Map<String, Object> changeParent(ArrayList<DynamicObject> dynObjList) {
        // Type 2 selects the rule that the parent must change and the homs_orgfastchgparent bill
        // in changeAction.
        return changeAction(dynObjList, 2);
    }

    /**
     * 调用基础服务
     * 组织变更 操作
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    public Map<String, Object> change(ArrayList<DynamicObject> dynObjList) {
        // Type 3 selects the rule that the parent must stay the same and the homs_orgfastchginfo
        // bill.
        return changeAction(dynObjList, 3);
    }

    /**
     * 调用基础服务
     * 组织启用 操作
     *
     * @param idList     批量id
     * @param buId       组织id
     * @param effectDate 生效日期
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> enable(List<Long> idList, Long buId, Date effectDate) {
        // Type 4 turns on the pending-disable parent check and the same-name check in the shared
        // routine.
        return disableAndEnableAction(idList, buId, effectDate, 4, "homs_orgfastchgenable");
    }

    /**
     * 调用基础服务
     * 组织停用 操作
     *
     * @param idList     批量id
     * @param buId       组织id
     * @param effectDate 生效日期
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> disable(List<Long> idList, Long buId, Date effectDate) {
        // Type 5 uses the disable scene and type and skips both checks that apply only to enable.
        return disableAndEnableAction(idList, buId, effectDate, 5, "homs_orgfastchgdisable");
    }

    /**
     * 设置操作参数
     *
     * @return OperateOption
     */
    private OperateOption createOperateOption() {
        // Each save gets a fresh option carrying ishasright. Callers add their own variables
        // (isDisable, enableStatusChangeType, isOnlyValidator) to the instance they receive, so
        // none of them reaches another save.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        return operateOption;
    }


    /**
     * 调用基础服务
     * 组织快速新增 操作
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    public Map<String, Object> addNewWithEnableStatus(ArrayList<DynamicObject> dynObjList) {
        //超过最大数量返回错误
        Map<String, Object> resultMap = AdminOrgOperateUtils.dataSizeCheck(dynObjList.size());
        // This is the same size gate as the other entry points, tested here by map size.
        if (resultMap.size() > 0) {
            return resultMap;
        }

        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> errorMap = new HashMap<>(dynObjList.size());
        Map<String, Object> sucessMap = new HashMap<>(dynObjList.size());

        //提取上级组织信息，减少单据的查询
        HashMap parentMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "parentorg");

        // 筛选出要求输入orgid的dyn
        List<Long> paramOrgIdList = dynObjList.stream().filter(dyn -> dyn.getLong("orgid") > 0)
                .map(dyn -> dyn.getLong("orgid")).collect(Collectors.toList());
        // These are caller-supplied positive orgids that are already in use; rows using them are
        // refused in the loop with 'orgid exist'. An orgid of 0 gets a generated id, and a
        // negative orgid falls into neither list and is refused later.
        List<Long> existIds = AdOrgRepository.getInstance().queryExistIds(paramOrgIdList);

        // 筛选出不需要输入orgid的dyn
        List<DynamicObject> noOrgIdDynList = dynObjList.stream().filter(dyn -> dyn.getLong("orgid") == 0)
                .collect(Collectors.toList());

        //预先生成一定数量的orgid
        long[] ids = ORM.create().genLongIds("haos_adminorgdetail", noOrgIdDynList.size());
        // index is the next unused slot in ids. The array is sized to the rows with orgid 0, and
        // only those rows advance the index, so it stays within the array even when rejected rows
        // leave slots unused. Example: orgids 0, 5 and 0 give two ids; the first row takes ids[0],
        // the second keeps 5, and the third takes ids[1].
        int index = 0;
        for (DynamicObject dynamicObject : dynObjList) {
            // 未传值时默认为启用
            if (HRStringUtils.isEmpty(dynamicObject.getString("billenable"))) {
                // A blank billenable defaults to '1', so only an explicit '0' marks the new org as
                // not enabled.
                dynamicObject.set("billenable", "1");
            }

            // Parent resolution and row validation match addNew; the orgid checks come after
            // setPropWhenAdd.
            setParentDynWhenAdd(dynamicObject, parentMap);
            //5.1  数据校验
            String checkInfo = AdminOrgOperateUtils.dataCheck(dynamicObject, 1);
            if (!checkInfo.equals("")) {
                errorMap.put((String) dynamicObject.get("number"), checkInfo);
                continue;
            }
            //5.2  数据处理
            dynamicObject = setPropWhenAdd(dynamicObject, parentMap);
            long orgid = dynamicObject.getLong("orgid");
            if (orgid < 0) {
                //不能为负数
                errorMap.put((String) dynamicObject.get("number"), "parameter orgid is wrong");
                continue;
            }
            if (existIds.contains(orgid)) {
                errorMap.put((String) dynamicObject.get("number"), "orgid exist");
                continue;
            }

            if (setOrgId(dynamicObject, ids, index)) {
                //使用了预生成的orgid，下标后移
                index++;
            }

            // 保存单据
            OperateOption operateOption = createOperateOption();
            String billenable = dynamicObject.getString("billenable");
            // Only '0' adds isDisable to this row's option; any other value saves without it. This
            // path saves through mservice_save instead of save.
            if (HRStringUtils.equals(billenable, "0")) {
                //1启用 0是不启用，1是默认值，所以在相等的时候，不需要处理。只有为不启用的时候，添加变量标识
                operateOption.setVariableValue("isDisable", "true");
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("mservice_save",
                    "homs_orgfastchgadd", new DynamicObject[]{dynamicObject}, operateOption);

            if (operationResult != null) {
                if (operationResult.isSuccess()) {
                    // Success is reported with the orgid on the object, whether supplied or
                    // generated, instead of being read back from storage as addNew does.
                    sucessMap.put(dynamicObject.getString("number"), dynamicObject.getLong("orgid"));
                } else {
                    errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
                }
            }
        }
        // Result layout: data holds success (number to orgid) and fail (number to message), and
        // errorCode starts true and turns false when any row failed.
        dataMap.put("success", sucessMap);
        dataMap.put("fail", errorMap);
        resultMap.put("data", dataMap);
        resultMap.put("errorCode", Boolean.TRUE);
        if (errorMap.size() > 0) {
            resultMap.put("errorCode", Boolean.FALSE);
        }
        return resultMap;
    }

    /**
     * 调用基础服务
     * 组织变更 操作
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    public Map<String, Object> changeWithEnableStatus(ArrayList<DynamicObject> dynObjList) {
        return changeActionWithEanbleStatus(dynObjList, 3);
    }

    /**
     * Re-parent variant in which each row carries its own requested billenable.
     */
    public Map<String, Object> changeParentWithEnableStatus(ArrayList<DynamicObject> dynObjList) {
        return changeActionWithEanbleStatus(dynObjList, 2);
    }


    /**
     * 组织转上级、组织变更(启用、停用输入)共用
     *
     * @param dynObjList 单据list
     * @param type       2-组织转上级，3-组织变更
     * @return
     */
    private Map<String, Object> changeActionWithEanbleStatus(ArrayList<DynamicObject> dynObjList, int type) {
        Map<String, Object> resultMap = new HashMap<>();
        DynamicObject dynamicObject = null;

        resultMap = AdminOrgOperateUtils.dataSizeCheck(dynObjList.size());
        if (resultMap.size() > 0) {
            return resultMap;
        }

        //提取上级组织信息，原组织信息，减少单据的查询
        HashMap oldAdminOrgMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "adminorg");
        HashMap parentDynObjMap = AdminOrgOperateUtils.getParentDynObj(dynObjList, "parentorg");

        Map<String, String> errorMap = new HashMap<>();
        for (int i = 0; i < dynObjList.size(); i++) {
            dynamicObject = dynObjList.get(i);

            // Unlike the add path, billenable has no default here; a blank value rejects the row
            // before any lookup.
            if (HRStringUtils.isEmpty(dynamicObject.getString("billenable"))) {
                errorMap.put((String) dynamicObject.get("number"), "billenable must not be blank");
                continue;
            }
            dynamicObject.set("parentorg", parentDynObjMap.get(dynamicObject.get("parentorg.boid")));

            //数据校验
            String checkInfo = AdminOrgOperateUtils.dataCheck(dynamicObject, type);
            if (!checkInfo.equals("")) {
                errorMap.put((String) dynamicObject.get("number"), checkInfo);
                continue;
            }

            DynamicObject oldOrgDynObj = (DynamicObject) oldAdminOrgMap.get(dynamicObject.get("adminorg.boid"));
            // A row whose adminorg boid is not among the prefetched orgs stops here, before
            // disableCheck needs the stored enable value.
            if (oldOrgDynObj == null) {
                errorMap.put((String) dynamicObject.get("number"), "cannot find org by boid");
                continue;
            }

            //更新前，设置组织的参数
            dynamicObject.set("adminorg", oldOrgDynObj);

            //停用校验
            String disableCheckInfo = disableCheck(oldOrgDynObj, dynamicObject);
            // adminorg was set to the stored org just above because disableCheck copies dynObj's
            // adminorg into its trial bill entry. This check runs before the parent rules, so a
            // row that fails both reports the disable error.
            if (!disableCheckInfo.equals("")) {
                errorMap.put((String) dynamicObject.get("number"), disableCheckInfo);
                continue;
            }

            // The parent rules and the scene and type ids match those in changeAction.
            if (type == 2) {
                //parentorg.boid不变则直接跳过
                if (oldOrgDynObj.get("parentorg.boid").equals(dynamicObject.get("parentorg.boid"))) {
                    errorMap.put((String) dynamicObject.get("number"), "parent org no change");
                    continue;
                }
                //对于组织转上级 需要比较上级组织boid是否一致，不一致 对changetype、changescene进行重置
                dynamicObject.set("changescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", 1020L, null));
                dynamicObject.set("changetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", 1020L, null));
            } else if (type == 3) {
                if (!oldOrgDynObj.get("parentorg.boid").equals(dynamicObject.get("parentorg.boid"))) {
                    errorMap.put((String) dynamicObject.get("number"), "parent org can not change");
                    continue;
                }
                //对于组织变更 对changetype、changescene进行重置
                dynamicObject.set("changescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", 1030L, null));
                dynamicObject.set("changetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", 1030L, null));
            }

            //数据处理
            dynamicObject = AdminOrgOperateUtils.setDynamicObject(dynamicObject, parentDynObjMap);

            dynamicObject.set("establishmentdate", oldOrgDynObj.get("establishmentdate"));
            dynamicObject.set("parentorgold", oldOrgDynObj.get("parentorg"));
            dynamicObject.set("nameold", "");

            //未传入org时，取原组织的org
            if (dynamicObject.get("org") == null) {
                dynamicObject.set("org", oldOrgDynObj.get("org"));
            }

            dynamicObject.set("openapiflag", "1");

            // 保存单据
            OperateOption operateOption = createOperateOption();
            //传值用来处理启用状态的变化
            String enableStatusChangeType = getEnableStatusChangeType(oldOrgDynObj, dynamicObject);
            // Example: stored enable '1' with billenable '0' sets enableStatusChangeType to '3'
            // for this save only.
            operateOption.setVariableValue("enableStatusChangeType", enableStatusChangeType);

            OperationResult operationResult;
            // Type 3 saves a change bill and every other type a re-parent bill, both through
            // mservice_save.
            if (type == 3) {
                operationResult = OperationServiceHelper.executeOperate("mservice_save", "homs_orgfastchginfo",
                        new DynamicObject[]{dynamicObject}, operateOption);
            } else {
                operationResult = OperationServiceHelper.executeOperate("mservice_save", "homs_orgfastchgparent",
                        new DynamicObject[]{dynamicObject}, operateOption);
            }
            if (operationResult != null && !operationResult.isSuccess()) {
                errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
            }
        }
        if (errorMap.size() != 0) {
            resultMap.put("errorCode", Boolean.FALSE);
            resultMap.put("data", errorMap);
        } else {
            resultMap.put("errorCode", Boolean.TRUE);
        }
        return resultMap;
    }


    /**
     * 调用基础服务
     * 组织停用 操作(传MAP)
     *
     * @param disableParams        参数map
     * @return Map<String, Object>
     */
    public Map<String, Object> disableNew(Map<String, Object> disableParams) {
        //默认带来的参数
        String entityName = "homs_orgfastchgdisable";
        // This map collects the early parameter errors. It is replaced by dataSizeCheck's result
        // once the parameters are parsed.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject dynObj = new DynamicObject();

        //入参预处理
        //获取OrgIds
        Object orgIds = disableParams.get("orgIds");
        if (orgIds == null) {
            resultMap.put("message", "The orgIds must not be null");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //获取组织ids
        List<Long> idList = new ArrayList<>();
        // A present orgIds that is not a List leaves idList empty instead of failing.
        if (orgIds instanceof List) {
            List<String> idStringList = (List<String>) orgIds;
            // Each element must be a numeric string; Long.parseLong throws NumberFormatException
            // on anything else, and it is not caught here.
            idStringList.stream().forEach(idString -> idList.add(Long.parseLong(idString)));
        }

        //判断changeScene
        Object changeSceneObject = disableParams.get("changeScene");
        DynamicObject changeSceneDyn = null;
        DynamicObject changeReasonDyn = null;
        // changeScene is optional. When sent, it must be a numeric string naming an existing scene
        // whose orgchangetype id equals CHANGE_OPERATE_DISABLE.
        if (changeSceneObject != null) {
            //判断changeScene是否基础数据中存在
            Long changeSceneId = Long.parseLong((String) changeSceneObject);
            changeSceneDyn = AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", changeSceneId, null);
            if (changeSceneDyn == null) {
                resultMap.put("message", "The changeScene is not in db,please check your changeScene ");
                resultMap.put("errorCode", false);
                return resultMap;
            }

            //判断changeScene的变动类型，是否符合要求（1040）
            long changeTypeId = changeSceneDyn.getLong("orgchangetype.id");
            if (changeTypeId != ChangeTransactionConstants.CHANGE_OPERATE_DISABLE) {
                resultMap.put("message", "The changeType of changeScene is not correct (eg. 1040L) ");
                resultMap.put("errorCode", false);
                return resultMap;
            }

            // The reasons allowed for the scene are gathered from its changereason entries by
            // fbasedataid.id.
            DynamicObjectCollection changeReasonCollection = changeSceneDyn.getDynamicObjectCollection("changereason");
            Set<Long> changeReasonIdSet = new HashSet<>(changeReasonCollection.size());
            changeReasonCollection.forEach(dyn -> changeReasonIdSet.add(dyn.getLong("fbasedataid.id")));

            //判断changeReason是否在changeScene中存在
            Object changeReasonObject = disableParams.get("changeReason");
            // changeReason is checked only when changeScene was sent and the reason is a String;
            // otherwise billchangereason stays null.
            if (changeReasonObject instanceof String) {
                Long changeReasonId = Long.parseLong((String) changeReasonObject);
                if (!changeReasonIdSet.contains(changeReasonId)) {
                    resultMap.put("message", "The changeReason is not in changeScene");
                    resultMap.put("errorCode", false);
                    return resultMap;
                }
                changeReasonDyn = AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangereason", changeReasonId, null);
            }
        }


        //判断effectDate
        Date effectDate = null;
        Object effectDateObject = disableParams.get("effectDate");
        // An absent effectDate means the current time; a supplied one must parse, and its message
        // gives the expected form as YYYY-MM-dd.
        if (effectDateObject == null) {
            effectDate = new Date();
        } else {
            try {
                effectDate = HRDateTimeUtils.parseDate((String) effectDateObject);
            } catch (ParseException e) {
                resultMap.put("message", "effectDate must be YYYY-MM-dd");
                resultMap.put("errorCode", false);
                return resultMap;
            }
        }

        //超过最大数量返回错误
        resultMap = AdminOrgOperateUtils.dataSizeCheck(idList.size());
        // The size gate runs only after parsing, so parameter errors above are reported even for
        // an oversized batch.
        if (!HRObjectUtils.isEmpty(resultMap)) {
            return resultMap;
        }

        //批量id为空的话
        if ((idList.size() > 0 && idList.get(0) == null)) {
            resultMap.put("message", "The orgIds is empty");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //表头赋值
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        dynObj = new DynamicObject(dataEntityType);

        // A scene passed in replaces the default disable scene, while the change type is set to
        // the disable constant in every case.
        dynObj.set("billchangescene", changeSceneDyn != null ? changeSceneDyn : AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE, null));
        dynObj.set("billchangereason", changeReasonDyn);
        dynObj.set("billchangetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", ChangeTransactionConstants.CHANGE_OPERATE_DISABLE, null));

        // changeDescription is copied to the header as given, null included.
        dynObj.set("billchangedescription", disableParams.get("changeDescription"));
        dynObj.set("billtype", "1");
        dynObj.set("billstatus", "C");
        dynObj.set("auditstatus", "C");

        //获取组织信息
        QFilter idFilter = new QFilter("boid", "in", idList);
        // Records are read as of the current time while the bill's effdt may be earlier. From here
        // on the flow matches disableAndEnableAction for type 5, except that the pending-disable
        // parent check is active.
        DynamicObject[] adminOrgDynObjs = AdOrgRepository.queryAdminHisInfo(idFilter, new Date());
        HashMap orgDynObjMaps = new HashMap<>();
        for (DynamicObject dynamicObject : adminOrgDynObjs) {
            orgDynObjMaps.put(dynamicObject.get("boid"), dynamicObject);
        }

        //获取现在单据待停用的组织
        Set<Long> disableOrgInTheBillSet = AdminOrgOperateUtils.getOrgByBillEntry(ChangeTransactionConstants.CHANGE_OPERATE_DISABLE);

        //0、校验，组织数量
        if (adminOrgDynObjs.length != idList.size()) {
            resultMap.put("message", "Some org don't exist");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //0-1、日期校验
        if (!AdminOrgOperateUtils.isValidDate(AdminOrgOperateUtils.dateToString(effectDate))) {
            resultMap.put("message", "The effectDate format is incorrect");
            resultMap.put("errorCode", false);
            return resultMap;
        }
        if (HRDateTimeUtils.dayBefore(new Date(), effectDate)) {
            resultMap.put("message", "The effectDate cannot be in the future");
            resultMap.put("errorCode", false);
            return resultMap;
        }

        //保存单据
        Map<String, String> errorMap = new HashMap<>();
        DynamicObjectCollection entryEntity = dynObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < idList.size(); i++) {
            Long adminOrgId = idList.get(i);
            DynamicObject dynamicObject = (DynamicObject) orgDynObjMaps.get(adminOrgId);
            DynamicObject entryDynObj = new DynamicObject(entryEntity.getDynamicObjectType());

            //1、停用：上级组织在单据上被停用
            if (!HRObjectUtils.isEmpty(disableOrgInTheBillSet) && disableOrgInTheBillSet.contains(dynamicObject.get("parentorg.boid"))) {
                errorMap.put((String) dynamicObject.get("number"), "parentorg will be disable in the bill");
                continue;
            }

            //处理分录信息
            entryDynObj.set("adminorg", dynamicObject);
            entryDynObj.set("parentorg", dynamicObject.get("parentorg"));
            entryDynObj.set("adminorgtype", dynamicObject.get("adminorgtype"));
            entryDynObj.set("entry_org", dynamicObject.get("org"));
            entryDynObj.set("changetype", dynObj.get("billchangetype"));
            entryEntity.add(0, entryDynObj);

            //表头赋值 设置 org
            dynObj.set("org", dynamicObject.get("org"));
            dynObj.set("effdt", effectDate);
            dynObj.set("entryentity", entryEntity);

            //保存组织
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    entityName, new DynamicObject[]{dynObj}, createOperateOption());
            if (operationResult != null && !operationResult.isSuccess()) {
                errorMap.put((String) dynamicObject.get("number"), AdminOrgOperateUtils.getErrorInfoToString(operationResult));
            }

            entryEntity.remove(0);
        }

        if (errorMap.size() > 0) {
            resultMap.put("errorCode", false);
            resultMap.put("data", errorMap);
        } else {
            resultMap.put("errorCode", true);
        }
        return resultMap;
    }

    /**
     * A row with orgid 0 gets the pre-generated id at index and true is returned, so the caller
     * advances the index; a non-zero orgid is left as it is and false is returned.
     */
    private boolean setOrgId(DynamicObject dyn, long[] ids, int index) {
        if (dyn.getLong("orgid") == 0) {
            dyn.set("orgid", ids[index]);
            return true;
        }
        return false;
    }

    /**
     * 由启用改为停用时，按停用单据做校验，返回校验错误信息
     *
     * @param oldOrgDynObj 关联的组织单据
     * @param dynObj       请求的dynObj
     */
    private String disableCheck(DynamicObject oldOrgDynObj, DynamicObject dynObj) {
        // Only the change from stored enable '1' to requested billenable '0' is checked; every
        // other pair returns an empty string without building anything.
        String oldEnable = oldOrgDynObj.getString("enable");
        String newEnable = dynObj.getString("billenable");
        //由启用改为停用
        if (HRStringUtils.equals(oldEnable, "1") && HRStringUtils.equals(newEnable, "0")) {
            //创建业务单据
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("homs_orgfastchgdisable");
            // A disable bill is built with one entry for this org, like the one a separate disable
            // request builds, so the disable bill's own validation applies to the change.
            DynamicObject dynObjDisable = new DynamicObject(dataEntityType);
            //表头赋值
            dynObjDisable.set("billchangescene", AdminOrgOperateUtils.getBaseInfoDynObj("haos_changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE, null));
            dynObjDisable.set("billchangetype", AdminOrgOperateUtils.getBaseInfoDynObj("haos_orgchangetype", ChangeTransactionConstants.CHANGE_OPERATE_DISABLE, null));
            dynObjDisable.set("billtype", "1");
            dynObjDisable.set("billstatus", "C");
            dynObjDisable.set("auditstatus", "C");

            dynObjDisable.set("org", dynObj.get("org"));
            // org and effdt are taken from the request as it stands; the fallback to the stored
            // org's org happens only after this check, so an omitted org is still null here.
            dynObjDisable.set("effdt", dynObj.get("effdt"));

            DynamicObjectCollection entryEntity = dynObjDisable.getDynamicObjectCollection("entryentity");
            DynamicObject entryDynObj = new DynamicObject(entryEntity.getDynamicObjectType());

            entryDynObj.set("adminorg", dynObj.getDynamicObject("adminorg"));
            entryDynObj.set("parentorg", dynObj.get("parentorg"));
            entryDynObj.set("adminorgtype", dynObj.get("adminorgtype"));
            entryDynObj.set("entry_org", dynObj.get("org"));
            entryDynObj.set("changetype", dynObjDisable.get("billchangetype"));

            entryEntity.add(0, entryDynObj);
            dynObjDisable.set("entryentity", entryEntity);

            //仅执行校验
            OperateOption operateOption = createOperateOption();
            // isOnlyValidator is set on this option, and the messages of every validate error in
            // the result are collected.
            operateOption.setVariableValue("isOnlyValidator", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "homs_orgfastchgdisable",
                    new DynamicObject[]{dynObjDisable}, operateOption);

            ValidateResultCollection validateResult = operationResult.getValidateResult();
            List<String> errInfo = new ArrayList<>();
            if (validateResult != null && !CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors) {
                    validateError.getAllErrorInfo().forEach(err -> errInfo.add(err.getMessage()));
                }
            }

            // Messages are joined with ';': errors 'A' and 'B' give 'A;B', and none gives an empty
            // string, which the caller treats as a pass.
            if (errInfo.size() == 0) {
                return "";
            } else {
                return StringUtils.join(errInfo, ";");
            }
        }
        return "";
    }


    private String getEnableStatusChangeType(DynamicObject oldOrgDynObj, DynamicObject dynObj) {
        // Stored enable and requested billenable map to a code: both '1' gives '1', both '0' gives
        // '2', a change to '0' gives '3', and a change to '1' gives '4'. Any other pair, such as a
        // requested '2', gives an empty string.
        String oldEnable = oldOrgDynObj.getString("enable");
        String newEnable = dynObj.getString("billenable");
        if (HRStringUtils.equals(oldEnable, newEnable)) {
            if (HRStringUtils.equals("1", oldEnable)) {
                return "1";
            } else if (HRStringUtils.equals("0", oldEnable)) {
                return "2";
            }
        } else {
            if (HRStringUtils.equals("0", newEnable)) {
                return "3";
            } else if (HRStringUtils.equals("1", newEnable)) {
                return "4";
            }
        }
        return "";
    }
}
