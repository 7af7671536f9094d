package kd.bos.cbs.plugin.statistics.common.util;

import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Helpers of the sharding (XDB) statistics.
 */
public class XDBStatisticsHelper {

    /**
     * The type of a sharded table: "0" for the main table of a sharded entity, which holds the
     * sharding fields and the map index, "1" for a table sharded along with it (an entry table).
     */
    public static String getTypeFromConfig(ShardingConfig config) {
        for (ShardConfigEntity entity : ShardConfigRepository.get().loadAll()) {
            List<ShardingConfig> configs = entity.toShardingConfigs();
            if (!configs.isEmpty() && configs.get(0).getTable().equalsIgnoreCase(config.getTable())) {
                return "0";
            }
        }
        return "1";
    }
}
