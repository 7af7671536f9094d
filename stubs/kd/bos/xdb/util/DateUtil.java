// Stand-in for the platform: date formats.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
