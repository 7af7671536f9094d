// Stand-in for the platform: the read/write mark of sharded tables across the cluster.
package kd.bos.db.sharding.tablerw;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cluster's instances (setClusterInstances) and the mark each has confirmed per table
 * (confirm) are state the host sets.
 */
public class DBTableRWNotifier {
    private static final Set<String> INSTANCES = new LinkedHashSet<>();
    private static final Map<String, String> CONFIRMED = new ConcurrentHashMap<>();

    public static synchronized void setClusterInstances(Collection<String> instances) {
        INSTANCES.clear();
        INSTANCES.addAll(instances);
    }

    /** An instance confirms that it now uses this read/write mark for the table of the entity. */
    public static void confirm(String instance, String entityNumber, String tableName, String rwmark) {
        CONFIRMED.put(instance + "/" + entityNumber + "/" + tableName.toLowerCase(), rwmark);
    }

    /** The instances still to confirm the mark, and those that have, in the cluster's order. */
    public static synchronized ZKWatichConfirmNotifier confirmNotifierTableRW(String entityNumber, String tableName, String rwmark) {
        Set<String> tobe = new LinkedHashSet<>();
        Set<String> has = new LinkedHashSet<>();
        for (String instance : INSTANCES) {
            String mark = CONFIRMED.get(instance + "/" + entityNumber + "/" + tableName.toLowerCase());
            (Objects.equals(mark, rwmark) ? has : tobe).add(instance);
        }
        return new ZKWatichConfirmNotifier(tobe, has);
    }
}
