// Stand-in for the platform: ZooKeeper clients.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

/**
 * A config URL is "host:port[,host:port...][/root]": the client connects to the hosts, and the
 * platform's nodes sit under "/root/" (or "/").
 */
public class ZKFactory {
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    /** A started client, one per URL. */
    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(check(url), u -> {
            int p = u.indexOf('/');
            CuratorFramework client = CuratorFrameworkFactory.builder().connectString(p < 0 ? u : u.substring(0, p))
                    .retryPolicy(new RetryNTimes(3, 500)).connectionTimeoutMs(5000).sessionTimeoutMs(30000).build();
            client.start();
            return client;
        });
    }

    /** The path under which the platform's nodes sit, ending with "/". */
    public static String getZkRootPath(String url) {
        String u = check(url);
        int p = u.indexOf('/');
        return p < 0 ? "/" : u.substring(p).replaceAll("/+$", "") + "/";
    }

    private static String check(String url) {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("No ZooKeeper config URL (setting configUrl)");
        }
        return url.trim();
    }
}
