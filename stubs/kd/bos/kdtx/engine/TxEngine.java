// Stand-in for the platform: the distributed transaction engine.
package kd.bos.kdtx.engine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.response.CompensateResponse.TxInfo;
import kd.bos.util.StringUtils;

/**
 * It takes the second phase of a transaction on from its rows in t_cbs_dtx_tx and t_cbs_dtx_branch
 * (route sys) and releases the business rows it locks (t_cbs_dtx_lock). Running a branch is the
 * business service's part: the BranchRunner a user of the host sets does it; the default one
 * succeeds.
 */
public class TxEngine {
    /** Transaction statuses: first phase running, second phase failed in commit or in rollback, finished. */
    public static final int TX_BEGIN = 0, TX_COMMIT_FAILED = 1, TX_ROLLBACK_FAILED = 2, TX_COMMITTED = 3, TX_ROLLBACKED = 4;
    public static final int BRANCH_PREPARED = 0, BRANCH_COMMITTED = 1, BRANCH_ROLLBACKED = 2, BRANCH_FAILED = 3;
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static volatile BranchRunner runner = (xid, branchId, commit) -> { };

    public interface BranchRunner {
        void run(String xid, String branchId, boolean commit) throws Exception;
    }

    public static void setBranchRunner(BranchRunner branchRunner) {
        runner = branchRunner;
    }

    /** A transaction whose second phase failed goes on with it; seq must name one of its unfinished branches. */
    public static CompensateResponse retry(List<Map<String, String>> infos) {
        CompensateResponse response = new CompensateResponse();
        for (Map<String, String> info : infos) {
            String xid = info.get("xid");
            String seq = info.get("seq");
            Integer status = status(xid);
            boolean failed = status != null && (status == TX_COMMIT_FAILED || status == TX_ROLLBACK_FAILED);
            int done = status != null && status == TX_COMMIT_FAILED ? BRANCH_COMMITTED : BRANCH_ROLLBACKED;
            if (failed && StringUtils.isNumericString(seq) && DB.query(ROUTE,
                    "select 1 from t_cbs_dtx_branch where fxid = ? and fseq = ? and fstatus <> ?",
                    new Object[]{xid, Integer.valueOf(seq), done}, rs -> rs.next())) {
                secondPhase(xid, status == TX_COMMIT_FAILED, response);
            } else {
                response.getWrongTxList().add(new TxInfo(xid));
            }
        }
        return response;
    }

    /** Rolls back transactions still in their first phase after kdtx.prepare.timeout seconds (default 300). */
    public static CompensateResponse prepareTimeoutRollback(List<String> xids) {
        CompensateResponse response = new CompensateResponse();
        long deadline = System.currentTimeMillis() - Long.getLong("kdtx.prepare.timeout", 300L) * 1000L;
        for (String xid : xids) {
            Timestamp begin = DB.query(ROUTE, "select fbegin_time from t_cbs_dtx_tx where fxid = ? and fstatus = ?",
                    new Object[]{xid, TX_BEGIN}, rs -> rs.next() ? rs.getTimestamp(1) : null);
            if (begin == null || begin.getTime() > deadline) {
                response.getWrongTxList().add(new TxInfo(xid));
            } else {
                secondPhase(xid, false, response);
            }
        }
        return response;
    }

    /** Runs the unfinished branches (commit by seq, rollback backwards); the first failure stops it. */
    private static void secondPhase(String xid, boolean commit, CompensateResponse response) {
        int done = commit ? BRANCH_COMMITTED : BRANCH_ROLLBACKED;
        List<String> branches = DB.query(ROUTE, "select fbranch_id from t_cbs_dtx_branch where fxid = ? and fstatus <> ? order by fseq"
                + (commit ? "" : " desc"), new Object[]{xid, done}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        int txStatus = commit ? TX_COMMITTED : TX_ROLLBACKED;
        for (String branchId : branches) {
            int branchStatus = done;
            try {
                runner.run(xid, branchId, commit);
            } catch (Exception e) {
                branchStatus = BRANCH_FAILED;
                txStatus = commit ? TX_COMMIT_FAILED : TX_ROLLBACK_FAILED;
            }
            DB.execute(ROUTE, "update t_cbs_dtx_branch set fstatus = ? where fbranch_id = ?", new Object[]{branchStatus, branchId});
            if (branchStatus == BRANCH_FAILED) {
                response.getErrTxList().add(new TxInfo(xid));
                break;
            }
        }
        DB.execute(ROUTE, "update t_cbs_dtx_tx set fstatus = ? where fxid = ?", new Object[]{txStatus, xid});
        if (txStatus == TX_COMMITTED || txStatus == TX_ROLLBACKED) {
            DB.execute(ROUTE, "delete from t_cbs_dtx_lock where fxid = ?", new Object[]{xid});
        }
    }

    /** Releases the business rows an unfinished transaction locks. */
    public static void unlock(String xid) {
        Integer status = status(xid);
        if (status == null) {
            throw new KdtxException("transaction " + xid + " does not exist");
        }
        if (status == TX_COMMITTED || status == TX_ROLLBACKED) {
            throw new KdtxException("transaction " + xid + " is finished");
        }
        if (!DB.query(ROUTE, "select 1 from t_cbs_dtx_lock where fxid = ?", new Object[]{xid}, rs -> rs.next())) {
            throw new KdtxException("transaction " + xid + " locks no business rows");
        }
        DB.execute(ROUTE, "delete from t_cbs_dtx_lock where fxid = ?", new Object[]{xid});
    }

    private static Integer status(String xid) {
        return DB.query(ROUTE, "select fstatus from t_cbs_dtx_tx where fxid = ?", new Object[]{xid},
                rs -> rs.next() ? rs.getInt(1) : null);
    }
}
