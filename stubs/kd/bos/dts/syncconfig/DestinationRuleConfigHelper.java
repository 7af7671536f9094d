// Stand-in for the platform: finds a sync config in the config cache.
package kd.bos.dts.syncconfig;

import java.util.Objects;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public class DestinationRuleConfigHelper {
    /** The config of the entity, business type, destination and regions (commas aside), or null. */
    public static DestinationRuleConfig getDestinationConfig(String businessType, String regions, String destinationType, String entityNumber) {
        String region = regions == null ? null : regions.replace(",", "");
        for (DestinationRuleConfig c : DataSyncConfigCache.get().getConfigs()) {
            if (Objects.equals(c.entityNumber, entityNumber) && Objects.equals(c.businessType, businessType)
                    && Objects.equals(c.destinationType, destinationType)
                    && Objects.equals(c.region == null ? null : c.region.replace(",", ""), region)) {
                return c;
            }
        }
        return null;
    }
}
