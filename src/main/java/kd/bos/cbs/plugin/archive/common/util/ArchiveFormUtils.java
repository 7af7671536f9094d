package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.PKFieldProp;

/**
 * Helpers of the archive forms that read a bill's metadata.
 */
public class ArchiveFormUtils {

    /**
     * The properties of a bill a user may choose: the fields kept in a column of its table, without
     * the primary key; with includeEntries also those of its entries.
     */
    public static List<IDataEntityProperty> getEntityPropertiesForChoose(String formId, boolean includeEntries) {
        List<IDataEntityProperty> result = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(formId), includeEntries, result);
        return result;
    }

    private static void collect(IDataEntityType type, boolean includeEntries, List<IDataEntityProperty> result) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                if (includeEntries && ((ICollectionProperty) p).getItemType() instanceof IEntryType) {
                    collect(((ICollectionProperty) p).getItemType(), false, result);
                }
            } else if (!(p instanceof PKFieldProp)) {
                result.add(p);
            }
        }
    }
}
