/*
 * Describes the input for creating or changing an administrative organization through an open API,
 * per its annotation texts: new organizations, information changes and parent adjustments. The
 * @ApiParam entries state which values are required and give examples, but the class itself checks
 * nothing and only stores what callers set. Localizable texts are MultiLanguageModel objects,
 * references to other records are Long ids, and one primitive boolean flag completes it.
 */
package kd.hr.haos.mservice.webapi.api.model.adminorg.param;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.haos.mservice.webapi.api.params.MultiLanguageModel;

/**
 * Unlike the result models, it does not extend CustomApiBaseModel but implements Serializable
 * directly.
 */
@ApiModel
public class AdminOrgOperateParamModel implements Serializable{

    /**
     * Java serialization compares this value when reading an instance back; changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -2287272159883521474L;

    /**
     * Required; a plain string code such as BM_001.
     */
    @ApiParam(value = "编码", required = true, example = "BM_001")
    private String number;

    /**
     * Not marked required, although number is.
     */
    @ApiParam(value = "名称")
    private MultiLanguageModel name;

    /**
     * Required; the example is a date-only string, while the field is a java.util.Date, which also
     * carries a time of day.
     */
    @ApiParam(value = "生效日期", required = true, example = "2001-01-01")
    private Date effdt;

    /**
     * Its annotation makes it required only when adding; for other operations the existing
     * business organization is kept, which is why required is not set here.
     */
    @ApiParam(value = "业务组织ID(新增必填,其它场景默认按照原业务组织处理)", example = "1565237398118405120L")
    private Long org;

    /**
     * Required, as is adminOrgType below.
     */
    @ApiParam(value = "上级行政组织ID", required = true, example = "1565237398118405120L")
    private Long parentorg;

    /**
     * Boxed Integer, so an omitted value stays null instead of becoming 0.
     */
    @ApiParam(value = "顺序号", required = true, example = "999")
    private Integer index;

    @ApiParam(value = "行政组织类型ID", required = true, example = "1565237398118405120L")
    private Long adminOrgType;

    /**
     * Required by its annotation for information changes and parent adjustments only; the
     * accessors are getAdminorg and setAdminorg, with a lower-case o, unlike getAdminOrgType.
     */
    @ApiParam(value = "行政组织ID（信息变更、上级调整为必填）", example = "1565237398118405120L")
    private Long adminorg;

    @ApiParam(value = "简称")
    private MultiLanguageModel simpleName;

    @ApiParam(value = "描述")
    private MultiLanguageModel description;

    /**
     * This and the following Long references are optional ids that stay null when not sent.
     */
    @ApiParam(value = "法律实体ID")
    private Long corporateOrg;

    @ApiParam(value = "行政组织层级ID")
    private Long adminOrgLayer;

    @ApiParam(value = "行政组织职能ID")
    private Long adminOrgFunction;

    @ApiParam(value = "国家/地区ID")
    private Long companyArea;

    @ApiParam(value = "城市ID")
    private Long city;

    @ApiParam(value = "工作地ID")
    private Long workplace;

    /**
     * Texts from here to groupMission are optional MultiLanguageModel values.
     */
    @ApiParam(value = "定位")
    private MultiLanguageModel positioning;

    @ApiParam(value = "主要职责")
    private MultiLanguageModel mainduty;

    @ApiParam(value = "详细地址")
    private MultiLanguageModel detailAddress;

    @ApiParam(value = "集团愿景")
    private MultiLanguageModel groupVision;

    @ApiParam(value = "集团使命")
    private MultiLanguageModel groupMission;

    @ApiParam(value = "公司类型ID")
    private Long companyType;

    @ApiParam(value = "行业类别ID")
    private Long industryType;

    @ApiParam(value = "部门类型ID")
    private Long departmentType;

    /**
     * Security level and type are ids, while the security description below is a
     * MultiLanguageModel text.
     */
    @ApiParam(value = "保密等级ID")
    private Long safeLevel;

    @ApiParam(value = "保密类型ID")
    private Long safeType;

    @ApiParam(value = "保密描述")
    private MultiLanguageModel safeDescription;

