// Stand-in for the platform: a cache of values that expire after the seconds given.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, Object value, int expireSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + expireSeconds * 1000L});
    }

    public void put(String type, String key, Object value) {
        put(type + "/" + key, value, Integer.MAX_VALUE / 1000);
    }

    public Object get(String key) {
        Object[] v = values.get(key);
        return v == null || (Long) v[1] < System.currentTimeMillis() ? null : v[0];
    }

    public Object get(String type, String key) {
        return get(type + "/" + key);
    }
}
