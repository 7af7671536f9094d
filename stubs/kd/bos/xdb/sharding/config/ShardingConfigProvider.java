// Stand-in for the platform: finds the sharding config of a table.
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardingConfigProvider {
    public ShardingConfig getConfig(String table) {
        for (ShardConfigEntity entity : ShardConfigRepository.get().loadAll()) {
            for (ShardingConfig config : entity.toShardingConfigs()) {
                if (table.equalsIgnoreCase(config.getTable())) {
                    return config;
                }
            }
        }
        return null;
    }
}