    /**
     * Primitive boolean, so it is false when never set and can never be null, unlike every other
     * field.
     */
    @ApiParam(value = "是否待停用")
    private boolean tobedisableflag;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getEffdt() {
        return effdt;
    }

    public void setEffdt(Date effdt) {
        this.effdt = effdt;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getParentorg() {
        return parentorg;
    }

    public void setParentorg(Long parentorg) {
        this.parentorg = parentorg;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Long getAdminOrgType() {
        return adminOrgType;
    }

    public void setAdminOrgType(Long adminOrgType) {
        this.adminOrgType = adminOrgType;
    }

    public Long getCorporateOrg() {
        return corporateOrg;
    }

    public void setCorporateOrg(Long corporateOrg) {
        this.corporateOrg = corporateOrg;
    }

    public Long getAdminOrgLayer() {
        return adminOrgLayer;
    }

    public void setAdminOrgLayer(Long adminOrgLayer) {
        this.adminOrgLayer = adminOrgLayer;
    }

    public Long getAdminOrgFunction() {
        return adminOrgFunction;
    }

    public void setAdminOrgFunction(Long adminOrgFunction) {
        this.adminOrgFunction = adminOrgFunction;
    }

    public Long getCompanyArea() {
        return companyArea;
    }

    public void setCompanyArea(Long companyArea) {
        this.companyArea = companyArea;
    }

    public Long getCity() {
        return city;
    }

    public void setCity(Long city) {
        this.city = city;
    }

    public Long getWorkplace() {
        return workplace;
    }

    public void setWorkplace(Long workplace) {
        this.workplace = workplace;
    }

    public Long getCompanyType() {
        return companyType;
    }

    public void setCompanyType(Long companyType) {
        this.companyType = companyType;
    }

    public Long getIndustryType() {
        return industryType;
    }

    public void setIndustryType(Long industryType) {
        this.industryType = industryType;
    }

    public Long getDepartmentType() {
        return departmentType;
    }

    public void setDepartmentType(Long departmentType) {
        this.departmentType = departmentType;
    }

    public Long getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(Long adminorg) {
        this.adminorg = adminorg;
    }

    public MultiLanguageModel getName() {
        return name;
    }

    public void setName(MultiLanguageModel name) {
        this.name = name;
    }

    public MultiLanguageModel getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(MultiLanguageModel simpleName) {
        this.simpleName = simpleName;
    }

    public MultiLanguageModel getDescription() {
        return description;
    }

    public void setDescription(MultiLanguageModel description) {
        this.description = description;
    }

    public MultiLanguageModel getPositioning() {
        return positioning;
    }

    public void setPositioning(MultiLanguageModel positioning) {
        this.positioning = positioning;
    }

    public MultiLanguageModel getMainduty() {
        return mainduty;
    }

    public void setMainduty(MultiLanguageModel mainduty) {
        this.mainduty = mainduty;
    }

    public MultiLanguageModel getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(MultiLanguageModel detailAddress) {
        this.detailAddress = detailAddress;
    }

    public MultiLanguageModel getGroupVision() {
        return groupVision;
    }

    public void setGroupVision(MultiLanguageModel groupVision) {
        this.groupVision = groupVision;
    }

    public MultiLanguageModel getGroupMission() {
        return groupMission;
    }

    public void setGroupMission(MultiLanguageModel groupMission) {
        this.groupMission = groupMission;
    }

    public Long getSafeLevel() {
        return safeLevel;
    }

    public void setSafeLevel(Long safeLevel) {
        this.safeLevel = safeLevel;
    }

    public Long getSafeType() {
        return safeType;
    }

    public void setSafeType(Long safeType) {
        this.safeType = safeType;
    }

    public MultiLanguageModel getSafeDescription() {
        return safeDescription;
    }

    public void setSafeDescription(MultiLanguageModel safeDescription) {
        this.safeDescription = safeDescription;
    }

    /**
     * Uses the is prefix of the JavaBeans boolean getter convention rather than get.
     */
    public boolean isTobedisableflag() {
        return tobedisableflag;
    }

    public void setTobedisableflag(boolean tobedisableflag) {
        this.tobedisableflag = tobedisableflag;
    }
}
