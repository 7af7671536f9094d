/*
 * List plugin for archive cross records that shows only rows whose clean status is 0 and warns
 * when archiving is disabled. It handles the show_move_table operation by opening a modal list of
 * backup tables for the task of the selected row.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArchiveCrossInfoListPlugin
		extends
		AbstractListPlugin
		implements
		ArchiveConstant {
	/**
	 * 控制权限
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The status is compared with the string "0"; rows with any other clean status are hidden
		// from the list.
		e.getQFilters().add(new QFilter("cleanstatus", "=", "0"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		if (!AccountEnable.isEnable()) {
			this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
					"ArchiveDataBaseTreeListPlugin_6",
					"bos-cbs-plugin"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// This runs after the operation has finished, and other operation keys are ignored.
		if ("show_move_table".equals(operateKey)) {

			BillList billList = getView().getControl("billlistap");
			// The current selected row of billlistap decides which record is opened. Without a
			// current row, or if that record no longer loads, nothing is shown.
			if (billList.getCurrentSelectedRowInfo() == null) {
				return;
			}
			Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			DynamicObject crossInfoDyo = BusinessDataServiceHelper
					.loadSingle(primaryKeyValue,
							"bos_cbs_archi_cross_info");
			if (crossInfoDyo != null) {
				// The task id read from the loaded record is what links it to its backup table
				// rows.
				long taskId = crossInfoDyo.getLong("taskid");
				ListShowParameter lsp = new ListShowParameter();
				lsp.setBillFormId("bos_cbs_archi_tbbak");
				// The task id is handed to the opened list as the custom parameter taskid.
				lsp.getCustomParams().put("taskid", taskId);
				// The list opens as a modal dialog 780 wide and 800 high, set through inline
				// style.
				lsp.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss styleCss = new StyleCss();
				styleCss.setHeight("800");
				styleCss.setWidth("780");
				lsp.getOpenStyle().setInlineStyleCss(styleCss);
				getView().showForm(lsp);
			}
		}
	}
}
