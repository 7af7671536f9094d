/*
 * Compares the columns of a reference table (compareTable) with those of a second table
 * (toCompareTable) and rebuilds on the second table the columns it lacks. Both column lists are
 * loaded in the constructor through the subclass's queryColumns, and validate and fix work from
 * those lists. fix first drops leftover "$tmp" columns. Then it reads the indexes on the missing
 * columns, has the subclass drop and re-add those columns, and recreates the indexes under names
 * carrying the second table's shard suffix. Only columns absent from the second table count; extra
 * columns there are not reported.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractDDLValidate {
    private final static Log log = LogFactory.getLog(AbstractDDLValidate.class);
    protected DBRoute dbRoute;
    protected String compareTable;
    protected String toCompareTable;
    /**
     * Filled once by doQueryColumns; toCompareColumns is reloaded by removeTempColumnFirst after
     * temp columns are dropped, while columns is never reloaded.
     */
    protected List<Column> columns;
    protected List<Column> toCompareColumns;

    protected final static String TMP_SUFFIX = "$tmp";

    /**
     * Its parameters are the upper-cased table and column names, bound by dropColumn.
     */
    protected final static String DROP_COLUMN_KSQL = "EXEC p_AlterColumn ?, ?, 'NULL', 'NULL', '1001', 'NULL'";

    public AbstractDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        this.dbRoute = dbRoute;
        this.compareTable = compareTable;
        this.toCompareTable = toCompareTable;
        // This runs before the subclass constructor body, so a subclass queryColumns may rely only
        // on static members and the fields set above.
        doQueryColumns();
    }

    /**
     * 查询表的列信息
     * @param table
     * @return
     */
    abstract List<Column> queryColumns(String table);

    final void doQueryColumns() {
        // The null checks make a second call a no-op once both lists are loaded.
        if (columns == null) {
            columns = queryColumns(compareTable);
        }

        if (toCompareColumns == null) {
            toCompareColumns = queryColumns(toCompareTable);
        }
    }

    /**
     * 比较和修复分二步骤
     * 1.比较column的增减
     * 2.比较column定义的变更
     **/

    /**
     * 删除并且新增列
     * @param lackedColumn
     */
    abstract void dropAndAddColumn(Set<Column> lackedColumn);

    /**
     * 查询列包含的索引列表
     * @param columnSet
     * @return
     */
    abstract Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet);

    public final boolean validate() {
        Set<String> columnNames = columns.stream().map(Column::getColumnName).collect(Collectors.toSet());
        Set<String> toCompareColumnNames = toCompareColumns.stream().map(Column::getColumnName).collect(Collectors.toSet());
        // What remains are reference names missing from the other table; for example {a,b,c} minus
        // {a,c,d} leaves {b}, so validate returns true.
        columnNames.removeAll(toCompareColumnNames);

        //列的结构不一致，先以列为准
        if (!columnNames.isEmpty()) {
            return true;
        }

        return false;
    }


    public final void fix() {
        // Runs first so leftover temp columns are gone, and toCompareColumns reloaded when any
        // were found, before the comparison below.
        removeTempColumnFirst();

        Set<String> columnNames = columns.stream().map(Column::getColumnName).collect(Collectors.toSet());
        Set<String> toCompareColumnNames = toCompareColumns.stream().map(Column::getColumnName).collect(Collectors.toSet());
        columnNames.removeAll(toCompareColumnNames);

        // Ordered by column id so columns are re-added in the reference table's ordinal order; two
        // columns with the same id would keep only one.
        Set<Column> lackedColumns = new TreeSet<>(Comparator.comparing(Column::getColumnId));

        //如果存在列的差异， 先以列为准
        if (!columnNames.isEmpty()) {
                // Maps each missing name back to its reference Column, which carries the type,
                // length and default needed to rebuild it.
                for (String columnName : columnNames) {
                    for (Column column : columns) {
                        if (columnName.equals(column.getColumnName())) {
                            lackedColumns.add(column);
                            break;
                        }
                    }
                }

                if (log.isInfoEnabled()) {
                    log.info("AbstractDDLValidate lackColumns:" + Arrays.toString(columnNames.toArray()));
                }

                // Indexes are read before the columns are dropped and re-added, so the map still
                // names their member columns when they are recreated afterwards.
                Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(lackedColumns);
                //先删除再创建列
                dropAndAddColumn(lackedColumns);
                //重新加回索引
                recoverIndexToColumn(queryIndexInColumns);
            }
    }

    @Deprecated
    public final void __fix() {
        removeTempColumnFirst();

        int columnSize = columns.size();
        int toCompareSize = toCompareColumns.size();
        //列的长度不一样
        if (columnSize > toCompareSize) {
            // Compares by list position, so both lists must be in ordinal order and
            // toCompareColumns must not be empty.
            Column toCompareLastColumn = toCompareColumns.get(toCompareSize - 1);
            Column atCurrentPosColumn = columns.get(toCompareSize - 1);

            Set<Column> lackedColumns = new HashSet<>();

            //如果更多列的信息在最后部分, 只需要处理最后的列即可
            if (atCurrentPosColumn.equals(toCompareLastColumn)) {
                for (int i = toCompareSize; i < columnSize; i++) {
                    Column column = columns.get(i);
                    lackedColumns.add(column);
                }

                Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(lackedColumns);
                //先删除再创建列
                dropAndAddColumn(lackedColumns);
                //重新加回索引
                recoverIndexToColumn(queryIndexInColumns);
                //否则，删除中间列再重建
            } else {
                Set<Column> modifyColumns = new HashSet<>();
                // Positions past the end of the other table are missing columns; a position whose
                // definitions differ adds the reference column as missing and the other table's
                // column as modified.
                for (int i = 0; i < columnSize; i++) {
                    Column column = columns.get(i);
                    //缺少的列索引
                    if (toCompareSize <= i) {
                        lackedColumns.add(column);
                    }
                    //列定义不相等，修复重建
                    else if(!column.equals(toCompareColumns.get(i))) {
                        lackedColumns.add(column);
                        modifyColumns.add(toCompareColumns.get(i));
                    }
                }

                // A column that is also being modified is left to modifyColumn's rebuild instead
                // of being treated as missing.
                lackedColumns.removeIf(column -> {
                    String columnName = column.getColumnName();
                    for (Column c : modifyColumns) {
                        if (columnName.equals(c.getColumnName())) {
                            return true;
                        }
                    }
                    return false;
                });
                //最后修复
                modifyColumn(modifyColumns, lackedColumns);
            }
        }
        //否则只处理列定义一样的表
        else {
            Set<Column> modifyColumn = new HashSet<>();
            for (int i = 0; i < columnSize; i++) {
                Column column = columns.get(i);
                // The index is in range here because columnSize is at most toCompareSize.
                if (!column.equals(toCompareColumns.get(i))) {
                    modifyColumn.add(column);
                }
            }
            //最后消除差异
            if (!modifyColumn.isEmpty()) {
                modifyColumn(modifyColumn, null);
            }
        }
    }

    /**
     * Drops every column of the other table whose lower-cased name ends in "$tmp", then reloads
     * its columns and recreates indexes on the columns from the first dropped position onward.
     */
    private void removeTempColumnFirst() {
        boolean hasTemp = false;
        Set<Column> modifyColumns = new HashSet<>(2);
        int columnId = -1;
        for (Column column : toCompareColumns) {
            String columnName = column.getColumnName().toLowerCase(Locale.ENGLISH);
            if (columnName.endsWith(TMP_SUFFIX)) {
                //先删除所有的修改定义时临时生成的列
                dropColumn(toCompareTable, column);
                if (log.isInfoEnabled()) {
                    log.info("AbstractDDLValidate tableName:" + toCompareTable + "@tmpColumn:" + columnName);
                }
                hasTemp = true;
                // Keeps the id of the first temp column met in list order.
                if (columnId == -1) {
                    columnId = column.getColumnId();
                }
            }
        }
        //如果有temp列的存在则，重新加回索引
        if (hasTemp) {
            toCompareColumns = queryColumns(toCompareTable);

            // Ids are 1-based, hence i - 1; for a temp column at id 5 of six, the reloaded five
            // columns give i = 5, the column that moved into that position. If the temp column was
            // last, the loop does not run.
            for (int i = columnId; i <= toCompareColumns.size(); i++) {
                modifyColumns.add(toCompareColumns.get(i - 1));
            }

            if (!modifyColumns.isEmpty()) {
                Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(modifyColumns);
                recoverIndexToColumn(queryIndexInColumns);
            }
        }
    }
    /**
     * 修复列的定义
     * @param modifyColumns
     * @param lackedColumns
     */
    private void modifyColumn(Set<Column> modifyColumns, Set<Column> lackedColumns) {
        // Sorted by column id so the rebuild keeps ordinal order.
        Set<Column> columnSet = new TreeSet<>(Comparator.comparing(Column::getColumnId));

        // With no missing columns the modified columns are rebuilt as given; otherwise each is
        // swapped for the reference column of the same name and the missing ones are added.
        if (null == lackedColumns) {
            columnSet.addAll(modifyColumns);
        } else {
            //要修复的列需要从前面查
            for (Column m : modifyColumns){
                String columnName = m.getColumnName();
                for (Column c : columns) {
                    if (columnName.equals(c.getColumnName())) {
                        columnSet.add(c);
                        break;
                    }
                }
            }
            columnSet.addAll(lackedColumns);
        }

        //先查询出当前需要修复的表上的索引
        Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(columnSet);
        Set<Column> collectSet = new HashSet<>(modifyColumns.size());
        //先在当前表上创建temp临时列
        modifyColumns.forEach(column -> {
            // Each temp copy keeps the definition and id of its source and only adds the "$tmp"
            // suffix to its name.
            Column c = new Column();
            c.setColumnName(column.getColumnName() + TMP_SUFFIX);
            c.setDataType(column.getDataType());
            c.setDataLength(column.getDataLength());
            c.setDataPrecision(column.getDataPrecision());
            c.setDataScale(column.getDataScale());
            c.setNullable(column.isNullable());
            c.setDataDefault(column.getDataDefault());
            c.setColumnId(column.getColumnId());
            collectSet.add(c);
        });

        //创建temp列
        dropAndAddColumn(collectSet);

        //把数据写入到temp1 列中
        moveDataToTempColumn(modifyColumns, true);

        // By now the data sits in the temp columns, so dropping and re-adding the real columns
        // keeps it; the copy back and index recovery follow, and the temp columns are dropped
        // last.
        dropAndAddColumn(columnSet);
        //把数据写回原来的column中
        moveDataToTempColumn(modifyColumns, false);

        //重建索引
        recoverIndexToColumn(queryIndexInColumns);

        //删除临时列
        for (Column c: collectSet) {
            dropColumn(toCompareTable, c);
        }
    }

    /**
     * 把索引重新加回到列上
     * @param queryIndexInColumns
     */
    private final void recoverIndexToColumn(Map<String, List<Column>> queryIndexInColumns) {
        // An empty map does nothing.
        if (!queryIndexInColumns.isEmpty()) {
            //最后一个$的下标
            int indexOf = toCompareTable.lastIndexOf("$");
            // Takes the shard suffix from the last '$', so toCompareTable must contain one: for
            // "t_x$2" the suffix is "$2", and an index key "IDX_X$1" becomes "IDX_X$2". A key
            // without '$' is kept as is, not upper-cased, and gets the suffix appended.
            String shardingIndex = toCompareTable.substring(indexOf);
            queryIndexInColumns.forEach((key, indexColumns) -> {
                int p = key.lastIndexOf("$");
                String indexName = key;
                if (p != -1) {
                    indexName = key.substring(0, p).toUpperCase();
                }
                indexName = indexName + shardingIndex;

                StringBuilder fields = new StringBuilder(128);

                // Columns are joined in list order, which the subclass takes from the index's
                // column sequence.
                for (int i=0; i<indexColumns.size(); i++) {
                    if (i > 0) {
                        fields.append(',');
                    }
                    fields.append(indexColumns.get(i).getColumnName());
                }
                String fieldsStr = fields.toString();
                // The KSQL_INDEXES check skips an index that already exists under the new name.
                String recoverSql =
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') "
                                + "CREATE INDEX " + indexName + " ON " + toCompareTable.toUpperCase() + " ( " + fieldsStr + " )";
                DB.execute(dbRoute, recoverSql);
            });
        }
    }


    private final void moveDataToTempColumn(Set<Column> modifyColumns, boolean toTemp) {
        StringBuilder updateSql = new StringBuilder(128);
        for (Column column : modifyColumns) {
            updateSql.setLength(0);
            // true copies each column into its "$tmp" twin, false copies it back; each UPDATE has
            // no WHERE clause and so touches every row.
            if (toTemp) {
                updateSql.append("UPDATE ").append(toCompareTable).append(" SET ").append(column.getColumnName()).append(TMP_SUFFIX).append(" = ").append(column.getColumnName());
            } else {
                updateSql.append("UPDATE ").append(toCompareTable).append(" SET ").append(column.getColumnName()).append(" = ").append(column.getColumnName()).append(TMP_SUFFIX);
            }
            DB.execute(dbRoute, updateSql.toString());
        }
    }

    protected void dropColumn(String table, Column column) {
        DB.execute(dbRoute, DROP_COLUMN_KSQL, new Object[]{table.toUpperCase(), column.getColumnName().toUpperCase()});
    }

    protected final int parseIntNullAsZero(String string) {
        // A non-numeric string throws NumberFormatException.
        return string == null ? 0 : Integer.parseInt(string);
    }

    protected final long parseLongNullAsZero(String string) {
        return string == null ? 0L : Long.parseLong(string);
    }
}
