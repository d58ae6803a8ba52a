/*
 * Holds one cooperation relation from a team to a cooperating team of a given relation type, with
 * its sequence number. The four identity values are fixed at construction, while the effective
 * date and the business id are set afterwards through setters.
 */
package kd.hr.haos.business.service.adminorg.bean;

import java.util.Date;

/**
 * 团队协作关系：所属团队、协作类型、协作团队、序号；boId 为已有关系的 boid（0 为新增）
 */
public class TeamCoopRelBO {

    private final long orgTeamId;
    private final long coopRelTypeId;
    private final long coopOrgTeamId;
    private final int seq;
    private Date effDate;
    /**
     * Stays 0 until setBoId is called.
     */
    private long boId;

    public TeamCoopRelBO(long orgTeamId, long coopRelTypeId, long coopOrgTeamId, int seq) {
        this.orgTeamId = orgTeamId;
        this.coopRelTypeId = coopRelTypeId;
        this.coopOrgTeamId = coopOrgTeamId;
        this.seq = seq;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public long getCoopRelTypeId() {
        return coopRelTypeId;
    }

    public long getCoopOrgTeamId() {
        return coopOrgTeamId;
    }

    public int getSeq() {
        return seq;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }
}
