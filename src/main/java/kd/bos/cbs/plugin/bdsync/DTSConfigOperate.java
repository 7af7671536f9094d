/*
 * Keeps the data_sync_config rows that tie one entity number to one region, with business type
 * basetablebroadcast and destination type businessdb, and offers three static entry points:
 * rebuild a row, insert or update one, and delete them. Rows are found by ORM queries or, for
 * deletes, by direct SQL on T_DTS_DATASYNCCONFIG in the basedata route. Each path that changes
 * rows ends with DataSyncConfigCache.get().removeCache(), so cached sync settings are reloaded
 * rather than served stale.
 */
package kd.bos.cbs.plugin.bdsync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.query.QFilter;

public class DTSConfigOperate {
    private static final String ENABLE_FIELD = "ENABLE";
    private static final String TIMINGSEQUENCE_FIELD = "TIMINGSEQUENCE";
    private static final String REGION_FIELD = "REGION";
    private static final String DESTINATIONTYPE_FIELD = "DESTINATIONTYPE";
    private static final String BUSINESSTYPE_FIELD = "BUSINESSTYPE";
    private static final String ENTITYNUMBER_FIELD = "ENTITYNUMBER";
    /**
     * Every row this class matches or writes carries these two fixed values together with an
     * entity number and a region.
     */
    private static final String destinationType = "businessdb";
    private static final String businessType = "basetablebroadcast";

    public DTSConfigOperate() {
    }

    /**
     * Replaces an existing row with a freshly built object that copies only timing sequence and
     * enable, deleting the old row and its snapshot first; when no row matches, nothing is changed
     * and the cache is left alone.
     */
    public static void reSyncDtsConfig(String entityNumber, String targetRoute) {
        ORM orm = ORM.create();
        IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
        QFilter q = (new QFilter("ENTITYNUMBER", "=", entityNumber)).and(new QFilter("BUSINESSTYPE", "=", "basetablebroadcast")).and(new QFilter("DESTINATIONTYPE", "=", "businessdb")).and(new QFilter("REGION", "=", targetRoute)).and(new QFilter("ENTITYNUMBER", "=", entityNumber));
        DynamicObject dataSyncConfigObject = orm.queryOne("data_sync_config", new QFilter[]{q});
        if (dataSyncConfigObject != null) {
            // The same id keys both the config row and its snapshot row, so it is captured before
            // the old row is deleted.
            Object pkId = dataSyncConfigObject.get("id");
            DynamicObject newDynamicObject = orm.newDynamicObject("data_sync_config");
            newDynamicObject.set("BUSINESSTYPE", "basetablebroadcast");
            newDynamicObject.set("ENTITYNUMBER", entityNumber);
            newDynamicObject.set("DESTINATIONTYPE", "businessdb");
            newDynamicObject.set("REGION", targetRoute);
            newDynamicObject.set("TIMINGSEQUENCE", dataSyncConfigObject.get("TIMINGSEQUENCE"));
            newDynamicObject.set("ENABLE", dataSyncConfigObject.get("ENABLE"));
            // The delete, the snapshot removal and the save run in this new transaction, so a
            // failure rolls all of them back and the old row and snapshot stay.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BusinessDataWriter.delete(dataSyncConfigType, new Object[]{pkId});
                    deleteSnapshot(pkId);
                    BusinessDataWriter.save(dataSyncConfigType, new Object[]{newDynamicObject});
                } catch (Throwable saveError) {
                    // Marking rollback before rethrowing makes closing the handle undo the work,
                    // while the caller still receives the original throwable.
                    tx.markRollback();
                    throw saveError;
                }
            }

            // Cleared only after the transaction handle has closed and only when a row was found.
            DataSyncConfigCache.get().removeCache();
        }

    }

    /**
     * Upsert keyed by entity number and region: an existing row is updated in place, otherwise a
     * new one is saved.
     */
    public static void saveToDtsConfig(String entityNumber, String targetRoute, String timingSequence, boolean enable) {
        ORM orm = ORM.create();
        IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
        QFilter q = (new QFilter("ENTITYNUMBER", "=", entityNumber)).and(new QFilter("BUSINESSTYPE", "=", "basetablebroadcast")).and(new QFilter("DESTINATIONTYPE", "=", "businessdb")).and(new QFilter("REGION", "=", targetRoute)).and(new QFilter("ENTITYNUMBER", "=", entityNumber));
        DynamicObject dataSyncConfigObject = orm.queryOne("data_sync_config", new QFilter[]{q});
        // Decided once here because the null check is lost when the variable is reassigned below.
        boolean isInsert = dataSyncConfigObject == null;
        if (isInsert) {
            dataSyncConfigObject = orm.newDynamicObject("data_sync_config");
        }

        dataSyncConfigObject.set("BUSINESSTYPE", "basetablebroadcast");
        dataSyncConfigObject.set("ENTITYNUMBER", entityNumber);
        dataSyncConfigObject.set("DESTINATIONTYPE", "businessdb");
        dataSyncConfigObject.set("REGION", targetRoute);
        // A null timing sequence keeps the stored value on update and leaves the field unset on
        // insert.
        if (timingSequence != null) {
            dataSyncConfigObject.set("TIMINGSEQUENCE", timingSequence);
        }

        dataSyncConfigObject.set("ENABLE", enable);
        // Insert uses save and an existing row uses update, so the loaded row keeps its id.
        try (TXHandle tx = TX.requiresNew()) {
            if (isInsert) {
                BusinessDataWriter.save(dataSyncConfigType, new Object[]{dataSyncConfigObject});
            } else {
                BusinessDataWriter.update(dataSyncConfigType, new Object[]{dataSyncConfigObject});
            }
        }

        // Reached on every call that returns normally, whether it inserted or updated.
        DataSyncConfigCache.get().removeCache();
    }

    /**
     * Deletes every row matching entity number and region; the cache is cleared even when the list
     * is empty and no delete runs.
     */
    public static void deleteDtsConfig(String entityNumber, String targetRoute) {
        List<Object> pkList = queryDtsPKS(entityNumber, targetRoute);
        if (!pkList.isEmpty()) {
            ORM orm = ORM.create();
            IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
            BusinessDataWriter.delete(dataSyncConfigType, pkList.toArray(new Object[pkList.size()]));
        }

        DataSyncConfigCache.get().removeCache();
    }

    /**
     * Parameter order must follow the placeholders: entity number, then businessdb, then the
     * region, then basetablebroadcast.
     */
    private static List<Object> queryDtsPKS(String entityNumber, String targetRoute) {
        String querySearchDtsSql = "SELECT FID FROM T_DTS_DATASYNCCONFIG WHERE FENTITYNUMBER=? AND FDESTINATIONTYPE=? AND FREGION=? AND FBUSINESSTYPE=?";
        // Sized for the usual single match, but the list grows if several rows share the same
        // keys.
        List<Object> pkList = new ArrayList<>(1);
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, querySearchDtsSql, new Object[]{entityNumber, "businessdb", targetRoute, "basetablebroadcast"})) {
            for (Row row : ds) {
                // Column 0 is FID, the primary key passed to BusinessDataWriter.delete.
                pkList.add(row.get(0));
            }
        }

        return pkList;
    }

    /**
     * Removes the snapshot row whose fid equals the config id; when called from reSyncDtsConfig it
     * runs inside that method's new transaction.
     */
    private static void deleteSnapshot(Object fid) {
        String sql = "delete from  t_dts_syncconfigsnapshot where fid = ?";
        DB.execute(DBRoute.basedata, sql, new Object[]{fid});
    }
}
