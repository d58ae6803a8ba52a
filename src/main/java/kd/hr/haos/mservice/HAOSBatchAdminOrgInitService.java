/*
 * Runs the administrative-organization step of a batch data initialization, where every stage
 * works on the rows stamped with the batch number from getInitInParam. validate checks the
 * incoming rows and records per-row success or error messages. save runs under a distributed lock
 * for the exec task and writes the rows with their history versions, business files, change
 * transactions and change details. changeStatus moves the batch's initstatus across a fixed list
 * of entities; for target status "2" it also syncs new orgs to the platform, flips parent
 * structure rows to non-leaf and builds org strategies. rollback deletes what the batch created
 * and disables the strategies of the deleted orgs.
 */
package kd.hr.haos.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgInitOpService;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.adminorg.businessfile.AdminOrgBusinessFileService;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: haos 组织初始化插件
 */
public class HAOSBatchAdminOrgInitService extends AbstractInitDomainDataService {

    private static final Log LOG = LogFactory.getLog(HAOSBatchAdminOrgInitService.class);

    /**
     * Builds the init-key to org map and runs validateInfo only when it is non-empty, so an empty
     * batch records neither success nor error messages. The returned error map is dropped here
     * because validateInfo already writes every outcome into the out param.
     */
    @Override
    public void validate() {
        Map<Long, DynamicObject> initKeyAdminOrgMap = getInitDynamicObjectMap();
        if (!CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
            //校验数据
            validateInfo(initKeyAdminOrgMap);
        }
    }

    /**
     * 校验数据
     *
     * @param initKeyAdminOrgMap
     * @return
     */
    public Map<Long, List<String>> validateInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // The raw map rows are passed to the two checks that take them, alongside the
        // DynamicObjects converted from the same data.
        Map<String, Object> map = this.getInfoWithMap();
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        // Map<校验失败主键，List<错误消息>>
        Map<Long, List<String>> validateResult = new HashMap<>();
        // 判空校验
        AdminOrgInitValidateServiceHelper.validateIsEmpty(initKeyAdminOrgMap, validateResult, mapResult);
        // 全局唯一校验
        AdminOrgInitValidateServiceHelper.validateUniqueNumber(initKeyAdminOrgMap, validateResult, false);
        // 存在性校验
        AdminOrgInitValidateServiceHelper.validateName(initKeyAdminOrgMap, validateResult);
        // 数据长度
        AdminOrgInitValidateServiceHelper.validateLength(initKeyAdminOrgMap, validateResult);
        // 不能以自己为父级
        AdminOrgInitValidateServiceHelper.validateParentOrg(initKeyAdminOrgMap, validateResult);
        // 开始日期 结束日期校验
        AdminOrgInitValidateServiceHelper.validateDate(initKeyAdminOrgMap, validateResult);
        // 模型层次校验,父子级别
        AdminOrgInitValidateServiceHelper.validateLevel4Model(initKeyAdminOrgMap, validateResult);
        // 校验行政组织类型
        AdminOrgInitValidateServiceHelper.validateAdminorgType(initKeyAdminOrgMap, validateResult, false);
        // 创建日期，必须在生效日期之前
        AdminOrgInitValidateServiceHelper.validateDataEffective(initKeyAdminOrgMap, validateResult);
        // 是否启用
        AdminOrgInitValidateServiceHelper.validateDatabaseEnable(initKeyAdminOrgMap, validateResult, mapResult);
        // 用途
        AdminOrgInitValidateServiceHelper.validateDatabaseUseRange(initKeyAdminOrgMap, validateResult);
        // 组织校验
        AdminOrgInitValidateServiceHelper.validateOrg(initKeyAdminOrgMap, validateResult);
        // 自定义父级 子级校验， 名称唯一
        AdminOrgInitValidateServiceHelper.validateParentOrgInfo(initKeyAdminOrgMap, validateResult);

        // Logs the whole error map, including every failed init key and its messages.
        LOG.info("validateInfo" + validateResult.toString());

        // A copy is taken because removing from initKeyAdminOrgMap.keySet() directly would also
        // delete entries from the caller's map.
        Set<Long> allInitKeys = new HashSet<>(initKeyAdminOrgMap.keySet());

        if (!CollectionUtils.isEmpty(validateResult)) {
            validateResult.forEach((initKey, errorInfos) -> {
                // Messages for one row are joined with ";", so errors "a" and "b" become "a;b".
                // The key is then dropped so it is not also reported as a success below.
                this.getInitOutParam().addErrorMsg(initKey, String.join(";", errorInfos));
                allInitKeys.remove(initKey);
            });
        }

