// Stand-in for the platform: an archive route.
package kd.bos.db.archive;

/**
 * Its string form is "<suffix>" for an archive kept in the bill's own database, or
 * "<suffix>@<route key>" for one kept in the database of that route; the archive table of a table
 * t is t + suffix (t_x with "_a1@arc" is t_x_a1 on route arc).
 */
public class LogicArchiveRoute {
    private final String logicSuffix;
    private final String realArchiveKey;

    private LogicArchiveRoute(String logicSuffix, String realArchiveKey) {
        this.logicSuffix = logicSuffix;
        this.realArchiveKey = realArchiveKey;
    }

    public static LogicArchiveRoute of(String archiveRoute) {
        int at = archiveRoute.indexOf('@');
        return at < 0 ? new LogicArchiveRoute(archiveRoute.trim(), null)
                : new LogicArchiveRoute(archiveRoute.substring(0, at).trim(), archiveRoute.substring(at + 1).trim());
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public boolean isCurrentArchive() {
        return realArchiveKey == null || realArchiveKey.isEmpty();
    }
}
