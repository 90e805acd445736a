/*
 * Plain bean describing one returned column of a query: its source table and table alias, column
 * name and label, numeric precision and scale, and the class of its values. Rows keeps one per
 * field name, and the tests read the parts back. For example, label note maps to column remark of
 * table t_item, aliased t, with type String.
 */
package common.data;

/**
 * 查询返回字段的元数据
 */
public class FieldMeta {

    private String table_name;//表名
    private String column_name;//字段名
    private int precision;//精度
    private int scale;//小数位数
    private String table_alias;//表别名
    private String column_label;//字段别名
    /**
     * Raw Class, set by the query code. A decimal(10,2) column is expected to give scale 2 and a
     * varchar column String.
     */
    private Class fieldtype;//字段值类型

    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public String getColumn_name() {
        return column_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getTable_alias() {
        return table_alias;
    }

    public void setTable_alias(String table_alias) {
        this.table_alias = table_alias;
    }

    public String getColumn_label() {
        return column_label;
    }

    public void setColumn_label(String column_label) {
        this.column_label = column_label;
    }

    public Class getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(Class fieldtype) {
        this.fieldtype = fieldtype;
    }
}
