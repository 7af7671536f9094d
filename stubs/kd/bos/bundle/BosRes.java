// Stand-in for the platform: texts by key from a bundle.
package kd.bos.bundle;

import kd.bos.dataentity.resource.ResManager;

public class BosRes {
    public static String get(String bundle, String key, String text, Object... args) {
        return ResManager.loadKDString(text, key, bundle, args);
    }
}
