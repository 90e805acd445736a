/*
 * Checked exception that carries only a message text, no cause.
 */
package common;

/**
 * 数据访问异常
 */
public class YosException extends Exception {

    public YosException(String message) {
        super(message);
    }
}
