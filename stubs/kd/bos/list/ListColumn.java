// Stand-in for the platform: a list column showing a field.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String key;

    public ListColumn(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
