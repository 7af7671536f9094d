/*
 * Lists archive operation log entries with the highest id first and offers a clear operation.
 * Pressing bar_clear asks for a Yes or No confirmation under the callback id clearBillLog. Only a
 * Yes answer to that callback truncates the log table and refreshes the list. A tip is shown when
 * archiving is not enabled, but the list still loads.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.archive.config.AccountEnable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 操作日志
 *
 */
public class ArchiveLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sets ordering only and adds no filter of its own, so rows appear newest id first.
        e.setOrderBy("id desc");
    }

    @Override
    public void registerListener(EventObject e) {
        // 据需批量给控件注册itemclick事件
        this.addItemClickListeners("_toolbar_");
        if (!AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        evt.getItemKey();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // The confirmation only asks the question; the rows are removed later in confirmCallBack.
        if ("bar_clear".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("清空所有日志，是否确认？", "ArchiveLogListPlugin_0", "bos-cbs-plugin");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillLog");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The id check keeps other confirmations on this form from clearing the log.
            if(messageBoxClosedEvent.getCallBackId().equals("clearBillLog")){
                clearListData();
            }
        }
    }

    private void clearListData() {
        // Truncate removes every row in the table on the basedata route, regardless of the list's
        // current filter.
        String sql = "truncate table t_cbs_archi_log ";
        DB.execute(DBRoute.basedata, sql, new Object[]{});
        // Refreshing reloads the list so the emptied table shows at once.
        this.getView().invokeOperation("refresh");
    }

}
