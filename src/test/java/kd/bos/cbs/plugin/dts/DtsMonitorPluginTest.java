/*
 * Opens the dts_monitor form through ExampleHost and checks each tab against data written straight
 * to T_DTS_DATASYNCCONFIG, the DtsStatusQuery store and a RabbitMQ management API. These tables
 * are shared with other tests, so each test names its entities with entity() and finds grid rows
 * by field value with row and get rather than by position. Checker outages set through
 * DestinationCheckerFactory, the mq system properties and the dts.enable account flag hold for one
 * test only and are reset in finally blocks.
 */
package kd.bos.cbs.plugin.dts;

import static kd.bos.mvc.ExampleHost.hyperLink;
import static kd.bos.mvc.ExampleHost.itemClick;
import static kd.bos.mvc.ExampleHost.selectRows;
import static kd.bos.mvc.ExampleHost.setValue;
import static kd.bos.mvc.ExampleHost.tabSelect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.id.ID;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

class DtsMonitorPluginTest {
    /**
     * Entry keys of the form's grids for the check list, repair list, address status, sync status
     * and sync log.
     */
    static final String CHECKS = "entryentity_check_list";
    static final String REPAIRS = "entryentity_repair_list";
    static final String ADDRS = "entryentity_addr_status";
    static final String STATUSES = "entryentity_status_list";
    static final String LOGS = "entryentity_log_list";
    static FormView open() {
        return ExampleHost.open(ExampleHost.parameter("dts_monitor"));
    }

    static String entity() {
        return "dts_" + ID.genStringId();
    }

    /** A config row saved as the platform's config form does. */
    static void config(String entity, String dest, String region, boolean enable) {
        // Inserts with business type bt, mapping rule "rule" and enable stored as "1" or "0", then
        // clears DataSyncConfigCache so the next form open reads the new row.
        DB.execute(DBRoute.basedata, "insert into T_DTS_DATASYNCCONFIG (fid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fenable,"
                + " fmappingrule) values (?, ?, 'bt', ?, ?, ?, 'rule')", new Object[]{ID.genLongId(), entity, dest, region, enable ? "1" : "0"});
        DataSyncConfigCache.get().removeCache();
    }

    static Map<String, String> record(String entity, String type, String time) {
        // Copied into a HashMap because Map.of is immutable and tests put further keys such as
        // dts_status into it; each record has destination fulltext and region r1 unless a test
        // changes them.
        return new HashMap<>(Map.of("entity_number", entity, "businesstype", type, "destination_type", "fulltext", "region", "r1", "dts_timestap", time));
    }

