// Stand-in for the platform: the times the data sync service records (UTC, ISO-8601) as local text.
package kd.bos.dts.log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateUtil {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Throws DateTimeParseException for a text that is no UTC time. */
    public static String utcDateToString(String utcDate) {
        return FORMAT.format(Instant.parse(utcDate).atZone(ZoneId.systemDefault()));
    }
}
