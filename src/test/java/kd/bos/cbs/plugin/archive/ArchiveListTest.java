/*
 * Drives the archive list forms through ExampleHost and checks what each one shows, refuses and
 * records. Each test saves records with the statically imported ArchiveData helpers and opens a
 * list. It then runs operations, tree clicks or hyperlinks, and reads back the texts the view sent
 * to client calls through said, plus the rows, child and shown forms, and operation log entries.
 * The assertions treat a null result from ExampleHost.operate as a refused operation and a
 * non-null one as an operation that ran. J3 and J4 switch archiving on with archiving(true)
 * partway through, and running flags set on ArchiveManager are cleared in finally blocks so a
 * failed assertion cannot leave a config or schedule marked as running.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** J1 to J7: the archive lists. */
class ArchiveListTest {
    /**
     * Passes null to archiving after every test, since J3 and J4 turn archiving on partway
     * through.
     */
    @AfterEach
    void restore() {
        archiving(null);
    }

    /**
     * Returns the last setEnable text for the key, so a later call overrides an earlier one: after
     * "tblnew=true" and then "tblnew=false" it returns "tblnew=false", and with no call for the
     * key it returns null; matching on the key plus "=" keeps one key from matching a longer key
     * that starts with it.
     */
    private static String enable(FormView view, String key) {
        return said(view, "setEnable").stream().filter(a -> a.startsWith(key + "=")).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Each of the six archive forms must be closed right after opening and its first showMessage
     * text must name CBS_ARCHIVE; the form id is passed as the assertion message so a failure
     * shows which form broke.
     */
    @Test
    void licenceRefusesTheArchiveForms() {
        for (String id : new String[]{"bos_cbs_archi_config", "bos_cbs_archi_cross_info", "bos_cbs_archi_database",
                "bos_cbs_archi_schedule", "bos_cbs_archi_entity", "bos_cbs_archi_index"}) {
            FormView view = ExampleHost.open(ExampleHost.parameter(id));
            assertTrue(view.isClosed(), id);
            assertTrue(said(view, "showMessage").get(0).contains("CBS_ARCHIVE"), id);
        }
    }

    @Test
    void configListJ1() {
        DynamicObject db = save("bos_cbs_archi_database", "number", uid("DB"), "name", "db one");
        // Three rules are saved: ok points at a database, noGroup has none, and clean has
        // movingtype clean; the list must show the first two and leave the clean one out.
        DynamicObject ok = config(uid("C"), db);
        DynamicObject noGroup = config(uid("C"), null);
        DynamicObject clean = save("bos_cbs_archi_config", "number", uid("C"), "movingtype", "clean");
        FormView view = list("bos_cbs_archi_config");
        assertTrue(said(view, "showTipNotification").contains("归档功能未启用。"));
        assertTrue(rows(view).containsAll(List.of(ok.getPkValue(), noGroup.getPkValue())));
        assertFalse(rows(view).contains(clean.getPkValue()));

        // Enabling ok and noGroup together returns null because noGroup has no database, and the
        // tip names noGroup's number only; ok is then enabled when sent alone.
        assertNull(ExampleHost.operate(view, "enable", ok.getPkValue(), noGroup.getPkValue()));
        assertTrue(said(view, "showTipNotification").contains(noGroup.getString("number") + "请先关联归档库，再启用归档规则。"));
        assertNotNull(ExampleHost.operate(view, "enable", ok.getPkValue()));
        assertTrue(load("bos_cbs_archi_config", ok).getBoolean("enable"));
        // The newest log entry lists each enabled rule under a tab-separated header, one line per
        // rule: a rule with id 42 and number C1 gives
        // "ArchiveId:\tArchiveConfigNumber:\n42\tC1\n".
        DynamicObject[] logs = logs("bos_cbs_archi_config");
        assertEquals("ArchiveId:\tArchiveConfigNumber:\n" + ok.getPkValue() + "\t" + ok.getString("number") + "\n",
                logs[logs.length - 1].getString("opdesc"));

        // While ok is marked running, a disable batch that includes it is refused with a tip
        // naming ok; the finally block clears the flag even when an assertion fails, so the delete
        // steps below see ok as idle.
        ArchiveManager.get().setConfigRunning((Long) ok.getPkValue(), true);
        try {
            assertNull(ExampleHost.operate(view, "disable", ok.getPkValue(), noGroup.getPkValue()));
            assertTrue(said(view, "showTipNotification").contains(ok.getString("number") + "配置正在后台调度任务中运行，不允许操作。"));
        } finally {
            ArchiveManager.get().setConfigRunning((Long) ok.getPkValue(), false);
        }
        // Two records now refer to ok, a clean schema and a schedule entry row; the schedule is
        // saved a second time after its entry row is added so that reference is stored as well.
        save("bos_cbs_archi_schema_clr", "number", uid("S"), "config", ok);
        DynamicObject schedule = save("bos_cbs_archi_schedule", "number", uid("AD"));
        schedule.getDynamicObjectCollection("entryentity").addNew().set("config", ok);
        ORM.create().save(new DynamicObject[]{schedule});
        // Deleting ok is refused with a delete-error message naming the referring form, the field
        // entryentity.config and ok's number, while noGroup, which nothing refers to, is deleted.
        assertNull(ExampleHost.operate(view, "delete", ok.getPkValue()));
        String refused = said(view, "showMessage").get(0);
        assertTrue(refused.startsWith("删除出错。\n") && refused.contains("Archive clean schema")
                && refused.contains("的字段 entryentity.config 引用了 Archive rule " + ok.getString("number") + "。"), refused);
        assertNotNull(ExampleHost.operate(view, "delete", noGroup.getPkValue()));
        assertFalse(exists("bos_cbs_archi_config", noGroup.getPkValue()));
    }

    @Test
    void crossInfoListJ2() {
        // Cross-task rows with cleanstatus "0" are listed and those with "1" are not.
        DynamicObject open = save("bos_cbs_archi_cross_info", "number", uid("X"), "taskid", 4711L, "cleanstatus", "0");
        DynamicObject cleaned = save("bos_cbs_archi_cross_info", "number", uid("X"), "taskid", 4712L, "cleanstatus", "1");
        FormView view = list("bos_cbs_archi_cross_info");
        assertTrue(rows(view).contains(open.getPkValue()));
        assertFalse(rows(view).contains(cleaned.getPkValue()));
        // With no row selected the operation still returns non-null; with open selected it opens
        // bos_cbs_archi_tbbak as a modal child and passes open's taskid, 4711, as the taskid
        // custom param.
        assertNotNull(ExampleHost.operate(view, "show_move_table"));
        ExampleHost.operate(view, "show_move_table", open.getPkValue());
        FormView tables = view.getChildren().get(0);
        assertEquals("bos_cbs_archi_tbbak", tables.getEntityId());
        assertEquals(4711L, tables.getFormShowParameter().getCustomParam("taskid"));
        assertEquals("Modal", String.valueOf(tables.getFormShowParameter().getOpenStyle().getShowType()));
    }

    @Test
    void databaseTreeJ3() {
        // Builds a three-level group chain top, mid, low plus a separate preset group; all three
        // databases below are placed in mid.
        DynamicObject top = save("bos_cbs_archi_group_rule", "name", "top");
        DynamicObject mid = save("bos_cbs_archi_group_rule", "name", "mid", "parent", top);
        DynamicObject low = save("bos_cbs_archi_group_rule", "name", "low", "parent", mid);
        DynamicObject preset = save("bos_cbs_archi_group_rule", "name", "preset", "preset", true);
        String route = uid("_a") + "@arc";
        // used shares its archive route with a ledger row holding archivecount 3, planned is
        // referenced by a clean plan, and free has neither; these decide which of the deletes
        // below succeed.
        DynamicObject used = save("bos_cbs_archi_database", "number", uid("DB"), "group", mid, "archiveroute", route);
        DynamicObject planned = save("bos_cbs_archi_database", "number", uid("DB"), "group", mid);
        DynamicObject free = save("bos_cbs_archi_database", "number", uid("DB"), "group", mid);
        save("bos_cbs_archi_entity", "entitynumber", "test_archi_bill", "archiveroute", route, "archivecount", 3L);
        save("bos_cbs_archi_clean", "number", uid("CL"), "database", planned);
        ListView view = (ListView) list("bos_cbs_archi_database");
        assertEquals("归档库分组", view.getTreeListView().getTreeModel().getRoot().getText());
        assertTrue(said(view, "showTipNotification").contains("归档功能未启用。"));
        // Before archiving(true) the new operation returns null and opens nothing; afterwards it
        // opens the database form as the first child.
        assertNull(ExampleHost.operate(view, "new"));
        archiving(true);
        ExampleHost.operate(view, "new");
        assertEquals("bos_cbs_archi_database", view.getChildren().get(0).getEntityId());

        // At low, the third level, tblnew stays enabled, but the tree's new button is refused with
        // the three-level tip instead of opening a form.
        ExampleHost.treeNodeClick(view, String.valueOf(low.getPkValue()));
        assertEquals("tblnew=true", enable(view, "tblnew"));
        ExampleHost.treeToolbarClick(view, "btnnew");
        assertTrue(said(view, "showTipNotification").contains("归档库分组不能超过三级。"));
        // For the preset group both adding a child and deleting are refused with tips, and the
        // child count stays at one, the database form opened earlier.
        ExampleHost.treeNodeClick(view, String.valueOf(preset.getPkValue()));
        ExampleHost.treeToolbarClick(view, "btnnew");
        ExampleHost.treeToolbarClick(view, "btndel");
        assertTrue(said(view, "showTipNotification").containsAll(List.of("预置分组不能添加子级分组。", "预置分组不能删除。")));
        assertEquals(1, view.getChildren().size());
        // Selecting mid disables both new buttons and filters the list to mid's three databases; a
        // group form opened from the tree gets mid's id, as a string, in the "parent" custom
        // param.
        ExampleHost.treeNodeClick(view, String.valueOf(mid.getPkValue()));
        assertEquals("tblnew=false", enable(view, "tblnew"));
        assertEquals("btnnew=false", enable(view, "btnnew"));
        assertEquals(3, rows(view).size());
        ExampleHost.treeToolbarClick(view, "btnnew");
        assertEquals(String.valueOf(mid.getPkValue()), view.getChildren().get(1).getFormShowParameter().getCustomParam("parent"));

        // used is refused for holding archived data and planned for its clean-plan reference, in
        // that message order; only free is deleted, leaving used and planned listed in that order.
        assertNull(ExampleHost.operate(view, "delete", used.getPkValue()));
        assertNull(ExampleHost.operate(view, "delete", planned.getPkValue()));
        List<String> messages = said(view, "showMessage");
        assertEquals(used.getString("number") + "已存在归档数据，不能删除。", messages.get(0));
        assertTrue(messages.get(1).startsWith("删除出错。\nArchive clean plan"), messages.get(1));
        assertNotNull(ExampleHost.operate(view, "delete", free.getPkValue()));
        assertEquals(List.of(used.getPkValue(), planned.getPkValue()), rows(view));
    }

    @Test
    void scheduleListJ4() {
        DynamicObject idle = save("bos_cbs_archi_schedule", "number", uid("AD"));
        DynamicObject running = save("bos_cbs_archi_schedule", "number", uid("AD"));
        FormView view = list("bos_cbs_archi_schedule");
        // Enable is refused with the single archiving-off tip until archiving(true) is called.
        assertNull(ExampleHost.operate(view, "enable", idle.getPkValue()));
        assertEquals(List.of("请先开启数据归档配置。"), said(view, "showTipNotification"));
        archiving(true);
        assertNotNull(ExampleHost.operate(view, "enable", idle.getPkValue()));
        assertTrue(load("bos_cbs_archi_schedule", idle).getBoolean("enable"));
        // While running is flagged, both the disable batch and the delete are refused, and each
        // refusal gives the same tip naming running's number, hence the count of 2.
        ArchiveManager.get().setScheduleRunning((Long) running.getPkValue(), true);
        try {
            assertNull(ExampleHost.operate(view, "disable", idle.getPkValue(), running.getPkValue()));
            assertNull(ExampleHost.operate(view, "delete", running.getPkValue()));
            assertEquals(2, said(view, "showTipNotification").stream().filter(t -> t.equals(running.getString("number") + "调度任务正在运行，不允许操作。")).count());
        } finally {
            ArchiveManager.get().setScheduleRunning((Long) running.getPkValue(), false);
        }
        // With the flag cleared in finally, deleting both schedules succeeds.
        assertNotNull(ExampleHost.operate(view, "delete", idle.getPkValue(), running.getPkValue()));
        assertFalse(exists("bos_cbs_archi_schedule", running.getPkValue()));
        // The refused disable and delete leave no log entry between the enable and the delete, so
        // the enable entry sits just before the delete's, whose opdesc lists both ids under the
        // header, each followed by a tab and null.
        DynamicObject[] logs = logs("bos_cbs_archi_schedule");
        assertEquals("enable", logs[logs.length - 2].getString("opkey"));
        assertEquals("ArchiveScheduleId:\tArchiveScheduleNumber:\n" + idle.getPkValue() + "\tnull\n" + running.getPkValue() + "\tnull\n",
                logs[logs.length - 1].getString("opdesc"));
    }

    @Test
    void indexListJ6() {
        DynamicObject built = save("bos_cbs_archi_index", "number", uid("I"), "entitynumber", "test_archi_bill");
        DynamicObject fresh = save("bos_cbs_archi_index", "number", uid("I"), "entitynumber", "bos_cbs_archi_tbbak");
        // Only test_archi_bill gets an index table, t_test_archi_bill_apk on the basedata route,
        // so built has one and fresh does not; "if not exists" lets the statement run again
        // without failing.
        DB.execute(DBRoute.basedata, "create table if not exists t_test_archi_bill_apk (fid bigint not null primary key)");
        FormView view = list("bos_cbs_archi_index");
        // A batch that contains built is refused with one message naming its bill, and fresh is
        // deleted when sent alone.
        assertNull(ExampleHost.operate(view, "delete", built.getPkValue(), fresh.getPkValue()));
        assertEquals(List.of("单据[test_archi_bill]已存在归档索引表，不能删除。"), said(view, "showMessage"));
        assertNotNull(ExampleHost.operate(view, "delete", fresh.getPkValue()));
        assertFalse(exists("bos_cbs_archi_index", fresh.getPkValue()));
    }

    @Test
    void logListJ7() {
        // older is written straight to the log table under formid j7, and newer comes from
        // deleting a schedule through its list, so the log list must show newer before older.
        DynamicObject older = save("bos_cbs_archi_log", "formid", "j7", "opdesc", "older");
        DynamicObject schedule = save("bos_cbs_archi_schedule", "number", uid("AD"));
        ExampleHost.operate(list("bos_cbs_archi_schedule"), "delete", schedule.getPkValue());
        FormView view = list("bos_cbs_archi_log");
        DynamicObject newer = logs("bos_cbs_archi_schedule")[logs("bos_cbs_archi_schedule").length - 1];
        assertEquals(List.of(newer.getPkValue(), older.getPkValue()), rows(view).subList(0, 2));
        // Clearing asks for confirmation first; answering No keeps the j7 entry, and Yes removes
        // every entry, the schedule's included, and empties the list.
        ExampleHost.itemClick(view, "toolbarap", "bar_clear");
        assertEquals(List.of("清空所有日志，是否确认？"), said(view, "showConfirm"));
        ExampleHost.confirm(view, MessageBoxResult.No);
        assertEquals(1, logs("j7").length);
        ExampleHost.confirm(view, MessageBoxResult.Yes);
        assertEquals(0, logs("j7").length + logs("bos_cbs_archi_schedule").length);
        assertTrue(rows(view).isEmpty());
    }

    /**
     * Column names of the table as read on the arc route, in the order TableManager returns them;
     * callers compare them as sets.
     */
    private static List<String> columns(String table) throws SQLException {
        return TableManager.get().getColumns(DBRoute.of("arc"), table).stream().map(Column::getColumnName).collect(Collectors.toList());
    }

    @Test
    void columnSyncAddsTheLackingColumns() throws SQLException {
        // Creates the bill's own tables, then archive copies with suffix _a5 on the arc route that
        // lack some columns; the ledger's archiveroute "_a5@arc" matches that suffix and route.
        ORM.ensureTables(EntityMetadataCache.getDataEntityType("test_archi_bill"));
        DBRoute arc = DBRoute.of("arc");
        DB.execute(arc, "create table t_test_archi_bill_a5 (fid bigint not null primary key, fnumber varchar(50), famount decimal(23,10))");
        DB.execute(arc, "create table t_test_archi_bill_e_a5 (fentryid bigint not null primary key, fid bigint, fseq int)");
        DB.execute(arc, "create table t_test_archi_bill_groups_a5 (fpkid bigint not null primary key, fid bigint)");
        DB.execute(arc, "create table t_test_archi_bill_tc_a5 (fentryid bigint not null primary key)");
        DynamicObject ledger = save("bos_cbs_archi_entity", "entitynumber", "test_archi_bill", "archiveroute", "_a5@arc",
                "database_type", "db", "archivecount", 1L);
        FormView view = list("bos_cbs_archi_entity");
        // The first sync reports the added column names as a JSON array in its success notice;
        // afterwards each of the three archive tables has the same column set as its source,
        // compared as TreeSets so column order does not matter.
        ExampleHost.operate(view, "column_sync", ledger.getPkValue());
        assertEquals(List.of("字段更新成功。, 更新的字段。: [\"fbilldate\",\"fauditdate\",\"fqty\",\"fdatabase\",\"fseq\",\"fbasedataid\",\"fprice\",\"fmemo\",\"fedate\"]"),
                said(view, "showSuccessNotification"));
        for (String table : new String[]{"t_test_archi_bill", "t_test_archi_bill_e", "t_test_archi_bill_groups"}) {
            assertEquals(new TreeSet<>(columns(table)), new TreeSet<>(columns(table + "_a5")));
        }
        // column_sync adds nothing to the _tc_a5 table, so it still holds only fentryid.
        assertEquals(List.of("fentryid"), columns("t_test_archi_bill_tc_a5"));
        // A second sync finds nothing lacking and reports the plain success text without a field
        // list.
        ExampleHost.operate(view, "column_sync", ledger.getPkValue());
        assertEquals("字段更新成功。", said(view, "showSuccessNotification").get(1));
    }

    @Test
    void ledgerRefusesOtherArchiveTypesAndOpensLinks() {
        // untyped has no database_type and file has type "file"; neither may be column-synced.
        DynamicObject untyped = save("bos_cbs_archi_entity", "entitynumber", "test_archi_bill", "archiveroute", "_a6");
        DynamicObject file = save("bos_cbs_archi_entity", "entitynumber", "test_archi_bill", "entitynumber_name", "Archive test bill",
                "archiveroute", "_a6", "database_type", "file");
        FormView view = list("bos_cbs_archi_entity");
        // With no row selected column_sync returns non-null; the three tips are, in order, the
        // archiving-off tip also seen in J1 after opening a list, the empty-type refusal for
        // untyped and the non-database refusal for file.
        assertNotNull(ExampleHost.operate(view, "column_sync"));
        ExampleHost.operate(view, "column_sync", untyped.getPkValue());
        ExampleHost.operate(view, "column_sync", file.getPkValue());
        assertEquals(List.of("归档功能未启用。", "归档库类型为空，不能更新字段结构。", "不支持对非数据库类型的表进行更新。"),
                said(view, "showTipNotification"));
        // file's row index is used for both hyperlinks: archivecount opens bos_cbs_archi_reverse
        // as a shown form captioned with the bill name and given the ledger id, entity, basedata
        // route and archive route, while entitynumber_name opens the bill itself as a child view.
        int row = rows(view).indexOf(file.getPkValue());
        assertEquals("Archive test bill", ((ListView) view).getBillList().getRows().get(row).get("entitynumber_name"));
        ExampleHost.hyperLink(view, "billlistap", "archivecount", row);
        ExampleHost.hyperLink(view, "billlistap", "entitynumber_name", row);
        assertEquals("bos_cbs_archi_reverse", view.getShownForms().get(0).getFormId());
        assertEquals("Archive test bill", view.getShownForms().get(0).getCaption());
        assertEquals(Map.of("id", file.getPkValue(), "entityNumber", "test_archi_bill", "route", "basedata", "archiveRoute", "_a6"),
                view.getShownForms().get(0).getCustomParams());
        assertEquals("test_archi_bill", view.getChildren().get(0).getEntityId());
    }
}
