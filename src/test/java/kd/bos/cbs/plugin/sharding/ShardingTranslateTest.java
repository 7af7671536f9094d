/*
 * Drives the sharding SQL translate form through the example host and checks what it sends to the
 * client. One HTTP server from ShardingToolsData serves the whole class. Each test sets system
 * properties through props, which restores them when its try block closes. translate opens a fresh
 * form, sets the route and the SQL, then clicks the translate button. last reads the newest
 * argument the client proxy recorded for an action.
 */
package kd.bos.cbs.plugin.sharding;

import static kd.bos.cbs.plugin.sharding.ShardingToolsData.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.form.control.CodeEdit;
import kd.bos.mservice.mc.DbInstanceServer;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;

class ShardingTranslateTest {
    /**
     * Shared by every test here: started once before the first test and stopped after the last.
     */
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ShardingToolsData.shardedBillAndInstanceService();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private static FormView translate(String route, String sql) {
        // A new form on each call keeps the result and count of an earlier translation from
        // leaking into the next check; the route and text must be set before the toolbar click
        // triggers the translation.
        FormView v = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_translate"));
        v.getModel().setValue("dbroute", route);
        ((CodeEdit) v.getControl("codeeditap")).setText(sql);
        ExampleHost.itemClick(v, "toolbarap", "bar_translate");
        return v;
    }

    private static Object last(FormView v, String action) {
        List<Object> args = v.getClientProxy().args(action);
        // Null when the action was never sent, which the sharding-off case relies on; otherwise
        // the latest call's argument, since a form may send the same action more than once.
        return args.isEmpty() ? null : args.get(args.size() - 1);
    }

    @Test
    void splitsTheSqlOfATableShardedOnTheChosenRoute() throws Exception {
        // mc.dbinstances lists route:caption pairs, which come back to the combo as caption=route
        // items in the same order.
        try (AutoCloseable p = props("mc.server.url", DbInstanceServer.url(server), "mc.dbinstances", "sys:系统库,basedata:基础资料",
                "xdb.enable", "true")) {
            FormView v = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_translate"));
            assertEquals(List.of("[系统库=sys, 基础资料=basedata]"), v.getClientProxy().args("dbroute.setComboItems"));
            // The first listed route becomes the default.
            assertEquals("sys", v.getModel().getValue("dbroute"));
            // On basedata the bill table splits into three shards, $0 to $2, so three statements
            // come back. Each has its newline collapsed to a space and the stray " ; ;" dropped,
            // and they are joined by ";\n".
            v = translate("basedata", "select fid\nfrom t_test_shard_bill a where a.fid = 1 ; ;");
            assertEquals("3条", last(v, "count.setText"));
            assertEquals("select fid from t_test_shard_bill$0 a where a.fid = 1;\nselect fid from t_test_shard_bill$1 a where a.fid = 1;\n"
                    + "select fid from t_test_shard_bill$2 a where a.fid = 1;", v.getModel().getValue("result"));
            // On sys the table is not sharded: the single statement comes back as typed, newline
            // kept, only the trailing semicolon removed.
            v = translate("sys", "select fid\nfrom t_test_shard_bill;");
            assertEquals("1条", last(v, "count.setText"));
            assertEquals("select fid\nfrom t_test_shard_bill", v.getModel().getValue("result"));
        }
    }

    @Test
    void badSqlUnsupportedSqlAndShardingOffGiveTheirMessages() throws Exception {
        try (AutoCloseable p = props("xdb.enable", "true")) {
            assertEquals("请检查sql语句是否正确。", last(translate("basedata", "selec fid from t_test_shard_bill"), "showMessage"));
            assertEquals("请检查sql语句是否正确。", last(translate("basedata", "select (1 from t_test_shard_bill"), "showMessage"));
            // A statement with no table fails the same way and also resets the count to 0条.
            FormView v = translate("basedata", "select 1");
            assertEquals("请检查sql语句是否正确。", last(v, "showMessage"));
            assertEquals("0条", last(v, "count.setText"));
            // the entry table is sharded with the bill but has no sharding tables
            assertEquals("暂不支持该sql:delete from t_test_shard_bill_e", last(translate("basedata", "delete from t_test_shard_bill_e"), "showMessage"));
        }
        // With sharding off the check comes before any counting, so count.setText is never sent.
        try (AutoCloseable p = props("xdb.enable", "false")) {
            FormView v = translate("basedata", "select fid from t_test_shard_bill");
            assertEquals("请先开启水平分表配置。", last(v, "showMessage"));
            assertNull(last(v, "count.setText"));
        }
    }

    @Test
    void routeChoicesFollowTheAccountAndLanguage() throws Exception {
        // The account's own list, mc.dbinstances.acct-t, replaces the general one when kd.account
        // is acct-t; under en_US the items show the route names rather than the configured
        // captions.
        try (AutoCloseable p = props("mc.server.url", DbInstanceServer.url(server), "mc.dbinstances", "sys:系统库",
                "mc.dbinstances.acct-t", "sys:System,fi:Finance", "kd.account", "acct-t", "kd.lang", "en_US")) {
            assertEquals(List.of("[sys=sys, fi=fi]"), ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_translate"))
                    .getClientProxy().args("dbroute.setComboItems"));
        }
        // Without a server URL no combo items are sent and no default route is chosen.
        try (AutoCloseable p = props("mc.server.url", null)) {
            FormView v = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_translate"));
            assertEquals(List.of(), v.getClientProxy().args("dbroute.setComboItems"));
            assertNull(v.getModel().getValue("dbroute"));
        }
    }
}
