package kd.bos.cbs.plugin.archive.common.util;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Questions about archive databases, answered from the archived-bill ledger (bos_cbs_archi_entity).
 */
public class ArchiveDatabaseUtils {

    /**
     * Whether any bill has rows archived into the database of this archive route.
     */
    public static boolean hasArchiveData(String archiveRoute) {
        if (archiveRoute == null || archiveRoute.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("archiveroute", "=", archiveRoute).and(new QFilter("archivecount", ">", 0));
        return ORM.create().queryOne("bos_cbs_archi_entity", filter.toArray()) != null;
    }
}
