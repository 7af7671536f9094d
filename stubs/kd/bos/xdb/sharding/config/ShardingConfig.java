// Stand-in for the platform: how one table is sharded: its fields, strategy and parameters.
package kd.bos.xdb.sharding.config;

public class ShardingConfig {
    private final String table;
    private final String[] shardingFields;
    private final String strategy;
    private final String strategyParams;
    private final boolean enabled;
    private final Options options;

    public ShardingConfig(String table, String[] shardingFields, String strategy, String strategyParams, boolean enabled, String dbRouteKey) {
        this.table = table;
        this.shardingFields = shardingFields;
        this.strategy = strategy;
        this.strategyParams = strategyParams;
        this.enabled = enabled;
        this.options = new Options(dbRouteKey);
    }

    public String getTable() {
        return table;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getStrategyParams() {
        return strategyParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return table + "(" + String.join(",", shardingFields) + ":" + strategy + (enabled ? "" : ", disabled") + ")";
    }

    public static class Options {
        private final String dbRouteKey;

        Options(String dbRouteKey) {
            this.dbRouteKey = dbRouteKey;
        }

        public String getDbRouteKey() {
            return dbRouteKey;
        }
    }
}
