// Stand-in for the platform: the sharding config of an entity (a bos_cbs_shard_config row): it shards the entity's main table and the tables of its entries alike.
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigEntity {
    private final DynamicObject config;

    public ShardConfigEntity(DynamicObject config) {
        this.config = config;
    }

    public List<ShardingConfig> toShardingConfigs() {
        List<ShardingConfig> configs = new ArrayList<>();
        if (!EntityMetadataCache.exists(config.getString("number"))) {
            return configs;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(config.getString("number"));
        List<String> tables = new ArrayList<>();
        tables.add(type.getAlias());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                tables.add(((ICollectionProperty) p).getItemType().getAlias());
            }
        }
        String fields = config.getString("shardingfields");
        boolean enabled = ShardConfigStatusEnum.ENABLE.getKey().equals(config.getString("configstatus"));
        for (String table : tables) {
            configs.add(new ShardingConfig(table, fields == null ? new String[0] : fields.split(","), config.getString("strategy"),
                    config.getString("strategyparams"), enabled, type.getDBRouteKey()));
        }
        return configs;
    }
}
