// Stand-in for the platform: the operation log service; entries go to the table t_log_app.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            DB.execute(DBRoute.of("log"), "insert into t_log_app (fid, fbizobjid, fopname, fopdescription, forgid, foptime) values (?, ?, ?, ?, ?, ?)",
                    new Object[]{ID.genLongId(), log.getBizObjID(), log.getOpName(), log.getOpDescription(), log.getOrgID(), log.getOpTime()});
        }
    }
}
