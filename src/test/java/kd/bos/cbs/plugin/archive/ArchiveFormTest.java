package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.archive.ArchiveManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;

/** J8 to J10: the schema delete operation, the schedule bill and the field chooser. */
class ArchiveFormTest {
    @AfterEach
    void restore() {
        archiving(null);
    }

    private static FormView form(String id, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(id);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return ExampleHost.open(p);
    }

    @Test
    void schemaDeleteRemovesItsScheduleAndJobJ8() {
        DynamicObject job = save("sch_job", "id", uid("J"), "number", "job");
        DynamicObject schedule = save("sch_schedule", "id", uid("S"), "number", "schedule", "job", job);
        DynamicObject schema = save("bos_cbs_archi_schema_clr", "number", uid("SC"), "scheduleplanid", schedule.getPkValue());
        DynamicObject bare = save("bos_cbs_archi_schema_clr", "number", uid("SC"));
        FormView view = list("bos_cbs_archi_schema_clr");
        assertNotNull(ExampleHost.operate(view, "delete", schema.getPkValue(), bare.getPkValue()));
        assertFalse(exists("bos_cbs_archi_schema_clr", schema.getPkValue()) || exists("bos_cbs_archi_schema_clr", bare.getPkValue()));
        assertFalse(exists("sch_schedule", schedule.getPkValue()));
        assertFalse(exists("sch_job", job.getPkValue()));
    }

    /** A rule made through the rule list's new form and saved. */
    private static DynamicObject newRule(FormView rules, DynamicObject database) {
        ExampleHost.operate(rules, "new");
        FormView bill = rules.getChildren().get(rules.getChildren().size() - 1);
        ExampleHost.setValue(bill, "number", uid("C"), -1);
        ExampleHost.setValue(bill, "movingtype", "archive", -1);
        ExampleHost.setValue(bill, "group", database, -1);
        assertNotNull(bill.invokeOperation("save"));
        return bill.getModel().getDataEntity();
    }

    @Test
    void scheduleBillJ9() {
        DynamicObject db = save("bos_cbs_archi_database", "number", uid("DB"), "name", "plan nine");
        FormView rules = list("bos_cbs_archi_config");
        DynamicObject c1 = newRule(rules, db);
        DynamicObject c2 = newRule(rules, null);
        FormView view = form("bos_cbs_archi_schedule");
        long id = (Long) view.getModel().getValue("id");
        assertEquals("AD-" + new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(ID.getCreateTime(id)), view.getModel().getValue("number"));

        ExampleHost.click(view, "cronexpr");
        assertEquals(List.of("请先设置执行时间。"), said(view, "showMessage"));
        Date start = new Date(1767225600000L);
        view.getModel().setValue("starttime", start);
        ExampleHost.click(view, "cronexpr");
        FormShowParameter cycle = view.getShownForms().get(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start), ((Map<?, ?>) cycle.getCustomParam("paramMap")).get("starttime"));
        String json = "{\"plan\":\"0 0 2 * * ?\",\"txtdesc\":\"every day at two\"}";
        ExampleHost.closeShown(view, "bos_cbs_archi_cycle", null);
        assertNull(view.getModel().getValue("cycleinfo"));
        ExampleHost.closeShown(view, "bos_cbs_archi_cycle", json);
        assertEquals(List.of("0 0 2 * * ?", "every day at two", json), List.of(view.getModel().getValue("cronexpr"),
                view.getModel().getValue("description"), view.getModel().getValue("cycleinfo")));

