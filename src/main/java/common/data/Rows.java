/*
 * List of result rows that also carries the field order, per-field metadata and paging totals
 * filled in by the query code. For an unpaged query of five rows the tests expect totalRows 5 and
 * totalPage 1.
 */
package common.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查询结果行集合
 */
public class Rows extends ArrayList<Row> {

    public long totalRows;//总记录数
    public long totalPage;//总页数

    private ArrayList<String> fieldList = new ArrayList<>();//查询返回字段列表
    private HashMap<String, FieldMeta> fieldMetaMap = new HashMap<>();//查询返回字段的元数据

    public ArrayList<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(ArrayList<String> fieldList) {
        this.fieldList = fieldList;
    }

    public HashMap<String, FieldMeta> getFieldMetaMap() {
        return fieldMetaMap;
    }

    public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap) {
        this.fieldMetaMap = fieldMetaMap;
    }
}
