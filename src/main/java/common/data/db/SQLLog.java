/*
 * Records one executed statement. The failure constructor keeps the SQL and the error, leaving
 * times and rows zero. The success constructor keeps the elapsed milliseconds and the row count,
 * leaving error null.
 */
package common.data.db;

/**
 * SQL执行日志
 */
public class SQLLog {

    private final String sql;
    private String error;//执行错误信息
    private long times;//执行耗时（毫秒）
    private int rows;//查询行数或更新影响行数

    /**
     * 执行失败
     */
    public SQLLog(String sql, String error) {
        this.sql = sql;
        this.error = error;
    }

    /**
     * 执行成功
     */
    public SQLLog(String sql, long times, int rows) {
        this.sql = sql;
        this.times = times;
        this.rows = rows;
    }

    public String getSql() {
        return sql;
    }

    public String getError() {
        return error;
    }

    public long getTimes() {
        return times;
    }

    public int getRows() {
        return rows;
    }
}
