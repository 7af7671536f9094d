// Stand-in for the platform: a multi-select base data field; its rows sit in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }
}
