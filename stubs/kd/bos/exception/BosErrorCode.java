// Stand-in for the platform: error codes, each with its message pattern.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("rabbitmqConfiguration", "RabbitMQ configuration error: %s");
}
