// Stand-in for the platform: an error code, by its message pattern.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
