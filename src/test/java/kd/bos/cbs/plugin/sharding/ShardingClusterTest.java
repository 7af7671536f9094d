/*
 * Tests the cluster form bos_cbs_shard_cluster against an in-process ZooKeeper TestingServer.
 * start registers three instance nodes under the runtime monitor path. mark writes an instance's
 * read/write mark for a table under tablerw/<bill>/<table>/<instance>. open points the form at the
 * server through configUrl and cluster.name only while the form opens. One server serves both
 * tests and closes after all of them, so marks written by one test stay visible to the other; the
 * tests use different table names so they do not collide.
 */
package kd.bos.cbs.plugin.sharding;

import static kd.bos.cbs.plugin.sharding.ShardingToolsData.props;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.zk.ZKFactory;

/** J20: the cluster's instances and the read/write marks they confirmed, as ZooKeeper nodes. */
class ShardingClusterTest {
    private static final String BILL = "test_shard_bill";
    private static final String RUNTIME = "/kdrw/rw-cluster/runtime/";
    private static TestingServer zk;
    private static CuratorFramework client;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        client = ZKFactory.getZKClient(zk.getConnectString() + "/kdrw");
        // Nodes are created in the order c, a, b; the expected row order below follows mark status
        // and then node name, not creation order.
        for (String node : new String[]{"node-c", "node-a", "node-b"}) {
            client.create().creatingParentsIfNeeded().forPath(RUNTIME + "monitor/nodes/" + node);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        zk.close();
    }

    private static void mark(String instance, String table, String rwmark) throws Exception {
        // orSetData lets a repeated mark for the same instance and table overwrite the earlier
        // value instead of failing.
        client.create().orSetData().creatingParentsIfNeeded().forPath(RUNTIME + "tablerw/" + BILL + "/" + table + "/" + instance,
                rwmark.getBytes(StandardCharsets.UTF_8));
    }

    private static FormView open(String table) throws Exception {
        FormShowParameter p = ExampleHost.parameter("bos_cbs_shard_cluster");
        p.setCustomParam("config", ShardingToolsData.config(BILL, "id", "HashModStrategy", null));
        p.setCustomParam("tableName", table);
        p.setCustomParam("entityNumber", BILL);
        // props restores the previous property values when the try closes, so only this open reads
        // the test settings.
        try (AutoCloseable s = props("configUrl", zk.getConnectString() + "/kdrw", "cluster.name", "rw-cluster")) {
            return ExampleHost.open(p);
        }
    }

    private static List<String> rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("instance") + ":" + r.getString("instance_status")).collect(Collectors.toList());
    }

    @Test
    void unconfirmedInstancesComeFirstInRed() throws Exception {
        // node-b confirms the table with "1", node-a holds "0", and node-c marks only another
        // table. So a and c count as unconfirmed and come first as error, and b comes last as
        // normal. Only rows 0 and 1 get the red cell style.
        mark("node-b", "t_test_shard_bill", "1");
        mark("node-a", "t_test_shard_bill", "0");
        mark("node-c", "t_other", "1");
        FormView v = open("t_test_shard_bill");
        assertEquals(List.of("node-a:error", "node-c:error", "node-b:normal"), rows(v));
        assertEquals(List.of("[instance_status@0:#ff0000, instance_status@1:#ff0000]"), v.getClientProxy().args("entryentity.setCellStyle"));
    }

    @Test
    void allConfirmedListsNothing() throws Exception {
        // Every instance confirms the _e table, so no row is listed and no cell style is set.
        for (String node : new String[]{"node-a", "node-b", "node-c"}) {
            mark(node, "t_test_shard_bill_e", "1");
        }
        FormView v = open("t_test_shard_bill_e");
        assertEquals(List.of(), rows(v));
        assertEquals(List.of(), v.getClientProxy().args("entryentity.setCellStyle"));
    }
}
