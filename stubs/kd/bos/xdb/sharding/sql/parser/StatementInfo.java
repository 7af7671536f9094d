// Stand-in for the platform: a parsed statement: its kind, the tables it uses in order, its SQL.
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

public class StatementInfo {
    private final String kind;
    private final List<TableInfo> tableInfos;
    private final SQLInfo sqlInfo;

    public StatementInfo(String kind, List<TableInfo> tableInfos, SQLInfo sqlInfo) {
        this.kind = kind;
        this.tableInfos = tableInfos;
        this.sqlInfo = sqlInfo;
    }

    public String getKind() {
        return kind;
    }

    public List<TableInfo> getTableInfos() {
        return tableInfos;
    }

    public SQLInfo getSQLInfo() {
        return sqlInfo;
    }
}
