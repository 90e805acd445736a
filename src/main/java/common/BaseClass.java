/*
 * Holds one shared date-time formatter, precise to the second.
 */
package common;

import java.text.SimpleDateFormat;

public class BaseClass {

    /**
     * 日期时间格式，精确到秒
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
