/*
 * Backs the shard operation log list: rows show newest first, deleting selected rows writes one
 * operation log entry per row, and the clear button empties the whole log table. Clearing takes
 * two calls: beforeDoOperation opens a Yes/No box tagged with a callback id, and confirmCallBack
 * checks that id before it truncates the table and refreshes the list.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.EventObject;

import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShardingLogListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorting by id descending puts the most recently inserted log rows at the top of the
        // list.
        e.setOrderBy("id desc");
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // The answer must be Yes and the callback id must be the one set in beforeDoOperation, so
        // other confirm boxes on this list never trigger the truncate.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals("clearBillStatistic")) {
            this.clearListData();
        }
    }

    /**
     * 清空列表数据
     */
    private void clearListData() {
        // Truncate removes every row in the log table at once, whatever rows are selected or
        // filtered in the list.
        String sql = "truncate table t_cbs_shard_log ";
        DB.execute(DBRoute.basedata, sql, new Object[0]);
        // The refresh reloads the list so it stops showing the rows that were just removed.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("delete".equals(operateKey)) {
            String opName = ResManager.loadKDString("删除分片操作日志", "ShardingLogListPlugin_1", "bos-cbs-plugin");
            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            // One log entry is written per selected row, before super.beforeDoOperation lets the
            // delete go on, so each entity number is read while its row still exists.
            for (ListSelectedRow selectedRow : selectedRows) {
                String entityNumber = this.getEntityNumber(selectedRow.getPrimaryKeyValue());
                String opDesc = String.format(ResManager.loadKDString("编号%s，删除分片操作日志成功", "ShardingLogListPlugin_2", "bos-cbs-plugin"), entityNumber);
                OperateLogUtil.insertSimpleOperateLog(this.getView(), "bos_cbs_shard_log", opName, opDesc, RequestContext.get().getOrgId());
            }
        } else if ("bar_clear".equals(operateKey)) {
            String confirmTip = ResManager.loadKDString("清空所有日志，是否确认？", "ShardingLogListPlugin_0", "bos-cbs-plugin");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillStatistic");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }

        super.beforeDoOperation(args);
    }

    /**
     * Reads the entitynumber field of one log record by primary key, so the delete log message can
     * name the record.
     */
    public String getEntityNumber(Object fid) {
        QFilter filter = new QFilter("id", "=", fid);
        return (String)QueryServiceHelper.queryOne("bos_cbs_shard_log", "entitynumber", new QFilter[]{filter}).get("entitynumber");
    }
}
