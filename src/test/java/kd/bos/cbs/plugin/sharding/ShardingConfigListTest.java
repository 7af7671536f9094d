/*
 * Tests the sharding config list bos_cbs_shard_config: its new button, the delete operation and
 * the linked rows it removes, the runtime-info and table-validate operations, and the strategy
 * label column. The helpers save configs and record their keys in created, link fast-index or task
 * rows to a config, and count or insert rows of t_xdb_sharddetail with SQL. cleanUp deletes the
 * recorded configs and clears the two system properties the tests set. A failing test therefore
 * leaves no upgraded flag or unreachable database URL behind.
 */
package kd.bos.cbs.plugin.sharding;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.instance.Instance;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.zk.ZKFactory;

/** J25: the sharding config list. */
class ShardingConfigListTest {
    static final String CFG = "bos_cbs_shard_config";
    /**
     * JUnit creates a new instance for each test by default, so each cleanUp deletes only the
     * configs its own test saved.
     */
    final List<Object> created = new ArrayList<>();
    final ORM orm = ORM.create();

    DynamicObject config(String number, String status, String strategy) {
        DynamicObject c = orm.newDynamicObject(CFG);
        c.set("number", number);
        c.set("configstatus", status);
        c.set("strategy", strategy);
        // The label is preset to "kept" so the label test can tell a stored label from one the
        // list works out itself.
        c.set("strategyzh_cn", "kept");
        orm.save(new DynamicObject[]{c});
        created.add(c.getPkValue());
        return c;
    }

    void link(String entity, DynamicObject config) {
        DynamicObject o = orm.newDynamicObject(entity);
        o.set("config", config);
        orm.save(new DynamicObject[]{o});
    }

    int count(String entity, DynamicObject config) {
        return orm.load(entity, new QFilter("config", "=", config.getPkValue()).toArray(), null).length;
    }

