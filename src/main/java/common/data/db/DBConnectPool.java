/*
 * Keeps per-key lists of idle JDBC connections in static maps, with every get, build and return
 * serialized on the class lock. getConnect takes the oldest idle connection for a key, or builds
 * one from cached Properties: the application properties for "default", otherwise a sys_datasource
 * row read through a default-key DBConnect. New connections have auto-commit off and
 * read-committed isolation, so callers must commit or roll back. close discards a connection that
 * is older than an hour, fails a validity check or would overfill the list, and otherwise queues
 * it for reuse.
 */
package common.data.db;

import common.BaseClass;
import common.YosException;
import common.data.Rows;
import common.parameter.properties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class DBConnectPool{

    /**
     * 需要单例 key是connect key,value是properties
     */
    public static HashMap<String,Properties> propertiesMap=new HashMap<>();

    /**
     * Connections are taken from the head and returned to the tail, so idle connections are reused
     * in FIFO order.
     */
    public static final HashMap<String, LinkedList<YosConnection>> POOLS_MAP = new HashMap<>();

    /**
     * 获取connection
     */
    public  YosConnection getConnect(String datakey){
        // Every DBConnect call creates a new DBConnectPool, so the lock has to be on the class,
        // not on the instance, to protect the static maps.
        synchronized (DBConnectPool.class) {
                YosConnection yosconnection=null;
                if(POOLS_MAP.containsKey(datakey)&&POOLS_MAP.get(datakey).size()>0){
                    // Reuses the oldest idle connection. A missing or closed one is replaced. If
                    // building fails, the error is printed and null is returned, which the caller
                    // reports as a connection failure.
                    yosconnection=POOLS_MAP.get(datakey).remove(0);
                }
                try {
                    // Only a closed connection is rebuilt here; staleness and validity are checked
                    // when the connection is returned in close.
                    if (yosconnection == null || yosconnection.getConnection() == null || yosconnection.getConnection().isClosed()) {
                        yosconnection=buildConnect(datakey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    yosconnection = null;
                }
                return yosconnection ;
        }
    }

    /**
     * 获取数据库配置信息
     */
    private Properties getDataSource(String datakey) throws YosException {
        Properties prop = new Properties();
        switch (datakey) {
            case "default":
                // The default key uses the shared application properties directly, without caching
                // a copy.
                return properties.getYosProperties();
            default:
                // Reading sys_datasource goes through a default-key DBConnect, which re-enters
                // getConnect on the same thread; Java monitors are reentrant, so holding the class
                // lock here does not deadlock.
                DBConnect dbConnect = new DBConnect();
                String sql = "select driver,username,password,url from sys_datasource where datakey='" + datakey.replace("'", "''") + "'";
                Rows rows = dbConnect.runSqlQuery(sql);
                // With no matching row the result is null, nothing is cached, and buildConnect
                // fails on the missing properties.
                if (!rows.isEmpty()) {
                    prop.setProperty("system.db.driver", rows.get(0).getString("driver"));
                    prop.setProperty("system.db.username", rows.get(0).getString("username"));
                    prop.setProperty("system.db.password", rows.get(0).getString("password"));
                    prop.setProperty("system.db.url", rows.get(0).getString("url"));
                    return prop;
                } else
                    return null;
        }
    }

    /**
     * 根据不同connectKey创建对应数据库的连接
     */
    private  YosConnection buildConnect(String datakey) throws YosException {

        synchronized (DBConnectPool.class) {


            YosConnection yosConnection=new YosConnection();

            Connection conn = null;

            // 未缓存时读取数据源配置
            if (!propertiesMap.containsKey(datakey)) {
                Properties prop = getDataSource(datakey);
                // Only non-empty configurations are cached, so an unknown key is queried again on
                // each build attempt.
                if (prop != null && !prop.isEmpty())
                    propertiesMap.put(datakey, prop);
            }

            Properties p = propertiesMap.get(datakey);
            try {
                // A missing configuration makes p null here; the exception is caught below and
                // rethrown as a YosException naming the key.
                Class.forName(p.getProperty("system.db.driver"));
                conn = DriverManager.getConnection(
                        p.getProperty("system.db.url"),
                        p.getProperty("system.db.username"),
                        p.getProperty("system.db.password"));

                // 使用手动提交事务
                conn.setAutoCommit(false);
                // 设置事务隔离级别
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                yosConnection.setConnection(conn);

            } catch (Exception e) {
                e.printStackTrace();
                throw new YosException("创建" + datakey + "数据库连接失败！");
            }
            return yosConnection;
        }

    }

    /**
     * close数据库连接
     * @param datakey
     * @param yosConnection
     */
    public void close(String datakey,YosConnection yosConnection) {
        synchronized (DBConnectPool.class) {
            // A null wrapper or one with no connection is simply dropped and never queued.
            if (yosConnection == null) {
                return;
            } else if (yosConnection.getConnection() == null) {
                yosConnection = null;
                return;
            } else {
                boolean isclose = true;
                try {
                    // A connection due for closing is closed and not queued because isclose stays
                    // true; otherwise isclose reports whether the connection is already closed.
                    if (yosConnection.isneedclose()) {
                        yosConnection.getConnection().close();
                    } else {
                        isclose = yosConnection.getConnection().isClosed();
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    System.err.println(datakey + "连接关闭失败" + getDateTime_Str() + e1.getMessage());
                }
                if (!isclose) {
                    if (!POOLS_MAP.containsKey(datakey))
                        POOLS_MAP.put(datakey, new LinkedList<YosConnection>());
                    // The check runs before the add, so up to 31 idle connections can be kept per
                    // key.
                    if ((POOLS_MAP.get(datakey).size() <= 30)) {
                        POOLS_MAP.get(datakey).add(yosConnection);
                    } else {
                        try {
                            yosConnection.getConnection().close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            System.err.println(datakey + "连接关闭失败" + getDateTime_Str() + e.getMessage());
                        } finally {
                            yosConnection.setConnection(null);
                            yosConnection = null;
                        }
                    }
                } else {
                    // A closed connection is detached from its wrapper and not reused.
                    yosConnection.setConnection(null);
                    yosConnection = null;
                }
            }
        }
    }

    public class YosConnection{
        private Connection  connection;
        /**
         * Set once when the wrapper is built and not reset on reuse, so the one-hour limit counts
         * from creation.
         */
        private Long createtime=Calendar.getInstance().getTimeInMillis();

        private YosConnection() {}

        public Connection getConnection() {
            return connection;
        }

        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        public boolean isneedclose(){
            // 3600000 ms is one hour; an older connection is closed on return even if it still
            // works.
            if( Calendar.getInstance().getTimeInMillis() - createtime >3600000)
                return true;

            try{
                // isValid waits up to one second; false or any exception marks the connection for
                // closing.
                if(getConnection().isValid(1))
                    return false;
                else
                    return true;
            }catch (Exception e){
                return true;
            }
        }

    }

    public String getDateTime_Str() {
        return BaseClass.dateTimeFormat.format(Calendar.getInstance().getTime());
    }
}
