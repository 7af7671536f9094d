// Stand-in for the platform: how a distributed cache is kept; the host's cache is one map in this process, so the policy changes nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public void setTenantable(boolean tenantable) {
    }

    public void setDbBackup(boolean dbBackup) {
    }
}
