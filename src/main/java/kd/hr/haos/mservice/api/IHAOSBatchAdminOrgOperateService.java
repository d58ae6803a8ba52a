package kd.hr.haos.mservice.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织批量操作服务
 */
public interface IHAOSBatchAdminOrgOperateService {

    /**
     * 组织快速新增
     *
     * @param dynObjList List<单据>
     * @return Map<String, Object>
     */
    Map<String, Object> addNew(ArrayList<DynamicObject> dynObjList);

    /**
     * 组织启用
     *
     * @param idList     批量id
     * @param buId       组织id
     * @param effectDate 生效日期
     * @return Map<String, Object>
     */
    Map<String, Object> enable(List<Long> idList, Long buId, Date effectDate);

    /**
     * 组织停用
     *
     * @param idList     批量id
     * @param buId       组织id
     * @param effectDate 生效日期
     * @return Map<String, Object>
     */
    Map<String, Object> disable(List<Long> idList, Long buId, Date effectDate);
}
