// Stand-in for the HR base platform's staff occupation request of business bills.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StaffUseParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StaffUseInParam> staffUseInParamList = new ArrayList<>();

    public List<StaffUseInParam> getStaffUseInParamList() {
        return staffUseInParamList;
    }

    public void setStaffUseInParamList(List<StaffUseInParam> staffUseInParamList) {
        this.staffUseInParamList = staffUseInParamList;
    }
}
