package kd.bos.cbs.plugin.kdtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.engine.TxEngine;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;

/**
 * The compensation of the transaction reports. Scenes are those kept in the scene bill
 * ({@code t_cbs_dtx_tx_scenes}), each identified by its code; retry, prepare timeout rollback and
 * unlock are the transaction engine's work.
 */
public class DtxCompensate implements Compensate {

    @Override
    public List<BaseTxSceneInfo> queryTxSceneInfo() {
        String sql = "select fcode, fname from t_cbs_dtx_tx_scenes order by fcode";
        return DB.query(DBRoute.base, sql, rs -> {
            List<BaseTxSceneInfo> scenes = new ArrayList<>();
            while (rs.next()) {
                scenes.add(new BaseTxSceneInfo(rs.getString("fcode"), rs.getString("fname")));
            }
            return scenes;
        });
    }

    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
        return TxEngine.retry(infos);
    }

    @Override
    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        return TxEngine.prepareTimeoutRollback(xids);
    }

    @Override
    public void unlockBusinessOrder(String xid) {
        TxEngine.unlock(xid);
    }
}
