// Stand-in for the platform: the read/write mark of sharded tables across the cluster, kept in ZooKeeper.
package kd.bos.db.sharding.tablerw;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.curator.framework.CuratorFramework;

import kd.bos.instance.Instance;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

/**
 * In the ZooKeeper of the setting configUrl, under "&lt;root&gt;&lt;cluster&gt;/runtime/" (cluster: the setting
 * cluster.name), the cluster's instances are the children of "monitor/nodes", the nodes the runtime
 * info tree shows, and the mark an instance has confirmed for a table of an entity is the UTF-8 data of
 * "tablerw/&lt;entity&gt;/&lt;table&gt;/&lt;instance&gt;".
 */
public class DBTableRWNotifier {

    /** The instances still to confirm the mark, and those that have, in the order of their names. */
    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entityNumber, String tableName, String rwmark) {
        String url = System.getProperty("configUrl");
        String runtime = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/runtime/";
        CuratorFramework client = ZKFactory.getZKClient(url);
        Set<String> tobe = new LinkedHashSet<>();
        Set<String> has = new LinkedHashSet<>();
        try {
            for (String instance : new TreeSet<>(client.getChildren().forPath(runtime + "monitor/nodes"))) {
                String path = runtime + "tablerw/" + entityNumber + "/" + tableName + "/" + instance;
                byte[] mark = client.checkExists().forPath(path) == null ? null : client.getData().forPath(path);
                (mark != null && rwmark.equals(new String(mark, StandardCharsets.UTF_8)) ? has : tobe).add(instance);
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        return new ZKWatichConfirmNotifier(tobe, has);
    }
}
