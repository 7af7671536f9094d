/*
 * Tests two lists. The config template list's bar_gen_sql button writes the selected templates
 * into one SQL file and opens it by URL. The sharding log list's delete writes one app log row per
 * deleted log, and its bar_clear empties the log table only after Yes. save builds a row from
 * alternating field/value pairs and saves it. count runs a single-value count query on the
 * basedata route and returns 0 if no row comes back.
 */
package kd.bos.cbs.plugin.sharding;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J26: templates exported as one SQL script; J27: the sharding log list. */
class ShardingTemplateLogTest {
    final ORM orm = ORM.create();

    DynamicObject save(String entity, Object... values) {
        DynamicObject o = orm.newDynamicObject(entity);
        // values must alternate name and value; an odd length throws on the last index.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        orm.save(new DynamicObject[]{o});
        return o;
    }

    static int count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void selectedTemplatesBecomeOneScript() throws Exception {
        String n = "cbs_tpl_" + System.nanoTime();
        // This entity row's number, n_bill, is what the script writes as FENTITYNUMBER.
        DynamicObject entity = save("bos_entityobject", "id", n, "number", n + "_bill");
        DynamicObject a = save("bos_cbs_shard_config_tpl", "entitynumber", entity, "number", n + "a", "name", "Template A",
                "shardingfields", "fdate", "strategy", "DateMonthStrategy", "strategyzh_cn", "Month", "strategyparams", "m=1\n");
        DynamicObject b = save("bos_cbs_shard_config_tpl", "entitynumber", entity, "number", n + "b", "name", "Template B",
                "shardingfields", "forgid", "strategy", "HashModStrategy", "strategyzh_cn", "Hash", "strategyparams", "mod=4");
        FormView list = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_config_tpl"));

        ExampleHost.itemClick(list, "toolbarap", "bar_gen_sql");
        // With nothing selected, no URL is opened.
        assertTrue(list.getClientProxy().args("openUrl").isEmpty(), "nothing selected, nothing exported");

        ExampleHost.select(list, a.getPkValue(), b.getPkValue());
        ExampleHost.itemClick(list, "toolbarap", "bar_gen_sql");
        List<Object> urls = list.getClientProxy().args("openUrl");
        assertEquals(1, urls.size());
        // The URL is a file URI, and the file name is fixed whatever templates are chosen.
        Path file = Path.of(URI.create(urls.get(0).toString()));
        assertEquals("kd_biz_xx_form_sc_tpl.sql", file.getFileName().toString());
        String sql = Files.readString(file);
        assertTrue(sql.startsWith("/* creator:"));
        String insert = "INSERT INTO T_CBS_SHARD_CONFIG_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FSTRATEGYZH_CN, FSTRATEGYPARAMS, "
                + "FSTRATEGY, FISOEM) VALUES(";
        // Each template becomes a DELETE by FID, CRLF, then an INSERT. The params "m=1\n" come out
        // as 'm=1', and FISOEM is written as '0'.
        assertTrue(sql.contains("DELETE FROM T_CBS_SHARD_CONFIG_TPL WHERE FID=" + a.getPkValue() + ";\r\n" + insert + a.getPkValue()
                + ", '" + n + "_bill', '" + n + "a', 'fdate', 'Month', 'm=1', 'DateMonthStrategy', '0');"), sql);
        assertTrue(sql.contains(insert + b.getPkValue() + ", '" + n + "_bill', '" + n + "b', 'forgid', 'Hash', 'mod=4', 'HashModStrategy', '0');"));
        // A further INSERT ends with the template key, the locale zh_CN and the template name.
        assertTrue(sql.contains(", " + b.getPkValue() + ", 'zh_CN', 'Template B');"));
        assertEquals(List.of("导出成功。"), list.getClientProxy().args("showMessage"));
    }

    @Test
    void deletedLogRowsAreLoggedOneByOne() {
        String n = "cbs_log_" + System.nanoTime();
        DynamicObject a = save("bos_cbs_shard_log", "entitynumber", n + "a"), b = save("bos_cbs_shard_log", "entitynumber", n + "b");
        FormView list = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_log"));

        // Both logs are deleted in one operation, yet one app log row is written for each number.
        ExampleHost.operate(list, "delete", a.getPkValue(), b.getPkValue());
        assertFalse(orm.exists("bos_cbs_shard_log", a.getPkValue()) || orm.exists("bos_cbs_shard_log", b.getPkValue()));
        for (String number : new String[]{n + "a", n + "b"}) {
            assertEquals(1, count("select count(*) from t_log_app where fbizobjid = 'bos_cbs_shard_log' and fopname = ? and fopdescription = ?",
                    "删除分片操作日志", "编号" + number + "，删除分片操作日志成功"));
        }
    }

    @Test
    void clearEmptiesTheLogOnlyAfterYes() {
        save("bos_cbs_shard_log", "entitynumber", "cbs_clear");
        FormView list = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_log"));

        ExampleHost.itemClick(list, "toolbarap", "bar_clear");
        assertEquals(List.of("清空所有日志，是否确认？"), list.getClientProxy().args("showConfirm"));
        // Answering No leaves the table untouched.
        ExampleHost.confirm(list, MessageBoxResult.No);
        // The count covers the whole table, including rows left by other tests; Yes below empties
        // all of them and the list refreshes to no rows.
        assertTrue(count("select count(*) from t_cbs_shard_log") > 0);

        ExampleHost.itemClick(list, "toolbarap", "bar_clear");
        ExampleHost.confirm(list, MessageBoxResult.Yes);
        assertEquals(0, count("select count(*) from t_cbs_shard_log"));
        assertEquals(0, ((kd.bos.mvc.list.ListView) list).getBillList().getRows().size());
    }
}
