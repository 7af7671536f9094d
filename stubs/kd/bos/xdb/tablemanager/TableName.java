// Stand-in for the platform: a table name; a sharding table is the prototype's name, '$' and a suffix.
package kd.bos.xdb.tablemanager;

public class TableName {
    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName of(String name) {
        return new TableName(name);
    }

    public String getPrototypeTable() {
        int p = name.indexOf('$');
        return p < 0 ? name : name.substring(0, p);
    }
}
