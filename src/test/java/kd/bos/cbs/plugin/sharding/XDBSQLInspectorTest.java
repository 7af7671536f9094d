/*
 * Exercises the XDB SQL inspector: a host form that opens inspector tabs and forwards toolbar
 * commands, and the tab form that inspects one statement on a route. The tab renders its report as
 * HTML through the txtresult.setConent action. The class shares one HTTP server from
 * ShardingToolsData. inspect sets a tab's route and SQL, clicks inspect and returns the latest
 * HTML, or null if none was sent.
 */
package kd.bos.cbs.plugin.sharding;

import static kd.bos.cbs.plugin.sharding.ShardingToolsData.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.mservice.mc.DbInstanceServer;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class XDBSQLInspectorTest {
    /**
     * Started before the first test and stopped after the last, like the translate test's server.
     */
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ShardingToolsData.shardedBillAndInstanceService();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String inspect(FormView tab, String route, String sql) {
        tab.getModel().setValue("cbroute", route);
        ((CodeEdit) tab.getControl("txtsql")).setText(sql);
        ExampleHost.itemClick(tab, "toolbarap", "btninspect");
        List<Object> html = tab.getClientProxy().args("txtresult.setConent");
        return html.isEmpty() ? null : (String) html.get(html.size() - 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void inspectsTheCurrentTabThroughTheFormServiceAndClosesTabs() throws Exception {
        try (AutoCloseable p = props("xdb.enable", "true")) {
            // The host opens with one tab. btnnewtab adds a second, captioned Inspect-2, which
            // becomes the current tab.
            FormView host = ExampleHost.open(ExampleHost.parameter("bos_cbs_xdb_inspector"));
            ExampleHost.itemClick(host, "toolbarap", "btnnewtab");
            assertEquals(2, host.getChildren().size());
            assertEquals("Inspect-2", host.getShownForms().get(1).getCaption());
            FormView second = host.getChildren().get(1);
            assertEquals(second.getPageId(), ((Tab) host.getControl("tabap")).getCurrentTab());
            second.getModel().setValue("cbroute", "basedata");
            ((CodeEdit) second.getControl("txtsql")).setText("select fid from t_test_shard_bill");
            // Inspecting from the host acts on the current tab. The report is not drawn by the
            // host but sent through sendDynamicFormAction, addressed to the tab's pageId, with a
            // txtresult.setConent action; AllSQL(3) counts the three shard statements.
            ExampleHost.itemClick(host, "toolbarap", "btnfireinspect");
            Map<String, Object> sent = (Map<String, Object>) host.getClientProxy().args("sendDynamicFormAction").get(0);
            assertEquals(second.getPageId(), sent.get("pageId"));
            Map<String, Object> action = ((List<Map<String, Object>>) sent.get("actions")).get(0);
            assertEquals("txtresult.setConent", action.get("a"));
            assertTrue(action.get("p").toString().contains("AllSQL(3)"));
            // An unrecognised item answers with a message naming its key.
            ExampleHost.itemClick(host, "toolbarap", "btnunknown");
            assertEquals(List.of("Unsupport operation: btnunknown"), host.getClientProxy().args("showMessage"));
            String first = host.getChildren().get(0).getPageId();
            // Closing both tabs at once closes their views, drops them from the session, and sends
            // a single closeWindow carrying both pageIds.
            ExampleHost.tabClose(host, "tabap", first, second.getPageId());
            assertTrue(host.getChildren().get(0).isClosed() && second.isClosed());
            assertFalse(SessionManager.getCurrent().existView(first));
            assertEquals(List.of(List.of(Map.of("pageId", first), Map.of("pageId", second.getPageId()))),
                    host.getClientProxy().args("closeWindow"));
            // With no tab left, inspecting sends nothing, so the action count stays at 1.
            ExampleHost.itemClick(host, "toolbarap", "btnfireinspect");
            assertEquals(1, host.getClientProxy().args("sendDynamicFormAction").size());
        }
    }

    @Test
    void tabListsEachRouteOnceAndRendersTheReportEscaped() throws Exception {
        try (AutoCloseable p = props("mc.server.url", DbInstanceServer.url(server), "xdb.enable", "true",
                "mc.dbinstances", "sys:系统库,basedata:基础资料,sys:系统库2")) {
            FormView tab = ExampleHost.open(ExampleHost.parameter("bos_cbs_xdb_inspector_tab"));
            assertEquals(List.of("[系统库2=sys, 基础资料=basedata]"), tab.getClientProxy().args("cbroute.setComboItems"));
            assertEquals("sys", tab.getModel().getValue("cbroute"));
            // The report escapes the statement: <> becomes &lt;&gt;, the quote becomes &#39;, &
            // becomes &amp;, and each newline becomes <br/>.
            String html = inspect(tab, "basedata", "select fid from t_test_shard_bill\nwhere fnumber <> 'a&b'");
            assertTrue(html.contains("<div class='seg1'>SQL</div><br/>select fid from t_test_shard_bill<br/>where fnumber &lt;&gt; &#39;a&amp;b&#39;<br/>"), html);
            // The metrics line names the statement type, the table and its sharding strategy with
            // the route.
            assertTrue(html.contains("<div class='seg1'>Metrics(1)</div><br/><b class='seg2h'>1. [SQLFeature] type=select, table=t_test_shard_bill, "
                    + "sharding=t_test_shard_bill(id:HashModStrategy)@basedata</b>"), html);
            assertTrue(html.contains("AllSQL(3)</div><br/><b class='seg2'>1. select fid from t_test_shard_bill$0</b>where"), html);
            // Black marks a report without warnings; with XDB off the colour is red, as checked
            // below.
            assertTrue(html.contains("color:black;"), html);
            // A statement that does not parse gives an ERROR section instead of the report.
            assertTrue(inspect(tab, "basedata", "selec fid").contains("<b class='seg1'>ERROR</b><br/>Not a select"));
            // On an unsharded route the single statement is labelled "No.1" in bold and followed
            // by the plain SQL, unlike the numbered bold shard statements.
            assertTrue(inspect(tab, "sys", "select fid from t_test_shard_bill")
                    .contains("AllSQL(1)</div><br/><b class='seg2'>No.1 </b>select fid from t_test_shard_bill<br/>"));
        }
        try (AutoCloseable p = props("xdb.enable", "false")) {
            FormView tab = ExampleHost.open(ExampleHost.parameter("bos_cbs_xdb_inspector_tab"));
            String html = inspect(tab, "basedata", "select fid from t_test_shard_bill");
            assertTrue(html.contains("----------------WARN----------------<br/>XDB was disabled!<br/>") && html.contains("color:red;"), html);
        }
    }
}
