/*
 * Guards and logs the toolbar operations of the archive schedule list. Before enable or disable,
 * it requires archiving to be switched on for the account. Before disable or delete, it cancels
 * the operation when any selected schedule has not finished running, and it names those schedules
 * by number. After an operation returns a result, it builds a tab-separated table of id and number
 * for the selected rows that succeeded and writes that table to the archive operation log. Opening
 * the form goes through the license check for the CBS_ARCHIVE group.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

/**
 * 数据归档调度定义列表
 *
 */
public class ArchiveDispatcherListPlugin extends AbstractListPlugin implements ArchiveConstant {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");

    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        final String operateKey = op.getOperateKey();
        final IFormView view = this.getView();
        // A failed account check has already cancelled the event, so returning skips the
        // running-schedule scan. A disable that passes the check still falls through to that scan.
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            if (!validateArchiveEnable(e)) {
                return;
            }
        }

        // Each selected id is asked whether its schedule has ended. Ids whose schedule has not
        // ended are collected so that a single query can fetch all their numbers.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<Long> runningPKList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                long fid = (Long) selectedRow.getPrimaryKeyValue();
                if (!ArchiveManager.get().checkScheduleEnd(fid)) {
                    runningPKList.add(fid);
                }
            }

            if (!runningPKList.isEmpty()) {
                List<String> runningScheduleList = new ArrayList<>(runningPKList.size());
                // Only the number field is loaded, for the message. If two running schedules have
                // numbers A and B, the joined text A,B fills the %s placeholder.
                DynamicObject[] load = BusinessDataServiceHelper.load("bos_cbs_archi_schedule", "number", new QFilter("id", "in", runningPKList).toArray());
                for (DynamicObject o : load) {
                    runningScheduleList.add(o.getString("number"));
                }
                String running = ActionUtil.joinArray(runningScheduleList.toArray(new String[runningScheduleList.size()]), ",");
                view.showTipNotification(String.format(ResManager.loadKDString("%s调度任务正在运行，不允许操作。", "ArchiveDispatcherEditPlugin_5", "bos-cbs-plugin"), running));
                // Cancelling stops the whole batch, including selected schedules that had already
                // ended.
                e.setCancel(true);
            }
        }
    }

    /**
     * Shows the tip and cancels the event when archiving is not enabled for the account. Otherwise
     * it returns true and leaves the event untouched.
     */
    private boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
        if (!AccountEnable.isAccountEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先开启数据归档配置。", "ArchiveDispatcherEditPlugin_6", "bos-cbs-plugin"));
            e.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing is logged when the operation produced no result object.
        if (operationResult != null) {

            ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // 获取成功的主键
            List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            // The capacity allows about 128 characters for each logged row.
            StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);

            // Without successes opDesc stays empty, so the length check below skips logging.
            // Successful ids are matched against the current list selection, so an id that was not
            // selected is not logged.
            if (!successPkIds.isEmpty()) {
                opDesc.append("ArchiveScheduleId:\tArchiveScheduleNumber:\n");
                selectedRows.forEach(selectRow -> {
                    long id = Long.parseLong(selectRow.getPrimaryKeyValue().toString());
                    if (successPkIds.contains(id)) {
                        // 删除操作的 billno 写死
                        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
                            // A deleted record is written with the literal text null in place of
                            // its number, and the row is not loaded.
                            opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append("null").append('\n');
                        } else {
                            // Every other operation loads the record by id from the list's bill
                            // form to read its number, which means one load per logged row.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, showParameter.getBillFormId());
                            opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append(dynamicObject.getString("number")).append('\n');
                        }
                    }
                });
            }

            if (opDesc.length() > 0) {

                // Writes the log under the list's form id and caption.
                ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs,
                        showParameter.getBillFormId(), showParameter.getCaption(),
                        opDesc.toString(), this.getView(), true);
            }
        }
    }
}
