/*
 * Tests that a DBConnect given a key other than default takes that key's connection details from
 * table sys_datasource. Setup loads the table schema from the sys_datasource.sql resource, creates
 * database test_second, and registers three keys. The key second points at that database, badurl
 * at a missing database, and flaky is a copy of second. The tests read from the second database
 * and check the connection-failure message for an unknown key, an unusable URL, and a broken
 * pooled connection whose source has been removed.
 */
package common.data.db;

import common.YosException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * 按数据库Key连接sys_datasource中登记的数据库：同一服务器上的test_second
 */
public class DataSourceTest {

    @BeforeClass
    public static void registerSecondDatabase() throws Exception {
        String schema;
        try (InputStream in = DataSourceTest.class.getResourceAsStream("/sys_datasource.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // All setup runs as one update list through the default key. The delete lets reruns insert
        // the three keys again.
        new DBConnect().runSqlUpdate(new ArrayList<>(Arrays.asList(schema,
                "create database if not exists test_second",
                "drop table if exists test_second.t_second",
                "create table test_second.t_second (name varchar(20))",
                "insert into test_second.t_second values ('second')",
                "delete from sys_datasource where datakey in ('second', 'badurl', 'flaky')",
                "insert into sys_datasource values ('second', 'test_second', 'com.mysql.cj.jdbc.Driver',"
                        + " 'jdbc:mysql://localhost:3306/test_second', 'root', '')",
                "insert into sys_datasource values ('badurl', 'nodb', 'com.mysql.cj.jdbc.Driver',"
                        + " 'jdbc:mysql://localhost:3306/no_such_database', 'root', '')",
                "insert into sys_datasource select 'flaky', dbname, driver, url, username, password"
                        + " from sys_datasource where datakey = 'second'")));
    }

    @Test
    public void queryByKeyReadsSecondDatabase() throws YosException {
        DBConnect second = new DBConnect("second");
        assertEquals("second", second.runSqlQuery(0, "select name from t_second").getString("name"));
        assertEquals("test_second", second.getDBName());
        assertEquals("MySQL", second.getDBProduct());
    }

    @Test
    public void connectionThatCannotBeMadeIsReported() {
        // nokey has no row at all, and badurl names a database that does not exist; both queries
        // and updates give the same message.
        for (String key : new String[]{"nokey", "badurl"}) {
            try {
                new DBConnect(key).runSqlQuery("select 1");
                fail(key);
            } catch (YosException e) {
                assertEquals(key + "数据库连接失败", e.getMessage());
            }
            try {
                new DBConnect(key).runSqlUpdate("delete from t_second");
                fail(key);
            } catch (YosException e) {
                assertEquals(key + "数据库连接失败", e.getMessage());
            }
        }
    }

    @Test
    public void brokenPooledConnectionThatCannotBeRebuiltIsReported() throws Exception {
        DBConnect flaky = new DBConnect("flaky");
        // The first query puts flaky connections into the pool.
        flaky.runSqlQuery("select 1");
        // 池中连接已断开，数据源也已撤销
        for (DBConnectPool.YosConnection conn : DBConnectPool.POOLS_MAP.get("flaky"))
            conn.getConnection().close();
        // With the pooled connections closed, removing both the row and the propertiesMap entry
        // leaves nothing to open a new connection from.
        new DBConnect().runSqlUpdate("delete from sys_datasource where datakey = 'flaky'");
        DBConnectPool.propertiesMap.remove("flaky");
        try {
            flaky.runSqlQuery("select 1");
            fail();
        } catch (YosException e) {
            assertEquals("flaky数据库连接失败", e.getMessage());
        }
    }
}
