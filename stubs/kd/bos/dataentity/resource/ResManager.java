// Stand-in for the platform: texts by key from the bundle <name>.properties, else the default.
package kd.bos.dataentity.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ResManager {
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private static Properties bundle(String name) {
        return BUNDLES.computeIfAbsent(name, n -> {
            Properties p = new Properties();
            try (InputStream in = ResManager.class.getResourceAsStream("/" + n + ".properties")) {
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return p;
        });
    }

    /** The text of the key, else the default; with arguments it is formatted with them. */
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        String s = bundle(bundle).getProperty(key, text);
        return s == null || args == null || args.length == 0 ? s : String.format(s, args);
    }
}
