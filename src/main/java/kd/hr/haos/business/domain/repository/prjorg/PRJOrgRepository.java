/*
 * Singleton reads of project teams in haos_projectgroupbase. Reads of the current version add
 * current(), which keeps current versions of classification 1020. History reads instead filter on
 * iscurrentversion 0 and a bsed/bsled validity range.
 */
package kd.hr.haos.business.domain.repository.prjorg;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队（haos_projectgroupbase，组织团队分类 1020）仓储。当前版本行 id = boid
 */
public class PRJOrgRepository {

    public static final long PROJECT_TEAM_CLASSIFY = 1020L;

    private static final PRJOrgRepository INSTANCE = new PRJOrgRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projectgroupbase");

    private PRJOrgRepository() {
    }

    public static PRJOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return id 在集合中的项目团队当前版本
     */
    public DynamicObject[] queryByPks(String selectFields, Collection<Long> ids) {
        // Filters by row id, while queryOriginalByPks filters by boid; both add current().
        return helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids), current()});
    }

    public DynamicObject genEmptyDy(List<String> props) {
        return helper.generateEmptyDynamicObject();
    }

    /**
     * @return id 在集合中的项目团队当前版本（全部字段）
     */
    public DynamicObject[] loadByIds(Collection<Long> ids) {
        // Passes an empty select string to queryByPks.
        return queryByPks("", ids);
    }

    /**
     * @return 各 boid 今天生效的历史版本
     */
    public DynamicObject[] queryEffectingHisData(String selectFields, Collection<Long> boIds) {
        Date today = TimeConvertUtil.getNowDate();
        // The range is inclusive at both ends: a history row counts when its bsed is on or before
        // today and its bsled is on or after today. Only rows with datastatus 1 are returned.
        return helper.query(selectFields, new QFilter[]{new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "=", "1"), new QFilter("bsed", "<=", today), new QFilter("bsled", ">=", today)});
    }

    /**
     * @return boid 在集合中的项目团队当前版本
     */
    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> boIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("boid", "in", boIds), current()});
    }

    /**
     * @return 编码在集合中的项目团队当前版本
     */
    public DynamicObject[] queryOriginalArrayCurrentDataByNumber(String selectFields, Collection<String> numbers) {
        return helper.query(selectFields, new QFilter[]{new QFilter("number", "in", numbers), current()});
    }

    /**
     * @return 上级为这些行政组织、且 minDate 后仍有效的根项目团队版本
     */
    public DynamicObject[] queryRootProjectTeamWithSameAdOrg(String selectFields, Collection<Long> adOrgBoIds, Date minDate) {
        // Only bsled is bounded, not bsed, so every history version still valid on or after
        // minDate is returned, including versions that start later. Classification 1020 is a
        // separate filter here, not current().
        return helper.query(selectFields, new QFilter[]{new QFilter("parentorg", "in", adOrgBoIds), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("otclassify", "=", PROJECT_TEAM_CLASSIFY), new QFilter("bsled", ">=", minDate)});
    }

    private static QFilter current() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("otclassify", "=", PROJECT_TEAM_CLASSIFY));
        return filter;
    }
}
