// Stand-in for the platform: the real sharding tables of a table, read from the database of the route in use.
package kd.bos.xdb.tablemanager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TableManager {
    private final DBRoute route;

    public TableManager(DBRoute route) {
        this.route = route;
    }

    public String[] getShardingTable(String table) throws SQLException {
        String prefix = TableName.of(table).getPrototypeTable().toLowerCase() + "$";
        Connection c = DB.connection(route);
        List<String> tables = new ArrayList<>();
        synchronized (c) {
            try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), null, new String[]{"TABLE"})) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    if (name.toLowerCase().startsWith(prefix)) {
                        tables.add(name);
                    }
                }
            }
        }
        tables.sort(null);
        return tables.toArray(new String[0]);
    }
}
