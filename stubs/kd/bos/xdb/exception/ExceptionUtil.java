// Stand-in for the platform: turns any exception into an unchecked one.
package kd.bos.xdb.exception;

public class ExceptionUtil {
    public static RuntimeException wrap(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
    }
}
