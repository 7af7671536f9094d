// Stand-in for the platform: whether data sync is switched on for the current account, from the setting dts.enable.<account id> (true/false, default off).
package kd.bos.orm.datasync;

import kd.bos.context.RequestContext;

public class DtsAccountPower {
    public static boolean isAccountDtsEnable() {
        return Boolean.getBoolean("dts.enable." + RequestContext.get().getAccountId());
    }
}
