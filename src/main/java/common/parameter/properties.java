/*
 * Loads yos.properties from the classpath root into a new Properties object on each call, turning
 * any failure into a YosException.
 */
package common.parameter;

import common.YosException;

import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置
 */
public class properties {

    /**
     * 读取默认数据库配置（classpath下的yos.properties）
     */
    public static Properties getYosProperties() throws YosException {
        Properties prop = new Properties();
        try (InputStream in = properties.class.getResourceAsStream("/yos.properties")) {
            // A missing resource gives a null stream, so load throws and is reported through the
            // same catch.
            prop.load(in);
        } catch (Exception e) {
            throw new YosException("读取配置文件yos.properties失败：" + e.getMessage());
        }
        return prop;
    }
}
