// Stand-in for the platform: the sharding state of one table on a node: its sharding fields, how many sharding tables it has (level), whether the table exists, and its type.
package kd.bos.xdb.entity;

public class ShardRuntimeConfigEntity implements Comparable<ShardRuntimeConfigEntity> {
    private final String table;
    private final String shardFields;
    private final int level;
    private final boolean exists;
    private String type;

    public ShardRuntimeConfigEntity(String table, String shardFields, int level, boolean exists) {
        this.table = table;
        this.shardFields = shardFields;
        this.level = level;
        this.exists = exists;
    }

    public String getTable() {
        return table;
    }

    public String getShardFields() {
        return shardFields;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExists() {
        return exists;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** By type, then by table. */
    public int compareTo(ShardRuntimeConfigEntity o) {
        int c = String.valueOf(type).compareTo(String.valueOf(o.type));
        return c != 0 ? c : table.compareToIgnoreCase(o.table);
    }
}
