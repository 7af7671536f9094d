// Stand-in for the platform: joins strings.
package kd.bos.xdb.service;

public class ActionUtil {
    public static String joinArray(String[] values, String separator) {
        return String.join(separator, values);
    }
}
