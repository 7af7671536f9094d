// Stand-in for the platform: loads the sharding configs of an entity from the repository.
package kd.bos.xdb.repository.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigLoaderImpl implements ShardConfigLoader {
    public Set<ShardingConfig> load(String entityNumber) {
        ShardConfigEntity entity = ShardConfigRepository.get().loadConfig(entityNumber);
        return entity == null ? new LinkedHashSet<>() : new LinkedHashSet<>(entity.toShardingConfigs());
    }
}
