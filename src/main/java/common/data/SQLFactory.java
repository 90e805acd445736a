/*
 * Wraps one fixed SQL text. The connection-aware getter ignores its argument and returns the same
 * text.
 */
package common.data;

import common.data.db.DBConnect;

/**
 * SQL语句
 */
public class SQLFactory {

    private final String SQL;

    public SQLFactory(String SQL) {
        this.SQL = SQL;
    }

    public String getSQL() {
        return SQL;
    }

    /**
     * 取在指定数据库上执行的SQL
     */
    public String getSQL(DBConnect dbConnect) {
        return getSQL();
    }
}
