/*
 * Runs the permission-append upgrade step the way an upgrade calls it after a version's SQL, then
 * checks the returned UpgradeResult and the grant row it adds to t_perm_adminpermitem on the
 * permission route. System properties steer the two failure cases and are cleared in finally
 * blocks, so later tests see the normal setup.
 */
package kd.bos.cbs.plugin.bdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class AppendBDSyncPermItemUpgradeServiceTest {
    /** As the upgrade runs a step after a version's SQL. */
    private static UpgradeResult runUpgrade() throws Exception {
        // The step is looked up by class name and built through its no-arg constructor, a new
        // instance on every call.
        IUpgradeService step = (IUpgradeService) Class.forName("kd.bos.cbs.plugin.bdsync.scriptplugin.AppendBDSyncPermItemUpgradeService")
                .getDeclaredConstructor().newInstance();
        return step.afterExecuteSqlWithResult("1.0", "1", "sys", "bos_cbs_upgrade.sql");
    }

    private static int granted() {
        // Counts grant rows for admin entry 1, entity cbs_bdsync_config and this item; -1 comes
        // back only if the query yields no row at all.
        return DB.query(DBRoute.of("permission"), "select count(*) from t_perm_adminpermitem where fadminentryid = 1"
                + " and fentitynum = 'cbs_bdsync_config' and fpermitemid = '1ZKZZZCHXM4F'", rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void upgradeAppendsThePermissionItem() throws Exception {
        UpgradeResult result = runUpgrade();
        // A successful append still reports the level "warning", and exactly one grant row exists.
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertEquals(1, granted());
    }

    @Test
    void refusedAppendFailsWithTheProcessTextAndAnExceptionIsRethrown() throws Exception {
        // perm.append.refuse makes the append refuse with the given text, which comes back in a
        // failed result rather than as an exception; an unreachable permission URL instead ends in
        // a thrown KDBizException naming that URL.
        System.setProperty("perm.append.refuse", "permission data locked");
        try {
            UpgradeResult result = runUpgrade();
            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains("permission data locked"), result.getErrorInfo());
        } finally {
            System.clearProperty("perm.append.refuse");
        }
        System.setProperty("db.url.permission", "jdbc:none:permission");
        try {
            KDBizException e = assertThrows(KDBizException.class, AppendBDSyncPermItemUpgradeServiceTest::runUpgrade);
            assertTrue(e.getMessage().contains("Cannot connect to jdbc:none:permission"), e.getMessage());
        } finally {
            System.clearProperty("db.url.permission");
        }
    }
}
