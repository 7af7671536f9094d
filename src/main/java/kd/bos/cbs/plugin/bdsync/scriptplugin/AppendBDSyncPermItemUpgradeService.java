/*
 * Upgrade step run after the SQL scripts that adds a permission item to cbs_bdsync_config through
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each mapping row lists a source entity, a
 * source item id, the target entity, the new item id and the admin entry ids to grant. The outcome
 * goes into an UpgradeResult whose level is fixed at warning, with success taken from
 * PermResult.isOk. A thrown exception is logged and rethrown as KDBizException, so no result is
 * returned in that case.
 */
package kd.bos.cbs.plugin.bdsync.scriptplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 【追加“基础资料同步”的权限】 升级服务
 * <p>
 *     追加 cbs_bdsync_config.1ZKZZZCHXM4F 权限点
 * </p>
 */
public class AppendBDSyncPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AppendBDSyncPermItemUpgradeService.class);

    //需要用到的新的三方界面(操作)的内码
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][] {
                    {"cbs_bdsync_config", "47156aff000000ac", "cbs_bdsync_config", "1ZKZZZCHXM4F",
                            new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {},
            }
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource group used to look up the localized log and error strings below.
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Level stays warning on both success and failure.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级开始", "AppendBDSyncPermItemUpgradeService_0", SYSTEM_TYPE));
            // Filled by the helper with progress text, which becomes the error info when the
            // result is not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            //升级结果
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级完毕", "AppendBDSyncPermItemUpgradeService_1", SYSTEM_TYPE));
        } catch (Exception e) {
            // These setters have no effect for callers, since the throw below stops the result
            // from being returned.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“基础资料同步”的权限-升级程序】升级出现异常", "AppendBDSyncPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The message carries the localized error text with the text from printMyStatckTrace
            // appended.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }
}
