/*
 * Applies basic-information changes to existing project groups in a batch: incoming maps keyed by
 * boid become records, change defaults are filled in, ChangeCheckHelper validates them,
 * ProjectGroupChangeService writes new history versions, and a change message is sent. save stores
 * the history response in hisResponse and afterSave reads it, so afterSave works only after save
 * on the same instance, and an instance holds one batch's state at a time.
 */
package kd.hr.haos.mservice.pjt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.projectgroup.service.ProTeamMsgService;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupChangeService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.pjt.valid.ChangeCheckHelper;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 项目组变更基本信息服务接口
 */
public class ChangeInfoBatchService extends AbstractDataBatchService<List<DynamicObject>> {

    /**
     * Result of the latest change call, written by save and read by afterSave to build the change
     * message.
     */
    HisResponse<BatchVersionChangeRespData> hisResponse;

    /**
     * Turns on the base-class flag for boids that do not exist; boid is the only required input
     * field.
     */
    public ChangeInfoBatchService() {
        this.setCheckBoIdNotExist(true);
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
        // Structural, numbering, parent and audit fields are ignored, so only basic information
        // comes from input; unlike the add path, bsed is taken from input here.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList(
                "number","establishmentdate","parentorg","bsled","projectteam",
                "parentprojectteam", "belongadminorg","rootprojectteam", "projectidentify",
                "structnumber","org", "entryentity", "opreatetype","changetype",
                "modifier","creator","modifytime","createtime", "enable","status",
                "initbatch", "initdatasource", "initstatus")));
        dyMapModel.setOriginalKey("boid");

        Map2Dy map2Dy = new Map2Dy();
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    @Override
    protected CheckResult<String> check(List<DynamicObject> dynamicObjectList) {
        // The helper receives the rows through init before check runs, and its message map becomes
        // the returned result.
        ChangeCheckHelper changeCheckHelper = new ChangeCheckHelper(false);
        changeCheckHelper.init(dynamicObjectList);
        Map<String, List<String>> result = changeCheckHelper.check();
        return createCheckResult(result);
    }

    @Override
    protected void beforeCheck(List<DynamicObject> pjtList) {
        // 设置默认值
        setDefaultValue(pjtList);
    }

    @Override
    protected void save(List<DynamicObject> pjtList) {
        OpParam opParam = new OpParam();
        opParam.setOpType("donothing_confirmchangeinfo");
        ProjectGroupChangeService changeService = new ProjectGroupChangeService(opParam);
        // One fresh long id from haos_projectgroupbase serves as the event id for the whole batch;
        // init runs after the event id and rows are set and before change.
        changeService.setEventId(ORM.create().genLongId("haos_projectgroupbase"));
        changeService.setPrjOrgs(pjtList.toArray(new DynamicObject[0]));
        changeService.init();
        hisResponse = changeService.change();
        // 保存变更事件
        ProjChangeEventService.handleChangeEventHis(hisResponse, "haos_projteambaseinfo", true);
    }

    @Override
    protected void afterSave(List<DynamicObject> pjtList) {
        // 发送项目组变更消息
        ProTeamMsgService.getInstance().sendProTeamChgMsg(hisResponse);
    }

    /**
     * Unlike the add path, one timestamp is shared by the whole batch, and the change operation
     * and type are loaded once for every row.
     */
    private void setDefaultValue(List<DynamicObject> dynamicObjectList) {
        // 取有效期结束日期2999
        Date date2999 = new HisEffDateCommonService().getDate2999(null);
        Date now = new Date();
        // 变化操作是"调整信息"
        DynamicObject changeInfoChangeOperateDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGE_OPERATE_CHANGE_INFO,
                "haos_projchangeoperate");
        DynamicObject changeInfoChangeTypeDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGETYPE_CHANGEPINFO,
                "haos_projchangetype");
        dynamicObjectList.forEach(dy-> {
            // bsed is cut to a whole date, and bsled is reset to the 2999 end date for the new
            // version.
            dy.set("bsed", HRDateTimeUtils.truncateDate(dy.getDate("bsed")));
            dy.set("bsled", date2999);
            dy.set("createtime",getOrIfNullVal(dy.getDate("createtime"), () -> now));
            dy.set("modifytime",getOrIfNullVal(dy.getDate("modifytime"), () -> now));
            dy.set("changeoperate", changeInfoChangeOperateDy);
            dy.set("changetype", changeInfoChangeTypeDy);
        });
    }

}
