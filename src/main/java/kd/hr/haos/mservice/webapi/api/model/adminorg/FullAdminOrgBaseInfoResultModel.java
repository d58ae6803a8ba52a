/*
 * Carries the base information of one administrative organization as a result model for an open
 * API: identifiers, number and name, the parent's boid, two dates and a status text. Each value
 * has a plain getter and setter that store and return it as given, with no checks or conversion,
 * so every field stays null until it is set.
 */
package kd.hr.haos.mservice.webapi.api.model.adminorg;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class FullAdminOrgBaseInfoResultModel extends CustomApiBaseModel {
    private static final long serialVersionUID = 2866610690602640375L;

    @ApiParam(value = "行政组织BOID", required = true)
    private Long boid;

    @ApiParam(value = "行政组织编码", required = true)
    private String number;

    @ApiParam(value = "行政组织名称", required = true)
    private String name;

    @ApiParam("上级行政组织boid")
    private Long parentBoid;

    @ApiParam("成立日期")
    private Date establishmentDate;

    /**
     * Labelled in its annotation as the effective date and kept as a java.util.Date.
     */
    @ApiParam("生效日期")
    private Date bsed;

    /**
     * Held as free text; no set of allowed status values is defined here.
     */
    @ApiParam("业务状态")
    private String enable;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public Long getBoid() {
        return boid;
    }

    public void setBoid(Long boid) {
        this.boid = boid;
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

    public Long getParentBoid() {
        return parentBoid;
    }

    public void setParentBoid(Long parentBoid) {
        this.parentBoid = parentBoid;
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
}
