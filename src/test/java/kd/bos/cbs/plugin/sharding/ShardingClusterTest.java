package kd.bos.cbs.plugin.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;

class ShardingClusterTest {
    private static final String BILL = "test_shard_bill";

    private static FormView open(String table) {
        FormShowParameter p = ExampleHost.parameter("bos_cbs_shard_cluster");
        p.setCustomParam("config", ShardingToolsData.config(BILL, "id", "HashModStrategy", null));
        p.setCustomParam("tableName", table);
        p.setCustomParam("entityNumber", BILL);
        return ExampleHost.open(p);
    }

    private static List<String> rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("instance") + ":" + r.getString("instance_status")).collect(Collectors.toList());
    }

    @AfterEach
    void noCluster() {
        DBTableRWNotifier.setClusterInstances(List.of());
    }

    @Test
    void unconfirmedInstancesComeFirstInRed() {
        DBTableRWNotifier.setClusterInstances(List.of("node-a", "node-b", "node-c"));
        DBTableRWNotifier.confirm("node-b", BILL, "t_test_shard_bill", "1");
        DBTableRWNotifier.confirm("node-a", BILL, "t_test_shard_bill", "0");
        DBTableRWNotifier.confirm("node-c", BILL, "t_other", "1");
        FormView v = open("t_test_shard_bill");
        assertEquals(List.of("node-a:error", "node-c:error", "node-b:normal"), rows(v));
        assertEquals(List.of("[instance_status@0:#ff0000, instance_status@1:#ff0000]"), v.getClientProxy().args("entryentity.setCellStyle"));
    }

    @Test
    void allConfirmedListsNothing() {
        DBTableRWNotifier.setClusterInstances(List.of("node-x", "node-y"));
        DBTableRWNotifier.confirm("node-x", BILL, "t_test_shard_bill_e", "1");
        DBTableRWNotifier.confirm("node-y", BILL, "t_test_shard_bill_e", "1");
        FormView v = open("t_test_shard_bill_e");
        assertEquals(List.of(), rows(v));
        assertEquals(List.of(), v.getClientProxy().args("entryentity.setCellStyle"));
    }
}