        ExampleHost.pick(view, "entryentity", "config", c1.getPkValue(), c2.getPkValue());
        ExampleHost.itemClick(view, "toolbarap", "bar_save");
        assertTrue(exists("bos_cbs_archi_schedule", id));
        DynamicObject[] logs = logs("bos_cbs_archi_schedule");
        assertEquals(id, logs[logs.length - 1].getLong("billid"));
        assertEquals("ArchiveScheduleNumber:" + view.getModel().getValue("number") + "\nEntryEntity:\nArchiveConfig:\tArchivePlan:\n"
                + c1.getString("number") + "\tplan nine\n" + c2.getString("number") + "\t", logs[logs.length - 1].getString("opdesc"));
        archiving(true);
        assertNotNull(view.invokeOperation("enable"));
        assertTrue(load("bos_cbs_archi_schedule", view.getModel().getDataEntity()).getBoolean("enable"));
        assertNotNull(view.invokeOperation("disable"));
        assertEquals(List.of("save", "enable", "disable"), List.of(logs("bos_cbs_archi_schedule")).subList(logs.length - 1, logs.length + 2)
                .stream().map(l -> l.getString("opkey")).toList());
    }

    @Test
    void schedulePickDropsABatchWithTheSameRule() {
        DynamicObject c1 = config(uid("C"), null);
        DynamicObject c2 = config(uid("C"), null);
        DynamicObject c1v2 = save("bos_cbs_archi_config", "number", uid("C"), "masterid", c1.getPkValue());
        FormView view = form("bos_cbs_archi_schedule");
        ExampleHost.pick(view, "entryentity", "config", c1.getPkValue(), c2.getPkValue(), c1v2.getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        ExampleHost.pick(view, "entryentity", "config", c1.getPkValue(), c2.getPkValue());
        ExampleHost.pick(view, "entryentity", "config", c2.getPkValue());
        assertEquals(List.of(c1.getPkValue(), c2.getPkValue()), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("config").getPkValue()).toList());
        assertEquals(List.of("存在相同配置,请重新选择。", "存在相同配置,请重新选择。"), said(view, "showMessage"));

        DynamicObject c3 = config(uid("C"), null);
        view.getModel().setValue("config", c3.getPkValue(), 0);
        ExampleHost.pick(view, "entryentity", "config", c2.getPkValue());
        view.getModel().createNewEntryRow("entryentity");
        ExampleHost.pick(view, "entryentity", "config", c1.getPkValue());
        assertEquals(Arrays.asList(c3.getPkValue(), c2.getPkValue(), null, c1.getPkValue()), view.getModel().getEntryEntity("entryentity")
                .stream().map(r -> r.getDynamicObject("config") == null ? null : r.getDynamicObject("config").getPkValue()).toList());
        assertEquals(3, said(view, "showMessage").size());
    }

    @Test
    void scheduleRefusals() {
        DynamicObject used = config(uid("C"), null);
        FormView other = form("bos_cbs_archi_schedule");
        ExampleHost.pick(other, "entryentity", "config", used.getPkValue());
        other.getModel().setValue("cronexpr", "0 0 1 * * ?");
        ExampleHost.itemClick(other, "toolbarap", "bar_save");

        FormView view = form("bos_cbs_archi_schedule");
        Object id = view.getModel().getValue("id");
        view.getModel().setValue("cronexpr", "every night");
        ExampleHost.itemClick(view, "toolbarap", "bar_save");
        assertEquals(List.of("计时表达式格式不正确。"), said(view, "showTipNotification"));
        assertNull(view.invokeOperation("enable"));
        archiving(true);
        view.getModel().setValue("starttime", new Date(2000));
        view.getModel().setValue("endtime", new Date(1000));
        assertNull(view.invokeOperation("save"));
        assertNull(view.invokeOperation("enable"));
        assertEquals(List.of("执行时间不能晚于失效时间。", "执行时间不能晚于失效时间。"), said(view, "showMessage"));
        view.getModel().setValue("endtime", null);
        assertNull(view.invokeOperation("enable"));
        view.getModel().createNewEntryRow("entryentity");
        assertNull(view.invokeOperation("save"));
        view.getModel().setValue("config", used.getPkValue(), 0);
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("归档规则不能为空。", used.getString("number") + "已被其他调度调用，请重新配置。"), said(view, "showErrorNotification"));
        assertEquals(List.of("计时表达式格式不正确。", "请先开启数据归档配置。", "请先保存数据。"), said(view, "showTipNotification"));
        assertFalse(exists("bos_cbs_archi_schedule", id));

        ArchiveManager.get().setScheduleRunning((Long) other.getModel().getValue("id"), true);
        try {
            assertNull(other.invokeOperation("disable"));
            assertEquals(List.of("调度任务正在运行，不允许操作。"), said(other, "showTipNotification"));
        } finally {
            ArchiveManager.get().setScheduleRunning((Long) other.getModel().getValue("id"), false);
        }
    }

    @Test
    void fieldChooserJ10() {
        FormView view = form("bos_cbs_archi_fields", "entitynumber", "test_archi_bill", "ismulti", "true", "fields", "amount");
        assertEquals(List.of("number", "billdate", "auditdate", "qty", "amount", "database"), view.getModel().getEntryEntity("entryentity")
                .stream().map(r -> r.getString("fieldnumber")).toList());
        assertEquals("AUDITDATE", view.getModel().getValue("fieldname", 2).toString());
        assertEquals(true, view.getModel().getValue("fieldchoose", 4));
        ExampleHost.rowClick(view, "entryentity", 3);
        ExampleHost.rowClick(view, "entryentity", 0);
        ExampleHost.rowClick(view, "entryentity", 1);
        ExampleHost.click(view, "btnok");
        assertEquals(List.of("最多选择三个属性。"), said(view, "showMessage"));
        ExampleHost.rowClick(view, "entryentity", 4);
        ExampleHost.click(view, "btnok");
        assertTrue(view.isClosed());
        assertEquals("qty,number,billdate", view.getReturnData());
    }

    @Test
    void fieldChooserSingleChoiceOfDates() {
        FormView view = form("bos_cbs_archi_fields", "entitynumber", "test_archi_bill", "ismulti", "false",
                "fields", "auditdate", "is_only_date", "TRUE");
        assertEquals(List.of("billdate", "auditdate"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("fieldnumber")).toList());
        ExampleHost.rowClick(view, "entryentity", 1);
        ExampleHost.click(view, "btnok");
        assertEquals(List.of("请勾选一个属性。"), said(view, "showMessage"));
        ExampleHost.rowClick(view, "entryentity", 0);
        ExampleHost.rowClick(view, "entryentity", 1);
        ExampleHost.click(view, "btnok");
        assertEquals("auditdate", view.getReturnData());
        FormView empty = form("bos_cbs_archi_fields");
        ExampleHost.click(empty, "btnok");
        assertTrue(empty.isClosed());
        assertNull(empty.getReturnData());
    }
}
