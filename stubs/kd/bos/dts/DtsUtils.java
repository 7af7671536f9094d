// Stand-in for the platform: helpers of the data sync service.
package kd.bos.dts;

import kd.bos.entity.EntityMetadataCache;

public class DtsUtils {
    /** The display name in the entity's metadata; an entity without metadata shows its number. */
    public static String getDisplayNameLocaleValue(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return entityNumber;
        }
        Object name = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();
        return name == null ? entityNumber : name.toString();
    }
}
