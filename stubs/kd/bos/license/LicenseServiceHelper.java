// Stand-in for the platform: the licence service.
package kd.bos.license;

/**
 * No licence server can be had here, so every group is refused.
 */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for the group " + group + ".");
    }
}
