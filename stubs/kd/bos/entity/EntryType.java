// Stand-in for the platform: the row type of an entry, stored in its own table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {
    public EntryType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }
}
