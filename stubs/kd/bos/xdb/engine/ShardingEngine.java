// Stand-in for the platform: a plain sharding engine.
package kd.bos.xdb.engine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

/**
 * The tables of the statement that have an enabled sharding config on the route in use are
 * sharded; the statement is repeated once for each sharding table (name$suffix) of the first of
 * them, with every sharded table renamed to its table of that suffix. A statement on no sharded
 * table stays as it is.
 */
public class ShardingEngine {
    public ShardingResult sharding(String sql, Object[] params) throws SQLException {
        StatementInfo info = SQLParser.parse1_stmtInfo(false, sql, params);
        String route = DB.currentRoute().getRouteKey();
        List<String> sharded = shardedTables(info, route);
        if (sharded.isEmpty()) {
            return new ShardingResult(new SQLInfo[]{info.getSQLInfo()});
        }
        String first = sharded.get(0);
        String[] shardTables = XDBConfig.getTableManager().getShardingTable(first);
        if (shardTables.length == 0) {
            throw new SQLException("No sharding table of " + first + " on route " + route);
        }
        SQLInfo[] result = new SQLInfo[shardTables.length];
        for (int i = 0; i < shardTables.length; i++) {
            String suffix = shardTables[i].substring(shardTables[i].indexOf('$'));
            String s = sql;
            for (String table : sharded) {
                s = Pattern.compile("(?i)(?<![\\w$.])" + Pattern.quote(table) + "(?![\\w$])").matcher(s)
                        .replaceAll(Matcher.quoteReplacement(table + suffix));
            }
            result[i] = new SQLInfo(s);
        }
        return new ShardingResult(result);
    }

    /** The tables of a statement sharded on this route, in the statement's order. */
    public static List<String> shardedTables(StatementInfo info, String route) {
        List<String> sharded = new ArrayList<>();
        for (TableInfo t : info.getTableInfos()) {
            ShardingConfig c = XDBConfig.getShardingConfigProvider().getConfig(t.getName());
            if (c != null && c.isEnabled() && route.equals(c.getOptions().getDbRouteKey())) {
                sharded.add(t.getName());
            }
        }
        return sharded;
    }
}
