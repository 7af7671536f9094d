// Stand-in for the platform: transaction scopes. Statements here commit one by one.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
