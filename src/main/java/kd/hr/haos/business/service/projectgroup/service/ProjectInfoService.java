/*
 * Decides whether a project team sits directly under an administrative organisation by checking
 * its parent's classification.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;

/**
 * 项目团队信息
 */
public class ProjectInfoService implements IProjectInfoService {

    /**
     * 组织团队分类：行政组织
     */
    public static final long ADMIN_ORG_CLASSIFY = 1010L;

    @Override
    public boolean isRootProjectTeam(DynamicObject projectTeam) {
        Object parent = projectTeam.get("parentorg");
        // When the parent is already loaded, or absent, its classification is read through the
        // nested path without a query.
        if (parent == null || parent instanceof DynamicObject) {
            return projectTeam.getLong("parentorg.otclassify.id") == ADMIN_ORG_CLASSIFY;
        }
        // Otherwise the parent holds a raw id, so its classification is queried. An id with no
        // stored team gives false.
        DynamicObject[] parents = OTQueryRepository.getInstance()
            .queryOriginalArrById("otclassify.id", Collections.singleton(DynamicObject.toLong(parent)));
        return parents.length > 0 && parents[0].getLong("otclassify.id") == ADMIN_ORG_CLASSIFY;
    }
}
