// Stand-in for the platform: this instance of the platform; its cluster is the setting cluster.name.
package kd.bos.instance;

public class Instance {
    public static String getClusterName() {
        return System.getProperty("cluster.name", "default");
    }
}
