package kd.bos.cbs.plugin.kdtx.common;

/**
 * Settings of the distributed transaction tools.
 */
public class Constant {
    /**
     * The setting that tells whether this application runs TCC distributed transactions.
     */
    public static final String TCC_APP_KEY = "kdtx.tcc.app";

    /**
     * @return whether the setting {@code kdtx.tcc.app} is {@code true}
     */
    public static boolean isTccApp() {
        return Boolean.getBoolean(TCC_APP_KEY);
    }
}
