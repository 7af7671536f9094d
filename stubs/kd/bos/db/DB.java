// Stand-in for the platform: runs SQL through JDBC.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.xdb.datasource.DBType;

/**
 * The connection of a route comes from the settings db.url.<route>, db.user.<route>,
 * db.password.<route>, else db.url, db.user, db.password, else an in-memory H2 database. The KSQL
 * statements the plug-ins send are turned into the dialect's own SQL here.
 */
public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:cbs;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final ThreadLocal<DBRoute> CONTEXT = new ThreadLocal<>();
    /** The connections, by URL, of the transaction scope open on this thread (kd.bos.db.tx.TX), else null. */
    private static final ThreadLocal<Map<String, Connection>> SCOPE = new ThreadLocal<>();
    private static final Pattern DROP_COLUMN = Pattern.compile("(?is)\\s*EXEC\\s+p_AlterColumn\\s+\\?\\s*,\\s*\\?\\s*,.*'1001'.*");
    private static final Pattern CREATE_INDEX = Pattern.compile(
            "(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*(CREATE\\s+INDEX\\s+\\S+\\s+ON\\s+)(\\S+)(.*)");

    private static String setting(String name, DBRoute route, String def) {
        return System.getProperty(name + "." + route.getRouteKey(), System.getProperty(name, def));
    }

    public static String url(DBRoute route) {
        return setting("db.url", route, DEFAULT_URL);
    }

    public static DBType getDBType(DBRoute route) {
        String url = url(route);
        return url.startsWith("jdbc:mariadb") || url.startsWith("jdbc:mysql") ? DBType.mysql
                : url.startsWith("jdbc:postgresql") ? DBType.postgresql : DBType.h2;
    }

    /** In a transaction scope, a connection of the scope's own that commits only when the scope ends. */
    public static Connection connection(DBRoute route) {
        String url = url(route);
        Connection shared = CONNECTIONS.computeIfAbsent(url, u -> {
            try {
                Connection c = DriverManager.getConnection(u, setting("db.user", route, ""), setting("db.password", route, ""));
                DBType type = getDBType(route);
                for (String script : new String[]{"/sql/host.sql", "/sql/cbs.sql"}) {
                    runScript(c, script, type);
                }
                return c;
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("Cannot connect to " + u, e);
            }
        });
        Map<String, Connection> scope = SCOPE.get();
        return scope == null ? shared : scope.computeIfAbsent(url, u -> {
            try {
                Connection c = DriverManager.getConnection(u, setting("db.user", route, ""), setting("db.password", route, ""));
                c.setAutoCommit(false);
                return c;
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot connect to " + u, e);
            }
        });
    }

    /** Makes the scope the one open on this thread (null: none) and returns the one it replaces. */
    public static Map<String, Connection> scope(Map<String, Connection> scope) {
        Map<String, Connection> old = SCOPE.get();
        SCOPE.set(scope);
        return old;
    }

    private static void runScript(Connection c, String script, DBType type) throws IOException, SQLException {
        try (InputStream in = DB.class.getResourceAsStream(script)) {
            if (in == null) {
                return;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace(" blob", type == DBType.postgresql ? " bytea" : type == DBType.mysql ? " longblob" : " blob");
            for (String sql : text.split(";")) {
                if (!sql.isBlank()) {
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        ps.execute();
                    }
                }
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection c = connection(route);
        synchronized (c) {
            try {
                if (DROP_COLUMN.matcher(sql).matches()) {
                    String[] real = realColumn(c, (String) params[0], (String) params[1]);
                    return real != null && run(c, "alter table " + real[0] + " drop column " + real[1], new Object[0]);
                }
                Matcher m = CREATE_INDEX.matcher(sql);
                if (m.matches()) {
                    String table = realColumn(c, m.group(3), null)[0];
                    return !hasIndex(c, table, m.group(1)) && run(c, m.group(2) + table + m.group(4), new Object[0]);
                }
                return run(c, sql, params);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + ": " + sql, e);
            }
        }
    }

    private static boolean run(Connection c, String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    /** The stored names of a table and, when asked, one of its columns, matched without case. */
    private static String[] realColumn(Connection c, String table, String column) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getColumns(c.getCatalog(), c.getSchema(), null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)
                        && (column == null || rs.getString("COLUMN_NAME").equalsIgnoreCase(column))) {
                    return new String[]{rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME")};
                }
            }
        }
        return column == null ? new String[]{table} : null;
    }

    private static boolean hasIndex(Connection c, String table, String index) throws SQLException {
        try (ResultSet rs = c.getMetaData().getIndexInfo(c.getCatalog(), c.getSchema(), table, false, false)) {
            while (rs.next()) {
                if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection c = connection(route);
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + ": " + sql, e);
            }
        }
    }

    /** Runs the work on the route's connection as one transaction: all its statements or none. */
    public static void inTransaction(DBRoute route, Runnable work) {
        Connection c = connection(route);
        synchronized (c) {
            try {
                if (!c.getAutoCommit()) { // within a transaction scope: undone to a savepoint on failure
                    Savepoint start = c.setSavepoint();
                    try {
                        work.run();
                    } catch (RuntimeException e) {
                        c.rollback(start);
                        throw e;
                    }
                    return;
                }
                c.setAutoCommit(false);
                try {
                    work.run();
                    c.commit();
                } catch (RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * The algo key is ignored and every row is read into memory at once; the platform's DataSet is
     * read lazily from its query.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(route, sql, params, rs -> {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }));
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Sharding is switched on with the setting xdb.enable=true. */
    public static boolean isXDBEnable() {
        return Boolean.getBoolean("xdb.enable");
    }

    /** The route whose connection is in use on this thread. */
    public static DBRoute currentRoute() {
        return CONTEXT.get() == null ? DBRoute.basedata : CONTEXT.get();
    }

    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean readOnly, Callable<T> call) throws Exception {
        DBRoute old = CONTEXT.get();
        CONTEXT.set(route);
        try {
            return call.call();
        } finally {
            CONTEXT.set(old);
        }
    }
}
