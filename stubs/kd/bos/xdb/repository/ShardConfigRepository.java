// Stand-in for the platform: reads sharding configs from the bos_cbs_shard_config rows.
package kd.bos.xdb.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.entity.ShardConfigEntity;

public class ShardConfigRepository {
    private static final ShardConfigRepository INSTANCE = new ShardConfigRepository();

    public static ShardConfigRepository get() {
        return INSTANCE;
    }

    /** The config of an entity, or null when it has none. */
    public ShardConfigEntity loadConfig(String entityNumber) {
        DynamicObject row = ORM.create().queryOne("bos_cbs_shard_config", new QFilter("number", "=", entityNumber).toArray());
        return row == null ? null : new ShardConfigEntity(row);
    }

    public List<ShardConfigEntity> loadAll() {
        List<ShardConfigEntity> all = new ArrayList<>();
        for (DynamicObject row : ORM.create().load("bos_cbs_shard_config", null, null)) {
            all.add(new ShardConfigEntity(row));
        }
        return all;
    }
}