    static int details(String number) {
        // Returns 0 when the count query yields no row.
        return DB.query(DBRoute.basedata, "select count(*) from t_xdb_sharddetail where fentitynumber = ?", new Object[]{number},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static void detail(String number) {
        // Each detail row gets a fresh global id; the table name value is the same for every row.
        DB.execute(DBRoute.basedata, "insert into t_xdb_sharddetail (fid, fentitynumber, ftablename) values (?, ?, ?)",
                new Object[]{DB.genGlobalLongId(), number, "t_x$1"});
    }

    static ListView open() {
        return (ListView) ExampleHost.open(ExampleHost.parameter(CFG));
    }

    static Object last(List<Object> args) {
        // Returns the most recent argument; an empty list throws.
        return args.get(args.size() - 1);
    }

    @AfterEach
    void cleanUp() {
        orm.delete(orm.getDataEntityType(CFG), created.toArray());
        System.clearProperty("xdb.sharddetail.upgraded");
        System.clearProperty("db.url." + ValidateDDLUtilTest.ROUTE);
    }

    @Test
    void newOpensAddFormAndDeleteCleansUpUnlessInEffect() {
        String n = "cbs_sc_" + System.nanoTime();
        // a is in effect (status "1"); b, c and d are off. b has a fast index, a task and a
        // detail; c only a detail; d a task and a detail.
        DynamicObject on = config(n + "a", "1", "HashModStrategy"), off = config(n + "b", "0", null), old = config(n + "c", "0", null),
                off2 = config(n + "d", "0", null);
        link("bos_cbs_shard_fast_index", on);
        link("bos_cbs_shard_fast_index", off);
        link("bos_cbs_shard_task", off);
        link("bos_cbs_shard_task", off2);
        detail(n + "b");
        detail(n + "c");
        detail(n + "d");
        ListView list = open();

        ExampleHost.itemClick(list, "toolbarap", "tb_new");
        FormShowParameter add = list.getShownForms().get(0);
        assertEquals("bos_cbs_add_config", add.getFormId());
        assertEquals(ShowType.Modal, add.getOpenStyle().getShowType());

        // Deleting a and b together is refused as a whole. operate returns null, the tip names a's
        // number, and both configs and their two fast-index rows survive.
        assertNull(ExampleHost.operate(list, "delete", off.getPkValue(), on.getPkValue()));
        assertEquals("所选记录分片生效中，不允许删除：" + n + "a", last(list.getClientProxy().args("showTipNotification")));
        assertTrue(orm.exists(CFG, on.getPkValue()) && orm.exists(CFG, off.getPkValue()));
        assertEquals(2, count("bos_cbs_shard_fast_index", on) + count("bos_cbs_shard_fast_index", off));

        // With the upgraded flag on, deleting b and d also removes their fast-index, task and
        // detail rows, so the summed count is 0.
        System.setProperty("xdb.sharddetail.upgraded", "true");
        ExampleHost.operate(list, "delete", off.getPkValue(), off2.getPkValue());
        assertFalse(orm.exists(CFG, off.getPkValue()));
        assertEquals(0, count("bos_cbs_shard_fast_index", off) + count("bos_cbs_shard_task", off) + details(n + "b")
                + count("bos_cbs_shard_task", off2) + details(n + "d"));

        System.clearProperty("xdb.sharddetail.upgraded");
        // Without the flag, c's config is deleted but its detail row stays.
        ExampleHost.operate(list, "delete", old.getPkValue());
        assertFalse(orm.exists(CFG, old.getPkValue()));
        assertEquals(1, details(n + "c"), "details are only kept apart once upgraded");
    }

    @Test
    void runtimeInfoAndTableValidateNeedAnEnabledConfig() throws Exception {
        String bill = ValidateDDLUtilTest.BILL;
        // ValidateDDLUtilTest.billConfig("0") gives a disabled config; it is added to created so
        // cleanUp removes it.
        DynamicObject c = ValidateDDLUtilTest.billConfig("0");
        created.add(c.getPkValue());
        ListView list = open();

        ExampleHost.operate(list, "view_runtime_info", c.getPkValue());
        ExampleHost.operate(list, "table_validate", c.getPkValue());
        // Each operation shows one tip, in call order, and neither opens a form.
        assertEquals(List.of("分片未启用，无需查看运行时信息", "分片未启用，无需校验表结构。"), list.getClientProxy().args("showTipNotification"));
        assertTrue(list.getShownForms().isEmpty());

        c.set("configstatus", "1");
        orm.save(new DynamicObject[]{c});
        // the runtime list opens with the cluster's nodes from ZooKeeper: here a cluster with none yet
        try (TestingServer zk = new TestingServer()) {
            System.setProperty("configUrl", zk.getConnectString() + "/cbsj25");
            ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
                    .forPath("/cbsj25/" + Instance.getClusterName() + "/runtime/monitor/nodes");
            ExampleHost.operate(list, "view_runtime_info", c.getPkValue());
        } finally {
            System.clearProperty("configUrl");
        }
        // The runtime list opens as the bos_templatetreelist form bound to bos_cbs_shard_runtime,
        // carrying the bill number and a caption built from it.
        ListShowParameter runtime = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bos_cbs_shard_runtime", runtime.getBillFormId());
        assertEquals("bos_templatetreelist", runtime.getFormId());
        assertEquals(bill, runtime.getCustomParam("number"));
        assertEquals("运行时信息：" + bill, runtime.getCaption());

        // the route's database cannot be reached: the comparison fails with a message
        System.setProperty("db.url." + ValidateDDLUtilTest.ROUTE, "jdbc:cbs-unknown:none");
        ExampleHost.operate(list, "table_validate", c.getPkValue());
        assertTrue(last(list.getClientProxy().args("showErrMessage")).toString().startsWith("比较查询分片表失败"));
        // The failed comparison opens nothing more, so the runtime list opened earlier stays the
        // only shown form.
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void rowsShowTheLocalizedStrategyLabel() {
        String n = "cbs_sl_" + System.nanoTime();
        // A known strategy, an unknown one and null cover the three label cases.
        DynamicObject hash = config(n + "h", "0", "HashModStrategy"), odd = config(n + "o", "0", "NoSuchStrategy"),
                none = config(n + "n", "0", null);
        FormView list = open();
        List<String> labels = new ArrayList<>();
        // The loop runs in a fixed order, so labels line up as hash, odd, none whatever order the
        // list rows come in.
        for (DynamicObject c : new DynamicObject[]{hash, odd, none}) {
            ((ListView) list).getBillList().getRows().stream().filter(r -> c.getPkValue().equals(r.getPkValue()))
                    .forEach(r -> labels.add(r.getString("strategyzh_cn")));
        }
        // HashModStrategy gets its localized label, an unknown strategy gets an empty string, and
        // a null strategy keeps the stored "kept".
        assertEquals(List.of("哈希取模", "", "kept"), labels);
    }
}
