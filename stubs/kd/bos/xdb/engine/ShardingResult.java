// Stand-in for the platform: the statements a sharded statement becomes.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.SQLInfo;

public class ShardingResult {
    private final SQLInfo[] sqlInfos;

    public ShardingResult(SQLInfo[] sqlInfos) {
        this.sqlInfos = sqlInfos;
    }

    public SQLInfo[] getSQLInfos() {
        return sqlInfos;
    }
}
