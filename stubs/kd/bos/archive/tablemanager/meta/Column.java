// Stand-in for the platform: a column of a real table as its database describes it.
package kd.bos.archive.tablemanager.meta;

public class Column {
    private final String columnName;
    private final String type;
    private final int size;
    private final int scale;
    private final boolean nullable;

    public Column(String columnName, String type, int size, int scale, boolean nullable) {
        this.columnName = columnName;
        this.type = type;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The column's type as DDL: character types with their length, decimals with precision and scale. */
    public String toDDL() {
        String t = type.toUpperCase();
        String ddl = t.contains("CHAR") ? type + "(" + size + ")"
                : t.equals("DECIMAL") || t.equals("NUMERIC") ? type + "(" + size + "," + scale + ")" : type;
        return columnName + " " + ddl + (nullable ? "" : " NOT NULL");
    }
}
