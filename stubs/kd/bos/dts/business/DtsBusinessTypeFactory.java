// Stand-in for the platform: the business types registered with the data sync service.
package kd.bos.dts.business;

import java.util.Map;
import java.util.TreeMap;

public class DtsBusinessTypeFactory {
    private static final Map<String, String> TYPES = new TreeMap<>();

    /** Registers a business type (the service's plug-ins do this when they load). */
    public static synchronized void register(String type, String name) {
        TYPES.put(type, name);
    }

    public static synchronized Map<String, String> getAll() {
        return new TreeMap<>(TYPES);
    }
}