    static int row(FormView v, String entry, String field, String value) {
        // Index of the first row whose field equals value, or -1; calling equals on value
        // tolerates a null field.
        DynamicObjectCollection rows = v.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.get(i).get(field))) {
                return i;
            }
        }
        return -1;
    }

    static DynamicObject get(FormView v, String entry, String field, String value) {
        return v.getModel().getEntryEntity(entry).get(row(v, entry, field, value));
    }

    static List<Object> tips(FormView v) {
        return v.getClientProxy().args("showTipNotification");
    }

    static boolean hasItem(FormView v, String combo, String value) {
        // True if the combo has an item whose value equals the given text.
        return ((ComboEdit) v.getControl(combo)).getComboItems().stream().anyMatch(item -> value.equals(item.getValue()));
    }

    @Test
    void addressStatusListsEveryConfigWithItsDestinationAvailability() {
        String down = entity();
        // The region is saved as ",es9," but must be listed as es9.
        config(down, "fulltext", ",es9,", true);
        // The second row uses the entity number data_sync_config and a region built from down, so
        // it is found by region instead.
        config("data_sync_config", "businessdb", "db" + down, false);
        config(down + "k", "kafka", "k1", true); // a kind the enum does not map
        // Makes the fulltext checker report es9 unavailable with this reason until it is reset
        // with null in finally.
        DestinationCheckerFactory.setDown("fulltext", "es9", "connect timed out");
        try {
            FormView v = open();
            DynamicObject a = get(v, ADDRS, "entitynumber", down);
            assertEquals(List.of("es9", "异常", "connect timed out", "是", "Full-text search", "rule"), List.of(a.get("regions"),
                    a.get("regionstatus"), a.get("regionstatusdesc"), a.get("enable"), a.get("destinationtype_name"), a.get("mappingrule")));
            DynamicObject b = get(v, ADDRS, "regions", "db" + down);
            assertEquals(List.of("正常", "否", "Data sync config"), List.of(b.get("regionstatus"), b.get("enable"), b.get("entityname")));
            assertEquals("", get(v, ADDRS, "entitynumber", down + "k").get("destinationtype_name"));
            // Every config row in the table, from any test, appears in the address grid, so the
            // grid count equals the table count.
            int all = DB.query(DBRoute.basedata, "select count(*) from T_DTS_DATASYNCCONFIG", rs -> rs.next() ? rs.getInt(1) : -1);
            assertEquals(all, v.getModel().getEntryRowCount(ADDRS));
        } finally {
            DestinationCheckerFactory.setDown("fulltext", "es9", null);
        }
    }

    @Test
    void statusListShowsRecordedStatusesAndItsLinksOpenTheDetailForms() {
        String e = entity();
        // Three statuses: a running one with a parseable UTC time, one whose time is "yesterday",
        // and one with destination kafka.
        Map<String, Object> status = new HashMap<>(record(e, "bt", "2024-03-01T08:00:00Z"));
        status.put("dts_status", "running");
        DtsStatusQuery.get().recordStatus(status);
        DtsStatusQuery.get().recordStatus(new HashMap<>(record(e + "x", "bt", "yesterday")));
        status = new HashMap<>(record(e + "k", "bt", "2024-03-01T08:00:00Z"));
        status.put("destination_type", "kafka"); // a kind the enum does not map
        DtsStatusQuery.get().recordStatus(status);
        FormView v = open();
        tabSelect(v, "tabap", "tab_status_list");
        DynamicObject r = get(v, STATUSES, "entity_number", e);
        assertEquals("运行中", r.get("dts_status_description"));
        assertEquals("Full-text search", r.get("destination_type_name"));
        // The time is shown in local time to the second; the pattern also accepts the previous
        // month, since in a zone west of UTC the instant falls before the month boundary.
        assertTrue(r.getString("dts_timestap").matches("2024-0[23]-\\d\\d \\d\\d:\\d\\d:00"), r.getString("dts_timestap"));
        // The status whose time does not parse is left out of the grid.
        assertEquals(-1, row(v, STATUSES, "entity_number", e + "x"));
        assertEquals("", get(v, STATUSES, "entity_number", e + "k").get("destination_type_name"));

        int i = row(v, STATUSES, "entity_number", e);
        // The entity link opens dts_status_detail and the TPS link dts_tps_detail, in that order;
        // the TPS form receives the row's four keys as custom params.
        hyperLink(v, STATUSES, "entity_number", i);
        hyperLink(v, STATUSES, "dts_tps", i);
        List<FormShowParameter> shown = v.getShownForms();
        assertEquals("dts_status_detail", shown.get(0).getFormId());
        assertEquals("dts_tps_detail", shown.get(1).getFormId());
        assertEquals(Map.of("entity_number", e, "destination_type", "fulltext", "region", "r1", "business_type", "bt"), shown.get(1).getCustomParams());
    }

    static String mqServer(String type, String vhost, int webPort) {
        // Newline-separated mq.server text with type, broker host on port 5672, credentials, vhost
        // and management web port.
        return "type=" + type + "\nhost=" + RabbitBroker.HOST + ":5672\nuser=" + RabbitBroker.USER + "\npassword=" + RabbitBroker.USER
                + "\nvhost=" + vhost + "\nwebport=" + webPort + "\n";
    }

    @Test
    void mqTabShowsConsumersAndCountsOfEachDtsQueueFromRabbitMq() throws Exception {
        String vhost = "/dts_test_" + ID.genStringId(); // a slash, as in the default vhost /, and reserved characters
        String queue = "sync #" + ID.genStringId();
        String real = "dts." + queue;
        // The vhost's slash becomes %2F and the queue's space and # become %20 and %23, so each is
        // a single path segment of the management API; the real queue name carries the dts. prefix
        // that the grid also shows for configured names.
        String at = vhost.replace("/", "%2F");
        String path = at + "/" + real.replace(" ", "%20").replace("#", "%23");
        // Creates the vhost, grants the test user full rights on it, creates the queue and
        // publishes three messages to it through the default exchange.
        RabbitBroker.api("PUT", "/api/vhosts/" + at, "{}");
        RabbitBroker.api("PUT", "/api/permissions/" + at + "/" + RabbitBroker.USER, "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
        RabbitBroker.api("PUT", "/api/queues/" + path, "{\"durable\":false}");
        for (int i = 0; i < 3; i++) {
            RabbitBroker.api("POST", "/api/exchanges/" + at + "/amq.default/publish",
                    "{\"properties\":{},\"routing_key\":\"" + real + "\",\"payload\":\"m\",\"payload_encoding\":\"string\"}");
        }
        // Points the form at this vhost and has it watch the queue plus one that is never created.
        System.setProperty("mq.server", mqServer("rabbitmq", vhost, RabbitBroker.WEB_PORT));
        System.setProperty("dts.mq.queues", queue + ",absent_" + queue);
        try (com.rabbitmq.client.Connection consumer = RabbitBroker.consume(vhost, real, "ctag1")) {
                JSONObject stats = new JSONObject();
            // Polls the management API every 500 ms, at most 60 times, until it shows 2 ready, 1
            // unacknowledged and consumer ctag1, so the form reads settled counts; stats start
            // empty, so at least one poll always runs.
            for (int i = 0; i < 60 && !(stats.getIntValue("messages_ready") == 2 && stats.getIntValue("messages_unacknowledged") == 1
                    && String.valueOf(stats.get("consumer_details")).contains("ctag1")); i++) {
                Thread.sleep(500);
                stats = JSONObject.parseObject(RabbitBroker.api("GET", "/api/queues/" + path, null));
            }
            FormView v = open();
            tabSelect(v, "tabap", "tab_mq_list");
            DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity_mq_list");
            assertEquals(2, rows.size());
            DynamicObject q = rows.get(0);
            // Consumer text is the local address and port of RabbitBroker.socket, then "@" and the
            // consumer tag.
            String consumerText = RabbitBroker.socket.getLocalAddress().getHostAddress() + ":" + RabbitBroker.socket.getLocalPort() + "@ctag1";
            assertEquals(List.of(real, vhost, consumerText, 3, 2, 1), List.of(q.get("queuename"), q.get("vhost"), q.get("consumer"),
                    q.get("total"), q.get("ready"), q.get("unacknowledged")));
            q = rows.get(1);
            // A queue the broker does not have is still listed, with the no-consumer text and a
            // total of 0.
            assertEquals(List.of("dts.absent_" + queue, "无", 0), List.of(q.get("queuename"), q.get("consumer"), q.get("total")));
        } finally {
            System.clearProperty("mq.server");
            System.clearProperty("dts.mq.queues");
            // Deleting the vhost removes its queue as well.
            RabbitBroker.api("DELETE", "/api/vhosts/" + at, null);
        }
    }

    @Test
    void mqTabTipsForRocketMqAndFailsWhenTheManagementApiIsUnreachable() throws Exception {
        System.setProperty("dts.mq.queues", "sync_a");
        try {
            // For rocketmq the tab shows only a not-supported tip and leaves the grid empty.
            System.setProperty("mq.server", mqServer("rocketmq", "v", RabbitBroker.WEB_PORT));
            FormView v = open();
            tabSelect(v, "tabap", "tab_mq_list");
            assertEquals(List.of("暂不支持RocketMQ"), tips(v));
            assertEquals(0, v.getModel().getEntryRowCount("entryentity_mq_list"));

            int closedPort;
            // Binding port 0 takes a free port and closing the socket leaves nothing listening
            // there, so the management call fails and the tab selection throws a KDException.
            try (ServerSocket free = new ServerSocket(0)) {
                closedPort = free.getLocalPort();
            }
            System.setProperty("mq.server", mqServer("rabbitmq", "v", closedPort));
            KDException e = assertThrows(KDException.class, () -> tabSelect(v, "tabap", "tab_mq_list"));
            assertTrue(e.getMessage().startsWith("RabbitMQ configuration error"), e.getMessage());
        } finally {
            System.clearProperty("mq.server");
            System.clearProperty("dts.mq.queues");
        }
    }

    @Test
    void exceptionListFiltersByEntityTypeAndDatesInBatchesUpToTheCap() {
        String a = entity();
        String b = entity();
        // 250 exceptions go to a and 350 to b, all of type t1 with the same timestamp.
        for (int i = 0; i < 600; i++) {
            DtsStatusQuery.get().recordException(record(i < 250 ? a : b, "t1", "2024-06-01T00:00:00Z"));
        }
        // Of the three extra records for a, the older one is outside the date range and the t2 one
        // outside the type, so only the kafka one joins, giving 251 rows with the kafka row last
        // and its destination name empty.
        DtsStatusQuery.get().recordException(record(a, "t1", "2023-06-01T00:00:00Z"));
        DtsStatusQuery.get().recordException(record(a, "t2", "2024-06-01T00:00:00Z"));
        Map<String, String> unknown = record(a, "t1", "2024-06-01T00:00:00Z");
        unknown.put("destination_type", "kafka");
        DtsStatusQuery.get().recordException(unknown);
        // A snapshot row for a and the t1 registration are added before the form opens; the combos
        // are then checked to list a and t1.
        DB.execute(DBRoute.basedata, "insert into t_dts_syncconfigsnapshot (fid, fentitynumber) values (?, ?)", new Object[]{ID.genLongId(), a});
        DtsBusinessTypeFactory.register("t1", "Type 1");
        FormView v = open();
        setValue(v, "combofield_exc", a, -1);
        setValue(v, "combofield_exc_type", "t1", -1);
        setValue(v, "exc_data_range_startdate", new Date(1704067200000L), -1);
        setValue(v, "exc_data_range_enddate", new Date(1735603200000L), -1);
        itemClick(v, "toolbarap_exc_info", "search_exc_info");
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity_exc_list");
        assertEquals(List.of(251, 251), List.of(rows.size(), rows.getRowCount()));
        assertEquals(List.of("Full-text search", ""), List.of(rows.get(0).get("exc_destination_type"), rows.get(250).get("exc_destination_type")));
        assertTrue(hasItem(v, "combofield_exc", a) && hasItem(v, "combofield_exc_type", "t1"));

        setValue(v, "combofield_exc", b, -1);
        itemClick(v, "toolbarap_exc_info", "reflush_exc_info");
        // For b, 350 records match but the grid stops at 300 rows.
        assertEquals(List.of(300, 300), List.of(rows.size(), rows.getRowCount()));
    }

    @Test
    void checkFillsTheRepairListAndRepairNeedsDtsOn() {
        String ok = entity();
        String lagging = entity();
        String gone = entity();
        String off = entity();
        // ok, lagging and gone get enabled configs on es1 and off a disabled one, which the check
        // grid leaves out.
        for (String e : new String[]{ok, lagging, gone}) {
            config(e, "fulltext", "es1", true);
        }
        config(off, "fulltext", "es1", false);
        // Two exception records on es1 give lagging two unsynced changes.
        Map<String, String> change = record(lagging, "bt", "2024-06-01T00:00:00Z");
        change.put("region", "es1");
        DtsStatusQuery.get().recordException(change);
        DtsStatusQuery.get().recordException(change);
        FormView v = open();
        tabSelect(v, "tabap", "tab_check_repair");
        DynamicObjectCollection checks = v.getModel().getEntryEntity(CHECKS);
        assertEquals(-1, row(v, CHECKS, "check_entity_number", off));
        int iOk = row(v, CHECKS, "check_entity_number", ok), iLag = row(v, CHECKS, "check_entity_number", lagging);
        int iGone = row(v, CHECKS, "check_entity_number", gone);

        // With no row selected the check is refused with a tip, and with six rows selected it is
        // refused with the five-row limit.
        itemClick(v, "toolbarap_check", "check_config");
        selectRows(v, CHECKS, 0, 1, 2, 3, 4, 5);
        itemClick(v, "toolbarap_check", "check_config");
        assertEquals(List.of("请选择一条记录。", "最多只能选择5条记录。"), tips(v));

        // gone's config is deleted after the grid was filled and the cache cleared, so the check
        // finds it missing.
        DB.execute(DBRoute.basedata, "delete from T_DTS_DATASYNCCONFIG where fentitynumber = ?", new Object[]{gone});
        DataSyncConfigCache.get().removeCache();
        selectRows(v, CHECKS, iOk, iLag, iGone);
        itemClick(v, "toolbarap_check", "check_config");
        // ok passes with "1", lagging and gone fail with "0"; each failure adds a repair row,
        // lagging's with its count of two changes.
        assertEquals(List.of("1", "0", "0"), List.of(checks.get(iOk).get("check_result"), checks.get(iLag).get("check_result"),
                checks.get(iGone).get("check_result")));
        DynamicObject lagRepair = get(v, REPAIRS, "repair_entity_number", lagging);
        assertEquals("2 change(s) not synced.", lagRepair.get("repair_result"));
        assertTrue(get(v, REPAIRS, "repair_entity_number", gone).getString("repair_result").contains("does not exist"));
        assertEquals(2, v.getModel().getEntryRowCount(REPAIRS));

        // Repair needs the system property dts.enable followed by the account id set to true;
        // without it the repair ends in an error notification.
        String flag = "dts.enable." + RequestContext.get().getAccountId();
        selectRows(v, REPAIRS, row(v, REPAIRS, "repair_entity_number", lagging));
        itemClick(v, "toolbarap_repair", "repair_config");
        assertEquals(List.of("数据同步未启用,修复失败。"), v.getClientProxy().args("showErrorNotification"));
        System.setProperty(flag, "true");
        try {
            itemClick(v, "toolbarap_repair", "repair_config");
            assertEquals("修复成功。", lagRepair.get("repair_result"));
            // Re-checking only lagging after its repair passes and leaves the repair grid empty,
            // so gone's row from the earlier check is dropped too: a check rebuilds the repair
            // grid from the rows it checks.
            selectRows(v, CHECKS, iLag);
            itemClick(v, "toolbarap_check", "check_config");
            assertEquals("1", checks.get(iLag).get("check_result"));
            assertEquals(0, v.getModel().getEntryRowCount(REPAIRS));

            // With es1 reported down, ok now fails its check; repairing that row puts the
            // checker's reason into repair_result, and flush_config empties the repair grid.
            DestinationCheckerFactory.setDown("fulltext", "es1", "refused");
            selectRows(v, CHECKS, iOk);
            itemClick(v, "toolbarap_check", "check_config");
            selectRows(v, REPAIRS, 0);
            itemClick(v, "toolbarap_repair", "repair_config");
            assertEquals("修复失败：Destination unavailable: refused", v.getModel().getValue("repair_result", 0));
            itemClick(v, "toolbarap_repair", "flush_config");
            assertEquals(0, v.getModel().getEntryRowCount(REPAIRS));
        } finally {
            // Both switches are reset even when an assertion fails.
            System.clearProperty(flag);
            DestinationCheckerFactory.setDown("fulltext", "es1", null);
        }
    }

    @Test
    void syncLogNeedsAFilterAndShowsTheRecordedLog() {
        String e = entity();
        // One SUCCESS log with count 12 for bt, and one for bt2 with a destination type the form
        // cannot name.
        Map<String, String> log = record(e, "bt", "2024-06-01T00:00:00Z");
        log.put("dts_status", "SUCCESS");
        log.put("dts_count", "12");
        DtsStatusQuery.get().recordSyncLog(log);
        Map<String, String> other = record(e, "bt2", "2024-06-02T00:00:00Z");
        other.put("destination_type", "unknown");
        DtsStatusQuery.get().recordSyncLog(other);
        DtsBusinessTypeFactory.register("t1", "Type 1");
        FormView v = open();
        tabSelect(v, "tabap", "tab_log");
        assertTrue(hasItem(v, "combofield_log_type", "t1"));
        // Searching with neither entity nor type chosen is refused with a tip and fills nothing.
        itemClick(v, "toolbarap_log_info", "search_log_info");
        assertEquals(List.of("请选择实体或业务类型后再查询。"), tips(v));
        assertEquals(0, v.getModel().getEntryRowCount(LOGS));

        // Filtering by entity returns both logs; adding type bt2 and refreshing narrows the result
        // to one, so both filters apply together.
        setValue(v, "combofield_log", e, -1);
        itemClick(v, "toolbarap_log_info", "search_log_info");
        DynamicObjectCollection rows = v.getModel().getEntryEntity(LOGS);
        assertEquals(2, rows.size());
        assertEquals(List.of("成功", "Full-text search", "12", ""), List.of(rows.get(0).get("log_dts_status"),
                rows.get(0).get("log_destinationtype"), rows.get(0).get("log_dts_count"), rows.get(1).get("log_destinationtype")));
        setValue(v, "combofield_log_type", "bt2", -1);
        itemClick(v, "toolbarap_log_info", "reflush_log_info");
        assertEquals(1, rows.size());
    }
}
