// Stand-in for the platform: a field that references a row of another entity by its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setPropertyType(Object.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityProperty getRefIdProp() {
        return EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey();
    }
}
