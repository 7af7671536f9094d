// Stand-in for the platform: which cluster instances have confirmed a table's read/write mark.
package kd.bos.db.sharding.tablerw;

import java.util.Set;

public class ZKWatichConfirmNotifier {
    private final Set<String> tobeNotifier;
    private final Set<String> hasNotifier;

    public ZKWatichConfirmNotifier(Set<String> tobeNotifier, Set<String> hasNotifier) {
        this.tobeNotifier = tobeNotifier;
        this.hasNotifier = hasNotifier;
    }

    public boolean isConfirmAll() {
        return tobeNotifier.isEmpty();
    }

    public Set<String> getTobeNotifier() {
        return tobeNotifier;
    }

    public Set<String> getHasNotifier() {
        return hasNotifier;
    }
}
