/*
 * Holds an annual staffing count and one count per month, on top of the dimension and control
 * fields it inherits. Each value is a boxed Integer so the three states in the class comment stay
 * apart: null keeps the stored value, -1 clears it, and any other number replaces it. The months
 * are twelve separate fields with no indexed accessor, so code that works on a month number has to
 * pick the matching field itself.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

/**
 * 编制接口：年度及各月编制数；为 null 表示不修改，-1 表示清空
 */
public class StaffCountBo extends StaffDimensionBaseBo {

    private static final long serialVersionUID = 1L;

    /**
     * Independent of the month fields here; nothing in this class checks that the months add up to
     * it or that any value is non-negative.
     */
    private Integer yearStaff;
    /**
     * Month fields are numbered 1 through 12; a month left null keeps its stored value, so setting
     * only monthStaff3 changes that month alone.
     */
    private Integer monthStaff1;
    private Integer monthStaff2;
    private Integer monthStaff3;
    private Integer monthStaff4;
    private Integer monthStaff5;
    private Integer monthStaff6;
    private Integer monthStaff7;
    private Integer monthStaff8;
    private Integer monthStaff9;
    private Integer monthStaff10;
    private Integer monthStaff11;
    private Integer monthStaff12;

    public Integer getYearStaff() {
        return yearStaff;
    }

    public void setYearStaff(Integer yearStaff) {
        this.yearStaff = yearStaff;
    }

    public Integer getMonthStaff1() {
        return monthStaff1;
    }

    public void setMonthStaff1(Integer monthStaff1) {
        this.monthStaff1 = monthStaff1;
    }

    public Integer getMonthStaff2() {
        return monthStaff2;
    }

    public void setMonthStaff2(Integer monthStaff2) {
        this.monthStaff2 = monthStaff2;
    }

    public Integer getMonthStaff3() {
        return monthStaff3;
    }

    public void setMonthStaff3(Integer monthStaff3) {
        this.monthStaff3 = monthStaff3;
    }

    public Integer getMonthStaff4() {
        return monthStaff4;
    }

    public void setMonthStaff4(Integer monthStaff4) {
        this.monthStaff4 = monthStaff4;
    }

    public Integer getMonthStaff5() {
        return monthStaff5;
    }

    public void setMonthStaff5(Integer monthStaff5) {
        this.monthStaff5 = monthStaff5;
    }

    public Integer getMonthStaff6() {
        return monthStaff6;
    }

    public void setMonthStaff6(Integer monthStaff6) {
        this.monthStaff6 = monthStaff6;
    }

    public Integer getMonthStaff7() {
        return monthStaff7;
    }

    public void setMonthStaff7(Integer monthStaff7) {
        this.monthStaff7 = monthStaff7;
    }

    public Integer getMonthStaff8() {
        return monthStaff8;
    }

    public void setMonthStaff8(Integer monthStaff8) {
        this.monthStaff8 = monthStaff8;
    }

    public Integer getMonthStaff9() {
        return monthStaff9;
    }

    public void setMonthStaff9(Integer monthStaff9) {
        this.monthStaff9 = monthStaff9;
    }

    public Integer getMonthStaff10() {
        return monthStaff10;
    }

    public void setMonthStaff10(Integer monthStaff10) {
        this.monthStaff10 = monthStaff10;
    }

    public Integer getMonthStaff11() {
        return monthStaff11;
    }

    public void setMonthStaff11(Integer monthStaff11) {
        this.monthStaff11 = monthStaff11;
    }

    public Integer getMonthStaff12() {
        return monthStaff12;
    }

    public void setMonthStaff12(Integer monthStaff12) {
        this.monthStaff12 = monthStaff12;
    }
}
