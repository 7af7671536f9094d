package kd.bos.cbs.plugin.tools;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

/**
 * Writes one operation log entry for a form object; the entry is built by OperationLogUtil.
 */
public class OperateLogUtil {
    public static void insertSimpleOperateLog(IFormView view, String formId, String opName, String opDesc, long orgId) {
        AppLogInfo info = OperationLogUtil.buildLogInfo(opDesc, orgId, opName, view);
        info.setBizObjID(formId);
        OperationLogUtil.writeLog(Collections.singletonList(info));
    }
}
