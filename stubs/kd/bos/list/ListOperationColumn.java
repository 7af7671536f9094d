// Stand-in for the platform: the operation column of a list, with its operation links.
package kd.bos.list;

import java.util.List;

import kd.bos.list.column.ListOperationColumnDesc;

public class ListOperationColumn implements IListColumn {
    private final List<String> operationKeys;

    public ListOperationColumn(List<String> operationKeys) {
        this.operationKeys = operationKeys;
    }

    public String getKey() {
        return "listoperationcolumnap";
    }

    public ListOperationColumnDesc createDesc() {
        return new ListOperationColumnDesc(getKey(), operationKeys);
    }
}
