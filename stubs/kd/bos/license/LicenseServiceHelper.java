// Stand-in for the platform: the licence service. No licence server can be had here, so every
// group is refused.
package kd.bos.license;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for the group " + group + ".");
    }
}
