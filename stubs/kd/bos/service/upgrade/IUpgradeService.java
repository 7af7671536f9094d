// Stand-in for the platform: an upgrade step; the upgrade runs it after the SQL of a version.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
