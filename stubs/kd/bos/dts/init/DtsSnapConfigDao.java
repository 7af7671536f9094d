// Stand-in for the platform: the snapshots of sync configs (table t_dts_syncconfigsnapshot).
package kd.bos.dts.init;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public enum DtsSnapConfigDao {
    instance;

    /** The entity numbers that have a snapshot. */
    public Set<String> getEntityNumberSet() {
        return DB.query(DBRoute.basedata, "select distinct fentitynumber from t_dts_syncconfigsnapshot", rs -> {
            Set<String> numbers = new TreeSet<>();
            while (rs.next()) {
                numbers.add(rs.getString(1));
            }
            return numbers;
        });
    }
}
