/*
 * Holds the full information of one administrative organization for an open API result, adding
 * company-level values such as group mission and vision, company type and industry type to the
 * base organization data. Reference values come as an id paired with a display name, and every
 * field is set and read through plain accessors with no checks. None of its @ApiParam entries is
 * marked required, unlike boid, number and name in FullAdminOrgBaseInfoResultModel.
 */
package kd.hr.haos.mservice.webapi.api.model.adminorg;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class FullCompanyInfoResultModel extends CustomApiBaseModel {
    private static final long serialVersionUID = 483049766538095233L;

    /**
     * Spelt boId, so its accessors are getBoId and setBoId, unlike getBoid in
     * FullAdminOrgBaseInfoResultModel; code that copies between the two models must use each
     * spelling.
     */
    @ApiParam("行政组织boId")
    private Long boId;

    @ApiParam("行政组织编码")
    private String number;

    @ApiParam("行政组织名称")
    private String name;

    /**
     * The id and the name are separate fields; setting one does not update the other, so callers
     * fill both.
     */
    @ApiParam("行政组织类型id")
    private Long adminOrgTypeId;

    @ApiParam("行政组织类型名称")
    private String adminOrgTypeName;

    /**
     * Spelt parentBoId here, matching boId, where the base-info model uses parentBoid.
     */
    @ApiParam("上级行政组织boId")
    private Long parentBoId;

    @ApiParam("成立日期")
    private Date establishmentDate;

    /**
     * Labelled as the effective date, kept as a java.util.Date.
     */
    @ApiParam("生效日期")
    private Date bsed;

    @ApiParam("业务状态")
    private String enable;

    /**
     * A plain String here, whereas AdminOrgOperateParamModel takes group mission and vision as
     * MultiLanguageModel, so this field holds a single text value.
     */
    @ApiParam("集团使命")
    private String groupMission;

    @ApiParam("集团愿景")
    private String groupVision;

    /**
     * Company type and industry type below follow the same id-plus-name pattern as the
     * organization type.
     */
    @ApiParam("公司类型id")
    private Long companyTypeId;

    @ApiParam("公司类型名称")
    private String companyTypeName;

    @ApiParam("行业类别id")
    private Long industryTypeId;

    @ApiParam("行业类别名称")
    private String industryTypeName;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getAdminOrgTypeId() {
        return adminOrgTypeId;
    }

    public void setAdminOrgTypeId(Long adminOrgTypeId) {
        this.adminOrgTypeId = adminOrgTypeId;
    }

    public String getAdminOrgTypeName() {
        return adminOrgTypeName;
    }

    public void setAdminOrgTypeName(String adminOrgTypeName) {
        this.adminOrgTypeName = adminOrgTypeName;
    }

    public Long getParentBoId() {
        return parentBoId;
    }

    public void setParentBoId(Long parentBoId) {
        this.parentBoId = parentBoId;
    }

    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupMission() {
        return groupMission;
    }

    public void setGroupMission(String groupMission) {
        this.groupMission = groupMission;
    }

    public String getGroupVision() {
        return groupVision;
    }

    public void setGroupVision(String groupVision) {
        this.groupVision = groupVision;
    }

    public Long getCompanyTypeId() {
        return companyTypeId;
    }

    public void setCompanyTypeId(Long companyTypeId) {
        this.companyTypeId = companyTypeId;
    }

    public String getCompanyTypeName() {
        return companyTypeName;
    }

    public void setCompanyTypeName(String companyTypeName) {
        this.companyTypeName = companyTypeName;
    }

    public Long getIndustryTypeId() {
        return industryTypeId;
    }

    public void setIndustryTypeId(Long industryTypeId) {
        this.industryTypeId = industryTypeId;
    }

    public String getIndustryTypeName() {
        return industryTypeName;
    }

    public void setIndustryTypeName(String industryTypeName) {
        this.industryTypeName = industryTypeName;
    }
}
