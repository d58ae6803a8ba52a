// Stand-in for the HR base platform's staff-occupancy answer for one person.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;

public class StaffQueryOutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long candidateId;
    private Long depEmpId;
    private Long orgTeamId;
    private boolean control;
    private boolean allow;
    private boolean specialRule;

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    /** the org (or its dimension row) is under staff control */
    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    /** there is room for the person */
    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    /** a special rule applies: the person takes no staff */
    public boolean isSpecialRule() {
        return specialRule;
    }

    public void setSpecialRule(boolean specialRule) {
        this.specialRule = specialRule;
    }
}
