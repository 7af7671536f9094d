package kd.bos.cbs.plugin.tools;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Builds operation log entries of a form and writes them through the platform's log service.
 */
public class OperationLogUtil {
    /**
     * An orgId of 0 stands for the organisation of the current request.
     */
    public static AppLogInfo buildLogInfo(String opDesc, Long orgId, String opName, IFormView view) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(view.getEntityId());
        info.setOpName(opName);
        info.setOpDescription(opDesc);
        info.setOrgID(orgId == null || orgId == 0L ? RequestContext.get().getOrgId() : orgId);
        info.setOpTime(new Date());
        return info;
    }

    public static void writeLog(List<AppLogInfo> logs) {
        LogServiceHelper.addBatchLog(logs);
    }
}
