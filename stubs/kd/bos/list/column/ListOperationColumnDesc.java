// Stand-in for the platform: the operation column as a list row is formatted.
package kd.bos.list.column;

import java.util.List;

public class ListOperationColumnDesc {
    private final String key;
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        this.key = key;
        this.operationKeys = operationKeys;
    }

    public String getKey() {
        return key;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
