// Stand-in for the platform: a business error.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
