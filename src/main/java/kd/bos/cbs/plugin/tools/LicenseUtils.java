package kd.bos.cbs.plugin.tools;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;

/**
 * Licence gate of the forms: a form whose licence group is not granted does not open.
 */
public class LicenseUtils {
    public static void checkPerformGroup(PreOpenFormEventArgs e, String group) {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(group);
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
