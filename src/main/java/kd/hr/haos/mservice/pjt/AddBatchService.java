/*
 * Turns a batch of raw maps into new project-group records, fills in server-side defaults,
 * validates them, saves them, and then registers roles and strategies for them. map2T builds the
 * records and resolves each parent, either to a loaded stored record or, for a parent added in the
 * same batch, to a stub carrying only its id and classification. beforeCheck then sets the
 * business unit down the parent chain, along with dates, generated numbers and the change
 * operation. save passes the rows and a boid-to-id map to ProjectGroupAddService, and afterSave
 * replaces each id with its boid before building roles and strategies.
 */
package kd.hr.haos.mservice.pjt;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupAddService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupRoleService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.HRDyObjectUtils;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.haos.mservice.pjt.valid.AddCheckHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 录入项目组服务接口
 */
public class AddBatchService extends AbstractDataBatchService<List<DynamicObject>> {

    /**
     * Turns on the base-class boid existence flag for this add path; boid is the only required
     * input field.
     */
    public AddBatchService() {
        this.setCheckBoIdExist(true);
    }

    @Override
    protected Set<String> getMustInputFieldSet() {
        return new HashSet<>(Collections.singletonList("boid"));
    }

    @Override
    protected List<DynamicObject> map2T(Map<String, Object> param) {
        List<Map<String,Object>> data = (List<Map<String,Object>>)param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_projectgroupbase");
        // Fields the service derives itself, such as dates, tree links, numbers, org, audit and
        // status flags, are listed as ignored keys, while parentorg gets the custom setter below
        // instead of the default mapping.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("bsed","bsled","projectteam","parentprojectteam", "belongadminorg","rootprojectteam", "projectidentify", "structnumber","org", "opreatetype","changetype","modifier","creator","modifytime","createtime", "status","enable", "initbatch", "initdatasource", "initstatus")));
        Map<String, BiConsumer<DynamicObject, Object>> keyVsValueSetter = new HashMap<>();
        keyVsValueSetter.put("parentorg",getParentOrgSetter(data));
        dyMapModel.setKeyVsValueSetter(keyVsValueSetter);

        Map2Dy map2Dy = new Map2Dy();
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    @Override
    protected void beforeCheck(List<DynamicObject> pjtList) {
        // 设置默认值
        setDefaultValue(pjtList);
    }

    @Override
    protected void save(List<DynamicObject> pjtList) {
        // Only rows that already carry a nonzero id are mapped, keyed by boid; two such rows with
        // the same boid make Collectors.toMap throw IllegalStateException.
        Map<Long,Long> boIdVsId = pjtList.stream().filter(dy -> dy.getLong("id") != 0).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));
        ProjectGroupAddService projectGroupAddService = new ProjectGroupAddService();
        projectGroupAddService.setBoIdVsId(boIdVsId);
        projectGroupAddService.setPjtOrgList(pjtList);
        projectGroupAddService.save();
    }

    @Override
    protected void afterSave(List<DynamicObject> pjtList) {
        // Each row's id is replaced by its boid after saving, so the role parameters built next
        // refer to the business object id.
        pjtList.forEach(dy -> {
            dy.set("id",dy.get("boid"));
        });
        List<DynamicObject> projectRoleList = ProjectGroupRoleService.getInstance().buildAddNewHisParam(pjtList.toArray(new DynamicObject[0]));
        // The remote addProjectRole call in hbpm is skipped when no role parameters were built.
        if (!CollectionUtils.isEmpty(projectRoleList)) {
            HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "addProjectRole", new Object[] { projectRoleList });
        }
        // 数据保存成功之后，添加项目组策略
        List<Long> boIdList = pjtList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        // Strategies are added for every boid in the batch, whether or not a role was built for
        // it.
        ProjStrategyService.INSTANCE.addStrategy(boIdList);
    }

    /**
     * Builds the parentorg setter used by map2T, loading all referenced parents in one query up
     * front so that the setter does no further load per row.
     */
    private BiConsumer<DynamicObject, Object> getParentOrgSetter(List<Map<String, Object>> data) {
        MainEntityType pjtDyType = MetadataServiceHelper.getDataEntityType("haos_projteambaseinfo");
        DynamicObjectType parentOrgDyType = HRDyObjectUtils.createDyTypeFromTargetType(pjtDyType, "parentorg");
        DynamicObject prjClassifyDy = newPrjClassifyDy(parentOrgDyType);
        // Maps each batch boid to its raw parentorg value and skips rows without a parent; boid
        // must be present and numeric, and a repeated boid that has a parent makes toMap throw.
        Map<Long,Object> curBatchNewIdVsParentVal = data.stream().filter(map -> map.get("parentorg") != null).collect(Collectors.toMap(map -> Long.parseLong(map.get("boid").toString()), map -> map.get("parentorg")));
        Set<Long> curBatchNewIdSet = data.stream().map(map -> Long.parseLong(map.get("boid").toString())).collect(Collectors.toSet());
        // The parent type comes from the parentorg property of haos_projteambaseinfo, and loaded
        // records are keyed by their id as a string so they match the raw input value.
        DynamicObject[] parentOrgDys = BusinessDataServiceHelper.load(curBatchNewIdVsParentVal.values().toArray(), parentOrgDyType);
        Map<String,DynamicObject> existIdVsDy =
                Arrays.stream(parentOrgDys).collect(Collectors.toMap(dy->dy.getString("id"),dy->dy));
        return (dy, value) -> {
            if (value == null) {
                dy.set("parentorg", null);
            } else {
                DynamicObject parentOt = null;
                String valString = value.toString();
                // A stored parent wins; otherwise, for a row with boid 6 and parentorg 5, where 5
                // was not loaded but is another row's boid in this batch, the row gets a stub with
                // id 5 and the 1020 classification from newPrjClassifyDy.
                if (existIdVsDy.containsKey(value.toString())) {
                    parentOt = existIdVsDy.get(valString);
                } else if (curBatchNewIdSet.contains(Long.parseLong(value.toString()))){
                    parentOt = OTQueryRepository.getInstance().genEmptyDy(Arrays.asList("id","otclassify","org"));
                    parentOt.set("id", value);
                    parentOt.set("otclassify", prjClassifyDy);
                }
                if (parentOt != null) {
                    dy.set("parentorg", parentOt);
                } else {
                    dy.set("parentorg", value);
                    dy.set("parentorg_id",value);
                }
            }
        };
    }

    /**
     * Fills every field that map2T ignored; setBu runs first and reads the resolved parentorg, so
     * this must follow map2T.
     */
    private void setDefaultValue(List<DynamicObject> dynamicObjectList) {
        setBu(dynamicObjectList);
        // 每条数据预留两个编号：项目标识与结构编号
        String [] structNumbersOrProjectIdentify = ORM.create().genStringIds("haos_projteambaseinfo", dynamicObjectList.size() * 2);
        Deque<String> structNumbersOrProjectIdentifyQueue = new ArrayDeque<>(Arrays.asList(structNumbersOrProjectIdentify));
        // 取有效期结束日期2999
        Date date2999 = new HisEffDateCommonService().getDate2999(null);
        // 变化操作是"录入项目组"
        DynamicObject newChangeOperateDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGE_OPERATE_NEW,
                "haos_projchangeoperate");
        DynamicObject newChangeTypeDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGE_TYPE_NEW,
                "haos_projchangetype");
        dynamicObjectList.forEach(dy -> {
            // 获取当前时间作为缺省值
            Date now = new Date();
            // The establishment date is cut to a whole date and becomes the version start bsed,
            // while bsled is fixed at the 2999 end date.
            dy.set("establishmentdate", HRDateTimeUtils.truncateDate(dy.getDate("establishmentdate")));
            dy.set("bsed", dy.get("establishmentdate"));
            // 结束日期取2999
            dy.set("bsled", date2999);
            // Each new group is its own root project team, stored as a stub whose id is the row's
            // boid.
            DynamicObject rootProjectTeam = PRJOrgRepository.getInstance().genEmptyDy(Collections.singletonList("id"));
            rootProjectTeam.set("id", dy.getLong("boid"));
            dy.set("rootprojectteam", rootProjectTeam);
            // Only a parent whose classification id is 1010 gives the row a project identifier;
            // in-batch parent stubs carry 1020, so rows under them get none.
            if (dy.getLong("parentorg.otclassify.id") == 1010L) {
                dy.set("projectidentify", structNumbersOrProjectIdentifyQueue.poll());
            }
            // 自动生成项目组的结构编号
            dy.set("structnumber", structNumbersOrProjectIdentifyQueue.poll());
            // 初始化数据标识
            dy.set("initstatus", "2");
            dy.set("initbatch", 0L);
            // 初始化数据来源
            dy.set("initdatasource", "0");
            // Supplied create and modify times are kept, and missing ones take this row's current
            // time.
            dy.set("createtime",getOrIfNullVal(dy.getDate("createtime"), () -> now));
            dy.set("modifytime",getOrIfNullVal(dy.getDate("modifytime"), () -> now));
            dy.set("enable", "1");
            dy.set("status", "C");
            dy.set("changeoperate", newChangeOperateDy);
            dy.set("changetype", newChangeTypeDy);
        });
    }

    /**
     * Sets the business unit: a row whose parent is in the batch copies that parent's org, and any
     * other row gets an org stub built from its loaded parent.
     */
    private void setBu(List<DynamicObject> dynamicObjectList) {
        // 获取组织树
        Map<Long,Long> boIdVsPId = dynamicObjectList.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), (dy -> dy.getLong("parentorg.id"))));
        Tree tree = new Tree(boIdVsPId);
        // Rows are visited in the order Tree.levelTraverse returns; a child copies its parent's
        // org, so the parent must already be set when the child is reached.
        List<Long> levelIdList = tree.levelTraverse();
        Map<Long,DynamicObject> boIdVsDy = dynamicObjectList.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        levelIdList.forEach(boId -> {
            DynamicObject dy = boIdVsDy.get(boId);
            DynamicObject parentDy = boIdVsDy.get(dy.getLong("parentorg.id"));
            if (parentDy != null) {
                dy.set("org",parentDy.get("org"));
            } else {
                dy.set("org", newBuDy(dy));
            }
        });
    }

    /**
     * Creates the classification stub given to in-batch parents; the parameter is the parentorg
     * type, whose otclassify property supplies the stub type.
     */
    private DynamicObject newPrjClassifyDy(DynamicObjectType pjtDyType) {
        DynamicObjectType classifyDyType = HRDyObjectUtils.createDyTypeFromTargetType(pjtDyType, "otclassify");
        DynamicObject classifyDy = new DynamicObject(classifyDyType);
        classifyDy.set("id", 1020L);
        return classifyDy;
    }

    /**
     * Builds an org stub from the row's own org property type, with its id read from
     * parentorg.org.id, so it depends on the parent resolved by map2T.
     */
    private DynamicObject newBuDy(DynamicObject dy) {
        DynamicObjectType buType = HRDyObjectUtils.createDyTypeFromTargetType(dy.getDynamicObjectType(), "org");
        DynamicObject buDy = new DynamicObject(buType);
        buDy.set("id", dy.getLong("parentorg.org.id"));
        return buDy;
    }

    /**
     * Validation is delegated to AddCheckHelper, and createCheckResult turns its per-key message
     * lists into the returned result.
     */
    @Override
    protected CheckResult<String> check(List<DynamicObject> dynamicObjectList) {
        AddCheckHelper addCheckHelper = new AddCheckHelper();
        addCheckHelper.init(dynamicObjectList);
        Map<String, List<String>> result = addCheckHelper.check();
        return createCheckResult(result);
    }
}
