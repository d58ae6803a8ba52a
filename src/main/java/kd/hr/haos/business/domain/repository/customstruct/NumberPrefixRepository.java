/*
 * Reads an organization-team classification's number prefix from haos_otclassify through a shared
 * singleton.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队分类编码前缀 仓储
 */
public class NumberPrefixRepository {

    private static final NumberPrefixRepository REPOSITORY = new NumberPrefixRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otclassify");

    private NumberPrefixRepository() {
    }

    public static NumberPrefixRepository getRepository() {
        return REPOSITORY;
    }

    /**
     * 组织团队分类的编码前缀
     *
     * @param otClassifyId 组织团队分类id
     * @return 编码前缀，分类不存在时为 null
     */
    public String getNumberPrefixById(long otClassifyId) {
        // Selects only numberprefix by primary key; a missing classification gives null instead of
        // throwing.
        DynamicObject otClassify = serviceHelper.queryOne("numberprefix", otClassifyId);
        return otClassify == null ? null : otClassify.getString("numberprefix");
    }
}