        // 校验成功
        allInitKeys.forEach(initKey -> this.getInitOutParam().addSuccessMsg(initKey, null, null));
        // save uses the keys of this map to decide which rows to leave out. An empty map means
        // every row passed.
        return validateResult;
    }

    /**
     * Combines the DynamicObject view and the map view of the same "data" list with the batch
     * number to build the init-key to org map used by validate.
     */
    @Override
    protected Map<Long, DynamicObject> getInitDynamicObjectMap() {
        Map<String, Object> map = this.getInfoWithMap();
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) this.getInfoWithDynamicObject().get("data");
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObject(dynamicObjects, mapResult, getInitInParam().getBatchNumber());
    }


    /**
     * Takes the same inputs as getInitDynamicObjectMap but uses the WithParent helper. The holder
     * it returns carries both the key-to-org map and the history data that saveInfoWithInvalidHis
     * passes to saveNewWithInvalidHis.
     */
    protected InitDataHolder getInitInitDataHolder(){
        Map<String, Object> map = this.getInfoWithMap();
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) this.getInfoWithDynamicObject().get("data");
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObjectWithParent(dynamicObjects, mapResult, getInitInParam().getBatchNumber());
    }

    /**
     * 存储数据
     */
    @Override
    public void save() {
        LOG.info("begin do init org save");
        // If execTaskId is null or 0, save does nothing at all: it takes no lock, runs no
        // validation and writes nothing.
        Long execTaskId = getInitInParam().getExecTaskId();
        //DLock製作
        if (execTaskId != null && !execTaskId.equals(0L)){
            // The lock name includes the task id, so task 42 locks "adminOrgInitSave::42" and
            // concurrent saves of the same task run one after another. lock() is called before the
            // try, so the finally only unlocks a lock that was actually acquired.
            DLock reentrant = DLock.createReentrant("adminOrgInitSave::" + execTaskId);
            reentrant.lock();
            LOG.info("locked success [{}]", execTaskId);
            try{
                InitDataHolder initInitDataHolder = getInitInitDataHolder();
                Map<Long, DynamicObject> initKeyAdminOrgMap = initInitDataHolder.getInitKeyAdminOrgMap();
                // Collects the non-empty org numbers of the batch for the duplicate check below.
                // Rows without a number are not part of that check.
                List<String> allNumber = new ArrayList<>();
                if (!CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
                    initKeyAdminOrgMap.forEach((key,dy)->{
                        String number = dy.getString("number");
                        if (HRStringUtils.isNotEmpty(number)){
                            allNumber.add(number);
                        }
                    });
                    // Looks for detail rows that already have one of these numbers and initstatus
                    // "0". If any exist, the whole save is skipped, so re-running a task whose
                    // rows were already written in status 0 writes nothing.
                    QFilter numberFilter = new QFilter("number", "in", allNumber);
                    QFilter initStatusFilter = new QFilter("initstatus", "=", "0");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
                    DynamicObject[] ids = helper.query("id", new QFilter[]{numberFilter, initStatusFilter});
                    if (ids == null || ids.length == 0){
                        // Starts empty, so when validation is skipped the flow reaches the branch
                        // that saves every row.
                        Map<Long, List<String>> validateResult = new HashMap<>(16);
                        if (!shouldSkipBizValidate()) {
                            LOG.info("not skip validate before save");
                            // 校验
                            validateResult = validateInfo(initKeyAdminOrgMap);
                        }
                        // No row failed, or validation was skipped, so the holder is saved as
                        // built.
                        if (CollectionUtils.isEmpty(validateResult)) {
                            // 保存
                            saveInfoWithInvalidHis(initInitDataHolder);
                        } else {
                            // Only the rows that passed validation are saved.
                            Map<Long, DynamicObject> newInitKeyAdminOrgMap = new HashMap<>();
                            // The keys of the rows that failed any check. These rows are left out
                            // of the save.
                            Set<Long> errorInitKeys = validateResult.keySet();

                            initKeyAdminOrgMap.forEach((initKey, org) -> {
                                if (!errorInitKeys.contains(initKey)) {
                                    newInitKeyAdminOrgMap.put(initKey, org);
                                }
                            });
                            // Removing through keySet prunes the map obtained from the holder in
                            // place. saveInfoWithInvalidHis reads the holder's map, not
                            // newInitKeyAdminOrgMap, so this pruning is what keeps the failed rows
                            // out of the save.
                            initKeyAdminOrgMap.keySet().retainAll(newInitKeyAdminOrgMap.keySet());
                            // 保存
                            saveInfoWithInvalidHis(initInitDataHolder);
                        }

                    }
                }
            } finally {
                //解锁
                reentrant.unlock();
            }
        }

    }

    /**
     * Returns true only when other["common$skip.biz.validate"] is a Boolean true. A null param, a
     * null other, a missing key or a non-Boolean value such as the string "true" all give false,
     * so validation runs.
     */
    public boolean shouldSkipBizValidate() {
        InitInParam initInParam = getInitInParam();
        if (initInParam == null) {
            LOG.info("shouldSkipBizValidate initInParam is null");
            return false;
        }
        Map<String, Object> other = initInParam.getOther();
        if (other == null) {
            LOG.info("shouldSkipBizValidate other is null");
            return false;
        }

        Object skipValidate = other.get("common$skip.biz.validate");
        if (skipValidate instanceof  Boolean){
            LOG.info("shouldSkipBizValidate common$skip.biz.validate is {}", skipValidate);
            return  (Boolean) skipValidate;
        }

        LOG.info("shouldSkipBizValidate common$skip.biz.validate is null");
        return false;
    }

    /**
     * 历史数据保存
     *
     * @param
     */
    public void saveInfoWithInvalidHis(InitDataHolder initDataHolder) {
        // The steps run in order. resetOrgId first rewrites ids to matching platform orgs, so the
        // saved rows take those ids. Defaults and business files come next. The non-current
        // versions from the save response then feed the change transaction and the change details.
        // Success messages are built last, by re-reading the batch's saved rows.
        long start = System.currentTimeMillis();
        DynamicObject[] dynamicObjects = initDataHolder.getInitKeyAdminOrgMap().values().toArray(new DynamicObject[0]);
        // 设置id
        resetOrgId(dynamicObjects);
        // The history data prepared by getInitInitDataHolder is passed with the rows, so history
        // versions are written in the same call. Only the first entry of the response's version
        // change list is read below.
        HisResponse<BatchVersionChangeRespData> changeRespDataHisResponse =
                AdminOrgInitOpService.getInstance().saveNewWithInvalidHis(dynamicObjects, 0L, getInitInParam()
                        .getBatchNumber(),initDataHolder.getInitHisData());
        // 初始化默认值
        AdminOrgInitServiceHelper.setInitDefaultValue(dynamicObjects, getInitInParam().getBatchNumber());

        // 生成业务版本档案
        AdminOrgBusinessFileService.getInstance().saveNew(dynamicObjects, 0L);

        // 生成 组织变动记录
        DynamicObject[] newDynamicObjects = changeRespDataHisResponse.getData()
                .getVersionChangeRespDataList().get(0).getNewDynamicObjects();
        // Only objects whose iscurrentversion is false are kept. This list drives both the change
        // transaction and the change detail records.
        List<DynamicObject> hisAdminOrgs = Stream.of(newDynamicObjects)
                .filter(dy -> !dy.getBoolean("iscurrentversion"))
                .collect(Collectors.toList());
        // 生成业务事务处理档案
        IOpService opService = new TransactionModelService();
        // Every kept object is recorded under CHANGE_SCENE_NEW, using the event id from the save
        // response.
        opService.changeTransactionSave(ChangeTransactionConstants.CHANGE_SCENE_NEW, changeRespDataHisResponse.getData().getEventId(), true, hisAdminOrgs.toArray(new DynamicObject[0]), null);

        // 变动明细
        saveAdminChgDetail(hisAdminOrgs);

        // 设置成功信息
        buildSaveSuccessInfo(initDataHolder.getInitKeyAdminOrgMap());
        long end = System.currentTimeMillis();
        LOG.info("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.save is end. cast={}ms", (end - start));
    }

    /**
     * @param initKeyAdminOrgMap 待保存的数据
     * @return void
     */
    public void saveInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Same sequence as saveInfoWithInvalidHis but calls saveNew without history data, takes a
        // plain map instead of a holder, and refreshes the structure project root afterwards.
        long start = System.currentTimeMillis();
        // 数据准备
        DynamicObject[] dynamicObjects = initKeyAdminOrgMap.values().toArray(new DynamicObject[0]);
        // 设置id
        resetOrgId(dynamicObjects);
        HisResponse<BatchVersionChangeRespData> changeRespDataHisResponse =
                AdminOrgInitOpService.getInstance().saveNew(dynamicObjects, 0L, getInitInParam().getBatchNumber());
        // 初始化默认值
        AdminOrgInitServiceHelper.setInitDefaultValue(dynamicObjects, getInitInParam().getBatchNumber());

        // 生成业务版本档案
        AdminOrgBusinessFileService.getInstance().saveNew(dynamicObjects, 0L);

        // 生成 组织变动记录
        DynamicObject[] newDynamicObjects = changeRespDataHisResponse.getData()
                .getVersionChangeRespDataList().get(0).getNewDynamicObjects();
        List<DynamicObject> hisAdminOrgs = Stream.of(newDynamicObjects)
                .filter(dy -> !dy.getBoolean("iscurrentversion"))
                .collect(Collectors.toList());

        // 生成业务事务处理档案
        IOpService opService = new TransactionModelService();
        opService.changeTransactionSave(ChangeTransactionConstants.CHANGE_SCENE_NEW, changeRespDataHisResponse.getData().getEventId(), true, hisAdminOrgs.toArray(new DynamicObject[0]), null);

        // 变动明细
        saveAdminChgDetail(hisAdminOrgs);

        // 设置成功信息
        buildSaveSuccessInfo(initKeyAdminOrgMap);
        // The end time is taken before the root refresh, so the logged cost does not include
        // updateAdminStructProjectRootId.
        long end = System.currentTimeMillis();
        // 刷新结构方案根组织id
        updateAdminStructProjectRootId();
        LOG.info("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.save is end. cast={}ms", (end - start));
    }

    /**
     * 刷新结构方案根组织id
     */
    private void updateAdminStructProjectRootId() {
        // Loads the structure project by StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID and
        // returns quietly if none is found. Otherwise it points that project's rootorg at the
        // platform root org.
        LOG.info("query AdminOrgStruct 1010");
        DynamicObject[] structs = StructProjectRepository.getInstance().loadByIds(Collections.singleton(StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID));
        if (structs == null || structs.length == 0) {
            LOG.info("can not find 1010 AdminOrgStruct");
            return;
        }
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("haos_adminorgdetail");
        // A bare haos_adminorgdetail object carrying only the platform root id serves as the
        // reference value for rootorg. Each loaded project is set to it, then all are saved in one
        // call.
        DynamicObject rootOrg = new DynamicObject(dynamicObjectType);
        rootOrg.set("id", PlatformRootUtils.getLongRootIdOfPlatform());
        for (DynamicObject dyn : structs) {
            dyn.set("rootorg", rootOrg);
        }
        StructProjectRepository.getInstance().save(structs);
        LOG.info("query AdminOrgStruct 1010 end");
    }

    /**
     * 记录行政组织变动明细
     *
     * @param dynamicObjects
     */
    private void saveAdminChgDetail(List<DynamicObject> dynamicObjects) {
        // Builds one record per org with a single change entry and sends all records in one remote
        // call to the homs IHOMSAdminChgDetailService. An empty list still makes the call.
        List<Map<String, Object>> detailList = Lists.newArrayListWithCapacity(dynamicObjects.size());
        for (DynamicObject dyn : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            // The record links to the org by boid, while afterchgorg below carries the row's own
            // id.
            map.put("adminorg", dyn.getLong("boid"));
            map.put("initbatch", this.getInitInParam().getBatchNumber());
            map.put("initdatasource", "1");
            map.put("initstatus", "0");

            Map<String, Object> orgchgentryMap = new HashMap<>();
            // The change takes effect on the org's establishment date, not on the time of the
            // save.
            orgchgentryMap.put("chgeffecttime", dyn.getDate("establishmentdate"));
            // An enabled org is recorded as new, and a disabled one under the disable scene and
            // type.
            if (dyn.getBoolean("enable")) {
                orgchgentryMap.put("changescene", ChangeTransactionConstants.CHANGE_SCENE_NEW);
                orgchgentryMap.put("changetype", ChangeTransactionConstants.CHANGE_OPERATE_NEW);
            } else {
                orgchgentryMap.put("changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE);
                orgchgentryMap.put("changetype", ChangeTransactionConstants.CHANGE_OPERATE_DISABLE);
            }
            orgchgentryMap.put("operator", RequestContext.get().getCurrUserId());
            orgchgentryMap.put("operationtime", new Date());
            orgchgentryMap.put("afterchgorg", dyn.getLong("id"));

            map.put("orgchgentry", orgchgentryMap);
            detailList.add(map);
        }

        // The result is only logged. A failed or negative result does not stop the save or roll
        // anything back.
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeODCService("homs", "IHOMSAdminChgDetailService", "saveAdminChgDetail", new Object[]{detailList});
        LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-saveAdminChgDetail result [{}]", result);
    }

    /**
     * 设置ID返回标识
     *
     * @param dynamicObjects
     */
    private void resetOrgId(DynamicObject[] dynamicObjects) {

        // Maps each row's incoming id to the id of the platform org it was matched to. The second
        // pass below uses it to repoint parent references.
        Map<Long, Long> oldParentIdNewParentIdMap = new  HashMap<>();
        Set<String> numbers = new HashSet<>();
        Set<String> names = new HashSet<>();
        // 获取平台编码集合
        Stream.of(dynamicObjects).forEach(dy->{
            numbers.add(dy.getString("number"));
            names.add(dy.getString("name"));
        });
        // Number matches are looked up first. A row with no usable number match falls back to the
        // name lookup, which can return several platform orgs for one name.
        Map<String, DynamicObject> numberBaseOrgMap = AdminOrgInitServiceHelper.getBaseOrgInfoMap(numbers,false);
        Map<String, List<DynamicObject>> nameBaseOrgMap = AdminOrgInitServiceHelper.getBaseOrgInfoMapByName(names);
        //设置id,如果存在平台编码做校验，如果不存在名称校验，如果均不通过使用随机主键id
        for (DynamicObject dy : dynamicObjects){
            String number = dy.getString("number");
            DynamicObject baseOrg = numberBaseOrgMap.get(number);
            boolean numberFlag;
            // A number match counts only if the returned object has data storage and checkNumber
            // accepts the pair. Otherwise the row falls through to matching by name and parent.
            if (baseOrg != null && baseOrg.getDataStorage() != null
                    && (numberFlag = AdminOrgInitValidateServiceHelper.checkNumber(dy, baseOrg))) {
                oldParentIdNewParentIdMap.put(dy.getLong("id"),baseOrg.getLong("org.id"));
                dy.set("id", baseOrg.getLong("org.id"));
            } else {
                String name = dy.getString("name");
                List<DynamicObject> baseOrgInfos = nameBaseOrgMap.get(name);
                DynamicObject baseOrgInfo = findNameAndParentEqual(baseOrgInfos, dy);
                // A row with neither a number nor a name-and-parent match keeps its incoming id.
                if (baseOrgInfo != null) {
                    oldParentIdNewParentIdMap.put(dy.getLong("id"),baseOrgInfo.getLong("org.id"));
                    dy.set("id", baseOrgInfo.getLong("org.id"));
                }
            }
        }
        // 设置父级id
        Set<Long> oldParentIds = oldParentIdNewParentIdMap.keySet();
        // Parents are rewritten only after every row has its final id, so a child listed before
        // its parent still gets the remapped id. For example, row A with id 100 is matched to
        // platform org 9001, and row B with parentorg_id 100 becomes 9001.
        Stream.of(dynamicObjects).forEach(dy->{
            long parentorg_Id = dy.getLong("parentorg_id");
            // A parent id of 0, or one that belongs to an unmatched row or to an org outside the
            // batch, is left unchanged.
            if (parentorg_Id > 0 && oldParentIds.contains(parentorg_Id)  ) {
                dy.set("parentorg_id",oldParentIdNewParentIdMap.get(parentorg_Id));
            }
        });
    }


    /**
     * 校验名称出现重复其校验父级
     * @param baseOrgInfos
     * @param dy
     * @return
     */
    private static DynamicObject findNameAndParentEqual(List<DynamicObject> baseOrgInfos, DynamicObject dy) {
        // Returns the first candidate whose parent number equals the row's parentorg.number. A
        // null or empty list, or no candidate with a matching parent, gives null.
        if(CollectionUtils.isEmpty(baseOrgInfos)){
            return null;
        }
        for (DynamicObject baseOrgInfo: baseOrgInfos){
            if (baseOrgInfo.get("parent") != null && !StringUtils.isEmpty("parent.number")
                    && baseOrgInfo.getString("parent.number").equals(dy.getString("parentorg.number"))){
                return baseOrgInfo;
            }
        }
        return null;
    }

    /**
     * 完成批次的待结构转生效状态或生效转送结构
     */
    @Override
    public void changeStatus() {
        // Runs in this order: SQL status update of all listed entities, then for target "2" paged
        // platform sync and leaf flag updates, all in one new transaction. Strategies are handled
        // after the transaction closes.
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        long start = System.currentTimeMillis();
        // The SQL status update and the per-page platform sync share one new transaction. Any
        // exception marks the whole transaction for rollback and is rethrown to the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            int pageSize = getPageSize();
            int orgInitSync = getOrgInitSync();
            // Every entity in this list gets initstatus set to the target for the whole batch,
            // whatever status each row had before.
            List<String> entityNumbers = Arrays.asList(
                    "haos_adminorgdetail", "haos_adminorggroup", "haos_adminorgcompany", "haos_adminorgdepartment", "haos_adminorgstruct",
                    "haos_orgsortcode", "haos_orgteamcooprel", "haos_adminorgteam", "haos_adminorgstructure", "haos_orgbusinessfile",
                    "homs_orgchgrecord");
            changeStatusBySql(entityNumbers, timeLogger);
            // The platform sync and leaf updates happen only when the batch moves to status "2".
            if ("2".equals(getTargetStatus())) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("enable", "=", "1")
                };
                // 查询组织详情表分页查询主键id
                int count = orgDetailServiceHelper.count("haos_adminorgdetail", filters);
                // Worked example: 250 rows with a page size of 100 gives pageCount 3, so pages 0,
                // 1 and 2 are loaded. The filter does not test initstatus, so the pages stay
                // stable while the loop runs.
                int pageCount = (int) Math.ceil((double) count / pageSize);
                DynamicObject[] dynamicObjects = null;
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    // Rows are sorted by id so that pageIndex walks the same ordered set on each
                    // load.
                    dynamicObjects = BusinessDataServiceHelper.load("haos_adminorgdetail",
                            "description,adminorgtype,parentorg,name,nameparentorg.id,boid,enable", filters, "id", pageIndex, pageSize);
                    // A value of 1, which is also the default when the config row is missing,
                    // turns on the platform sync. Any other value only logs.
                    if (1 == orgInitSync) {
                        timeLogger.check("sync platform");
                        Set<Long> orgIds = new HashSet<>();
                        // 同步组织到平台
                        Stream.of(dynamicObjects).forEach(dynamicObject -> {
                            // The in-memory id is replaced with boid so the platform org is
                            // created under the business object id. These objects are not saved
                            // back here.
                            dynamicObject.set("id", dynamicObject.getLong("boid"));
                            orgIds.add(dynamicObject.getLong("boid"));
                        });
                        // 获取存在的 行政组织
                        Set<Long> baseOrgIds = AdminOrgInitServiceHelper.getBaseOrgInfoMapById(orgIds);
                        timeLogger.check("AdminOrgInitServiceHelper.getBaseOrgInfoMapById(orgIds)");
                        // 过滤已存在的
                        List<DynamicObject> afterFilterOrgs = Stream.of(dynamicObjects)
                                .filter(dy -> !baseOrgIds.contains(dy.getLong("boid")))
                                .collect(Collectors.toList());
                        AdminOrgUnitSyncService.getInstance().syncAddBaseOrgMultiThread(afterFilterOrgs.toArray(new DynamicObject[0]));
                        timeLogger.check("syncAddBaseOrgMultiThread");
                    }else{
                        LOG.info("sync bos org param is {}", orgInitSync);
                    }
                    // Runs for every page whether or not the sync ran.
                    updateParentStructIsLeaf(dynamicObjects);
                    timeLogger.check("updateParentStructIsLeaf");
                    // count is the total for the batch, so every page logs the same number.
                    LOG.info("非根节点批次号: {}, 初始状态: {}, 目标状态 {}, 共处理数据量{}", getInitInParam().getBatchNumber(), "0", "2", count);
                }
                dynamicObjects = null;
            }
        } catch (Exception e) {
            LOG.error("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.changeStatus Exception ", e);
            // Any exception rolls back the status update and everything synced so far in this
            // transaction, then it is rethrown. The strategy steps below are therefore never
            // reached.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.changeStatus is end. cast=" + (end - start) + "ms";
            LOG.info(logInfo);
        }
        // Strategy creation and disabling run after the transaction has closed, so they are
        // outside it. They do not run when the block above has rolled back.
        if ("2".equals(getTargetStatus())) {
            // Strategies are added in level order first. Disabled orgs then have their strategies
            // disabled, so the disable step acts on strategies already created.
            sortAdminOrgByLevelAndAddStrategy(orgDetailServiceHelper);
            timeLogger.check("sortAdminOrgByLevelAndAddStrategy");
            // 根据启用状态处理组织策略信息
            changeStrategyIfNeed(orgDetailServiceHelper);
            timeLogger.check("changeStrategyIfNeed");
        }
    }

    /**
     * A missing OrgInitPageSIze row, or a value that is not a number, throws here. Inside
     * changeStatus that exception triggers the rollback and fails the step.
     */
    private int getPageSize() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        DynamicObject dynamicObject = serviceHelper.queryOne("value",
                new QFilter[]{new QFilter("number", "=", "OrgInitPageSIze")});
        // The stored text must parse as an int, so "500" gives a page size of 500.
        return Integer.parseInt(dynamicObject.getString("value"));
    }

    /**
     * A missing OrgInitSync row returns 1, which keeps the platform sync on. A stored value that
     * is not a number throws.
     */
    private int getOrgInitSync() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        DynamicObject dynamicObject = serviceHelper.queryOne("value",
                new QFilter[]{new QFilter("number", "=", "OrgInitSync")});

        if (dynamicObject == null) {
            return 1;
        }
        return Integer.parseInt(dynamicObject.getString("value"));
    }

    /**
     * 根据组织详情启用状态，处理组织策略信息
     *
     * @param orgDetailServiceHelper
     */
    private void changeStrategyIfNeed(HRBaseServiceHelper orgDetailServiceHelper) {
        // Selects the current versions of the batch whose enable is "0" and disables the
        // strategies of their boids. An empty result makes no call.
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query("boid",
                new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("enable", "=", "0")
                });
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return;
        }
        List<Long> orgList = Arrays.stream(dynamicObjects).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        OrgStrategyService.getInstance().disableOrgStrategy(orgList);
    }

    private void sortAdminOrgByLevelAndAddStrategy(HRBaseServiceHelper orgDetailServiceHelper) {
        // Loads every current version of the batch with no enable filter, despite the name
        // enableDynList. It orders them by structure level, so parents get strategies before their
        // children.
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query("id,parentorg,boid",
                new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1")
                });
        Map<Long, DynamicObject> orgIdOrgMap = new HashMap<>(16);
        List<DynamicObject> enableDynList = Stream.of(dynamicObjects).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(enableDynList)){
            return;
        }
        // Rows are keyed by detail id, and that id is what the structure query matches in
        // adminorg.
        enableDynList.forEach(dy-> {
            DynamicObject object = orgIdOrgMap.put(dy.getLong("id"), dy);
        });

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        QFilter filter = new QFilter("adminorg", "in",orgIdOrgMap.keySet())
                .and("iscurrentversion", "=", "1")
                .and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObjectCollection dynamicObjectCollection = serviceHelper.queryOriginalCollection("adminorg.id,level", new QFilter[]{filter}, "level asc");
        // TreeMap keeps levels ascending and TreeSet keeps ids ascending within a level. For
        // example, {2:[30,10], 1:[5]} yields the order 5, 10, 30.
        Map<Long,Set<Long>> levelOrgIdsMap = new TreeMap<>();
        dynamicObjectCollection.forEach(dy->{
            long level = dy.getLong("level");
            Set<Long> orgIds = levelOrgIdsMap.getOrDefault(level,new TreeSet<>());
            orgIds.add(dy.getLong("adminorg.id"));
            levelOrgIdsMap.put(level,orgIds);
        });
        List<DynamicObject> orgList = new ArrayList<>();
        levelOrgIdsMap.forEach((level,orgIds)->{
            // An org with no current structure row passing ORG_STRUCT_FILTER does not appear here,
            // so no strategy is added for it.
            orgIds.forEach(orgId-> {orgList.add(orgIdOrgMap.get(orgId));});
        });
        // 按顺序从小到大分别创建策略信息
        OrgStrategyService.getInstance().addStrategy4Init(orgList);
    }

    /**
     * 更新数据父级结构表项是否为叶子，标识为非叶子
     *
     * @param dynamicObjects
     */
    private void updateParentStructIsLeaf(DynamicObject[] dynamicObjects) {
        // Each parent referenced by this page now has children, so its structure rows still
        // flagged as leaf ("1") are set to "0". Rows with no parent (id 0) are ignored.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // 所有父级组织ID，
        Set<Long> parentOrgIds = new HashSet<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            long parentOrgId = dy.getLong("parentorg.id");
            if (parentOrgId > 0) {
                parentOrgIds.add(parentOrgId);
            }
        });
        // 更新行政组织结构表
        updateParentOrgStructInfo(parentOrgIds);
        // 更新行政组织团队结构表
        updateParentOrgTeamStructInfo(parentOrgIds);
    }

    /**
     * 更新组织团队
     *
     * @param parentOrgIds
     */
    private void updateParentOrgTeamStructInfo(Set<Long> parentOrgIds) {
        // Selects team structure rows in haos_adminorgstructure whose orgteam.boid is one of the
        // parents and that are still leaves. Only isleaf is queried before the update.
        QFilter boIdFilter = new QFilter("orgteam.boid", "in", parentOrgIds);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        boIdFilter.and(isLeafFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] orgTeamStructArray = serviceHelper.query("isleaf", new QFilter[]{boIdFilter});
        Stream.of(orgTeamStructArray).forEach(dy -> {
            dy.set("isleaf", "0");
        });
        serviceHelper.update(orgTeamStructArray);
    }

    /**
     * 更新行政组织结构
     *
     * @param parentOrgIds
     */
    private void updateParentOrgStructInfo(Set<Long> parentOrgIds) {
        // Selects admin structure rows of the parents that are still leaves and pass
        // ORG_STRUCT_FILTER. Unlike the team update, full objects are loaded here.
        QFilter adminOrgFilter = new QFilter("adminorg", "in", parentOrgIds);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        adminOrgFilter.and(isLeafFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        DynamicObject[] adminOrgStructArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{adminOrgFilter,
                StructProjectConstants.ORG_STRUCT_FILTER.get()});
        Stream.of(adminOrgStructArray).forEach(dy -> {
            dy.set("isleaf", "0");
        });
        serviceHelper.update(adminOrgStructArray);
    }


    /**
     * 组织同步数据删除
     */
    @Override
    public void rollback() {
        // orgIdList starts empty and is filled by the delete step. The strategy disable afterwards
        // uses the ids collected; a failed delete in a single transaction fails the step before it.
        List<Long> orgIdList = new ArrayList<>();
        // The "openNewTX" system property is read on each call. Only "true" selects the
        // step-by-step path; anything else, including a missing property, uses deleteSyncData's
        // single new transaction.
        String openNewTX = System.getProperty("openNewTX", "false");
        LOG.info("HAOSBatchAdminOrgInitService rollback openNexTX : {}",openNewTX);
        if ("true".equals(openNewTX)){
            deleteSyncDataWithSingleTX(orgIdList, this.getInitInParam().getBatchNumber());
        }else{
            deleteSyncData(orgIdList, getInitInParam().getBatchNumber());
        }
        OrgStrategyService.getInstance().disableOrgStrategy(orgIdList);
    }

    /**
     * Each step runs inside its own TX.required handle. A failing step is logged and marked for
     * rollback, and the later steps still run, so a partial rollback is possible.
     */
    public void deleteSyncDataWithSingleTX(List<Long> orgIdList, Long batchNumber) {
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        try(TXHandle required = TX.required()){
            try{
                // orgUnitDelete fills orgIdList, which deleteChangeTranDetail and rollback's
                // strategy disable read afterwards.
                orgUnitDelete(orgIdList, batchNumber);
            }catch (Throwable ex){
                LOG.error("orgUnitDelete error ",ex);
                required.markRollback();
            }
        }
        timeLogger.check("orgUnitDelete");
        try(TXHandle required = TX.required()){
            try{
                deleteChangeTranDetail(orgIdList);
            }catch (Throwable ex){
                LOG.error("deleteChangeTranDetail error ",ex);
                required.markRollback();
            }
        }
        timeLogger.check("deleteChangeTranDetail");
       // Each entity is handled separately, so one failing table does not stop deletion from the
       // others.
       List<String> entityNumbers =  Arrays.asList("haos_adminorgdetail", "haos_adminorggroup", "haos_adminorgcompany", "haos_adminorgdepartment", "haos_adminorgstruct",
                "haos_orgsortcode", "haos_orgteamcooprel", "haos_adminorgteam", "haos_adminorgstructure", "haos_orgbusinessfile");
        for (String entityNumber: entityNumbers){
            try(TXHandle required = TX.required()){
                try{
                    int effectRow = deleteDataByFormId(entityNumber);
                    timeLogger.check("deleteDataByFormId formId: "+ entityNumber + "  effected row: " + effectRow);
                }catch (Throwable ex){
                    LOG.error("deleteDataByFormId {} error ", entityNumber, ex);
                    required.markRollback();
                }
            }
        }

        // Errors from the remote call are logged and swallowed, so the rollback step still
        // completes.
        try{
           Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc", "homs", "IHOMSAdminChgDetailService", "deleteAdminChgByInitBatch", new Object[]{this.getInitInParam().getBatchNumber()});
           LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-deleteAdminChgByInitBatch result [{}]", result);
        } catch (Exception ex){
            LOG.error("IHOMSAdminChgDetailService deleteAdminChgByInitBatch error ", ex);
        }
        timeLogger.check("IHOMSAdminChgDetailService deleteAdminChgByInitBatch");

    }

    /**
     * Queries every detail row of the batch, in any status and version, and collects their ids. It
     * then deletes the matching platform org units. The ids are added before the delete call, so
     * they are kept even if that call throws.
     */
    private void orgUnitDelete(List<Long> orgIdList, Long batchNumber) {
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query("id,name,number,parentorg,description",
                new QFilter[]{new QFilter("initbatch", "=", batchNumber)});
        // 名称 行政组织名称,编码 行政组织编码, 父级
        List<OrgParam> orgParamList = AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(dynamicObjects);
        Stream.of(dynamicObjects).forEach(dy -> orgIdList.add(dy.getLong("id")));
        OrgUnitServiceHelper.delete(orgParamList);
    }

    /**
     * 删除同步过来的数据
     *
     * @param orgIdList
     */
    public void deleteSyncData(List<Long> orgIdList, Long batchNumber) {
        // Performs the same deletions as deleteSyncDataWithSingleTX in one new transaction. The
        // first failure, including one from the remote homs call, rolls back every local delete
        // and is rethrown, so rollback never reaches disableOrgStrategy.
        long start = System.currentTimeMillis();
        TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            DynamicObject[] dynamicObjects = orgDetailServiceHelper.loadDynamicObjectArray("haos_adminorgdetail",
                    new QFilter[]{new QFilter("initbatch", "=", batchNumber)});
            // 名称 行政组织名称,编码 行政组织编码, 父级
            List<OrgParam> orgParamList = AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(dynamicObjects);
            // orgIdList must be filled before deleteChangeTranDetail, because that method filters
            // on these ids.
            Stream.of(dynamicObjects).forEach(dy -> orgIdList.add(dy.getLong("id")));
            OrgUnitServiceHelper.delete(orgParamList);
            deleteChangeTranDetail(orgIdList);
            deleteDataByFormId("haos_adminorgdetail");
            deleteDataByFormId("haos_adminorggroup");
            deleteDataByFormId("haos_adminorgcompany");
            deleteDataByFormId("haos_adminorgdepartment");
            deleteDataByFormId("haos_adminorgstruct");
            deleteDataByFormId("haos_orgsortcode");
            deleteDataByFormId("haos_orgteamcooprel");
            deleteDataByFormId("haos_adminorgteam");
            deleteDataByFormId("haos_adminorgstructure");
            deleteDataByFormId("haos_orgbusinessfile");
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc", "homs", "IHOMSAdminChgDetailService", "deleteAdminChgByInitBatch", new Object[]{this.getInitInParam().getBatchNumber()});
            LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-deleteAdminChgByInitBatch result [{}]", result);
        } catch (Exception e) {
            LOG.error("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.rollback Exception ", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.rollback is end. cast=" + (end - start) + "ms";
            LOG.info(logInfo);
        }
    }

    /**
     * Deletes operation details, transaction details and transaction summaries whose afterorg is
     * one of the batch's org ids.
     */
    private void deleteChangeTranDetail(List<Long> orgIdList) {
        HRBaseServiceHelper operateDetailHelper = new HRBaseServiceHelper("haos_changeoperdetail");
        HRBaseServiceHelper transactionDetailHelper = new HRBaseServiceHelper("haos_changetrandetail");
        HRBaseServiceHelper transactionSumHelper = new HRBaseServiceHelper("haos_changetransum");
        QFilter[] qFilters = new QFilter[]{new QFilter("afterorg", "in", orgIdList)};
        operateDetailHelper.deleteByFilter(qFilters);
        transactionDetailHelper.deleteByFilter(qFilters);
        transactionSumHelper.deleteByFilter(qFilters);
    }

    /**
     * Deletes the batch's rows that are not yet in status "2", so rows already made effective
     * survive a rollback. The returned row count is used only for logging.
     */
    private int deleteDataByFormId(String formId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
        QFilter[] qFilters = new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("initstatus", "!=", "2")};
        return hrBaseServiceHelper.deleteByFilter(qFilters);
    }

    /**
     * 设置保存成功信息
     *
     * @param initKeyAdminOrgMap
     */
    protected void buildSaveSuccessInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Re-reads the batch's saved rows in status 0 to map each row id to its boid. A success
        // message carrying the boid as text is added only when the boid is positive; for example,
        // id 9001 with boid 7 reports "7".
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query("id,boid,initstatus",
                new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()), new QFilter("initstatus", "=", '0')});
        Map<Long, Long> orgIdBoIdMap = Stream.of(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("boid")));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            long boId = orgIdBoIdMap.get(dy.getLong("id"));
            if (boId > 0) {
                this.getInitOutParam().addSuccessMsg(initKey, String.valueOf(boId), null);
            }
        });

    }

    @Override
    protected DynamicObject[] queryDataByServiceHelper(HRBaseServiceHelper hrBaseServiceHelper) {
        // Selects the batch rows not yet in status "2", sets the target status on them in memory
        // and records their ids in the handle set. The objects are returned without being saved
        // here.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("initstatus",
                new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("initstatus", "!=", "2")
                });
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("initstatus", getTargetStatus());
        }
        Stream.of(dynamicObjects).forEach(it -> this.getInitOutParam().getHandleIdSet().add(it.getLong("id")));
        return dynamicObjects;
    }

    /**
     * 查询并更新单据状态
     *
     * @param hrBaseServiceHelper
     * @param pageSize
     */
    protected void queryDataByServiceHelperWithUpdate(HRBaseServiceHelper hrBaseServiceHelper, String entityName, int pageSize) {
        // Worked example: 250 unmatched rows with a page size of 100 gives 3 iterations, each
        // loading and updating page 0 of the rows still remaining.
        QFilter[] filters = new QFilter[]{
                new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("initstatus", "!=", getTargetStatus())
        };
        int count = hrBaseServiceHelper.count(entityName, filters);
        int pageCount = (int) Math.ceil((double) count / pageSize);
        DynamicObject[] dynamicObjects = null;
        // 已更新的数据不再满足过滤条件，因此每次都取第一页
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            dynamicObjects = BusinessDataServiceHelper.load(entityName, "initstatus", filters, "id", 0, pageSize);
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("initstatus", getTargetStatus());
            }
            // Each page is saved before the next load; without this save, page 0 would return the
            // same rows again.
            hrBaseServiceHelper.update(dynamicObjects);
            Stream.of(dynamicObjects).forEach(it -> this.getInitOutParam().getHandleIdSet().add(it.getLong("id")));
            dynamicObjects = null;
        }
    }

    /**
     * For each entity, the table alias from metadata goes into "update <alias> set finitstatus = ?
     * where finitbatch = ?" on the haos route. This sets the target status on every row of the
     * batch, whatever its current status, and logs the row count.
     */
    public void changeStatusBySql(List<String> entityNumber, TimeLogger timeLogger) {
        for (String number: entityNumber) {
            StringBuilder sb = new StringBuilder();
            sb.append("update ");
            String alias = MetadataServiceHelper.getDataEntityType(number).getAlias();
            sb.append(alias);
            sb.append(" ");
            sb.append("set finitstatus = ? where finitbatch = ?");
            int effectedCount = HRDBUtil.update(new DBRoute("haos"), sb.toString(), new Object[]{getTargetStatus(),getInitInParam().getBatchNumber()});
            timeLogger.check(String.format("HRDBUtil update table %s , initstatus %s, initbatch %s, effectdeCount %s", alias, getTargetStatus(), getInitInParam().getBatchNumber(), effectedCount));
            sb.setLength(0);
        }

    }
}
