// Stand-in for the platform: one SQL statement.
package kd.bos.xdb.sharding.sql;

public class SQLInfo {
    private final String sql;

    public SQLInfo(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
