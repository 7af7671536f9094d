// Stand-in for the platform: tells whether shard details are kept in their own repository (setting xdb.sharddetail.upgraded=true).
package kd.bos.xdb.entity;

public class ShardDetailUpgradUtil {
    public static boolean isUpgraded() {
        return Boolean.getBoolean("xdb.sharddetail.upgraded");
    }
}
