// Stand-in for the platform: consistency of a sync config's destination.
package kd.bos.dts.check.consistence;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusQuery;

/**
 * A config is consistent when its destination is available and no change of it failed to sync in
 * the current account; a repair syncs those changes again, which needs the destination.
 */
public class Checker {
    /** status "1" when consistent, else "0" with the reason in msg. */
    public static Map<String, String> check(DestinationRuleConfig config) {
        return result(config, false);
    }

    /** status "1" when consistent or repaired, else "0" with the reason in msg. */
    public static Map<String, Object> checkAndRepair(DestinationRuleConfig config) {
        return new HashMap<>(result(config, true));
    }

    private static Map<String, String> result(DestinationRuleConfig config, boolean repair) {
        if (config == null) {
            throw new IllegalArgumentException("The data sync config does not exist.");
        }
        Map<String, String> result = new HashMap<>();
        DestinationCheckerFactory.DestinationChecker dest = DestinationCheckerFactory.getChecker(config.destinationType, config.region.replace(",", ""));
        int failed = DtsStatusQuery.get().exceptionsOf(config, false);
        if (!dest.isAvailable()) {
            result.put("status", "0");
            result.put("msg", "Destination unavailable: " + dest.getLastCheckInfo());
        } else if (failed > 0 && !repair) {
            result.put("status", "0");
            result.put("msg", failed + " change(s) not synced.");
        } else {
            result.put("status", "1");
            result.put("msg", repair ? DtsStatusQuery.get().exceptionsOf(config, true) + " change(s) synced again." : "");
        }
        return result;
    }
}
