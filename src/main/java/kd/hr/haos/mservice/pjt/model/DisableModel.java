/*
 * Carries a list of Long ids and a Date effective date as one plain data object, filled through
 * its setters by the code that builds a disable request.
 */
package kd.hr.haos.mservice.pjt.model;

import java.util.Date;
import java.util.List;

/**
 * 停用批次：项目团队与生效日期
 */
public class DisableModel {

    private List<Long> idList;

    private Date effectDate;

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
