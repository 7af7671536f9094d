/*
 * Checks, against a live MariaDB or PostgreSQL, that ValidateDDLUtil reports sharding tables
 * missing columns of their header table and that fixDDL rebuilds them. useServer points the route
 * at the chosen database and recreates one header table and two shard tables with known
 * differences. billConfig saves the only shard config of the bill, and inContext wraps each
 * ValidateDDLUtil call. names reads columns and indexes back through JDBC metadata for comparison.
 * restore clears the route settings after each test, and the last test relies on that to reach the
 * route's default database.
 */
package kd.bos.cbs.plugin.sharding;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.cbs.plugin.sharding.common.util.ValidateDDLUtil;
import kd.bos.cbs.plugin.sharding.common.validate.Column;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** J18: sharding tables checked against their header table and fixed, on MariaDB and PostgreSQL. */
class ValidateDDLUtilTest {
    /**
     * H is the header table; its shards are H with a $n suffix.
     */
    static final String ROUTE = "cbsshard", BILL = "cbs_shardstruct_bill", H = "t_cbs_ssbill";
    static final DBRoute R = DBRoute.of(ROUTE);

    /** Points the test bill's route at MariaDB or PostgreSQL (settings test.<db>.url/user) and builds the tables. */
    static void useServer(String db) {
        boolean my = "mariadb".equals(db);
        System.setProperty("db.url." + ROUTE, System.getProperty("test." + db + ".url",
                my ? "jdbc:mariadb://127.0.0.1:3306/test" : "jdbc:postgresql://127.0.0.1:5432/test"));
        System.setProperty("db.user." + ROUTE, System.getProperty("test." + db + ".user", my ? "root" : "postgres"));
        // MariaDB has no timestamp-without-zone type named like PostgreSQL's, so the date column
        // uses datetime there.
        String ts = my ? "datetime" : "timestamp", key = "fid bigint not null primary key, ";
        String num = "fnumber varchar(50) default ' ' not null", qty = "fqty decimal(19,6) default 0 not null";
        // char columns whose default reads as a blank, and one with no default at all
        String chars = ", fflag char(1) " + (my ? "" : "default ' ' ") + "not null, fcode char(2)";
        // Dropping first lets a rerun against the same database start from these exact tables.
        for (String t : new String[]{H, H + "$1", H + "$2"}) {
            DB.execute(R, "drop table if exists " + t);
        }
        DB.execute(R, "create table " + H + " (" + key + num + ", " + qty + ", fstatus char(1) default '0' not null, fdate " + ts + chars + ")");
        DB.execute(R, "create index idx_ssbill_no on " + H + " (fnumber)");
        DB.execute(R, "create index idx_ssbill_qty on " + H + " (fqty, fstatus)");
        // $1 lacks fqty, fstatus and the char columns and keeps a leftover temp column; $2 only has an extra column,
        // and on MariaDB an index named like one of the header's
        DB.execute(R, "create table " + H + "$1 (" + key + "fqty$tmp decimal(19,6), " + num + ", fdate " + ts + ")");
        DB.execute(R, "create table " + H + "$2 (" + key + num + ", " + qty + ", fstatus char(1) default '0' not null, fdate "
                + ts + chars + ", fextra varchar(10))");
        // PostgreSQL index names share one namespace per schema with tables, so reusing the
        // header's index name on $2 is only possible on MariaDB.
        if (my) {
            DB.execute(R, "create index idx_ssbill_qty on " + H + "$2 (fdate)");
        }
    }

    /**
     * Gives a sorted, lower-cased set so both databases compare alike: a column as name, size,
     * comma, scale (fqty decimal(19,6) gives "fqty19,6"), an index as one "name.column" entry per
     * indexed column ("idx_ssbill_qty.fqty", "idx_ssbill_qty.fstatus").
     */
    static Set<String> names(String table, boolean indexes) throws Exception {
        Connection c = DB.connection(R);
        DatabaseMetaData md = c.getMetaData();
        Set<String> names = new TreeSet<>();
        try (ResultSet rs = indexes ? md.getIndexInfo(c.getCatalog(), c.getSchema(), table, false, false)
                : md.getColumns(c.getCatalog(), c.getSchema(), table, null)) {
            while (rs.next()) {
                // an index with each of its columns; a column with its size and scale
                String n = indexes ? rs.getString("INDEX_NAME") : rs.getString("COLUMN_NAME") + rs.getInt("COLUMN_SIZE");
                // getIndexInfo may return statistics rows whose INDEX_NAME is null; those are
                // skipped. Column entries are never null, since an int is appended.
                if (n != null) {
                    names.add((n + (indexes ? "." + rs.getString("COLUMN_NAME") : "," + rs.getInt("DECIMAL_DIGITS"))).toLowerCase());
                }
            }
        }
        return names;
    }

    static <T> T inContext(java.util.concurrent.Callable<T> call) throws Exception {
        return DB.__setupExtContextForUsingXdbTableManager(R, false, call);
    }

