/*
 * Runs SQL queries and updates against the database chosen by a key, borrowing a JDBC connection
 * from DBConnectPool for each call and handing it back in a finally block. A query turns each
 * result row into a Row keyed by column label, with the value type picked from the column's type
 * name. Special paging columns and MySQL FOUND_ROWS() fill rows.totalRows and rows.totalPage. An
 * update runs a list of statements as one transaction: it commits after all succeed, or rolls back
 * on a SQLException and rewrites MySQL duplicate-key messages. With createsqllog set, each call
 * appends a SQLLog (elapsed time and count, or the error) to a per-instance list that the caller
 * reads and clears.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;
import com.mysql.cj.result.Field;

import common.BaseClass;
import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnect {

    /**
     * Off by default; when true, every query and update path, success or failure, appends one
     * SQLLog entry to sqlLogList.
     */
    private boolean createsqllog = false;
    private String databasekey;//数据库KEY

    /**
     * Accumulates across calls on this instance until clearSqlLogList is called; getSqlLogList
     * hands out this same list object.
     */
    private ArrayList<SQLLog> sqlLogList = new ArrayList<>();//需要生成日志的SQL列表

    /**
     * 使用默认数据库
     */
    public DBConnect() {
        // The pool resolves "default" from the application's properties rather than from a
        // sys_datasource row.
        this.databasekey = "default";
    }

    /**
     * 初始化：根据数据库Key连接数据库
     * 非默认数据库的连接配置从sys_datasource表中读取
     *
     * @param databasekey 数据库Key
     */
    public DBConnect(String databasekey) {
        this.databasekey = databasekey;
    }

    /**
     * 获取数据库名
     * 默认数据库返回当前连接所属数据库名，否则根据数据库Key从sys_datasource中查询
     */
    public String getDBName() throws YosException {
        // A non-default key is looked up through a fresh default-key DBConnect because
        // sys_datasource is read from the default database; single quotes are doubled so the key
        // stays inside the string literal.
        if (databasekey.equals("default"))
            return runSqlQuery(0, "select database() as dbname").getString("dbname");
        else
            return new DBConnect().runSqlQuery(0, "select dbname from sys_datasource where datakey='" + databasekey.replace("'", "''") + "'").getString("dbname");
    }

    /**
     * 获取数据库类型
     * 返回例如：MySQL、Oracle
     */
    public String getDBProduct() throws YosException {
        String name = "";
        // If the pool returns null, the call on the next line throws, the exception is caught and
        // printed, and an empty name is returned.
        DBConnectPool.YosConnection conn = new DBConnectPool().getConnect(databasekey);
        try {
            name = conn.getConnection().getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Pool state is static, so a new DBConnectPool instance is enough to return or close
            // the connection.
            if (conn != null)
                new DBConnectPool().close(databasekey, conn);
        }
        return name;
    }

    /**
     * 设置是否记录执行的SQL
     */
    public void setCreatesqllog(boolean createsqllog) {
        this.createsqllog = createsqllog;
    }

    public ArrayList<SQLLog> getSqlLogList() {
        return this.sqlLogList;
    }

    public void clearSqlLogList() {
        this.sqlLogList.clear();
    }


    /**
     * Runs the whole query and then picks one row; the SQL itself is not limited.
     */
    public Row runSqlQuery(int index, SQLFactory sqlFactory) throws YosException {
        return runSqlQuery(sqlFactory).get(index);
    }

    public Row runSqlQuery(int index, String SQL) throws YosException {
        return runSqlQuery(SQL).get(index);
    }

    public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
        // Unlike runSqlUpdate(SQLFactory), this passes the current instance to getSQL.
        return runSqlQuery(sqlFactory.getSQL(this));
    }

    /**
     * 使用静态哈希表，缓存数据库产品名称，避免每次都要调用驱动程序，提升执行效率
     */
    public static ConcurrentHashMap<String, String> dbprodnamemap = new ConcurrentHashMap<>();

    /**
     * The first connection's product name is cached per database key and reused by all later
     * calls; on error it returns "", which turns off the MySQL-only branches in runSqlQuery.
     */
    private String getDBProdName(Connection conn) {
        try {
            if (!dbprodnamemap.containsKey(databasekey))
                dbprodnamemap.put(databasekey, conn.getMetaData().getDatabaseProductName());
            return dbprodnamemap.get(databasekey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 查询数据，查询结果自动转换成Rows数据
     * 分页查询时（select语句中包含SQL_CALC_FOUND_ROWS，或查询字段中包含total、pageTotal、pageSize、pageNumber），
     * 这些字段不放入行数据，而用于计算rows.totalRows和rows.totalPage：
     * total        -总记录数，MySQL下优先取FOUND_ROWS()的结果
     * pageSize     -分页大小
     * pageNumber   -第几页
     * pageTotal    -总页数，未提供时按总记录数/分页大小向上取整
     *
     * @param SQL
     * @return 返回Rows数据，自动转换
     * 如果查询字段中不包含rowindex，自动为每行添加行号字段rowindex
     * @throws YosException
     */
    public Rows runSqlQuery(String SQL) throws YosException {
        //当前时间
        long starttimes = Calendar.getInstance().getTimeInMillis();
        // Each call borrows its own connection, and the finally block returns it through close.
        DBConnectPool.YosConnection yosConnection = new DBConnectPool().getConnect(databasekey);
        Connection conn = yosConnection == null ? null : yosConnection.getConnection();
        if (conn == null) {
            if (createsqllog)
                this.sqlLogList.add(new SQLLog(SQL, databasekey + "数据库连接失败"));
            throw new YosException(databasekey + "数据库连接失败");
        }

        //获取数据库产品名称
        String DBProdName = getDBProdName(conn);

        Rows rows = new Rows();
        //sql查询结果集
        ResultSet resultSet = null;
        //FOUND_ROWS()结果集
        ResultSet found_rowsResultSet = null;
        PreparedStatement statement = null;
        //FOUND_ROWS()查询语句
        PreparedStatement found_rowsStatement = null;

        //查询sql中total默认值，手工在sql中写入
        long total = -1;
        //查询sql中分页页数默认值，手工在sql中写入，结果为整数
        long pageTotal = -1;

        try {
            statement = conn.prepareStatement(SQL);
            resultSet = statement.executeQuery();

            ResultSetMetaData rsmd = resultSet.getMetaData();//结果集元数据
            int colCount = rsmd.getColumnCount();//当前SQL查询到的字段数
            // FOUND_ROWS() reports on the previous SQL_CALC_FOUND_ROWS select in the same session,
            // so it must run on this connection right after the main query; a total taken from it
            // is not overridden by a total column.
            if (DBProdName.equals("MySQL") && SQL.contains("SQL_CALC_FOUND_ROWS")) {
                //MySQL数据库，并且需要计算总行数，获取总行数
                found_rowsStatement = conn.prepareStatement("SELECT FOUND_ROWS()");
                found_rowsResultSet = found_rowsStatement.executeQuery();
                while (found_rowsResultSet.next()) {
                    total = found_rowsResultSet.getLong(1);
                }
            }


            ArrayList<String> colNameList = new ArrayList<>();//查询返回字段列表
            HashMap<String, FieldMeta> fieldMetaMap = new HashMap<>();//查询返回字段的类型


            //loop返回的数据
            for (int i = 0; i < colCount; i++) {
                FieldMeta fieldmeta = new FieldMeta();
                fieldmeta.setTable_name(rsmd.getTableName(i + 1));//获取表名称
                fieldmeta.setColumn_name(rsmd.getColumnName(i + 1));
                fieldmeta.setPrecision(rsmd.getPrecision(i + 1));
                fieldmeta.setScale(rsmd.getScale(i + 1));

                if (DBProdName.equals("MySQL")) {
                    //MySQL数据库将rsmd强制转换成com.mysql.cj.jdbc.result.ResultSetMetaData
                    //可以获取表别名
                    Field[] fields = ((com.mysql.cj.jdbc.result.ResultSetMetaData) rsmd).getFields();
                    if (fields.length > i)
                        fieldmeta.setTable_alias(fields[i].getTableName());
                }


                // The label is used as the key, so "select a.id as aid" is stored as "aid";
                // columns with the same label share one fieldMetaMap entry, and the later column's
                // metadata wins.
                String Columnlabel = rsmd.getColumnLabel(i + 1);//返回字段可用别名进行标注
                fieldmeta.setColumn_label(Columnlabel);
                colNameList.add(Columnlabel);

                // Type names not listed here, for example varchar, tinyint, double or timestamp,
                // map to String.class, which below means the driver's getObject value is kept as
                // is, with null replaced by "".
                switch (rsmd.getColumnTypeName(i + 1).toLowerCase()) {
                    case "int":
                    case "smallint":
                        fieldmeta.setFieldtype(Integer.class);
                        break;
                    case "bigint":
                        fieldmeta.setFieldtype(Long.class);
                        break;
                    case "float":
                    case "numeric":
                    case "decimal":
                        fieldmeta.setFieldtype(BigDecimal.class);
                        break;
                    case "date":
                    case "datetime":
                        fieldmeta.setFieldtype(Date.class);
                        break;
                    case "boolean":
                        fieldmeta.setFieldtype(Boolean.class);
                        break;
                    case "json":
                        fieldmeta.setFieldtype(JSON.class);
                        break;
                    default:
                        fieldmeta.setFieldtype(String.class);
                        break;

                }

                fieldMetaMap.put(Columnlabel, fieldmeta);
            }

            /**查询结果中没有rowindex列时自动添加*/
            boolean addrowindex = !colNameList.contains("rowindex");
            //rowindex值
            int rowindex = 1;

            //用于查询记录是否使用分页方式
            long pageNumber = -1;
            long pageSize = -1;

            /**
             * 添加数据
             */
            while (resultSet.next()) {
                Row row = new Row();

                for (int i = 0; i < colCount; i++) {
                    //其他数据类型，需要进一步扩展
                    String key = colNameList.get(i);
                    // JDBC getters by label return the first column with that label, so duplicate
                    // labels all read the same column.
                    Class clazz = fieldMetaMap.get(key).getFieldtype();
                    Object value;
                    // getInt, getLong and getBoolean return 0 or false for SQL NULL, so nulls in
                    // those types become 0 or false, while getBigDecimal and the JSON path keep
                    // null.
                    if (clazz == Integer.class)
                        value = resultSet.getInt(key);
                    else if (clazz == Long.class)
                        value = resultSet.getLong(key);
                    else if (clazz == BigDecimal.class)
                        value = resultSet.getBigDecimal(key);
                    else if (clazz == Boolean.class)
                        value = resultSet.getBoolean(key);
                    else if (clazz == JSON.class)
                        value = JSON.parse(resultSet.getString(key));
                    else if (clazz == Date.class) {
                        // Dates are read as text; a midnight value loses its " 00:00:00.0" suffix,
                        // leaving only the date part, and any other time is kept unchanged.
                        value = resultSet.getString(key);
                        if (value != null)
                            value = value.toString().replace(" 00:00:00.0", "");//去掉日期末尾的零时间
                    } else {
                        Object objvalue = resultSet.getObject(key);
                        value = (objvalue == null ? "" : objvalue);
                    }

                    /**对于total和pageTotal需要进一步判断*/
                    if ("total".equals(key))
                        total = (total < 0 ? ((Number) value).longValue() : total);
                    else if ("pageTotal".equals(key))
                        if (value instanceof Long)
                            pageTotal = (pageTotal < 0 ? (Long) value : pageTotal);
                        else if (value instanceof BigDecimal)
                            pageTotal = (pageTotal < 0 ? ((BigDecimal) value).longValue() : pageTotal);
                        else if (value != null)
                            pageTotal = (pageTotal < 0 ? Long.parseLong(value.toString()) : pageTotal);
                            //为null时忽略
                        else continue;
                    else if ("pageNumber".equals(key))
                        pageNumber = ((Number) value).longValue();
                    else if ("pageSize".equals(key))
                        pageSize = ((Number) value).longValue();
                    else{
                        // Columns named total, pageTotal, pageNumber and pageSize are consumed
                        // above and never stored in the row. total and pageTotal keep the first
                        // row's value, while pageNumber and pageSize take the latest row's value.
                        // A null pageTotal skips to the next column through continue.
                        row.put(key, value);
                    }
                }

                if (addrowindex) {
                    // Numbering continues across pages; with pageNumber 3 and pageSize 20, the
                    // first row gets (3 - 1) * 20 + 1 = 41.
                    if (pageNumber > 0 && pageSize > 0)
                        row.put("rowindex", (pageNumber - 1) * pageSize + (rowindex++));
                    else
                        row.put("rowindex", rowindex++);
                }

                rows.add(row);

            }

            // A total of 0 or the -1 default leaves totalRows at the value Rows already holds.
            if (total > 0)
                rows.totalRows = total;//同时设定值
            // An explicit pageTotal wins; otherwise total 45 with pageSize 20 gives ceil(45 /
            // 20.0) = 3 pages.
            if (pageTotal > 0)
                rows.totalPage = pageTotal;
            else if (pageSize > 0)
                rows.totalPage = (long) Math.ceil((double) total / pageSize);//上取整

            // This branch also replaces any totalPage computed above with 1.
            if (rows.totalRows == 0) {
                //如果是无分页条件的查询，直接查询总记录数的情况
                //当查询结果为空(有数据则结果>=1)，执行rows.totalRows=rows.size()，则前台显示rows.totalRows=0；
                //否则，当查询结果为空时，前台显示为1页
                rows.totalRows = rows.size();
                rows.totalPage = 1;
            }
            // The field list keeps the select order by label, including consumed paging columns.
            rows.setFieldList(colNameList);
            rows.setFieldMetaMap(fieldMetaMap);

        } catch (Exception e) {
            // Any failure while reading, including a ClassCastException from a non-numeric paging
            // column, ends here, and the thrown message contains the full SQL.
            if (createsqllog)
                this.sqlLogList.add(new SQLLog(SQL, databasekey + "查询语句执行错误：" + e.getMessage()));
            throw new YosException(databasekey + "查询语句执行错误：" + SQL + System.lineSeparator() + e.getMessage());
        } finally {
            // Result sets are closed before their statements, and both before the commit.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }

            if (found_rowsResultSet != null) {
                try {
                    found_rowsResultSet.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }

            if (found_rowsStatement != null) {
                try {
                    found_rowsStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // The commit also runs after a failed query, before the connection goes back to the
            // pool.
            try {
                //连接为手动提交，结束查询所在的事务，释放其持有的锁
                conn.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The main statement is closed inside close, which then returns the connection to the
            // pool.
            close(yosConnection, statement);

        }
        // Success is logged with the elapsed milliseconds and the number of rows returned.
        if (createsqllog)
            this.sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, rows.size()));
        return rows;
    }


    /**
     * 更新数据
     *
     * @param sqlFactory
     * @throws YosException
     */
    public void runSqlUpdate(SQLFactory sqlFactory) throws YosException {
        // Calls getSQL() without this instance, and the affected row count is discarded.
        runSqlUpdate(sqlFactory.getSQL());

    }

    /**
     * Wraps a single statement in a list so that it gets the same commit and rollback handling.
     */
    public int runSqlUpdate(String SQL) throws YosException {
        ArrayList<String> list = new ArrayList<>();
        list.add(SQL);
        return runSqlUpdate(list);
    }

    /**
     * 支持多语句同时执行，同用于更新、新建、删除语句
     *
     * @param SQLlist SQL数组
     * @throws YosException
     */
    public int runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
        int affectedrows = 0;
        //当前时间
        long starttimes = Calendar.getInstance().getTimeInMillis();
        DBConnectPool.YosConnection yosConnection = new DBConnectPool().getConnect(databasekey);
        Connection conn = yosConnection == null ? null : yosConnection.getConnection();
        if (conn == null) {
            if (createsqllog)
                for (String SQL : SQLlist) {
                    this.sqlLogList.add(new SQLLog(SQL, databasekey + "数据库连接失败"));
                }
            throw new YosException(databasekey + "数据库连接失败");
        }

        PreparedStatement statement = null;
        try {
            // Statements run in list order on one connection, and each is closed before the next
            // is prepared; closing an already closed statement again in close is a no-op under
            // JDBC.
            for (String sql : SQLlist) {
                statement = conn.prepareStatement(sql);
                affectedrows += statement.executeUpdate();
                statement.close();
            }
            // The pool builds connections with auto-commit off, so nothing is kept until this
            // commit, and a failure in any statement rolls back the whole list.
            conn.commit();
        } catch (SQLException e) {
            String errmsg = e.getMessage();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                throw new YosException(e1.getMessage());
            }
            if (createsqllog)
                this.sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(), databasekey + "更新语句执行错误：" + e.getMessage()));

            // For example, "Duplicate entry '5' for key 't.PRIMARY'" becomes "5,t" after the
            // replacements, so s[0] is the key value and s[1] is the table.
            if (errmsg.startsWith("Duplicate entry") && errmsg.endsWith(".PRIMARY'")) {
                errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace(".PRIMARY'", "");
                String[] s = errmsg.split(",");
                throw new YosException("表" + s[1] + "主键 ID【" + s[0] + "】重复！");
            } else if (errmsg.startsWith("Duplicate entry")) {
                // For example, "Duplicate entry 'abc' for key 'idx_code'" becomes "abc,idx_code",
                // so s[0] is the value and s[1] is the index name.
                errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace("'", "");
                String[] s = errmsg.split(",");
                throw new YosException("数据【" + s[0] + "】触发了唯一索引" + s[1]);

            } else if (errmsg.startsWith("DataVersion conflict")) {
                // The detail after this prefix is dropped, so callers can match on the fixed text.
                throw new YosException("DataVersion conflict");
            } else
                throw new YosException(databasekey + "更新语句执行错误：" + JSON.toJSON(SQLlist) + System.lineSeparator() + errmsg);
        } finally {
            // Runs after the commit or the rollback, so the connection goes back with no open
            // transaction.
            close(yosConnection, statement);
        }

        if (createsqllog)
            this.sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(), Calendar.getInstance().getTimeInMillis() - starttimes, affectedrows));
        return affectedrows;
    }

    /**
     * 关闭连接
     */
    private void close(DBConnectPool.YosConnection yosConnection, PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
                statement = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The pool decides whether to keep this connection for reuse or close it.
        new DBConnectPool().close(databasekey, yosConnection);
    }

    /**
     * Formats the current time with the shared BaseClass.dateTimeFormat.
     */
    public String getDateTime_Str() {
        return BaseClass.dateTimeFormat.format(Calendar.getInstance().getTime());
    }

}
