/*
 * MySQL form of the validator. Column definitions come from information_schema.columns for the
 * current schema, ordered by ordinal position. Missing columns are rebuilt by dropping each name
 * and issuing ALTER TABLE ADD. Index membership comes from information_schema.statistics, read on
 * the reference table. Every statement passes through NoShardingHint.genNoShardingSQL and
 * KSQL.dialect before it runs.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public class MysqlDDLValidate extends AbstractDDLValidate{

    /**
     * Built once when the class loads; its one parameter is the table name.
     */
    private final static String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("select column_name,data_type,character_maximum_length,numeric_precision,numeric_scale," +
            "is_nullable,column_default,ordinal_position from information_schema.columns where table_schema = schema()" +
            " and (table_name=?) order by ordinal_position"));

    public MysqlDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        // Each row becomes one Column; the list follows ordinal order and is empty when the table
        // has no columns in the current schema.
        List<Column> mysqlRet = DB.query(dbRoute, SQL, new Object[] {table}, rs -> {
            List<Column> mysqlQuery = new ArrayList<>(8);
            while (rs.next()) {
                Column mysqlColumn = new Column();
                mysqlColumn.setColumnName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                mysqlColumn.setDataType(dataType);
                // Metadata numbers can be null, such as the character length of a numeric column,
                // and are stored as 0.
                mysqlColumn.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));
                mysqlColumn.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));
                mysqlColumn.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));
                mysqlColumn.setNullable("YES".equals(rs.getString("is_nullable")));
                // The default is not read from metadata except for char: integer and decimal types
                // record 0 and varchar a space, matching the DEFAULT clauses dropAndAddColumn
                // writes; other types leave it unset.
                if ("bigint".equals(dataType) || "smallint".equals(dataType) || "int".equals(dataType) || "decimal".equals(dataType)) {
                    mysqlColumn.setDataDefault(0);
                } else if ("varchar".equals(dataType)) {
                    mysqlColumn.setDataDefault(' ');
                } else if ("char".equals(dataType)) {
                    String column_default = rs.getString("column_default");
                    // An empty default becomes the character ' ', a default of '0' with its quotes
                    // becomes the character '0', and anything else is kept as trimmed text.
                    mysqlColumn.setDataDefault(StringUtils.isEmpty(column_default) ? ' ' : "'0'".equals(column_default.trim()) ? '0' : column_default.trim());
                }
                // ordinal_position is 1-based, which removeTempColumnFirst relies on.
                mysqlColumn.setColumnId(Integer.parseInt(rs.getString("ordinal_position")));
                mysqlQuery.add(mysqlColumn);
            }
            return mysqlQuery;
        });
        return mysqlRet;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        StringBuilder mysqlAddSql = new StringBuilder(256);
        for (Column column : lackedColumn) {
            // The builder is reused and cleared for each column.
            mysqlAddSql.setLength(0);
            mysqlAddSql.append("alter table ").append(toCompareTable).append(" add ").append(column.getColumnName()).append(' ');
            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();
            // date, datetime and integer types are written bare; others get a size, e.g. decimal of
            // precision 10 scale 2 gives (10,2), and varchar of length 50 gives varchar(50).
            switch(dataType) {
                case "date" :
                    mysqlAddSql.append("date");
                    break;
                case "datetime" :
                    mysqlAddSql.append("datetime");
                    break;
                case "bigint":
                case "smallint":
                case "int":
                    mysqlAddSql.append(dataType);
                    break;
                default:
                    mysqlAddSql.append(dataType);
                    if (dataScale != 0) {
                        mysqlAddSql.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                    } else if(dataPrecision != 0) {
                        mysqlAddSql.append("(").append(dataPrecision).append(")");
                    } else {
                        // text and longtext are written without a size even when a length was
                        // read.
                        if (dataLength != 0 && !dataType.equalsIgnoreCase("longtext") && !dataType.equalsIgnoreCase("text")) {
                            mysqlAddSql.append("(").append(dataLength).append(")");
                        }
                    }
            }
            if (!column.isNullable()) {
                mysqlAddSql.append(" NOT NULL");
            }
            // These defaults are the same ones queryColumns records, so a rebuilt column reads
            // back with the reference column's default.
            if ("bigint".equals(dataType) || "smallint".equals(dataType) || "int".equals(dataType) || "decimal".equals(dataType)) {
                mysqlAddSql.append(" DEFAULT 0");
            } else if ("varchar".equals(dataType)) {
                mysqlAddSql.append(" DEFAULT ' '");
            } else if("char".equals(dataType)) {
                // Only single-character char columns get a DEFAULT: a character default is quoted,
                // text read from column_default is appended as it is.
                if (dataLength == 1) {
                    Object dataDefault = column.getDataDefault();
                    mysqlAddSql.append(" DEFAULT ").append(dataDefault instanceof Character ? "'" + dataDefault + "'" : dataDefault);
                }
            }
                // The column is dropped before the ADD runs, so an existing column of that name is
                // replaced by the new definition.
                dropColumn(toCompareTable, column);
                DB.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(mysqlAddSql.toString())), new Object[0]);
        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        // For each column only the first non-primary index row is taken, so a column in several
        // indexes contributes one of them. Keys are index names on compareTable.
        Map<String, List<Column>> ret = new HashMap<>(columnSet.size());
        String queryIndexSql = "select index_name from information_schema.statistics where table_schema = schema() and table_name=? and column_name = ? and index_name != 'PRIMARY'";
        String queryColumnExistIndexSql = "select column_name from information_schema.statistics where table_schema = schema() and table_name=? and index_name = ? order by seq_in_index asc";
        for (Column column : columnSet) {
            String index = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql)), new Object[] {compareTable, column.getColumnName()}, rs -> {
                if (rs.next()) {
                    return rs.getString("index_name");
                }
                return null;
            });

            if (null != index) {
                // An index already filled through an earlier column is not read again, so a
                // composite index is queried once.
                List<Column> columnList = ret.computeIfAbsent(index, k -> new ArrayList<>(2));
                if (columnList.isEmpty()) {
                    // seq_in_index order keeps the column order of a composite index for the
                    // CREATE INDEX that recoverIndexToColumn writes.
                    List<String> queryColumnName = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(queryColumnExistIndexSql)), new Object[] {compareTable, index}, rs -> {
                        List<String> queryColumn = new ArrayList<>(2);
                        while (rs.next()) {
                            queryColumn.add(rs.getString("column_name"));
                        }
                        return queryColumn;
                    });
                    List<Column> collectColumn = new ArrayList<>(2);
                    // Names are matched against the reference columns; a name with no match is
                    // left out.
                    queryColumnName.forEach(name -> {
                        for (Column c : columns) {
                            if (name.equals(c.getColumnName())) {
                                collectColumn.add(c);
                                break;
                            }
                        }
                    });
                    columnList.addAll(collectColumn);
                }
            }
        }
        // An empty map means none of the columns has a non-primary index.
        return ret;
    }
}
