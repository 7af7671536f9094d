// Stand-in for the platform: tells the type of the connection in use on this thread.
package kd.bos.xdb.datasource;

import kd.bos.db.DB;

public class ConnectionProvider {
    private static final ConnectionProvider INSTANCE = new ConnectionProvider();

    public static ConnectionProvider get() {
        return INSTANCE;
    }

    public ConnectionHolder getConnectionHolder() {
        return new ConnectionHolder(DB.getDBType(DB.currentRoute()));
    }

    public static class ConnectionHolder {
        private final DBType dbType;

        ConnectionHolder(DBType dbType) {
            this.dbType = dbType;
        }

        public DBType getDBType() {
            return dbType;
        }
    }
}
