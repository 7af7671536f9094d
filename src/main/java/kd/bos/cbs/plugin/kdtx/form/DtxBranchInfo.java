package kd.bos.cbs.plugin.kdtx.form;

import java.util.Date;

/**
 * One branch of a distributed transaction, as read from {@code t_cbs_dtx_branch}.
 */
public class DtxBranchInfo {
    private String branchId;
    private int seq;
    private int status;
    private Date startTime;

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
