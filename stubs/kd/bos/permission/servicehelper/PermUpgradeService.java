// Stand-in for the platform: the base of the permission upgrade steps.
package kd.bos.permission.servicehelper;

import kd.bos.util.ExceptionUtils;

public abstract class PermUpgradeService {
    protected String printMyStatckTrace(Exception e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
