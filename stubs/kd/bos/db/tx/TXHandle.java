// Stand-in for the platform: the handle of a transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void close() {
    }
}
