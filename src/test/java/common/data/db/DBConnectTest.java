/*
 * JUnit tests for DBConnect and its connection pool, against the default database configured in
 * yos.properties. Class setup builds table t_item, with triggers that raise duplicate-key and
 * version-conflict errors, and fill resets it to five rows before each test. The tests cover typed
 * values and field metadata, paging totals and rowindex, the single-row and SQLFactory overloads,
 * update lists run as one transaction, rewritten error messages, SQL logging and pool reuse.
 * openStatements counts open statements on idle pooled connections, to show that calls close what
 * they open.
 */
package common.data.db;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.parameter.properties;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * 默认数据库上的查询、更新、日志与连接池，需本机MariaDB（见yos.properties）
 */
public class DBConnectTest {

    /**
     * JUnit builds a new test object per test, so each test gets its own DBConnect with logging
     * off until it enables it.
     */
    private final DBConnect db = new DBConnect();

    @BeforeClass
    public static void createTable() throws YosException {
        // Drops and recreates t_item so every run starts from the same schema; the unique key on
        // code supplies the unique-index error case.
        new DBConnect().runSqlUpdate(new ArrayList<>(Arrays.asList(
                "drop table if exists t_item",
                "create table t_item (id int primary key, code varchar(20), qty smallint, amount decimal(10,2),"
                        + " big bigint, price float, billdate date, createtime datetime, remark varchar(50), ver int,"
                        + " unique key uk_code (code))",
                // 以MySQL 8的格式报主键重复，以及数据版本冲突
                "create trigger t_item_bi before insert on t_item for each row if NEW.id = 999 then"
                        + " signal sqlstate '45000' set message_text = 'Duplicate entry ''999'' for key ''t_item.PRIMARY'''; end if",
                "create trigger t_item_bu before update on t_item for each row if NEW.ver < OLD.ver then"
                        + " signal sqlstate '45000' set message_text = 'DataVersion conflict: t_item'; end if")));
    }

    @Before
    public void fill() throws YosException {
        // Leaves exactly ids 1 to 5. Only row 1 fills every column, with remark null and ver 1,
        // which the query and version-conflict tests depend on.
        db.runSqlUpdate(new ArrayList<>(Arrays.asList("delete from t_item",
                "insert into t_item values (1, 'A', 3, 12.50, 9000000000, 1.5, '2026-01-02', '2026-01-02 10:20:30', null, 1)",
                "insert into t_item (id, code) values (2, 'B'), (3, 'C'), (4, 'D'), (5, 'E')")));
    }

    @Test
    public void queryReturnsTypedRowsAndFieldMeta() throws YosException {
        // Alias t and label note let metadata show table name, alias and source column apart from
        // the label.
        Rows rows = db.runSqlQuery("select t.id, t.qty, t.amount, t.big, t.price, t.billdate, t.createtime, t.remark as note"
                + " from t_item t order by t.id");
        assertEquals(5, rows.size());
        Row row = rows.get(0);
        // int and smallint come back as Integer, bigint as Long, and decimal as BigDecimal keeping
        // scale 2.
        assertEquals(1, row.get("id"));
        assertEquals(3, row.get("qty"));
        assertEquals(new BigDecimal("12.50"), row.get("amount"));
        assertEquals(9000000000L, row.get("big"));
        // float also comes back as BigDecimal; compareTo ignores scale, so 1.5 equals 1.50.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) row.get("price")));
        // date and datetime values come back as formatted text, not date objects.
        assertEquals("2026-01-02", row.get("billdate"));
        assertEquals("2026-01-02 10:20:30", row.get("createtime"));
        // A null column value is stored as an empty string.
        assertEquals("", row.get("note"));
        // rowindex is added to every row, counting from 1 in result order, and is left out of
        // getFieldList; unpaged it is an Integer.
        assertEquals(1, row.get("rowindex"));
        assertEquals(5, rows.get(4).get("rowindex"));
        assertEquals(Arrays.asList("id", "qty", "amount", "big", "price", "billdate", "createtime", "note"), rows.getFieldList());
        FieldMeta meta = rows.getFieldMetaMap().get("note");
        assertEquals("t_item", meta.getTable_name());
        assertEquals("t", meta.getTable_alias());
        assertEquals("remark", meta.getColumn_name());
        assertEquals(String.class, meta.getFieldtype());
        assertEquals(2, rows.getFieldMetaMap().get("amount").getScale());
        assertEquals(5, rows.totalRows);
        assertEquals(1, rows.totalPage);

        // An empty result still reports totalPage 1, not 0.
        Rows empty = db.runSqlQuery("select id from t_item where id < 0");
        assertEquals(0, empty.size());
        assertEquals(0, empty.totalRows);
        assertEquals(1, empty.totalPage);
        // 查询中已有rowindex时不再添加
        assertEquals(7, db.runSqlQuery(0, "select id, 7 as rowindex from t_item").get("rowindex"));
    }

