// Stand-in for the platform: the shard details (the sharding tables of an entity), rows of the host table t_xdb_sharddetail.
package kd.bos.xdb.repository;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ShardDetailRepository {
    private static final ShardDetailRepository INSTANCE = new ShardDetailRepository();

    public static ShardDetailRepository get() {
        return INSTANCE;
    }

    public void deleteDetail(String entityNumber) {
        DB.execute(DBRoute.basedata, "delete from t_xdb_sharddetail where fentitynumber = ?", new Object[]{entityNumber});
    }
}
