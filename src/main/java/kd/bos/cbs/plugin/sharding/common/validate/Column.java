package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.Objects;

/**
 * One column of a table as the validators read it. Two columns are equal when their definitions
 * are (name, type, length, precision, scale, nullable, default); the position (columnId) is left
 * out, since it only orders the columns.
 */
public class Column {
    private String columnName;
    private String dataType;
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    private boolean nullable;
    private Object dataDefault;
    private int columnId;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(Object dataDefault) {
        this.dataDefault = dataDefault;
    }

    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return dataLength == c.dataLength && dataPrecision == c.dataPrecision && dataScale == c.dataScale
                && nullable == c.nullable && Objects.equals(columnName, c.columnName)
                && Objects.equals(dataType, c.dataType) && Objects.equals(dataDefault, c.dataDefault);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, dataType, dataLength, dataPrecision, dataScale, nullable, dataDefault);
    }
}
