// Stand-in for the platform: error codes, each with its message pattern.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("%s");
    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("RabbitMQ configuration error: %s");
}
