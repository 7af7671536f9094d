// Stand-in for the platform: availability checkers of sync destinations.
package kd.bos.dts.check.address;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A destination is available until it is reported down (setDown with the reason) and again once
 * reported up (null).
 */
public class DestinationCheckerFactory {
    private static final Map<String, String> DOWN = new ConcurrentHashMap<>();

    public static void setDown(String destinationType, String region, String reason) {
        if (reason == null) {
            DOWN.remove(destinationType + "/" + region);
        } else {
            DOWN.put(destinationType + "/" + region, reason);
        }
    }

    public static DestinationChecker getChecker(String destinationType, String region) {
        return new DestinationChecker(destinationType + "/" + region);
    }

    public static class DestinationChecker {
        private final String key;

        DestinationChecker(String key) {
            this.key = key;
        }

        public boolean isAvailable() {
            return !DOWN.containsKey(key);
        }

        public String getLastCheckInfo() {
            return DOWN.get(key);
        }
    }
}
