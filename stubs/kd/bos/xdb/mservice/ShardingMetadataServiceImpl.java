// Stand-in for the platform: the sharding metadata service of a node, answering from this process's sharding state: the sharding configs and the real tables of their routes.
package kd.bos.xdb.mservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

public class ShardingMetadataServiceImpl {
    /** The runtime state of each table that has a sharding config; other tables are left out. */
    public List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(List<String> tables) throws SQLException {
        List<ShardRuntimeConfigEntity> result = new ArrayList<>();
        for (String table : tables) {
            ShardingConfig c = XDBConfig.getShardingConfigProvider().getConfig(table);
            if (c != null) {
                DBRoute route = DBRoute.of(c.getOptions().getDbRouteKey());
                int level = new TableManager(route).getShardingTable(table).length;
                result.add(new ShardRuntimeConfigEntity(table, String.join(",", c.getShardingFields()), level, exists(route, table)));
            }
        }
        return result;
    }

    /** The map index of a MapStrategy table: each mapper key of the strategy parameters (lines
     * "key=shard") with the number of its sharding table. */
    public ConcurrentMap<String, Long> getShardingMapTables(String table) {
        ShardingConfig c = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (c == null || !"MapStrategy".equals(c.getStrategy())) {
            throw new IllegalArgumentException(table + " is not sharded by MapStrategy");
        }
        ConcurrentMap<String, Long> map = new ConcurrentHashMap<>();
        for (String line : String.valueOf(c.getStrategyParams()).split("\\r?\\n")) {
            String[] kv = line.split("=", 2);
            if (kv.length == 2 && kv[1].trim().matches("\\d+")) {
                map.put(kv[0].trim(), Long.valueOf(kv[1].trim()));
            }
        }
        return map;
    }

    private static boolean exists(DBRoute route, String table) throws SQLException {
        Connection conn = DB.connection(route);
        synchronized (conn) {
            try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), null, new String[]{"TABLE"})) {
                while (rs.next()) {
                    if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
