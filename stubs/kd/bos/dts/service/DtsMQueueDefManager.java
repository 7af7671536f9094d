// Stand-in for the platform: the message queues the data sync service uses, named in the setting dts.mq.queues (comma separated).
package kd.bos.dts.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class DtsMQueueDefManager {
    public static Set<String> getCurrentDtsQueueNames() {
        Set<String> names = new LinkedHashSet<>();
        Arrays.stream(System.getProperty("dts.mq.queues", "").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).forEach(names::add);
        return names;
    }
}
