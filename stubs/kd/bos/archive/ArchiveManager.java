// Stand-in for the platform: the archive engine's view of its background tasks; which configs and schedules still run is set on it by a user or test.
package kd.bos.archive;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveManager {
    private static final ArchiveManager INSTANCE = new ArchiveManager();
    private final Set<Long> runningConfigs = ConcurrentHashMap.newKeySet();
    private final Set<Long> runningSchedules = ConcurrentHashMap.newKeySet();

    public static ArchiveManager get() {
        return INSTANCE;
    }

    /** True when no background task runs this archive config. */
    public boolean checkConfigEnd(long configId) {
        return !runningConfigs.contains(configId);
    }

    /** True when no background task runs this schedule. */
    public boolean checkScheduleEnd(long scheduleId) {
        return !runningSchedules.contains(scheduleId);
    }

    public void setConfigRunning(long configId, boolean running) {
        if (running) {
            runningConfigs.add(configId);
        } else {
            runningConfigs.remove(configId);
        }
    }

    public void setScheduleRunning(long scheduleId, boolean running) {
        if (running) {
            runningSchedules.add(scheduleId);
        } else {
            runningSchedules.remove(scheduleId);
        }
    }
}
