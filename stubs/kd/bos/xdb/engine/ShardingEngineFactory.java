// Stand-in for the platform: gives the sharding engine.
package kd.bos.xdb.engine;

public class ShardingEngineFactory {
    private static final ShardingEngine ENGINE = new ShardingEngine();

    public static ShardingEngine get() {
        return ENGINE;
    }
}
