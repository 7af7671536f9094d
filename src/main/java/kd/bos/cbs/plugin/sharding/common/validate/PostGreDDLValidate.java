/*
 * Reads a PostgreSQL table's columns from information_schema into Column objects and shortens some
 * type names: "character varying" becomes "varchar" and "timestamp without time zone" becomes
 * "timestamp". dropAndAddColumn turns "timestamp" back into the full name when it builds each
 * ALTER TABLE ... ADD and writes "varchar" as it stands. It drops the old column first through an
 * overridden dropColumn that runs DROP COLUMN only if information_schema still lists the column.
 * queryIndexInColumns groups columns by the index that contains them, using the pg_catalog tables
 * and the inherited columns list. Table names are bound exactly as given, with no change of case.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * PostGre数据库方言
 */
public class PostGreDDLValidate extends AbstractDDLValidate {

    /**
     * The single ? binds the table name, and ordering by ordinal_position keeps the table's
     * declared column order.
     */
    private static final String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("select column_name,data_type,character_maximum_length,"
            + "numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position from information_schema.columns where table_name=? "
            + "order by ordinal_position"));

    /**
     * Returns a row only while the named column is present in the named table.
     */
    private static final String SQL_EXIST = "SELECT 1 FROM information_schema.columns WHERE (table_name = ? AND column_name = ?)";

    public PostGreDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        List<Column> pgRet = DB.query(dbRoute, SQL, new Object[]{table}, (ResultSet rs1) -> {
            List<Column> pgQuery = new ArrayList<>(8);
            while (rs1.next()) {
                Column pgColumn = new Column();
                pgColumn.setColumnName(rs1.getString("column_name"));
                String dataType = rs1.getString("data_type");
                pgColumn.setDataLength(parseLongNullAsZero(rs1.getString("character_maximum_length")));
                pgColumn.setDataPrecision(parseIntNullAsZero(rs1.getString("numeric_precision")));
                pgColumn.setDataScale(parseIntNullAsZero(rs1.getString("numeric_scale")));
                // is_nullable holds 'YES' or 'NO'. Any other value counts as not nullable.
                pgColumn.setNullable("YES".equals(rs1.getString("is_nullable")));

                // The three integer types and numeric keep their type name and get the integer 0
                // as their default.
                if ("bigint".equals(dataType) || "numeric".equals(dataType) || "integer".equals(dataType)
                        || "smallint".equals(dataType)) {
                    pgColumn.setDataType(dataType);
                    pgColumn.setDataDefault(0);
                } else if ("character varying".equals(dataType)) {
                    // The shortened name "varchar" is also the name dropAndAddColumn writes back.
                    // The default is a space.
                    pgColumn.setDataType("varchar");
                    pgColumn.setDataDefault(' ');
                } else if ("character".equals(dataType)) {
                    // 这里取默认值的情况有很多种区别，需要预处理一下
                    pgColumn.setDataType("character");
                    // A column with no default reads as empty text and gets the space default.
                    String column_default = Objects.toString(rs1.getString("column_default"), "").trim();
                    // The text is cut after its last quote. For example, "'A'::bpchar" becomes
                    // "'A'", "' '::bpchar" becomes "' '" and then the space character, and
                    // "'0'::bpchar" becomes the string "'0'".
                    int lastIndexOf = column_default.lastIndexOf("'");
                    if (lastIndexOf != -1) {
                        String defaultValue = column_default.substring(0, lastIndexOf + 1);
                        pgColumn.setDataDefault("' '".equals(defaultValue)? ' ': defaultValue);
                    } else {
                        // This branch handles default text with no quote at all. Empty text, which
                        // is what a missing default reads as, gives a space.
                        pgColumn.setDataDefault("'0'::bpchar".equals(column_default)? '0': ' ');
                    }
                } else if ("timestamp without time zone".equals(dataType)) {
                    // Other types keep their name as read and get no default set.
                    pgColumn.setDataType("timestamp");
                } else {
                    pgColumn.setDataType(dataType);
                }

                // 字段ID
                pgColumn.setColumnId(Integer.parseInt(rs1.getString("ordinal_position")));
                pgQuery.add(pgColumn);
            }
            return pgQuery;
        });
        return pgRet;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        StringBuilder pgAddSql = new StringBuilder(256);
        for (Column column : lackedColumn) {
            pgAddSql.setLength(0);
            // For example, numeric with precision 23 and scale 10, not nullable, on table t_b
            // gives "alter table t_b add famount numeric(23,10) NOT NULL DEFAULT 0".
            pgAddSql.append("alter table ").append(toCompareTable
            ).append(" add ").append(column.getColumnName()).append(' ');

            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();

            switch (dataType) {
                case "bigint":
                // These types are written without a size; numeric takes the default branch, which
                // keeps its precision and scale.
                case "integer":
                case "smallint":
                    pgAddSql.append(dataType);
                    break;
                // The full type name is restored so that the added column has the type
                // queryColumns shortened.
                case "timestamp":
                    pgAddSql.append("timestamp without time zone");
                    break;
                default:
                    pgAddSql.append(dataType);
                    // The size follows the same priority as the Oracle version: scale, then
                    // precision, then length. A varchar of length 50 becomes varchar(50).
                    if (dataScale != 0) {
                        pgAddSql.append("(").append(dataPrecision)
                                .append(",").append(dataScale).append(")");
                    } else if (dataPrecision != 0) {
                        pgAddSql.append("(").append(dataPrecision).append(")");
                    } else if (dataLength != 0) {
                        pgAddSql.append("(").append(dataLength).append(")");
                    }
                    break;
            }

            if (!column.isNullable()) {
                pgAddSql.append(" NOT NULL");
            }
            // PostGre默认值处理
            if ("bigint".equals(dataType) || "numeric".equals(dataType) || "integer".equals(dataType)
                    || "smallint".equals(dataType)) {
                pgAddSql.append(" DEFAULT 0");
            } else if ("varchar".equals(dataType)) {
                pgAddSql.append(" DEFAULT ' '");
            } else if ("character".equals(dataType) && dataLength == 1) {
                // A character default, such as the space read from ' ', is quoted; text such as '0'
                // is appended as it is.
                Object dataDefault = column.getDataDefault();
                // A Character default is wrapped in quotes, so the space becomes DEFAULT ' '. A
                // String default such as "'0'" already has its quotes and is appended unchanged.
                pgAddSql.append(" DEFAULT ").append(dataDefault instanceof Character ? "'" + dataDefault + "'" : dataDefault);
            }
            // The old column is dropped first, because the add would fail if a column with that
            // name still existed.
            dropColumn(toCompareTable, column);
            DB.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(pgAddSql.toString())), new Object[0]);
        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        Map<String, List<Column>> pgRet = new HashMap<>(columnSet.size());
        // 查询列所在的索引，可能存在多个列在同一个索引的情况
        String pgQueryIndexSql = "select i.relname as index_name from pg_class t, pg_class i, pg_index ix, pg_attribute a where t.oid = ix.indrelid"
                + " and i.oid = ix.indexrelid and a.attrelid = t.oid and a.attnum = ANY(ix.indkey) and t.relkind = 'r' and t.relname = ? and"
                + " a.attname = ? order by t.relname, i.relname";
        // 查询索引中存在的列
        String pgQueryColumnExistIndexSql = "select a.attname as column_name from pg_class t, pg_class i, pg_index ix, pg_attribute a where "
                + "t.oid = ix.indrelid and i.oid = ix.indexrelid and a.attrelid = t.oid and a.attnum = ANY(ix.indkey) and t.relkind = 'r' and "
                + "t.relname = ? and i.relname = ? order by t.relname, i.relname;";
        for (Column column : columnSet) {
            // Only the first index is used for each column.
            String pgIndex = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(pgQueryIndexSql)),
                    new Object[]{compareTable, column.getColumnName()}, rs -> {
                        if (rs.next()) {
                            return rs.getString("index_name");
                        }
                        return null;
                    });
            if (null == pgIndex) {
                continue;
            }
            List<Column> pgColumnList = pgRet.computeIfAbsent(pgIndex, (k) -> new ArrayList<>(2));
            // An index already filled through an earlier column is not queried again.
            if (pgColumnList.isEmpty()) {
                // The ordering is by table and index name only, not by key position, so the column
                // order within an index is whatever the database returns.
                List<String> pgQueryColumnName = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(pgQueryColumnExistIndexSql)),
                        new Object[]{compareTable, pgIndex}, rs -> {
                            List<String> queryColumn = new ArrayList<>(2);
                            while (rs.next()) {
                                queryColumn.add(rs.getString("column_name"));
                            }
                            return queryColumn;
                        });
                List<Column> pgCollectColumn = new ArrayList<>(2);
                // Matching is case-sensitive, and the first Column with an equal name is used.
                pgQueryColumnName.forEach(name -> {
                    for (Column c : columns) {
                        if (name.equals(c.getColumnName())) {
                            pgCollectColumn.add(c);
                            break;
                        }
                    }
                });
                pgColumnList.addAll(pgCollectColumn);
            }
        }
        return pgRet;
    }

    /**
     * 删除PostGre的列，如果列已经被删除将不做操作
     *
     * @param table 表
     * @param column 列
     */
    @Override
    protected void dropColumn(String table, Column column) {
        // true as soon as one row is returned. The table and column names are bound as given.
        boolean isExisted = DB.query(dbRoute, SQL_EXIST, new Object[]{table, column.getColumnName()}, resultSet -> {
            if (resultSet.next()) {
                return true;
            }
            return false;
        });

        if (isExisted) {
            // The drop statement is built by concatenating the names. It runs only when the column
            // exists, so calling this for a missing column does nothing.
            DB.execute(dbRoute, "alter table " + table + " drop column " + column.getColumnName());
        }
    }
}
