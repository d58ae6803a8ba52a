package kd.hr.haos.mservice.api;

import java.util.Date;
import java.util.Map;

/**
 * 行政组织批量信息服务：变动组织与全部当前组织的分页数据
 */
public interface IHAOSBatchAdminOrgInfoService {

    /**
     * 查询时间段内新增或变动的行政组织
     *
     * @param startDateTime 开始时间（含）
     * @param endDateTime   结束时间（不含）
     * @param start         起始行
     * @param limit         每页条数，不超过5000
     * @return {isover: 是否已取完, data: 组织信息列表}，超出条数时另有 errorMsg
     */
    Map<String, Object> batchGetChangeAdminOrgInfoByDate(Date startDateTime, Date endDateTime, int start, int limit);

    /**
     * 分页查询全部当前行政组织，按层级排序
     *
     * @param start 起始行
     * @param limit 每页条数，不超过5000
     * @return {isover: 是否已取完, data: 组织信息列表}，超出条数时另有 errorMsg
     */
    Map<String, Object> queryAllAdminOrgInfo(int start, int limit);
}
