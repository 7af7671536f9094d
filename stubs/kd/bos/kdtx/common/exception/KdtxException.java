// Stand-in for the platform: an error of the distributed transaction engine.
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {
    public KdtxException(String message) {
        super(message);
    }
}
