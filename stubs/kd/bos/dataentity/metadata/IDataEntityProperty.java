// Stand-in for the platform: a property of a data type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The column the property is stored in. */
    String getAlias();
}
