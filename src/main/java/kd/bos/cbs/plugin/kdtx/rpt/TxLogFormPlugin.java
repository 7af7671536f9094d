/*
 * Backs the transaction log report page: when the page is created it fills the scene filter combo
 * from a shared Compensate instance, or shows only a tip outside a TCC app. Clicking a hyperlink
 * on a log row opens the business document query report in a new main tab, filtered by that row's
 * xid.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 事务日志报表页面
 */
public class TxLogFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Built once at class load and shared by all instances; here it is used only to list
     * transaction scenes.
     */
    private static Compensate compensate = getCompensateImpl();
    /**
     * Row field read for the transaction id when a hyperlink is clicked.
     */
    public static final String KEY_XID = "xid";

    /**
     * 报表式业务单据查看
     */
    public static final String FORM_ID_DTX_QUERY_BUSINESS = "dtx_query_business";

    /**
     * Hooks up toolbar clicks and this plugin as the report list's hyperlink listener;
     * hyperLinkClick depends on this registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        control.addHyperClickListener(this);
    }

    /**
     * Each scene becomes a combo item captioned with its name and valued with its id; the early
     * return keeps the combo empty outside a TCC app.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (!Constant.isTccApp()) {
            this.getView().showTipNotification(
                Resources.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_2", null));
            return;
        }
        ComboEdit txComboEdit = this.getControl("search_tx_sceneid");
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList) {
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    /**
     * The row comes from the clicked cell, so no selection is needed; only its xid is used as the
     * search filter.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IReportView reportView = this.getView();
        DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String xid = (String) dynamicObject.get(KEY_XID);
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
}
