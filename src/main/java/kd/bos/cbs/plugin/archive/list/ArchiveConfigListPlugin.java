/*
 * List plugin for archive rules that shows only archive-type entries, warns when archiving is not
 * enabled, and checks the disable, delete and enable operations before they run. beforeDoOperation
 * checks the selected rows in a fixed order. A disable or delete is refused while any selected
 * rule is still running, and a delete is then refused when another form references a rule. An
 * enable is refused for a rule with an empty group field, which holds its archive database link.
 * afterDoOperation writes an operation log listing the ids and numbers that succeeded.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

public class ArchiveConfigListPlugin extends AbstractListPlugin implements ArchiveConstant {
    /**
     * 控制权限
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The licence check for the CBS_ARCHIVE group runs after the base class has prepared the
        // open event.
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Restricts the list to rules whose moving type is the archive key, so rules of other
        // moving types do not appear here.
        e.getQFilters().add(new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.ARCHIVE.getKey()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This is only a warning; the list still opens and its operations are still offered when
        // archiving is disabled.
        if (!AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
                    "ArchiveDataBaseTreeListPlugin_6",
                    "bos-cbs-plugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // Both keys share the running-task check, and delete then also goes through the reference
        // check below.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {

            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                // The list primary key is cast to Long and passed to the archive manager as the
                // config id.
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                // Each rule whose config has not ended is collected by number, so all running
                // rules are named in one message rather than stopping at the first.
                if (!ArchiveManager.get().checkConfigEnd(id)) {
                    runningNumberList.add(selectedRow.getNumber());
                }
            }
            if (!runningNumberList.isEmpty()) {

                // For example, running numbers CFG01 and CFG02 are joined to "CFG01,CFG02" and
                // placed in front of the message text.
                String runningNumbers = ActionUtil
                        .joinArray(runningNumberList.toArray(new String[0]), ",");

                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s配置正在后台调度任务中运行，不允许操作。",
                        "ArchiveConfigListPlugin_0",
                        "bos-cbs-plugin"), runningNumbers));
                // Cancelling and returning keeps the later delete check from running on an
                // operation that is already refused.
                e.setCancel(true);
                return;
            }
        }
        if ("delete"
                .equalsIgnoreCase(operateKey)) {

            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();

                // Looks for references to this rule from the two listed forms; a non-empty message
                // list means the rule is still in use.
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_config",
                        new Object[]{
                                id},
                        Arrays.asList("bos_cbs_archi_schema_clr",
                                "bos_cbs_archi_schedule"),
                        null);

                // The first referenced rule stops the loop, so only its messages are shown even if
                // later rows are also referenced.
                if (!CollectionUtils.isEmpty(errMsgList)) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("删除出错。",
                                    "ArchiveConfigListPlugin_1",
                                    "bos-cbs-plugin"),
                                    String.join("\n", errMsgList),
                                    MessageTypes.Default);
                    e.setCancel(true);
                    return;
                }
            }
        }
        if ("enable".equals(operateKey)) {

            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                // Each selected rule is loaded in full to read its number and its group, the link
                // to an archive database.
                DynamicObject queryObj = BusinessDataServiceHelper
                        .loadSingle(id,
                                "bos_cbs_archi_config");
                String number = queryObj.getString("number");
                DynamicObject database = queryObj.getDynamicObject("group");
                if (Objects.isNull(database)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s请先关联归档库，再启用归档规则。",
                            "ArchiveConfigListPlugin_2",
                            "bos-cbs-plugin"), number));
                    // There is no return here, so the loop goes on and each rule without a group
                    // gets its own notification while the operation stays cancelled.
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result means there is nothing to log.
        if (operationResult != null) {
            Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
            // Ids are normalised through toString to Long, so keys of any numeric type can be
            // matched against the bill number map below.
            List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream()
                    .map(id -> Long.parseLong(id.toString()))
                    .collect(Collectors.toList());

            // The capacity is only a size hint of 128 characters per successful id.
            StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
            if (!successPkIds.isEmpty()) {
                // Example: bill numbers {101=CFG01, 102=CFG02} with only 101 succeeding give
                // "ArchiveId:\tArchiveConfigNumber:\n101\tCFG01\n", and 102 is left out.
                opDesc.append("ArchiveId:\t").append("ArchiveConfigNumber:\n");
                billNos.forEach((k, v) -> {
                    if (successPkIds.contains(Long.parseLong(k.toString()))) {
                        opDesc.append(k).append('\t').append(v).append('\n');
                    }
                });
            }

            // The text is empty when no id succeeded, so operations with no success write no log.
            if (opDesc.length() > 0) {
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();

                // The list's bill form id and caption identify the logged object in the operation
                // log.
                ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs,
                        showParameter
                                .getBillFormId(),
                        showParameter.getCaption(),
                        opDesc.toString(),
                        this.getView(),
                        true);
            }
        }
    }
}
