/*
 * Stand-in for the persistence framework's column definition (the framework cannot be had).
 * Only the members the analyzer and the other stand-ins call.
 */
package com.adventnet.db.persistence.metadata;

import java.util.Objects;

public class ColumnDefinition implements Cloneable {

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private boolean unique = false;
    private String defaultValue;
    private boolean generated = false;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public boolean isGenerated() { return generated; }
    public void setGenerated(boolean generated) { this.generated = generated; }

    /** Same column name (any case), data type (any case), max length and nullability. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColumnDefinition)) {
            return false;
        }
        ColumnDefinition c = (ColumnDefinition) o;
        return columnName.equalsIgnoreCase(c.columnName) && String.valueOf(dataType).equalsIgnoreCase(String.valueOf(c.dataType))
                && maxLength == c.maxLength && nullable == c.nullable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName.toLowerCase(), maxLength, nullable);
    }

    @Override
    public ColumnDefinition clone() {
        try {
            return (ColumnDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return columnName + " " + dataType + "(" + maxLength + ")" + (nullable ? "" : " NOT NULL") + (unique ? " UNIQUE" : "");
    }
}
