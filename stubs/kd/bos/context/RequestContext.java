// Stand-in for the platform: who is asking: the account (setting kd.account), user (kd.user), organisation (kd.org) and language (kd.lang).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getAccountId() {
        return System.getProperty("kd.account", "cbs");
    }

    public String getUserName() {
        return System.getProperty("kd.user", "administrator");
    }

    public long getOrgId() {
        return Long.getLong("kd.org", 100000L);
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }
}
