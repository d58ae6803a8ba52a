/*
 * Singleton reads and saves for organization structure projects (haos_structproject) and their
 * administrative structure rows (haos_adminorgstruct). Project reads go by id, primary key or
 * classification, and config reads flatten the configuration entries into rows. Structure reads
 * return the history versions valid on a day, with the day defaulting to today.
 */
package kd.hr.haos.business.domain.repository.structproject;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织架构视图 仓储：组织架构、其配置，以及架构下的组织结构行
 */
public class StructProjectRepository {

    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    private final HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");

    private final HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");

    private StructProjectRepository() {
    }

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按id查询组织架构
     *
     * @param selectFields 查询字段
     * @param ids 组织架构id
     * @return 组织架构，不存在的id不返回
     */
    public DynamicObject[] queryStructProjectById(String selectFields, Collection<Long> ids) {
        // Reads only the given fields, while loadByIds loads full objects for the same id filter.
        return structProjectHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * @return 组织架构，不存在时为 null
     */
    public DynamicObject queryByPk(String selectFields, Object pk) {
        // Looks up by primary key and returns only the requested fields.
        return structProjectHelper.queryOne(selectFields, pk);
    }

    /**
     * @return 绑定这些组织团队分类的组织架构
     */
    public DynamicObject[] queryStructProjectByOtClassify(String selectFields, Collection<Long> otClassifyIds) {
        return structProjectHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("otclassify", "in", otClassifyIds)});
    }

    /**
     * 查询组织架构配置，每个配置分录一行
     *
     * @param otClassify 组织团队分类id，为空时不过滤
     * @return 配置行：id, number, name, otclassify, entitytype, propkey, basedatatype
     */
    public DynamicObjectCollection queryStructProConfig(Long otClassify) {
        // With no classification the filter array is empty, so the configuration of every project
        // is returned.
        QFilter[] filters = otClassify == null ? new QFilter[0] : new QFilter[]{new QFilter("otclassify", "=", otClassify)};
        // The entryentity fields are aliased to plain names, so each returned row is flat. A
        // project appears once per entry, and rows are ordered by id.
        return structProjectHelper.queryOriginalCollection("id, number, name, otclassify, entryentity.entitytype as entitytype, "
            + "entryentity.propkey as propkey, entryentity.basedatatype as basedatatype", filters, "id");
    }

    /**
     * 查询组织架构在某日生效的全部结构行（历史版本）
     *
     * @param structProjectId 组织架构id
     * @param date 查询日期
     * @return 结构行：adminorg, parentorg, level, isleaf, structlongnumber
     */
    public DynamicObject[] queryStructAtDate(Long structProjectId, Date date) {
        // Truncated to the day, so the bsed/bsled bounds compare whole days and include both ends.
        Date day = day(date);
        // Only history rows (iscurrentversion 0) are read; the current row is not part of the
        // result.
        return adminOrgStructHelper.queryOriginalArray("adminorg, parentorg, level, isleaf, structlongnumber",
            new QFilter[]{new QFilter("structproject", "=", structProjectId), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
    }

    /**
     * 按id加载组织架构（完整对象）
     */
    public DynamicObject[] loadByIds(Collection<Long> ids) {
        return structProjectHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public void save(DynamicObject[] structProjects) {
        structProjectHelper.save(structProjects);
    }

    private static Date day(Date date) {
        // A null date means today, with the time of day dropped.
        return HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
    }
}
