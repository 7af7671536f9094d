// Stand-in for the platform: the type of a data row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table the rows of this type are stored in. */
    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();
}
