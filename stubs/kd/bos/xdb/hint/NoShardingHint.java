// Stand-in for the platform: marks SQL that names real tables, which the host never shards.
package kd.bos.xdb.hint;

public class NoShardingHint {
    public static String genNoShardingSQL(String sql) {
        return sql;
    }
}
