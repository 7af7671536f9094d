/*
 * Tests the runtime-info tree list that view_runtime_info opens from the config list. start
 * launches one ZooKeeper server shared by both tests and registers two instance nodes whose JSON
 * holds ip and instanceId. It saves an enabled map-strategy config and a hash config, then creates
 * three shard tables and the entity tables for each bill. open runs the operation on a config and
 * returns the child list. rows flattens each list row to id, type, shardfields, level and exists.
 */
package kd.bos.cbs.plugin.sharding;

import static kd.bos.cbs.plugin.sharding.ShardingToolsData.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.zk.ZKFactory;

class ShardingRuntimeInfoTest {
    private static TestingServer zk;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        url = zk.getConnectString() + "/kdtest";
        CuratorFramework client = ZKFactory.getZKClient(url);
        for (String node : new String[]{"node-a", "node-b"}) {
            // The tree shows each node as "instanceId[ip]", for example "inst-node-a[node-a]".
            String json = "{\"ip\":\"" + node + "\",\"instanceId\":\"inst-" + node + "\",\"startTime\":1}";
            client.create().creatingParentsIfNeeded().forPath("/kdtest/rt-cluster/runtime/monitor/nodes/" + node,
                    json.getBytes(StandardCharsets.UTF_8));
        }
        ORM orm = ORM.create();
        // config returns the key, and the row is loaded back to set a label that config does not
        // set. The map params send regions east, west and north to shard indexes 0, 2 and 1, plus
        // a mode line.
        DynamicObject config = orm.load("bos_cbs_shard_config", new QFilter("id", "=",
                ShardingToolsData.config("test_shard_map", "region", "MapStrategy", "east=0\nwest=2\nnorth=1\nmode=fixed\n")).toArray(), null)[0];
        config.set("strategyzh_cn", "映射策略");
        orm.save(new DynamicObject[]{config});
        ShardingToolsData.config("test_shard_bill", "id", "HashModStrategy", null);
        // shardTables creates $0 to $2; ensureTables then adds the entity's own tables, which
        // node-b's rows list as t_test_shard_map and t_test_shard_map_e.
        ShardingToolsData.shardTables("basedata", "t_test_shard_bill", 3);
        ORM.ensureTables(EntityMetadataCache.getDataEntityType("test_shard_bill"));
        ShardingToolsData.shardTables("basedata", "t_test_shard_map", 3);
        ORM.ensureTables(EntityMetadataCache.getDataEntityType("test_shard_map"));
    }

    @AfterAll
    static void stop() throws Exception {
        zk.close();
    }

    /** The runtime list, opened by view_runtime_info on the config list with the bill's config selected. */
    private static ListView open(String number) {
        // Each call opens a fresh config list, runs the operation on the config found by number,
        // and returns that list's first child.
        ListView configs = (ListView) ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_config"));
        ExampleHost.operate(configs, "view_runtime_info", ORM.create().queryOne("bos_cbs_shard_config",
                new QFilter("number", "=", number).toArray()).getPkValue());
        return (ListView) configs.getChildren().get(0);
    }

    private static List<String> rows(ListView v) {
        // For example "node-b:t_test_shard_map 0 region 3 1" gives id node:table, type 0, shard
        // field region, level 3 and exists 1.
        return v.getBillList().getRows().stream().map(r -> r.get("id") + " " + r.get("type") + " " + r.get("shardfields") + " "
                + r.get("level") + " " + r.get("exists")).collect(Collectors.toList());
    }

    @Test
    void nodesFromZooKeeperListTheirTablesAndMapTablesOpenTheIndexMap() throws Exception {
        try (AutoCloseable p = props("configUrl", url, "cluster.name", "rt-cluster")) {
            ListView v = open("test_shard_map");
            List<TreeNode> nodes = v.getTreeListView().getTreeModel().getRoot().getChildren();
            // The node texts are sorted before comparing, so the order of ZooKeeper's children
            // does not matter.
            assertEquals(List.of("inst-node-a[node-a]", "inst-node-b[node-b]"), nodes.stream().map(TreeNode::getText).sorted().collect(Collectors.toList()));
            assertEquals("映射策略", v.getModel().getValue("strategyzh_cn"));
            assertEquals("test_shard_map", v.getModel().getValue("entitynumber"));
            // No tree node is selected yet, so the list starts empty.
            assertEquals(List.of(), rows(v));
            ExampleHost.treeNodeClick(v, "node-b");
            assertEquals(List.of("node-b:t_test_shard_map 0 region 3 1", "node-b:t_test_shard_map_e 1 region 0 1"), rows(v));
            // The map strategy has two operation items: viewmap, and a second viewmap that is
            // hidden and locked.
            assertEquals("[[viewmap], [viewmap(hidden)(locked)]]", v.getBillList().getOperationItems().toString());
            ExampleHost.operate(v, "viewmap", "node-b:t_test_shard_map");
            FormView map = v.getChildren().get(0);
            assertEquals("{ip=node-b, table=t_test_shard_map}", map.getFormShowParameter().getCustomParams().toString());
            // The map form gives each shard table the region whose index matches its suffix
            // (east=0, north=1, west=2); the mode line produces no row.
            assertEquals(List.of("t_test_shard_map$0=east", "t_test_shard_map$1=north", "t_test_shard_map$2=west"),
                    map.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("table_name") + "=" + r.get("mapper"))
                            .collect(Collectors.toList()));
        }
    }

    @Test
    void otherStrategiesHaveNoViewmapAndZooKeeperFailuresStopTheTree() throws Exception {
        try (AutoCloseable p = props("configUrl", url, "cluster.name", "rt-cluster")) {
            ListView v = open("test_shard_bill");
            ExampleHost.treeNodeClick(v, "node-a");
            // The hash bill also lists two rows for node-a but has no operation items, so no
            // viewmap.
            assertEquals(2, rows(v).size());
            assertEquals(List.of(), v.getBillList().getOperationItems());
            // Clicking tree node "0" clears the rows.
            ExampleHost.treeNodeClick(v, "0");
            assertEquals(List.of(), rows(v));
            // a node that joined the cluster shows once the tree is refreshed from a node
            String nodeC = "/kdtest/rt-cluster/runtime/monitor/nodes/node-c";
            // node-c joins after the tree was built; it is deleted at the end so later opens see
            // two nodes again.
            ZKFactory.getZKClient(url).create().forPath(nodeC,
                    "{\"ip\":\"node-c\",\"instanceId\":\"inst-node-c\"}".getBytes(StandardCharsets.UTF_8));
            ExampleHost.treeNodeClick(v, "node-a");
            ExampleHost.itemClick(v, "toolbarap", "refreshnode");
            assertEquals(3, v.getTreeListView().getTreeModel().getRoot().getChildren().size());
            ZKFactory.getZKClient(url).delete().forPath(nodeC);
        }
        // An unknown cluster name makes open throw RuntimeException, and a cleared configUrl makes
        // it throw IllegalArgumentException; props restores the previous values after each block.
        try (AutoCloseable p = props("configUrl", url, "cluster.name", "no-cluster")) {
            assertThrows(RuntimeException.class, () -> open("test_shard_map"));
        }
        try (AutoCloseable p = props("configUrl", null)) {
            assertThrows(IllegalArgumentException.class, () -> open("test_shard_map"));
        }
    }
}
