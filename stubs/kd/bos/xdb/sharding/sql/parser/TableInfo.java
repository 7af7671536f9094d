// Stand-in for the platform: a table a statement uses.
package kd.bos.xdb.sharding.sql.parser;

public class TableInfo {
    private final String name;

    public TableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
