// Stand-in for the HR base platform's staff occupation of one person on a bill: the occupancy question plus the bill and its change event.
package kd.hr.hbp.common.model.org.staff;

public class StaffUseInParam extends StaffQueryInParam {

    private static final long serialVersionUID = 1L;

    private Long bizBillId;
    private String changeEventNumber;
    private Boolean beforeChange;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getChangeEventNumber() {
        return changeEventNumber;
    }

    public void setChangeEventNumber(String changeEventNumber) {
        this.changeEventNumber = changeEventNumber;
    }

    public Boolean getBeforeChange() {
        return beforeChange;
    }

    public void setBeforeChange(Boolean beforeChange) {
        this.beforeChange = beforeChange;
    }
}
