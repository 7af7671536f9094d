// Stand-in for the platform: transaction scopes.
package kd.bos.db.tx;

public class TX {
    /** Opens a new transaction scope on this thread, suspending the one open until it ends. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
