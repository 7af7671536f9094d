// Stand-in for the platform: the archive engine's table manager; it reads and changes the real tables of a route through JDBC.
package kd.bos.archive.tablemanager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TableManager {
    private static final TableManager INSTANCE = new TableManager();

    public static TableManager get() {
        return INSTANCE;
    }

    /** The stored name of a table, matched without case, or null. */
    private static String realName(Connection c, String table) throws SQLException {
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), null, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    public boolean existTable(DBRoute route, String table) throws SQLException {
        Connection c = DB.connection(route);
        synchronized (c) {
            return realName(c, table) != null;
        }
    }

    public List<Column> getColumns(DBRoute route, String table) throws SQLException {
        Connection c = DB.connection(route);
        List<Column> columns = new ArrayList<>();
        synchronized (c) {
            String name = realName(c, table);
            if (name == null) {
                return columns;
            }
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(c.getCatalog(), c.getSchema(), name, null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equals(name)) {
                        columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                                rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                    }
                }
            }
        }
        return columns;
    }

    /** The columns of the first list whose names the second lacks. */
    public List<Column> findLackedColumn(List<Column> source, List<Column> target) {
        List<Column> lacked = new ArrayList<>();
        for (Column s : source) {
            if (target.stream().noneMatch(t -> t.getColumnName().equalsIgnoreCase(s.getColumnName()))) {
                lacked.add(s);
            }
        }
        return lacked;
    }

    /** Issues ALTER TABLE ADD; a refusal of the database comes back as its SQLException. */
    public void addColumn(DBRoute route, String table, Column column) throws SQLException, IOException {
        try {
            DB.execute(route, "ALTER TABLE " + table + " ADD " + column.toDDL());
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw e;
        }
    }
}
