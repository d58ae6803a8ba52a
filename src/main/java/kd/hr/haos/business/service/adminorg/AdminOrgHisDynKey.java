/*
 * Names the administrative organization history entities by their entity key; ADMIN_STRUCT_KEY
 * maps to the structure entity.
 */
package kd.hr.haos.business.service.adminorg;

/**
 * 行政组织历史模型的实体
 */
public enum AdminOrgHisDynKey {

    /**
     * 行政组织结构
     */
    ADMIN_STRUCT_KEY("haos_adminorgstruct");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
