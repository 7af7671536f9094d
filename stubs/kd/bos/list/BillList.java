// Stand-in for the platform: the grid of a list: its rows, selection and cell formatting.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;

public class BillList extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<List<OperationColItem>> operationItems = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return allRows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<List<OperationColItem>> getOperationItems() {
        return operationItems;
    }

    /** Shows the rows and formats the operation column of each, when the list has one. */
    public void setRows(DynamicObjectCollection rows, int total, ListOperationColumnDesc operationColumn) {
        this.rows = rows;
        allRows.clear();
        selectedRows.clear();
        operationItems.clear();
        for (DynamicObject row : rows) {
            boolean hasNumber = row.getDataEntityType().getProperties().containsKey("number");
            allRows.add(new ListSelectedRow(row.getPkValue(), hasNumber ? row.getString("number") : null));
            if (operationColumn != null) {
                List<OperationColItem> items = new ArrayList<>();
                operationColumn.getOperationKeys().forEach(k -> items.add(new OperationColItem(k)));
                packageDataListeners.forEach(l -> l.packageData(new PackageDataEvent(operationColumn, row, items)));
                operationItems.add(items);
            }
        }
        send("setRows", rows.size() + " of " + total + " rows");
    }

    /** Selects the shown rows with these ids; the last one becomes the current row. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            allRows.stream().filter(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)))
                    .findFirst().map(selectedRows::add).orElseThrow(() -> new IllegalArgumentException("No row " + pk + " is shown"));
        }
    }
}
