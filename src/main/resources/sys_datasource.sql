-- 数据源配置表，位于默认数据库，非默认数据库的连接配置按datakey从此表读取
CREATE TABLE IF NOT EXISTS sys_datasource (
    datakey  VARCHAR(50)  NOT NULL PRIMARY KEY,
    dbname   VARCHAR(100),
    driver   VARCHAR(200),
    url      VARCHAR(500),
    username VARCHAR(100),
    password VARCHAR(100)
);
