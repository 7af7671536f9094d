// Stand-in for the platform: the answer of a compensation: the transactions that could not take the action (wrong) and those that failed in it (err).
package kd.bos.kdtx.common.response;

import java.util.ArrayList;
import java.util.List;

public class CompensateResponse {
    private final List<TxInfo> wrongTxList = new ArrayList<>();
    private final List<TxInfo> errTxList = new ArrayList<>();

    public List<TxInfo> getWrongTxList() {
        return wrongTxList;
    }

    public List<TxInfo> getErrTxList() {
        return errTxList;
    }

    public static class TxInfo {
        private final String xid;

        public TxInfo(String xid) {
            this.xid = xid;
        }

        @Override
        public String toString() {
            return xid;
        }
    }
}
