// Stand-in for the platform: how a distributed cache is kept.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private boolean tenantable;
    private boolean dbBackup;

    public void setTenantable(boolean tenantable) {
        this.tenantable = tenantable;
    }

    public void setDbBackup(boolean dbBackup) {
        this.dbBackup = dbBackup;
    }
}
