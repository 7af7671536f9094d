package kd.bos.cbs.plugin.sharding.common.entity;

/**
 * One running node of the cluster, as its monitor publishes it in ZooKeeper (JSON).
 */
public class NodeInfo {
    private String ip;
    private String instanceId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
