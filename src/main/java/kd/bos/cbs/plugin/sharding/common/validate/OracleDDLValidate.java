/*
 * Reads an Oracle table's column metadata from user_tab_columns into Column objects, giving each a
 * normalised default that depends on its type. It recreates a set of columns on the target table
 * by calling dropColumn and then running an ALTER TABLE ... ADD built from each Column's type,
 * size, type-based default and nullability. It also groups the given columns by the index of the
 * compare table that contains them. queryIndexInColumns resolves index column names against the
 * inherited columns list, so that list must already hold the compare table's columns.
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
import kd.bos.util.StringUtils;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Oracle表字段校验
 */
public class OracleDDLValidate extends AbstractDDLValidate {

    /**
     * Built once, when the class loads. The single ? binds the table name, and ordering by
     * column_id returns rows in the table's declared column order.
     */
    private static final String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("select column_name,data_type,char_length,"
            + "data_precision,data_scale,nullable,data_default,column_id,table_name from user_tab_columns  where table_name=? order by column_id"));

    public OracleDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        // The table name is upper-cased because Oracle dictionary views store unquoted names in
        // upper case, so "t_demo" is looked up as "T_DEMO". Each row becomes one Column, in
        // column_id order.
        List<Column> oracleRet = DB.query(dbRoute, SQL, new Object[]{table.toUpperCase()}, (ResultSet rs) -> {
            List<Column> oracleQuery = new ArrayList<>(8);
            while (rs.next()) {
                Column oracleColumn = new Column();
                oracleColumn.setColumnName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                oracleColumn.setDataType(dataType);
                // 校验数据长度等
                oracleColumn.setDataLength(parseLongNullAsZero(rs.getString("char_length")));
                oracleColumn.setDataPrecision(parseIntNullAsZero(rs.getString("data_precision")));
                oracleColumn.setDataScale(parseIntNullAsZero(rs.getString("data_scale")));
                // nullable holds 'Y' or 'N'. Any value other than 'Y', including null, marks the
                // column as not nullable.
                oracleColumn.setNullable("Y".equals(rs.getString("nullable")));

                //预处理一下格式
                if ("NUMBER".equals(dataType) || "BINARY_BIGINT".equals(dataType)) {
                    // Numeric types get the integer 0 as their default whatever default is stored.
                    // Types not listed in this chain, such as DATE, get no default set here.
                    oracleColumn.setDataDefault(0);
                } else if ("VARCHAR".equals(dataType)) {
                    // VARCHAR columns get the space character as their default, whatever default
                    // is stored.
                    oracleColumn.setDataDefault(' ');
                } else if ("CHAR".equals(dataType) || "NCHAR".equals(dataType)) {
                    // A blank or missing default becomes a space and '0' becomes the character 0.
                    // Any other text keeps its quotes, so '1' stays as the string '1'.
                    String column_default = Objects.toString(rs.getString("data_default"), "").trim();
                    oracleColumn.setDataDefault(StringUtils.isEmpty(column_default) ? ' '
                            : ("'0'".equals(column_default) ? '0' : column_default));
                }

                // 字段ID
                oracleColumn.setColumnId(Integer.parseInt(rs.getString("column_id")));
                oracleQuery.add(oracleColumn);
            }
            return oracleQuery;
        });
        return oracleRet;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        StringBuilder oracleAddSql = new StringBuilder(256);
        for (Column column : lackedColumn) {
            // The one buffer is reused for every column, so it has to be emptied before each
            // statement is built.
            oracleAddSql.setLength(0);
            // For example, column FAMOUNT of type NUMBER with precision 23 and scale 10, not
            // nullable, on table t_b gives "alter table T_B add FAMOUNT NUMBER(23,10) DEFAULT 0
            // NOT NULL".
            oracleAddSql.append("alter table ").append(toCompareTable.toUpperCase()
            ).append(" add ").append(column.getColumnName()).append(' ');

            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();

            // dataType must not be null, since a switch on a null String throws
            // NullPointerException. DATE is written with no size.
            switch (dataType) {
                case "DATE":
                    oracleAddSql.append("DATE");
                    break;
                // NUMBER and DECIMAL take the default branch, so they keep their precision and
                // scale.
                default:
                    oracleAddSql.append(dataType);
                    // The size is chosen by priority: a non-zero scale gives (precision,scale),
                    // otherwise precision alone, otherwise the length. When all three are zero
                    // only the type name is written, and a VARCHAR2 of length 50 becomes
                    // VARCHAR2(50).
                    if (dataScale != 0) {
                        oracleAddSql.append("(").append(dataPrecision)
                                .append(",").append(dataScale).append(")");
                    } else if (dataPrecision != 0) {
                        oracleAddSql.append("(").append(dataPrecision).append(")");
                    } else if (dataLength != 0) {
                        oracleAddSql.append("(").append(dataLength).append(")");
                    }
                    break;
            }

            // The default is decided only by type and length, not by the Column's stored
            // dataDefault. A CHAR or NCHAR of length 1 gets '0', and a longer one gets no default.
            if (("NUMBER".equals(dataType) || "DECIMAL".equals(dataType))) {
                oracleAddSql.append(" DEFAULT 0");
            } else if (("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType))) {
                oracleAddSql.append(" DEFAULT ' '");
            } else if (("CHAR".equals(dataType) && dataLength == 1)
                    || ("NCHAR".equals(dataType) && dataLength == 1)) {
                oracleAddSql.append(" DEFAULT '0'");
            }

            if (!column.isNullable()) {
                oracleAddSql.append(" NOT NULL");
            }
            // dropColumn runs before the add statement, separately for each column. The add goes
            // through the same dialect and no-sharding wrapping as the queries.
            dropColumn(toCompareTable, column);
            DB.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleAddSql.toString())), new Object[0]);

        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        // Keys are index names. Each value holds Column objects from the inherited columns list,
        // in the index's column_position order.
        Map<String, List<Column>> oracleRet = new HashMap<>(columnSet.size());
        // 查询列所在的索引，可能存在多个列在同一个索引的情况
        String oracleQueryIndexSql = "select index_name from user_ind_columns where table_name=? and column_name = ?";
        // 查询索引中存在的列
        String oracleQueryColumnExistIndexSql = "select column_name from user_ind_columns where index_name = ? order by column_position asc";
        for (Column column : columnSet) {
            // Only the first row is read, so a column that belongs to several indexes is mapped to
            // just one of them. The column name is bound as stored, without upper-casing.
            String oracleIndex = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleQueryIndexSql)),
                    new Object[]{compareTable.toUpperCase(), column.getColumnName()}, rs -> {
                        if (rs.next()) {
                            return rs.getString("index_name");
                        }
                        return null;
                    });
            // Columns that belong to no index are left out of the map.
            if (null == oracleIndex) {
                continue;
            }
            List<Column> oracleColumnList = oracleRet.computeIfAbsent(oracleIndex, (k) -> new ArrayList<>(2));
            // An index already filled through an earlier column is not queried again. For example,
            // columns A and B in IDX_AB give the single entry IDX_AB -> [A, B].
            if (oracleColumnList.isEmpty()) {
                List<String> oracleQueryColumnName = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleQueryColumnExistIndexSql)),
                        new Object[]{oracleIndex}, rs -> {
                            List<String> queryColumn = new ArrayList<>(2);
                            while (rs.next()) {
                                queryColumn.add(rs.getString("column_name"));
                            }
                            return queryColumn;
                        });
                List<Column> oracleCollectColumn = new ArrayList<>(2);
                // Matching uses case-sensitive equals, and the first Column with an equal name is
                // used. Index columns with no match are dropped.
                oracleQueryColumnName.forEach(name -> {
                    for (Column c : columns) {
                        if (name.equals(c.getColumnName())) {
                            oracleCollectColumn.add(c);
                            break;
                        }
                    }
                });
                oracleColumnList.addAll(oracleCollectColumn);
            }
        }
        return oracleRet;
    }
}
