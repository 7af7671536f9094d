package kd.bos.cbs.plugin.sharding.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Helpers of the sharding-strategy forms.
 */
public class ShardingStrategyFormUtils {

    /**
     * The fields of a bill a table can be sharded on: its primary key and simple fields, in
     * metadata order; collections (entries, multi base data) are no sharding field. With
     * withEntries the simple fields of its entries follow.
     */
    public static List<IDataEntityProperty> getEntityPropertiesForSharding(String formId, boolean withEntries) {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                result.add(p);
            } else if (withEntries && p instanceof EntryProp) {
                ((ICollectionProperty) p).getItemType().getProperties().stream()
                        .filter(ep -> !(ep instanceof ICollectionProperty)).forEach(result::add);
            }
        }
        return result;
    }
}
