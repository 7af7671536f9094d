/*
 * Checks the static DTSConfigOperate calls that save, re-sync and delete T_DTS_DATASYNCCONFIG rows
 * of type basetablebroadcast with destination businessdb for one entity and route. Each test uses
 * a freshly generated entity number so rows left by other runs never match. Rows are read back
 * with plain SQL, and DataSyncConfigCache's config list is compared by identity to tell whether
 * the cache was cleared. DestinationRuleConfigHelper is read right after a save, so a current
 * value from it shows the cache no longer holds the earlier state.
 */
package kd.bos.cbs.plugin.bdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.syncconfig.DestinationRuleConfigHelper;
import kd.bos.id.ID;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

class DTSConfigOperateTest {
    /** "fid timing enable" of each of the entity's rows on the route, as SQL sees them. */
    private static List<String> rows(String entity, String route) {
        // Each row becomes "fid timing enable", for example "123 7 1"; fenable is stored as the
        // text "1" or "0".
        return DB.query(DBRoute.basedata, "select fid, ftimingsequence, fenable from T_DTS_DATASYNCCONFIG where fentitynumber = ? and fregion = ?"
                + " and fdestinationtype = 'businessdb' and fbusinesstype = 'basetablebroadcast'", new Object[]{entity, route}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
            return list;
        });
    }

    private static int snapshots(long fid) {
        return DB.query(DBRoute.basedata, "select count(*) from t_dts_syncconfigsnapshot where fid = ?", new Object[]{fid}, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static DestinationRuleConfig config(String entity, String route) {
        return DestinationRuleConfigHelper.getDestinationConfig("basetablebroadcast", route, "businessdb", entity);
    }

    @Test
    void saveInsertsThenUpdatesTheRowAndClearsTheCache() {
        String entity = "bd_" + ID.genStringId();
        assertNull(config(entity, "r1"));
        // The first save inserts one row, and the helper returns timing 7 at once although it
        // returned null for the same key just before.
        DTSConfigOperate.saveToDtsConfig(entity, "r1", "7", true);
        List<String> first = rows(entity, "r1");
        assertTrue(first.size() == 1 && first.get(0).endsWith(" 7 1"), first.toString());
        assertEquals("7", config(entity, "r1").timingSequence);

        // Saving again with a null timing updates the same row: the fid and timing 7 stay and only
        // enable turns to 0.
        DTSConfigOperate.saveToDtsConfig(entity, "r1", null, false);
        assertEquals(List.of(first.get(0).replace(" 7 1", " 7 0")), rows(entity, "r1"));
        assertFalse(config(entity, "r1").enable);
    }

    @Test
    void reSyncReplacesTheRowKeepingTimingAndEnableAndDropsItsSnapshot() {
        String entity = "bd_" + ID.genStringId();
        DTSConfigOperate.saveToDtsConfig(entity, "r2", "3", false);
        // The fid is the first field of the only row's text; a snapshot row is then keyed by it.
        long oldId = Long.parseLong(rows(entity, "r2").get(0).split(" ")[0]);
        DB.execute(DBRoute.basedata, "insert into t_dts_syncconfigsnapshot (fid, fentitynumber) values (?, ?)", new Object[]{oldId, entity});
        List<DestinationRuleConfig> cached = DataSyncConfigCache.get().getConfigs();

        // Re-sync writes a row with a new fid but the old timing 3 and enable 0, deletes the old
        // fid's snapshot and replaces the cached list.
        DTSConfigOperate.reSyncDtsConfig(entity, "r2");
        List<String> now = rows(entity, "r2");
        assertTrue(now.size() == 1 && now.get(0).endsWith(" 3 0") && !now.get(0).startsWith(oldId + " "), now.toString());
        assertEquals(0, snapshots(oldId));
        assertNotSame(cached, DataSyncConfigCache.get().getConfigs());

        // a save the database refuses leaves the row and its snapshot
        long id = Long.parseLong(now.get(0).split(" ")[0]);
        DB.execute(DBRoute.basedata, "insert into t_dts_syncconfigsnapshot (fid, fentitynumber) values (?, ?)", new Object[]{id, entity});
        // The check rejects any row of this entity whose fid is above the current one, which the
        // replacement row's new fid is, as the thrown IllegalStateException shows; it is dropped
        // in finally so later inserts work.
        DB.execute(DBRoute.basedata, "alter table T_DTS_DATASYNCCONFIG add constraint ck_resync check (fentitynumber <> '" + entity + "' or fid <= " + id + ")");
        try {
            assertThrows(IllegalStateException.class, () -> DTSConfigOperate.reSyncDtsConfig(entity, "r2"));
        } finally {
            DB.execute(DBRoute.basedata, "alter table T_DTS_DATASYNCCONFIG drop constraint ck_resync");
        }
        assertEquals(now, rows(entity, "r2"));
        assertEquals(1, snapshots(id));

        cached = DataSyncConfigCache.get().getConfigs(); // no matching row: the cache stays
        DTSConfigOperate.reSyncDtsConfig(entity, "r9");
        assertEquals(0, rows(entity, "r9").size());
        assertSame(cached, DataSyncConfigCache.get().getConfigs());
    }

    @Test
    void deleteRemovesEveryMatchingRowOnly() {
        String entity = "bd_" + ID.genStringId();
        DTSConfigOperate.saveToDtsConfig(entity, "r3", "1", true);
        DTSConfigOperate.saveToDtsConfig(entity, "r4", "1", true);
        // A second r3 row is inserted by SQL so the delete must remove every matching row, while
        // the r4 row stays.
        DB.execute(DBRoute.basedata, "insert into T_DTS_DATASYNCCONFIG (fid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fenable)"
                + " values (?, ?, 'basetablebroadcast', 'businessdb', 'r3', '1')", new Object[]{ID.genLongId(), entity});

        DTSConfigOperate.deleteDtsConfig(entity, "r3");
        assertEquals(0, rows(entity, "r3").size());
        assertEquals(1, rows(entity, "r4").size());
        // the cache is cleared even when nothing matched
        List<DestinationRuleConfig> cached = DataSyncConfigCache.get().getConfigs();
        DTSConfigOperate.deleteDtsConfig(entity, "r3");
        assertNotSame(cached, DataSyncConfigCache.get().getConfigs());
    }
}
