// Stand-in for the platform: the caches of this process.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }

    /**
     * Region and policy are ignored and the one shared cache comes back, so equal keys of
     * different regions meet here; the platform keeps a separate cache for each region.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return cache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