    @Test
    public void pagedQuerySetsTotalsAndRowindex() throws Exception {
        // MariaDB的整数常量为INT，分页字段用bigint的count(*)给出
        String two = "(select count(*) from t_item where id <= 2)";
        // Baseline count; the same count after the query shows its extra statements for the
        // found-rows total were closed.
        int open = openStatements();
        // limit 2, 2 returns ids 3 and 4, while SQL_CALC_FOUND_ROWS makes the full total 5
        // readable; pageNumber 2 and pageSize 2 arrive as columns.
        Rows rows = db.runSqlQuery("select SQL_CALC_FOUND_ROWS id, " + two + " as pageNumber, " + two + " as pageSize"
                + " from t_item order by id limit 2, 2");
        assertEquals(2, rows.size());
        assertEquals(5, rows.totalRows);
        // Pages round up: 5 rows at size 2 give 3.
        assertEquals(3, rows.totalPage);
        // Paged rowindex is a Long and continues across pages: (2 - 1) * 2 + 1 = 3 for the first
        // row.
        assertEquals(3L, rows.get(0).get("rowindex"));
        assertEquals(4L, rows.get(1).get("rowindex"));
        // The paging columns are consumed and removed from each row.
        assertFalse(rows.get(0).containsKey("pageNumber") || rows.get(0).containsKey("pageSize"));
        assertEquals(open, openStatements());

        // 无SQL_CALC_FOUND_ROWS时取total列；pageTotal列优先于计算值
        rows = db.runSqlQuery("select id, (select count(*) from t_item) as total, 4 as pageTotal,"
                + " (select count(*) from t_item where id = 1) as pageNumber, " + two + " as pageSize from t_item order by id limit 2");
        // Here the total column supplies 5, and pageTotal 4 overrides the 3 pages the calculation
        // would give.
        assertEquals(5, rows.totalRows);
        assertEquals(4, rows.totalPage);
        // total, pageTotal, pageNumber and pageSize are all stripped, leaving only id and
        // rowindex.
        assertEquals(Arrays.asList("id", "rowindex"), new ArrayList<>(rows.get(0).keySet()));

        // 分页字段为int或decimal时同样计算
        rows = db.runSqlQuery("select id, 5 as total, 2 as pageNumber, cast(2 as decimal) as pageSize"
                + " from t_item order by id limit 2, 2");
        // Int and decimal paging columns give the same results as bigint ones.
        assertEquals(5, rows.totalRows);
        assertEquals(3, rows.totalPage);
        assertEquals(3L, rows.get(0).get("rowindex"));
    }

    /**
     * 连接池中空闲连接上未关闭的语句数
     */
    private static int openStatements() throws SQLException {
        int count = 0;
        // Counts only connections idle in the default pool, so it must run while no query holds
        // one; unwrap reaches the driver connection that reports statements not yet closed.
        for (DBConnectPool.YosConnection conn : DBConnectPool.POOLS_MAP.get("default"))
            count += conn.getConnection().unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount();
        return count;
    }

    @Test
    public void queryLeavesNoTableLocked() throws Exception {
        // A successful and a failing query must both end their read, so that no pooled connection
        // keeps t_item locked.
        db.runSqlQuery("select id from t_item");
        try {
            db.runSqlQuery("select nothing from t_item");
            fail();
        } catch (YosException ignored) {
        }
        // 另一连接修改表结构时不必等待查询的连接
        Properties p = properties.getYosProperties();
        // A connection opened outside the pool, which a lock held by a pooled connection would
        // block.
        try (Connection other = DriverManager.getConnection(p.getProperty("system.db.url"),
                p.getProperty("system.db.username"), p.getProperty("system.db.password"));
             Statement st = other.createStatement()) {
            // A one-second wait makes a lingering lock fail the test quickly instead of hanging
            // it.
            st.execute("set session lock_wait_timeout = 1");
            // Altering the table comment needs the table lock, so it succeeds only if the earlier
            // queries released it.
            st.execute("alter table t_item comment = 'checked'");
        }
    }

    @Test
    public void oneRowAndSQLFactory() throws YosException {
        // The int overload returns one Row by zero-based position: index 1 in id order is code B.
        assertEquals("B", db.runSqlQuery(1, "select code from t_item order by id").getString("code"));
        // The SQLFactory overloads for update, single-row query and full query run the wrapped
        // text unchanged.
        db.runSqlUpdate(new SQLFactory("update t_item set remark = 'x' where id = 3"));
        assertEquals("x", db.runSqlQuery(0, new SQLFactory("select remark from t_item where id = 3")).getString("remark"));
        assertEquals(1, db.runSqlQuery(new SQLFactory("select id from t_item where remark = 'x'")).size());
    }

