// Stand-in for the platform: the sync configs (T_DTS_DATASYNCCONFIG rows) as read once and kept until the cache is removed.
package kd.bos.orm.datasync.agent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.define.DestinationRuleConfig;

public class DataSyncConfigCache {
    private static final DataSyncConfigCache INSTANCE = new DataSyncConfigCache();
    private volatile List<DestinationRuleConfig> configs;

    public static DataSyncConfigCache get() {
        return INSTANCE;
    }

    public List<DestinationRuleConfig> getConfigs() {
        List<DestinationRuleConfig> list = configs;
        if (list == null) {
            list = DB.query(DBRoute.basedata, "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion,fenable,"
                    + "ftimingsequence,fmappingrule FROM T_DTS_DATASYNCCONFIG", rs -> {
                List<DestinationRuleConfig> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new DestinationRuleConfig(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            "1".equals(rs.getString(5)), rs.getString(6), rs.getString(7)));
                }
                return rows;
            });
            configs = list;
        }
        return list;
    }

    public void removeCache() {
        configs = null;
    }
}
