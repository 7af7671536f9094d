// Stand-in for the platform: inspects a statement on a route: one SQLFeature measure per table it uses (its sharding config, if any) and every statement the sharding engine makes of it.
package kd.bos.xdb.xpm.metrics.inspector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class XDBInspector {
    public static XDBInspectResult inspect(String route, String sql, Object[] params) throws Exception {
        return DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(route), true, () -> {
            StatementInfo info = SQLParser.parse1_stmtInfo(false, sql, params);
            List<MetricsCollector> metrics = new ArrayList<>();
            for (TableInfo t : info.getTableInfos()) {
                ShardingConfig c = XDBConfig.getShardingConfigProvider().getConfig(t.getName());
                metrics.add(new MetricsCollector("SQLFeature").put("type", info.getKind()).put("table", t.getName())
                        .put("sharding", c == null ? "none" : c + "@" + c.getOptions().getDbRouteKey()));
            }
            List<String> all = new ArrayList<>();
            for (SQLInfo s : ShardingEngineFactory.get().sharding(sql, params).getSQLInfos()) {
                all.add(s.getSql());
            }
            return new XDBInspectResult(metrics.toArray(new MetricsCollector[0]), all);
        });
    }
}
