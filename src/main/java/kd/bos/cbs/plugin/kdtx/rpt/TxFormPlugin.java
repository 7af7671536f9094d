/*
 * Backs the transaction list report: it fills the scene filter combo when the page is created,
 * adds the page's entity id to each query, and turns toolbar clicks on selected rows into actions.
 * Those actions are retry, prepare-timeout rollback and unlock, plus opening the log,
 * business-document, branch-parameter or manual-compensation forms. Each toolbar action reads the
 * selected row indexes from the report list's client view state and takes the xid and scene id
 * from the report model rows. Retry, rollback and unlock go through one static Compensate instance
 * shared by all instances of the class and then write an operation log entry. Unlock is split in
 * two: itemClick asks for confirmation and confirmCallBack performs it on Yes.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import com.google.common.base.Joiner;

import dm.jdbc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.cbs.plugin.tools.OperationLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.ExceptionUtils;

public class TxFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Row field that holds the transaction id; the same key is used as the custom parameter name
     * for the branch-parameter and manual-compensation forms.
     */
    public static final String KEY_XID = "xid";
    /**
     * Row field that holds the transaction scene id; it is also passed as a custom parameter to
     * the manual compensation form.
     */
    public static final String KEY_SCENE_ID = "tx_sceneid";

    /**
     * 报表式事务日志
     */
    public static final String FORM_ID_DTX_LOG_REPORT = "dtx_log_report";

    /**
     * 报表式业务单据查看
     */
    public static final String FORM_ID_DTX_QUERY_BUSINESS = "dtx_query_business";

    /**
     * 分支注册参数查看 参数注册表单
     */
    public static final String FORM_ID_DTX_BRANCH_PARAMS = "kdtx_branch_params";

    /**
     * 重试
     */
    public static final String RETRY = "retry";

    /**
     * prepare超时回滚
     */
    public static final String PREPARE_TIMEOUT_ROLLBACK = "prepare_timeout_rollback";

    /**
     * 手动补偿
     */
    public static final String MANUAL_COMPENSATE = "manual_compensate";

    /**
     * 查看业务单据
     */
    public static final String VIEW_BUSINESS_IDS = "view_businessids";

    /**
     * 查看分支注册参数
     */
    public static final String VIEW_BRANCH_PARAMS = "view_branch_params";

    /**
     * 解锁业务单据
     */
    private static final String UNLOCK = "unlock";

    /**
     * Key under which each row's branch sequence is put into the maps sent to manuallyRetry, next
     * to KEY_XID.
     */
    public static final String SEQ = "seq";

    /**
     * Row field that the branch sequence is read from when building retry requests.
     */
    public static final String SEQ_KEY = "second_branch_seq";

    /**
     * Created once during class initialization and shared by every instance of this plugin; it
     * serves the scene lookup, retry, rollback and unlock calls.
     */
    private static Compensate compensate = getCompensateImpl();

    /**
     * Registers the toolbar item-click listener and this plugin as the hyperlink listener of the
     * report list; itemClick and hyperLinkClick receive their events through these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        control.addHyperClickListener(this);
    }

    /**
     * Outside a TCC app it shows a tip and returns, leaving the scene combo empty. Otherwise each
     * scene from queryTxSceneInfo becomes one combo item, captioned with its name and valued with
     * its id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (!Constant.isTccApp()) {
            this.getView().showTipNotification(
                BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_2", null));
            return;
        }
        ComboEdit txComboEdit = this.getControl("search_tx_sceneid");
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList) {
            ComboItem comboItem =
                new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    /**
     * After the base class has prepared the parameter, adds this view's entity id as filter item
     * PAGE_ID, so every query carries the page it came from.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getFilter().addFilterItem("PAGE_ID", this.getView().getEntityId());
    }

    /**
     * Dispatches the toolbar actions that work on the selected report rows. Each item key triggers
     * at most one of the blocks below, and only the keys listed in the first condition do
     * anything.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IReportView reportView = this.getView();
        IClientViewProxy clientViewProxy = reportView.getService(IClientViewProxy.class);
        // selRows holds the indexes of the selected report rows as kept in the client state; the
        // null-or-empty check below covers the case of no selection.
        Map<String, Object> listStateMap =
            (Map<String, Object>) clientViewProxy.getViewState("reportlistap");
        List<Integer> rows = (List<Integer>) listStateMap.get("selRows");
        String VIEW_LOG = "view_log";
        if (StringUtils.equals(VIEW_LOG, evt.getItemKey())
            || StringUtils.equals(RETRY, evt.getItemKey())
            || StringUtils.equals(PREPARE_TIMEOUT_ROLLBACK, evt.getItemKey())
            || StringUtils.equals(MANUAL_COMPENSATE, evt.getItemKey())
            || StringUtils.equals(VIEW_BUSINESS_IDS, evt.getItemKey())
            || StringUtils.equals(VIEW_BRANCH_PARAMS, evt.getItemKey())
            || StringUtils.equals(UNLOCK, evt.getItemKey())) {
            // Every handled action needs at least one selected row; without one, only a tip is
            // shown.
            if (rows == null || rows.isEmpty()) {
                reportView.showTipNotification(Resources.get("bos-cbs-plugin",
                    "DTXTxRptListPlugin_0", "请选择需要操作的事务。"));
                return;
            }
            // Retry accepts several rows: each row becomes a map with its xid and branch sequence,
            // and all maps go to manuallyRetry in a single call. For example, selecting rows 0 and
            // 2 sends two maps.
            if (StringUtils.equals(RETRY, evt.getItemKey())) {
                List<Map<String, String>> infos = new ArrayList<>(rows.size());
                for (Integer rowIndex : rows) {
                    Map<String, String> data = new HashMap<>();
                    DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                        .getReportModel().getRowData(rowIndex);
                    String xid = (String) dynamicObject.get(KEY_XID);
                    String seq = (String) dynamicObject.get(SEQ_KEY);
                    data.put(KEY_XID, xid);
                    data.put(SEQ, seq);
                    infos.add(data);
                }
                CompensateResponse compensateResponse = compensate.manuallyRetry(infos);
                List<CompensateResponse.TxInfo> wrongTxList = compensateResponse.getWrongTxList();
                List<CompensateResponse.TxInfo> errTxList = compensateResponse.getErrTxList();
                String desc;
                // Rejected transactions take precedence: when wrongTxList has entries, only that
                // message is shown, even if errTxList is also non-empty. Success is reported only
                // when both lists are null or empty.
                if (wrongTxList != null && wrongTxList.size() > 0) {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_2",
                        "[%s] 不能进行此操作。", Joiner.on(",").join(wrongTxList));
                    reportView.showTipNotification(desc);
                } else if (errTxList != null && errTxList.size() > 0) {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_3", "[%s] 重试失败。",
                        Joiner.on(",").join(errTxList));
                    reportView.showMessage(desc);
                } else {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_5", "重试成功。");
                    reportView.showSuccessNotification(desc);
                }
                // The message that was shown is written to the operation log whatever the outcome,
                // and the report is refreshed so the rows show their new state.
                AppLogInfo appLogInfo =
                    OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_17", "事务补偿重试"), getView());
                OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
                reportView.refresh();
            }
            // Rollback also accepts several rows but sends only their xids, in one
            // prepareTimeoutRollback call.
            if (StringUtils.equals(PREPARE_TIMEOUT_ROLLBACK, evt.getItemKey())) {
                List<String> xids = new ArrayList<>(rows.size());
                for (Integer rowIndex : rows) {
                    DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                        .getReportModel().getRowData(rowIndex);
                    xids.add((String) dynamicObject.get(KEY_XID));
                }
                CompensateResponse compensateResponse = compensate.prepareTimeoutRollback(xids);
                List<CompensateResponse.TxInfo> wrongTxList = compensateResponse.getWrongTxList();
                List<CompensateResponse.TxInfo> errTxList = compensateResponse.getErrTxList();
                String desc;
                // The outcome order is the same as for retry: rejected transactions first, then
                // failed ones, then success.
                if (wrongTxList != null && wrongTxList.size() > 0) {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_2",
                        "[%s] 不能进行此操作。", Joiner.on(",").join(wrongTxList));
                    reportView.showTipNotification(desc);
                } else if (errTxList != null && errTxList.size() > 0) {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_4",
                        "[%s] prepare超时回滚失败。", Joiner.on(",").join(errTxList));
                    reportView.showMessage(desc);
                } else {
                    desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_6", "回滚成功。");
                    reportView.showSuccessNotification(desc);
                }
                // The rollback message shown is logged under its own operation name, then the
                // report is reloaded.
                AppLogInfo appLogInfo =
                    OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_18", "事务补偿回滚"), getView());
                OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
                reportView.refresh();
            }

            // The view actions accept exactly one row; with more selected, a tip is shown and
            // nothing opens. rows.get(0) below always finds an element because the empty case has
            // already returned.
            if (StringUtils.equals(VIEW_LOG, evt.getItemKey())) {
                if (rows.size() > 1) {
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。"));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                    .getReportModel().getRowData(rowIndex);
                String xid = (String) dynamicObject.get(KEY_XID);
                String txSceneId = (String) dynamicObject.get(KEY_SCENE_ID);
                // Opens the transaction log report in a new main tab, pre-filtered by this row's
                // xid and scene id; hyperLinkClick builds the same form.
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId(FORM_ID_DTX_LOG_REPORT);
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam rqp = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                filterInfo.addFilterItem("search_xid", xid);
                filterInfo.addFilterItem("search_tx_sceneid", txSceneId);
                rqp.setFilter(filterInfo);
                rsp.setQueryParam(rqp);
                reportView.showForm(rsp);
            }
            if (StringUtils.equals(VIEW_BUSINESS_IDS, evt.getItemKey())) {
                if (rows.size() > 1) {
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。"));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                    .getReportModel().getRowData(rowIndex);
                String xid = (String) dynamicObject.get(KEY_XID);
                // The business document report is filtered only by xid, without the scene id.
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId(FORM_ID_DTX_QUERY_BUSINESS);
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam rqp = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                filterInfo.addFilterItem("search_xid", xid);
                rqp.setFilter(filterInfo);
                rsp.setQueryParam(rqp);
                reportView.showForm(rsp);
            }
            if (StringUtils.equals(VIEW_BRANCH_PARAMS, evt.getItemKey())) {
                if (rows.size() > 1) {
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。"));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                    .getReportModel().getRowData(rowIndex);
                String xid = (String) dynamicObject.get(KEY_XID);
                // The branch parameters page is a plain form rather than a report, so the xid
                // reaches it as a custom parameter instead of a query filter.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(FORM_ID_DTX_BRANCH_PARAMS);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam(KEY_XID, xid);
                this.getView().showForm(formShowParameter);
            }
            // Manual compensation also requires a single row, and it shows its own tip when more
            // than one is selected.
            if (StringUtils.equals(MANUAL_COMPENSATE, evt.getItemKey())) {
                if (rows.size() > 1) {
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin",
                        "TXFormPlugin_3", "只能选择一个事务补偿。"));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList()
                    .getReportModel().getRowData(rowIndex);
                String xid = (String) dynamicObject.get(KEY_XID);
                String txSceneId = (String) dynamicObject.get(KEY_SCENE_ID);
                // Opens the manual compensation list as a modal with the row's xid and scene id.
                // The close callback with action id btnok lets closedCallBack refresh this report.
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("dtx_mcp_list");
                parameter.setCustomParam(KEY_XID, xid);
                parameter.setCustomParam(KEY_SCENE_ID, txSceneId);
                parameter.setCloseCallBack(new CloseCallBack(this, "btnok"));
                reportView.showForm(parameter);
            }

            // Unlock only asks for a Yes/No confirmation here; the unlock itself runs in
            // confirmCallBack, which matches the callback id "unlock" against UNLOCK.
            if (StringUtil.equals(UNLOCK, evt.getItemKey())) {
                if (rows.size() > 1) {
                    reportView.showTipNotification(Resources.get("bos-cbs-plugin",
                        "TXFormPlugin_1", "只能选择一个事务解锁业务单据。"));
                    return;
                }
                String confirmTip = Resources.get("bos-cbs-plugin", "TXFormPlugin_2",
                    "将未完成的事务进行解锁单据操作，是否确认？");
                ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("unlock");
                reportView.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBackListener);
            }
        }
    }

    /**
     * Supplies the shared compensate field and runs during static initialization.
     */
    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    /**
     * Runs the unlock after the confirmation dialog closes. The selection is read again from the
     * view state, and the first selected row's xid is unlocked only when the answer is Yes and the
     * callback id equals UNLOCK.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IReportView reportView = this.getView();
        IClientViewProxy clientViewProxy = reportView.getService(IClientViewProxy.class);
        Map<String, Object> listStateMap =
            (Map<String, Object>) clientViewProxy.getViewState("reportlistap");
        List<Integer> rows = (List<Integer>) listStateMap.get("selRows");
        int rowIndex = rows.get(0);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
            && messageBoxClosedEvent.getCallBackId().equals(UNLOCK)) {
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel()
                .getRowData(rowIndex);
            String xid = (String) dynamicObject.get(KEY_XID);
            // desc starts empty and each success or catch branch sets it, so the finally block
            // logs the message that was just shown.
            String desc = "";
            try {
                compensate.unlockBusinessOrder(xid);
                desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_41",
                    "解锁事务[%s]相关的业务单据成功。", xid);
                reportView.showSuccessNotification(desc);
            } catch (KDException e) {
                String message = e.getMessage();
                if (e.getCause() instanceof KdtxException) {
                    message = e.getCause().getMessage();
                }
                desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_42",
                    " 无法解锁事务[" + xid + "]相关的业务单据," + message + "。");
                reportView.showMessage(desc);
            } catch (KdtxException e) {
                desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_42",
                    " 无法解锁事务[" + xid + "]相关的业务单据," + e.getMessage() + "。");
                reportView.showMessage(desc);
            } catch (Exception e) {
                desc = Resources.get("bos-cbs-plugin", "DTXTxRptListPlugin_43",
                    " 解锁事务[" + xid + "]相关的业务单据失败。\n "
                        + ExceptionUtils.getExceptionStackTraceMessage(e));
                reportView.showMessage(desc);
            } finally {
                AppLogInfo appLogInfo =
                    OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin",
                        "DTXTxCompensateListPlugin_19", "解锁业务单据"), getView());
                OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
            }
        }
    }

    /**
     * Refreshes the report only when the modal opened with action id btnok returns the integer 1;
     * a null or different return value leaves the report as it is.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getActionId().equals("btnok") && e.getReturnData() != null) {
            int resultType = (int) e.getReturnData();
            if (resultType == 1) {
                IReportView reportView = this.getView();
                reportView.refresh();
            }

        }
    }

    /**
     * Clicking a hyperlink cell opens the transaction log report for that row, filtered by xid and
     * scene id, in a new main tab. The row index comes from the event, not from the selection.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IReportView reportView = this.getView();
        DynamicObject dynamicObject =
            ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String xid = (String) dynamicObject.get(KEY_XID);
        String txSceneId = (String) dynamicObject.get(KEY_SCENE_ID);
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(FORM_ID_DTX_LOG_REPORT);
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam rqp = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("search_xid", xid);
        filterInfo.addFilterItem("search_tx_sceneid", txSceneId);
        rqp.setFilter(filterInfo);
        rsp.setQueryParam(rqp);
        reportView.showForm(rsp);
    }
}
