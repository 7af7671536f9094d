// Stand-in for the platform: whether data archiving is switched on: setting archive.enable, for one account archive.enable.<account>.
package kd.bos.archive.config;

import kd.bos.context.RequestContext;

public class AccountEnable {
    public static boolean isEnable() {
        return Boolean.getBoolean("archive.enable");
    }

    /** The current account's switch; without one the general switch. */
    public static boolean isAccountEnable() {
        String account = System.getProperty("archive.enable." + RequestContext.get().getAccountId());
        return account == null ? isEnable() : Boolean.parseBoolean(account);
    }
}
