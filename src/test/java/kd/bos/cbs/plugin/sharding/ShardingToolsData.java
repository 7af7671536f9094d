/*
 * Static helpers shared by the sharding tests: save a config row once per entity number, create
 * numbered shard tables, start the DB-instance service, and set system properties for a while.
 * config looks up by number first, and shardTables uses create if not exists, so tests and
 * BeforeAll methods can call them repeatedly.
 */
package kd.bos.cbs.plugin.sharding;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.mc.DbInstanceServer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Rows, tables and settings the sharding-tools tests share. */
final class ShardingToolsData {
    private ShardingToolsData() {
    }

    /** The enabled sharding config of an entity (rwmark "1"), saved once. */
    static long config(String number, String fields, String strategy, String params) {
        ORM orm = ORM.create();
        // An existing row is returned unchanged even if fields, strategy or params differ, so the
        // first call for a number decides them.
        DynamicObject row = orm.queryOne("bos_cbs_shard_config", new QFilter("number", "=", number).toArray());
        if (row == null) {
            row = orm.newDynamicObject("bos_cbs_shard_config");
            row.set("number", number);
            row.set("shardingfields", fields);
            row.set("strategy", strategy);
            row.set("strategyparams", params);
            row.set("configstatus", "1");
            row.set("rwmark", "1");
            orm.save(new DynamicObject[]{row});
        }
        // The key is cast to Long, so the entity's primary key must be a long.
        return (Long) row.getPkValue();
    }

    /** The DB-instance service, started, with test_shard_bill sharded by id into three tables. */
    static HttpServer shardedBillAndInstanceService() throws IOException {
        config("test_shard_bill", "id", "HashModStrategy", null);
        shardTables("basedata", "t_test_shard_bill", 3);
        return DbInstanceServer.start(0);
    }

    /** The sharding tables table$0 .. table$(n-1) on the route. */
    static void shardTables(String route, String table, int n) {
        for (int i = 0; i < n; i++) {
            // For table t_test_shard_bill and n 3 this creates t_test_shard_bill$0, $1 and $2 with
            // a single fid column.
            DB.execute(DBRoute.of(route), "create table if not exists " + table + "$" + i + " (fid bigint)");
        }
    }

    /** Sets system properties (null clears) until closed. */
    static AutoCloseable props(String... keyValues) {
        Map<String, String> old = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // The old value (null if unset) is saved before overwriting, so closing restores it or
            // clears the property. A key given twice records the first new value as its old one.
            old.put(keyValues[i], System.getProperty(keyValues[i]));
            set(keyValues[i], keyValues[i + 1]);
        }
        // Closing sets each saved value back through set, where null clears the key; an odd
        // argument count throws before anything is returned.
        return () -> old.forEach(ShardingToolsData::set);
    }

    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
