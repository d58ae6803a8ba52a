/*
 * Form plugin that, when the "donothing" control is clicked, reads organisation, position, job,
 * labour relation type, candidate, bill number, effective date and update flag from the form's
 * data entity. It builds a one-element StaffUseParam from these and runs it through
 * HAOSStaffUseService as try, then confirm, or cancel if try throws. Missing required fields
 * produce an error notification and nothing is called. The outcome is shown to the user as a
 * message: "success", or the exception text.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

//团队征召
public class OfferStaffTest extends HRDataBaseEdit implements ClickListener {

    //按钮点击监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "donothing" control is registered, so click handles clicks from that one
        // control.
        this.addClickListeners(new String[]{"donothing"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel model = this.getModel();
        DynamicObject entity = model.getDataEntity();

        //组织
        DynamicObject org = entity.getDynamicObject("org");
        //岗位
        DynamicObject pos = entity.getDynamicObject("position");
        //职位
        DynamicObject job = entity.getDynamicObject("job");
        //用工关系类型
        DynamicObject laborreltype = entity.getDynamicObject("laborreltype");
        //候选人ID
        long candidateid = entity.getLong("candidateid");
        //单据编号
        long billno = entity.getLong("billno");
        //生效时间
        Date bsed = entity.getDate("bsed");
        //是否更新
        boolean isupdate = entity.getBoolean("isupdate");


        // Organisation, candidate, bill number and effective date are required; position, job and
        // labour relation type are optional. A zero candidate id or bill number counts as missing.
        if(org != null && candidateid != 0 && billno != 0 && bsed != null){

            StaffUseParam param = new StaffUseParam();
            StaffUseInParam staffUseInParam = new StaffUseInParam();

            staffUseInParam.setCandidateId(candidateid);
            staffUseInParam.setOrgTeamId(org.getLong("id"));

            staffUseInParam.setEffDate(bsed);
            staffUseInParam.setBizBillId(billno);
            staffUseInParam.setChangeEventNumber("1090_S");

            //是否更新
            staffUseInParam.setUpdate(isupdate);

            // Absent optional references are sent as id 0 rather than null, so the parameter
            // object always carries a long value.
            staffUseInParam.setLaborRelTypeId(laborreltype == null ? 0L : laborreltype.getLong("id"));
            staffUseInParam.setDutyWorkRoleId(pos == null ? 0L : pos.getLong("id"));
            staffUseInParam.setJobId(job == null ? 0L : job.getLong("id"));

            List<StaffUseInParam> staffUseInParams = new ArrayList<>();
            staffUseInParams.add(staffUseInParam);
            param.setStaffUseInParamList(staffUseInParams);

            try {
                // tcc cancels a failed Try and rethrows its exception, so a failed Try, cancel or
                // confirm reaches this catch.
                this.tcc(param);
            } catch (Exception ex) {
                this.getView().showMessage(ex.getMessage());
                return;
            }

            // Reached only when try and confirm both returned without throwing.
            this.getView().showMessage("success");


        }else{
            this.getView().showErrorNotification("zuzhi、houxuanren、zhaopinbianma、shengxiaoshijian is empty");
        }

    }

    //tcc
    private void  tcc(StaffUseParam param) throws Exception {
        // A new service object per call, so no staff-use state is shared between clicks.
        HAOSStaffUseService staffUseService = new HAOSStaffUseService();

        // 1、try 尝试操作
        try {
            staffUseService.Try(param);
        } catch (Exception e) {
            // 2、cancel 和取消操作，当try执行异常时，回滚try的操作
            staffUseService.cancel(param);
            // On this path the user first sees "fail", then the rethrown exception's message from
            // the caller's catch.
            getView().showMessage("fail");
            throw e;
        }

        // 3: confirm 确认 try成功 confirm try的内容
        staffUseService.confirm(param, null);

    }


}
