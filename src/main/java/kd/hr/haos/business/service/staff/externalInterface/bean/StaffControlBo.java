/*
 * Holds the three control settings of the staffing interface (strategy, elastic mode and elastic
 * amount) as nullable values, and is the serializable root of the interface beans, so every
 * subclass shares these fields.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.io.Serializable;

/**
 * 编制接口：控编方式（1 刚性，2 仅提示，3 弹性，4 不控编）、弹性方式（1 按人数，2 按比例）、弹性额度；为空表示不修改
 */
public class StaffControlBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String staffControlStrategy;
    private String staffElasticControl;
    /**
     * Boxed so that null can mean leave unchanged; whether it is read as a headcount or a
     * percentage follows staffElasticControl.
     */
    private Integer staffElasticCount;

    public String getStaffControlStrategy() {
        return staffControlStrategy;
    }

    public void setStaffControlStrategy(String staffControlStrategy) {
        this.staffControlStrategy = staffControlStrategy;
    }

    public String getStaffElasticControl() {
        return staffElasticControl;
    }

    public void setStaffElasticControl(String staffElasticControl) {
        this.staffElasticControl = staffElasticControl;
    }

    public Integer getStaffElasticCount() {
        return staffElasticCount;
    }

    public void setStaffElasticCount(Integer staffElasticCount) {
        this.staffElasticCount = staffElasticCount;
    }
}
