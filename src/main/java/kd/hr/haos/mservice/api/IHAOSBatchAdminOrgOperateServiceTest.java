/*
 * Test entry points that add, change, or re-parent admin organizations from map rows, each
 * returning a result map.
 */
package kd.hr.haos.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 行政组织批量操作服务（入参为 Map 的测试入口）
 */
public interface IHAOSBatchAdminOrgOperateServiceTest {

    Map<String, Object> addNewWithEnableStatus(List<Map<String, Object>> data);

    Map<String, Object> changeWithEnableStatus(List<Map<String, Object>> data);

    Map<String, Object> changeParentWithEnableStatus(List<Map<String, Object>> data);
}
