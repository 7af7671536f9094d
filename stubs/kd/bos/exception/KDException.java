// Stand-in for the platform: an error with a code; its message is the code's pattern with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
    }
}
