package kd.bos.cbs.plugin.archive.common.util;

import java.sql.SQLException;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Questions about the archive set-up of a bill.
 */
public class ArchiveBillConfigUtils {

    /**
     * Whether the bill already has its archive index table: the table of archived primary keys,
     * named after the bill's main table with the suffix "_apk", in the bill's database.
     */
    public static boolean existsApkTable(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.getAlias() == null) {
            return false;
        }
        try {
            return TableManager.get().existTable(DBRoute.of(type.getDBRouteKey()), type.getAlias() + "_apk");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
