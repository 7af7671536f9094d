/*
 * Writes rows into the sys database's transaction, branch and lock tables with plain SQL, and
 * reads statuses and counts back, so tests can set up the engine's state and check what a form
 * changed. Transaction ids are generated strings with an x in front. A branch id is its
 * transaction id, a dash and its seq. Scenes are stored through ORM instead, and log counts come
 * from the log route.
 */
package kd.bos.cbs.plugin.kdtx;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.ORM;

/** Rows of the transaction engine and scenes the kdtx tests start from. */
final class KdtxRows {
    static final DBRoute SYS = DBRoute.of("sys");

    static String xid() {
        return "x" + ID.genStringId();
    }

    /** A new transaction of the scene. */
    static String tx(String scene, int status, long ageMillis) {
        // The begin time is now minus ageMillis, so passing 2 hours makes a transaction that
        // already looks two hours old.
        String xid = xid();
        DB.execute(SYS, "insert into t_cbs_dtx_tx (fxid, ftx_sceneid, fstatus, fbegin_time) values (?, ?, ?, ?)",
                new Object[]{xid, scene, status, new Timestamp(System.currentTimeMillis() - ageMillis)});
        return xid;
    }

    static String branch(String xid, int seq, int status, String json) {
        String id = xid + "-" + seq;
        // The create time is fixed at 1700000000000 plus seq seconds, so seq 1 gives
        // 1700000001000. The parameters are stored as UTF-8 bytes, and a null json leaves the
        // column null.
        DB.execute(SYS, "insert into t_cbs_dtx_branch (fbranch_id, fxid, fseq, fstatus, fcreate_time, fparas_bytes) values (?, ?, ?, ?, ?, ?)",
                new Object[]{id, xid, seq, status, new Timestamp(1700000000000L + seq * 1000L), json == null ? null : json.getBytes(StandardCharsets.UTF_8)});
        return id;
    }

    static void lock(String xid) {
        // Each call adds another lock row with a new business id, so two calls count as two locks.
        DB.execute(SYS, "insert into t_cbs_dtx_lock (fxid, fentity, fbizid) values (?, ?, ?)", new Object[]{xid, "bill", ID.genStringId()});
    }

    static int intOf(String sql, Object key) {
        // Reads the first column of the first row, or -1 when there is no row. A count query
        // always returns a row, so locks never gives -1.
        return DB.query(SYS, sql, new Object[]{key}, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    static int txStatus(String xid) {
        return intOf("select fstatus from t_cbs_dtx_tx where fxid = ?", xid);
    }

    static int branchStatus(String branchId) {
        return intOf("select fstatus from t_cbs_dtx_branch where fbranch_id = ?", branchId);
    }

    static int locks(String xid) {
        return intOf("select count(*) from t_cbs_dtx_lock where fxid = ?", xid);
    }

    static int logs(String desc) {
        // Counts app log rows whose description equals the text exactly, so tests can compare the
        // count before and after an action.
        return DB.query(DBRoute.of("log"), "select count(*) from t_log_app where fopdescription = ?", new Object[]{desc},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static DynamicObject scene(String code, String name) {
        DynamicObject s = ORM.create().newDynamicObject("dtx_tx_scenes");
        s.set("code", code);
        s.set("name", name);
        // The saved object is returned with its primary key, which the edit test uses to reopen
        // it.
        ORM.create().save(new DynamicObject[]{s});
        return s;
    }
}
