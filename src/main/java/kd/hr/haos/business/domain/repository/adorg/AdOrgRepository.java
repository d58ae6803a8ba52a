/*
 * Reads administrative organizations: versions effective on a date come from haos_adminorghr, and
 * id or boid lookups and base fields come from haos_adminorgdetail. The date queries are static
 * and work without the singleton, while the other lookups go through getInstance. Each method
 * issues a single query and keeps no state between calls.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织 仓储
 */
public class AdOrgRepository {

    private static final AdOrgRepository INSTANCE = new AdOrgRepository();

    private static final HRBaseServiceHelper ADMIN_ORG_HR_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    private static final HRBaseServiceHelper ADMIN_ORG_DETAIL_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    private AdOrgRepository() {
    }

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询指定日期生效的行政组织历史版本
     *
     * @param selectFields 查询字段
     * @param filter       过滤条件
     * @param date         查询日期
     * @return 历史版本
     */
    public static DynamicObject[] queryAdminHisInfo(String selectFields, QFilter filter, Date date) {
        Date queryDate = HRDateTimeUtils.truncateDate(date);
        // The date is truncated to the day, so a version starting or ending on that day matches
        // through the inclusive bounds whatever the time part of date.
        QFilter hisFilter = new QFilter("iscurrentversion", "=", "0");
        // and mutates hisFilter in place, so the four conditions build up on one object, which is
        // then combined with the caller's filter.
        hisFilter.and("datastatus", "=", "1");
        hisFilter.and("bsed", "<=", queryDate);
        hisFilter.and("bsled", ">=", queryDate);
        return ADMIN_ORG_HR_HELPER.query(selectFields, new QFilter[]{filter, hisFilter});
    }

    /**
     * 查询指定日期生效的行政组织历史版本（全部字段）
     *
     * @param filter 过滤条件
     * @param date   查询日期
     * @return 历史版本
     */
    public static DynamicObject[] queryAdminHisInfo(QFilter filter, Date date) {
        // Default field list for callers that give none.
        return queryAdminHisInfo("boid,number,name,parentorg,adminorgtype,org,establishmentdate,enable", filter, date);
    }

    /**
     * 返回已作为行政组织 id 或 boid 存在的 id
     *
     * @param ids 待检查的 id
     * @return 已存在的 id
     */
    public List<Long> queryExistIds(List<Long> ids) {
        // Empty input returns an empty list without querying.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("id", "in", ids);
        // Matches rows whose id or boid is in the list, so a value that is only some version's
        // boid still counts as existing.
        filter.or("boid", "in", ids);
        Set<Long> existIds = new HashSet<>();
        for (DynamicObject dyn : ADMIN_ORG_DETAIL_HELPER.query("id,boid", new QFilter[]{filter})) {
            existIds.add(dyn.getLong("id"));
            existIds.add(dyn.getLong("boid"));
        }
        List<Long> result = new ArrayList<>();
        // Keeps input order and duplicates: for input 5, 9, 5 where only a row with id 5 exists,
        // the result is 5, 5.
        for (Long id : ids) {
            if (existIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * 按 id 查询行政组织的基本字段：id、boid、编码、名称、启用状态
     */
    public DynamicObject[] queryBaseFieldAdminOrgByIdList(List<Long> adminOrgIds) {
        return ADMIN_ORG_DETAIL_HELPER.queryOriginalArray("id,boid,number,name,enable", new QFilter[]{new QFilter("id", "in", adminOrgIds)});
    }

    /**
     * @return boid 在列表中的行政组织当前版本
     */
    public DynamicObject[] queryOrgInfoByBoId(String selectFields, List<Long> boIds) {
        // Returns current versions only, restricted to the administrative organization
        // classification.
        return ADMIN_ORG_HR_HELPER.query(selectFields, new QFilter[]{new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "1"),
            new QFilter("otclassify", "=", ProjectInfoService.ADMIN_ORG_CLASSIFY)});
    }
}