    @Test
    public void updateListIsOneTransaction() throws Exception {
        int open = openStatements();
        // Affected rows are summed across the list: 1 inserted plus 2 updated gives 3.
        assertEquals(3, db.runSqlUpdate(new ArrayList<>(Arrays.asList(
                "insert into t_item (id, code) values (6, 'F')", "update t_item set qty = 1 where id in (1, 2)"))));
        // Running a list of updates must close its statements too.
        assertEquals(open, openStatements());
        assertEquals(6, db.runSqlQuery("select id from t_item").size());
        try {
            // The second insert repeats id 1, so the whole list fails and the insert of id 7 is
            // rolled back, leaving 6 rows.
            db.runSqlUpdate(new ArrayList<>(Arrays.asList("insert into t_item (id, code) values (7, 'G')",
                    "insert into t_item (id, code) values (1, 'H')")));
            fail();
        } catch (YosException e) {
            assertEquals(6, db.runSqlQuery("select id from t_item").size());
        }
    }

    @Test
    public void updateErrorsAreReadable() {
        // A unique-index violation is rewritten to name the offending value and the index.
        assertUpdateError("insert into t_item (id, code) values (8, 'A')", "数据【A】触发了唯一索引uk_code");
        // The trigger's primary-key message is rewritten to name the table and the duplicated
        // value.
        assertUpdateError("insert into t_item (id, code) values (999, 'Z')", "表t_item主键 ID【999】重复！");
        // The version-conflict message is cut down to its fixed prefix, dropping the table name.
        assertUpdateError("update t_item set ver = 0 where id = 1", "DataVersion conflict");
        // Any other error gives the key, the failing statements quoted in brackets, a line break,
        // then the server's own message.
        assertUpdateError("delete from no_such_table", "default更新语句执行错误：[\"delete from no_such_table\"]"
                + System.lineSeparator() + "Table 'test.no_such_table' doesn't exist");
    }

    /**
     * Passes only if the update throws YosException with exactly this message. The AssertionError
     * from fail is not caught, so a statement that succeeds is named in the failure.
     */
    private void assertUpdateError(String sql, String message) {
        try {
            db.runSqlUpdate(sql);
            fail(sql);
        } catch (YosException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void sqlLog() throws YosException {
        // Logging is off by default, so this query records nothing.
        db.runSqlQuery("select id from t_item");
        assertTrue(db.getSqlLogList().isEmpty());

        db.setCreatesqllog(true);
        db.runSqlQuery("select id from t_item");
        db.runSqlUpdate("update t_item set qty = 2 where id < 3");
        try {
            db.runSqlQuery("select nothing from t_item");
            fail();
        } catch (YosException ignored) {
        }
        ArrayList<SQLLog> log = db.getSqlLogList();
        // With logging on, the query, the update and the failed query each add one entry, in run
        // order.
        assertEquals(3, log.size());
        assertEquals("select id from t_item", log.get(0).getSql());
        // A query logs its row count, and an update logs the rows it changed: ids 1 and 2 give 2.
        assertEquals(5, log.get(0).getRows());
        assertNull(log.get(0).getError());
        assertEquals(2, log.get(1).getRows());
        assertTrue(log.get(1).getTimes() >= 0);
        // A failure logs its error text only, starting with the key and a query-error prefix.
        assertTrue(log.get(2).getError().startsWith("default查询语句执行错误：Unknown column 'nothing'"));

        db.clearSqlLogList();
        assertTrue(db.getSqlLogList().isEmpty());
    }

    @Test
    public void dbNameAndProduct() throws YosException {
        // Expects the default configuration to name the database test.
        assertEquals("test", db.getDBName());
        assertEquals("MySQL", db.getDBProduct());
    }

    @Test
    public void poolReusesIdleAndDropsClosedConnections() throws Exception {
        // POOLS_MAP is static, so this pool shares its idle connections with the DBConnect
        // instances.
        DBConnectPool pool = new DBConnectPool();
        DBConnectPool.YosConnection conn = pool.getConnect("default");
        pool.close("default", conn);
        // close returns the connection to the idle list, so the next request for the same key gets
        // the same object.
        assertSame(conn, pool.getConnect("default"));

        conn.getConnection().close();
        pool.close("default", conn);
        // A returned connection that was already closed is discarded rather than reused, and a new
        // one is opened.
        DBConnectPool.YosConnection next = pool.getConnect("default");
        assertNotSame(conn, next);
        assertFalse(next.getConnection().isClosed());
        // Returned so that later tests find an open idle connection.
        pool.close("default", next);
    }

    @Test
    public void dateTimeStr() {
        // Both classes format the current time to the second.
        String pattern = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
        assertTrue(db.getDateTime_Str().matches(pattern));
        assertTrue(new DBConnectPool().getDateTime_Str().matches(pattern));
    }
}
