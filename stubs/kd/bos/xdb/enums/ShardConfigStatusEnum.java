// Stand-in for the platform: the status of a sharding config (field configstatus).
package kd.bos.xdb.enums;

public enum ShardConfigStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String key;

    ShardConfigStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
