// Stand-in for the platform: the compensation service of distributed transactions.
package kd.bos.kdtx.sdk.compensate;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;

public interface Compensate {
    List<BaseTxSceneInfo> queryTxSceneInfo();

    /** Each info holds "xid" and "seq", the branch sequence the second phase goes on from. */
    CompensateResponse manuallyRetry(List<Map<String, String>> infos);

    CompensateResponse prepareTimeoutRollback(List<String> xids);

    void unlockBusinessOrder(String xid);
}
