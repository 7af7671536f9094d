/*
 * Drives the sharding configuration list: it swaps in a data provider that also loads the strategy
 * code and fills a localized strategy label, opens the edit, add, table-fix and runtime forms, and
 * checks operations before they run. Deleting is split across two events: beforeDoOperation
 * refuses the whole batch if any selected config is not disabled, and otherwise removes the
 * matching fast-index records. After a successful delete, afterDoOperation removes tasks and shard
 * details for each selected row. Table validation reloads the config from the repository and
 * compares each shard table's DDL with its prototype inside a table-manager context.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ValidateDDLUtil;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 分片元数据列表界面
 */

public class ShardingConfigListPlugin extends AbstractListPlugin implements Const {
	private final static Log logger = LogFactory.getLog(ShardingConfigListPlugin.class);
	/**
	 * Holds the table manager fetched inside the latest validation's extension context; being
	 * static, it is shared by all instances and replaced on each validateTableDDL call.
	 */
	static TableManager tm;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers item clicks for the toolbar keyed _toolbar_ so itemClick is invoked for its
		// buttons.
		addItemClickListeners("_toolbar_");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		evt.getItemKey();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the edit form's callback refreshes the list; ADD_FORM_CALL_BACK, like any other id,
		// reaches the default branch and does nothing.
		switch (closedCallBackEvent.getActionId()) {
		case "CONFIG_LIST_CALL_BACK":
			IFormView view = this.getView();
			// Refreshes the list so edits saved in the modal form appear.
			view.updateView();

		default:
			break;
		}
	}

	/**
	 * 列表分录超链点击监听
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs hyperEvt) {
		String fieldName = hyperEvt.getFieldName();
		// Only the entity number column is redirected; other hyperlink columns keep their default
		// handling.
		if ("entitynumber_name".equals(fieldName)) {
			// Cancels the default hyperlink action so the config opens in the modal edit form
			// instead.
			hyperEvt.setCancel(true);
			// 打开表单并带入数据
			ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("bos_cbs_shard_config");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setStatus(OperationStatus.EDIT);
			// CONFIG_LIST_CALL_BACK is the id that closedCallBack matches to refresh the list when
			// this form closes.
			fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_LIST_CALL_BACK"));
			fsp.setPkId(row.getPrimaryKeyValue());
			getView().showForm(fsp);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = getView();
		switch (operateKey) {
		// Shows the add form rather than the list's own new-bill form; the event is not cancelled
		// here.
		case "tb_new":
			FormShowParameter fps = new FormShowParameter();
			fps.setFormId("bos_cbs_add_config");
			fps.getOpenStyle().setShowType(ShowType.Modal);
			fps.setCloseCallBack(new CloseCallBack(this, "ADD_FORM_CALL_BACK"));
			this.getView().showForm(fps);
			break;
		case "delete":
			// Stops at the first row that is still in effect, before any fast-index record is
			// removed.
			List<Object> configIds = new ArrayList<>();
			for (ListSelectedRow row : e.getListSelectedData()) {
				Object primaryKeyValue = row.getPrimaryKeyValue();
				String number = row.getNumber();
				// 生效状态的分片配置不允许删除
				if (isEffective(primaryKeyValue)) {
					view.showTipNotification(
							ResManager.loadKDString("所选记录分片生效中，不允许删除：%s",
									"ShardingConfigListPlugin_0", "bos-cbs-plugin", number),
							2000);
					// Cancelling aborts the delete for the whole selection, and returning skips
					// the fast-index cleanup below, so nothing is removed when even one row is in
					// effect.
					e.setCancel(true);
					return;
				}
				configIds.add(primaryKeyValue);
			}
			// Deletes the fast-index records of all selected configs in one call through an in
			// filter on the config field; this happens before the delete operation itself runs.
			QFilter qf = new QFilter("config", "in", configIds);
			BusinessDataWriter.delete("bos_cbs_shard_fast_index", qf.toArray());
			break;
		case "table_validate":
			// Validates only the first selected row; its number is used as the entity number, and
			// that entity's alias is the table key for the runtime config lookup.
			String number = e.getListSelectedData().get(0).getNumber();
			IDataEntityType dt = ORM.create().getDataEntityType(number);
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias());
			if (logger.isInfoEnabled()) {
				ShardingConfigProvider shardingConfigProvider = XDBConfig.getShardingConfigProvider();
				logger.info("ShardingConfigListPlugin shardingConfigProvider:" + shardingConfigProvider.toString()
						+ "@shardingConfig:" + config + "@tableName:" + dt.getAlias());
			}
			// A missing or disabled runtime config means there are no shards to compare, so only a
			// tip is shown.
			if (null != config && config.isEnabled()) {
				// db reload
				ShardConfigEntity loadConfig = ShardConfigRepository.get().loadConfig(number);
				List<ShardingConfig> shardingConfigs = loadConfig.toShardingConfigs();
				// Receives the tables whose structure differs, filled by ValidateDDLUtil.validate
				// through validateTableDDL.
				Map<String, Set<String>> inconsistentTableMap = new HashMap<>(1);
				Boolean validateTableDDL = validateTableDDL(shardingConfigs, inconsistentTableMap, DBRoute.of(dt.getDBRouteKey()));
				// Null means an error message was already shown, so no further tip or form is
				// opened.
				if (null == validateTableDDL) {return;}
				if (validateTableDDL) {
					view.showTipNotification(
							ResManager.loadKDString("所有分片表结构一致。", "ShardingConfigListPlugin_1",
									"bos-cbs-plugin"),
							2000);
				} else {
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId("bos_cbs_shard_table_fix");
					// Passes the mismatches and the route key so the fix form works on the same
					// database route.
					fsp.getCustomParams().put("inconsistentTableMap", inconsistentTableMap);
					fsp.getCustomParams().put("dbRouteKey", dt.getDBRouteKey());
					fsp.getOpenStyle().setShowType(ShowType.Modal);
					view.showForm(fsp);
				}
			} else {
				view.showTipNotification(
						ResManager.loadKDString("分片未启用，无需校验表结构。", "ShardingConfigListPlugin_2",
								"bos-cbs-plugin"),
						2000);
			}
			break;
		case "view_runtime_info":
			// Picks the config from the list control's current row, not from the operation's
			// selected data.
			BillList billList = (BillList) getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
			// Only the ENABLE status passes; any other status is refused here, including statuses
			// that isEffective counts as in effect.
			if (!isEnable(primaryKeyValue)) {
				view.showTipNotification(
						ResManager.loadKDString("分片未启用，无需查看运行时信息",
								"ShardingConfigListPlugin_4", "bos-cbs-plugin"),
						2000);
				e.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("bos_cbs_shard_runtime");
			listShowParameter.setFormId("bos_templatetreelist");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			number = currentSelectedRowInfo.getNumber();
			listShowParameter.setCustomParam("number", number);
			// Loads the config row again to pass its strategy code and label column to the runtime
			// list as custom parameters.
			DynamicObject configRow = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
			listShowParameter.setCustomParam("strategy", configRow.getString("strategy"));
			listShowParameter.setCustomParam("strategyzh_cn", configRow.getString("strategyzh_cn"));
			listShowParameter.setCaption(
					ResManager.loadKDString("运行时信息：%s", "ShardingConfigListPlugin_5", "bos-cbs-plugin", number));
			getView().showForm(listShowParameter);
		default:
			break;
		}
	}

	/**
	 * Returns three states: true when every shard matches its prototype, false when mismatches
	 * were collected into inconsistentTables, and null when the table-manager setup failed or a
	 * comparison failed with no mismatch found. Tables that differ are added to inconsistentTables.
	 */
	private Boolean validateTableDDL(List<ShardingConfig> shardingConfigs, Map<String, Set<String>> inconsistentTables, DBRoute dbRoute) {
		boolean ret = false;
		// Records that some comparison threw; it is set from inside the per-config lambda, where a
		// local boolean cannot be assigned.
		AtomicBoolean failed = new AtomicBoolean(false);
		try {
			// The table manager is fetched inside the callback so its shard lookups run in the
			// context set up for this route.
			DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
				tm = XDBConfig.getTableManager();
				shardingConfigs.forEach(sc -> {
					String table = sc.getTable();
					TableName tn = TableName.of(table);
					String prototypeTable = tn.getPrototypeTable();
					try {
						// Lists the physical shard tables of the configured table and compares
						// each one's DDL with the prototype table's.
						ArrayList<String> shardingTables = new ArrayList<>(Arrays.asList(tm.getShardingTable(table)));
						ValidateDDLUtil.validate(dbRoute, prototypeTable, shardingTables, inconsistentTables);
					} catch (SQLException e1) {
						logger.error("ShardingTableDDLValidateError", e1.getMessage(), e1);
						getView().showErrMessage(ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError",
								"ShardingConfigListPlugin_3", "bos-cbs-plugin"), e1.getMessage());
						// A failing config does not stop the loop; later configs are still
						// compared.
						failed.set(true);
					}
				});
				return null;
			});
		} catch (Exception e) {
			logger.error("ShardingTableDDLValidateError", e.getMessage(), e);
			getView().showErrMessage(ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError",
					"ShardingConfigListPlugin_3", "bos-cbs-plugin"), e.getMessage());
			return null;
		}
		// The result is true only when no config added a mismatch; a failure already shown is not
		// reported as consistent.
		if (inconsistentTables.isEmpty()) {ret = true;}
		// Precedence reads this as (ret && failed) ? null : ret. No mismatches with a failure
		// gives null, no mismatches and no failure gives true, and any mismatch gives false even
		// if a comparison also failed.
		return ret && failed.get() ? null : ret;
	}

	/**
	 * Compares the stored configstatus with the DISABLE key; any other value counts as in effect
	 * and blocks deletion.
	 */
	private boolean isEffective(Object primaryKeyValue) {
		DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
		String configStatus = configLoad.getString("configstatus");
		return !configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey());
	}

	/**
	 * True only when configstatus equals the ENABLE key.
	 */
	private boolean isEnable(Object primaryKeyValue) {
		DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
		String configStatus = configLoad.getString("configstatus");
		return configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs ae) {
		String operateKey = ae.getOperateKey();
		// A missing operation result is treated as failure, so no cleanup runs.
		boolean success = (ae.getOperationResult() != null) && ae.getOperationResult().isSuccess();
		if ("delete".equals(operateKey) && success) {
			// 删除迁移任务
			BillList billList = (BillList) getControl("billlistap");
			// Cleanup reads the list control's selection after the delete has succeeded, removing
			// tasks by primary key and shard details by entity number.
			for (ListSelectedRow currentSelectedRowInfo : billList.getSelectedRows()) {
				Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
				QFilter qf = new QFilter("config", "=", primaryKeyValue);
				BusinessDataWriter.delete("bos_cbs_shard_task", qf.toArray());
				// 删除shard_detail
				String entityNumber = currentSelectedRowInfo.getNumber();
				// Shard details are deleted by entity number only when the upgrade check reports
				// true.
				if (ShardDetailUpgradUtil.isUpgraded()) {
					ShardDetailRepository.get().deleteDetail(entityNumber);
				}
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default provider so each page also carries the strategy code and its label.
		args.setListDataProvider(new ShardConfigDataProvider());
	}

	/**
	 * Adds the strategy column to every list query and fills strategyzh_cn on each returned row
	 * from that code.
	 */
	static class ShardConfigDataProvider extends ListDataProvider {
		@Override
		public void setListFields(List<ListField> listFields) {
			ListField listField = new ListField();
			listField.setListFieldKey("strategy");
			listField.setEntityName("bos_cbs_shard_config");
			listField.setKey("strategy");
			listField.setFieldName("strategy");
			DynamicProperty dynamicProperty = new DynamicProperty();
			dynamicProperty.setName("strategy");
			listField.setFieldProp(dynamicProperty);
			// Appending the field makes the query select strategy alongside the configured
			// columns; it uses strategy for the list key, key and field name.
			listFields.add(listField);
			super.setListFields(listFields);
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			if (rows.isEmpty()) {return rows;}
			// Skips translation when the row type has no strategy property, checked on the first
			// row only.
			if (!rows.get(0).getDataEntityType().getProperties().containsKey("strategy")) {return rows;}
			for (DynamicObject row : rows) {
				String strategy = row.getString("strategy");
				// Rows with an empty strategy keep whatever strategyzh_cn they already had.
				if (StringUtils.isEmpty(strategy)) {continue;}
				String strategy_multilang;
				// Maps known strategy codes to localized labels, e.g. DateMonthStrategy gets its
				// label from resource ShardingChooseStrategyEditPlugin_7, while an unknown code
				// sets an empty label.
				switch (strategy) {
					case "IDSequenceStrategy"    :
						strategy_multilang = ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin");
						break;
					case "HashModStrategy"       :
						strategy_multilang = ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin");
						break;
					case "DateDayStrategy"       :
						strategy_multilang = ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin");
						break;
					case "DateMonthStrategy"     :
						strategy_multilang = ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin");
						break;
					case "DateYearStrategy"      :
						strategy_multilang = ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin");
						break;
					case "DateModStrategy"       :
						strategy_multilang = ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin");
						break;
					case "MapStrategy"           :
						strategy_multilang = ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin");
						break;
					case "custom_strategy"       :
						strategy_multilang = ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin");
						break;
					default                      :
						strategy_multilang = "";
						break;
				}
				row.set("strategyzh_cn", strategy_multilang);
			}
			return rows;
		}
	}

}
