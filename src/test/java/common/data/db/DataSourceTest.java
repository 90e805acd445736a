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
        new DBConnect().runSqlUpdate(new ArrayList<>(Arrays.asList(schema,
                "create database if not exists test_second",
                "drop table if exists test_second.t_second",
                "create table test_second.t_second (name varchar(20))",
                "insert into test_second.t_second values ('second')",
                "delete from sys_datasource where datakey in ('second', 'badurl')",
                "insert into sys_datasource values ('second', 'test_second', 'com.mysql.cj.jdbc.Driver',"
                        + " 'jdbc:mysql://localhost:3306/test_second', 'root', '')",
                "insert into sys_datasource values ('badurl', 'nodb', 'com.mysql.cj.jdbc.Driver',"
                        + " 'jdbc:mysql://localhost:3306/no_such_database', 'root', '')")));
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
}