    /** The only config of the test bill, with this status. */
    static DynamicObject billConfig(String status) {
        ORM orm = ORM.create();
        // Removing every earlier config numbered like the bill leaves exactly one after the save,
        // so table_validate on its key sees only this one.
        orm.delete(orm.getDataEntityType("bos_cbs_shard_config"), Arrays.stream(orm.load("bos_cbs_shard_config",
                new QFilter("number", "=", BILL).toArray(), null)).map(DynamicObject::getPkValue).toArray());
        DynamicObject c = orm.newDynamicObject("bos_cbs_shard_config");
        c.set("number", BILL);
        c.set("configstatus", status);
        c.set("strategy", "HashModStrategy");
        orm.save(new DynamicObject[]{c});
        return c;
    }

    @AfterEach
    void restore() {
        // The route settings are JVM-wide, so without clearing them the next test would keep this
        // database.
        System.clearProperty("db.url." + ROUTE);
        System.clearProperty("db.user." + ROUTE);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "postgresql"})
    void tableValidateFindsShardAndFixDDLRebuildsIt(String db) throws Exception {
        useServer(db);
        Object pk = billConfig("1").getPkValue();
        FormView list = ExampleHost.open(ExampleHost.parameter("bos_cbs_shard_config"));
        // Validation opens the table form last. Only $1, which lacks columns, is reported; $2's
        // extra column and reused index name do not count.
        ExampleHost.operate(list, "table_validate", pk);
        var fix = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("bos_cbs_shard_table_fix", fix.getFormId());
        assertEquals(Map.of(H, Set.of(H + "$1")), fix.getCustomParam("inconsistentTableMap"));
        assertEquals(ROUTE, fix.getCustomParam("dbRouteKey"));

        // After fixDDL, $1's columns match the header's in name, size and scale. The missing fqty,
        // fstatus, fflag and fcode are there, and the leftover fqty$tmp is gone, since the sets
        // must be equal.
        inContext(() -> {
            ValidateDDLUtil.fixDDL(R, H, H + "$1");
            return null;
        });
        Set<String> header = names(H, false);
        assertEquals(header, names(H + "$1", false));
        Set<String> indexes = names(H + "$1", true);
        // Only idx-prefixed names are kept, which leaves out the primary key index, whose name
        // differs per database; the header's indexes come back with the shard's $1 suffix.
        indexes.removeIf(n -> !n.startsWith("idx"));
        assertEquals(Set.of("idx_ssbill_no$1.fnumber", "idx_ssbill_qty$1.fqty", "idx_ssbill_qty$1.fstatus"), indexes, db);

        // A second validation finds nothing and shows the all-consistent tip, and the config is
        // deleted so later runs start clean.
        ExampleHost.operate(list, "table_validate", pk);
        assertEquals("所有分片表结构一致。", list.getClientProxy().args("showTipNotification").get(0));
        ORM.create().delete(ORM.create().getDataEntityType("bos_cbs_shard_config"), new Object[]{pk});
    }

    @Test
    void onlyMissingColumnsCountAndOtherTypesHaveNoFixer() throws Exception {
        useServer("mariadb");
        Map<String, Set<String>> found = new HashMap<>();
        inContext(() -> {
            // $1 is listed twice and $2 once, yet the result holds $1 once: the map's set absorbs
            // the duplicate, and $2, which only has an extra column, is not reported.
            ValidateDDLUtil.validate(R, H, new ArrayList<>(List.of(H + "$2", H + "$1", H + "$1")), found);
            return null;
        });
        assertEquals(Map.of(H, Set.of(H + "$1")), found);
        Map<String, Set<String>> none = new HashMap<>();
        inContext(() -> {
            // With no shard tables the map stays empty, without even an entry for the header.
            ValidateDDLUtil.validate(R, H, new ArrayList<>(), none);
            return null;
        });
        assertTrue(none.isEmpty());

        // Cleared route settings send the route to its default database, which the message below
        // calls h2: validation reports nothing there and fixDDL throws
        // UnsupportedOperationException.
        restore();
        DB.__setupExtContextForUsingXdbTableManager(R, false, () -> {
            ValidateDDLUtil.validate(R, H, new ArrayList<>(List.of(H + "$1")), none);
            assertThrows(UnsupportedOperationException.class, () -> ValidateDDLUtil.fixDDL(R, H, H + "$1"));
            return null;
        });
        assertTrue(none.isEmpty(), "h2 counts as consistent");
    }

    @Test
    void columnsAreEqualByDefinitionNotPosition() {
        // a and b differ only in column id, their position, and so are equal with equal hashes; c
        // differs in scale, so the set of three holds two.
        Column a = column(1, 2), b = column(5, 2), c = column(1, 3);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, c);
        assertEquals(2, new HashSet<>(List.of(a, b, c)).size());
    }

    /**
     * Always fqty decimal(19, scale) with default 0; only the id and scale vary.
     */
    static Column column(int id, int scale) {
        Column c = new Column();
        c.setColumnName("fqty");
        c.setDataType("decimal");
        c.setDataPrecision(19);
        c.setDataScale(scale);
        c.setDataDefault(0);
        c.setColumnId(id);
        return c;
    }
}
