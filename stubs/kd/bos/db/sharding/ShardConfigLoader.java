// Stand-in for the platform: loads the sharding configs of an entity.
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardConfigLoader {
    Set<ShardingConfig> load(String entityNumber);
}
