/*
 * One result row mapping field names to values; getString reads an absent or null value as empty
 * text.
 */
package common.data;

import java.util.HashMap;

/**
 * 一行查询结果，key为字段名
 */
public class Row extends HashMap<String, Object> {

    /**
     * 取字段值的文本，值为null时返回""
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }
}
