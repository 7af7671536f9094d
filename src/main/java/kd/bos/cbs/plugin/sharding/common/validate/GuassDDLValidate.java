/*
 * Gauss variant of the validator whose hooks do no database work: both query methods return null
 * and dropAndAddColumn returns at once, so an instance holds null column lists.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;

public class GuassDDLValidate extends AbstractDDLValidate{

    public GuassDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        return null;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        return;
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        return null;
    }
}
