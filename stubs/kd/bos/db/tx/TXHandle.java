// Stand-in for the platform: the handle of a transaction scope.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;

/**
 * The statements this thread runs until close form one transaction per database. Close commits
 * them, or rolls them back after markRollback, and resumes the suspended scope.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, Connection> suspended = DB.scope(new HashMap<>());
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        for (Connection c : DB.scope(suspended).values()) {
            try (Connection done = c) {
                if (rollback) {
                    done.rollback();
                } else {
                    done.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
