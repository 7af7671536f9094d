// Stand-in for the platform: the stack trace of an exception as text.
package kd.bos.dts.exception;

import kd.bos.util.ExceptionUtils;

public class ExceptionLogger {
    public static String getStack(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
