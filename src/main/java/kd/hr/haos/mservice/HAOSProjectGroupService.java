/*
 * Answers project group queries. getInfoByIdAndTime loads candidate versions of all requested
 * groups in one query. For each request entry it picks the version whose validity span covers that
 * entry's check time, and reports its id, enable flag and span. getProTeamVersionById delegates to
 * the project team application singleton and turns its business exceptions into a failed
 * HrApiResponse.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.impl.projectgroup.ProjectTeamApplicationImpl;
import kd.hr.haos.business.application.projectgroup.IProjectTeamApplication;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.mservice.api.IHAOSProjectGroupService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

public class HAOSProjectGroupService implements IHAOSProjectGroupService, ProjectGroupMDConstants, HisFieldNameConstants {

    private static final Log logger = LogFactory.getLog(ProjectTeamApplicationImpl.class);

    final static String PROJECT_GROUP_ID = "projectGroupId";

    /**
     * Key for the check time; each request map must hold a non-null Date under it.
     */
    final static String CHECK_TIME = "checkTime";

    /**
     * @param list 数据集合
     * 1、获取项目组id集合
     * 2、查询项目信息
     * 3、封装结果集
     * <p>
     * List<Map<String, Object>>
     */
    @Override
    public List<Map<String, Object>> getInfoByIdAndTime(List<Map<String, Object>> list) {
        // 获取项目组id
        Set<Object> ids = list.stream().map(s -> s.get(PROJECT_GROUP_ID)).collect(Collectors.toSet());
        // One query covers all requested groups; repeated ids collapse in the set.
        QFilter idFilter = new QFilter("boid", "in", ids);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projteambaseinfo");
        String select = String.join(",", "boid", "bsed", "bsled", "enable");
        // Only rows whose iscurrentversion is "0" are read, combined with the history data-status
        // filter constant.
        QFilter notCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        DynamicObject[] projects = helper.queryOriginalArray(select, new QFilter[]{idFilter, notCurrentVersion, Q_FILTER_HIS_DATA_STATUS});
        List<Map<String, Object>> projectRetList = new ArrayList<>();
        // 查询项目信息
        list.forEach(s -> {
            Date checkTime = (Date) s.get(CHECK_TIME);
            Map<String, Object> map = new HashMap<>(8);
            DynamicObject object = null;
            // Scans all loaded rows for each entry and stops at the first match, so when spans
            // overlap, row order decides.
            for (DynamicObject f : projects) {
                // 同一项目组且校验时间落在生效区间内
                if (s.get(PROJECT_GROUP_ID).equals(f.getLong("boid")) && !checkTime.before(f.getDate("bsed"))
                        && !f.getDate("bsled").before(checkTime)) {
                    object = f;
                    break;
                }
            }
            // 封装结果集
            if (object != null) {
                map.put(PROJECT_GROUP_ID, object.getLong("boid"));
                map.put("projectEnableStatus", object.getString("enable"));
                map.put("startDate", object.getDate("bsed"));
                map.put("endDate", object.getDate("bsled"));
                map.put(CHECK_TIME, s.get(CHECK_TIME));
                map.put("msgCode", 200);
                map.put("msgInfo", "success");
                projectRetList.add(map);
            }
        });
        return projectRetList;
    }

    /**
     * 跟根据项目组ID查询项目组生效版本号信息
     * @param proTeamIdList 项目组ID集合
     * @return 查询结果
     */
    @Override
    public HrApiResponse<Object> getProTeamVersionById(List<Long> proTeamIdList) {
        logger.info("HAOSProjectGroupService.getProTeamVersionById proTeamIdList={}", proTeamIdList);

        // 项目组类
        IProjectTeamApplication projectTeamApplication = ProjectTeamApplicationImpl.getInstance();
        Map<Long, Map<String, Map<String, Object>>> dataMap;

        try {
            // 获取项目组版本信息
            dataMap = projectTeamApplication.getProjectTeamVersionInfoById(proTeamIdList);
        } catch (KDBizException e) {
            logger.error("HAOSProjectGroupService.getProTeamVersionById is exception.", e);

            // 异常消息封装
            return HrApiResponse.fail("500", e.getMessage());
        }

        // 结果集封装
        return HrApiResponse.success(dataMap);
    }
}
