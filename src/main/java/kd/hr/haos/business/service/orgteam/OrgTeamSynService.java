/*
 * Looks up the preset number prefix of an organisation-team classification by its id, reading only
 * that one field.
 */
package kd.hr.haos.business.service.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队同步服务
 */
public class OrgTeamSynService {

    private OrgTeamSynService() {
    }

    /**
     * @return 组织团队分类预置的编码前缀，未预置时为 null
     */
    public static String getNumberByPrefixId(Long otClassifyId) {
        DynamicObject otClassify = new HRBaseServiceHelper("haos_otclassify").queryOne("numberprefix", otClassifyId);
        // A missing classification yields null rather than an exception, so callers must check the
        // result.
        return otClassify == null ? null : otClassify.getString("numberprefix");
    }
}
