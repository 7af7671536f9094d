// Stand-in for the platform: sharding (XDB) settings; it is on with the setting xdb.enable=true.
package kd.bos.xdb;

import kd.bos.db.DB;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {
    public static boolean isXDBEnabled() {
        return DB.isXDBEnable();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return new ShardingConfigProvider();
    }

    /** The table manager of the route in use on this thread. */
    public static TableManager getTableManager() {
        return new TableManager(DB.currentRoute());
    }
}
