/*
 * Fills a database-route drop-down from instances fetched over HTTP, and on the translate toolbar
 * item turns SQL typed into a code editor into the per-shard SQL it would run as. itemClick strips
 * trailing semicolons, then parses the statement inside an XDB table-manager context bound to the
 * chosen route. It checks whether the first table's sharding config uses that route as its db
 * route key. If it does, the sharding engine splits the SQL and the pieces are joined into the
 * result field with a count label; otherwise the parsed SQL is shown as a single statement.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

public class ShardingTranslateEditPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(ShardingTranslateEditPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		// Only toolbar item clicks reach itemClick.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Chinese locales show the instance name as caption and other locales its number, but the
		// item value is always the number.
		Lang lang = RequestContext.get().getLang();
		ComboEdit dbCombo = (ComboEdit) this.getControl("dbroute");
		List<ComboItem> dbComboItem = new ArrayList<>();
		JSONArray dbInstanceList = getDbInstanceList();
		// With an empty instance list the combo items are left untouched and no default route is
		// set.
		if (dbInstanceList.size() > 0) {
			for (Object dbInstance : dbInstanceList) {
				JSONObject instance = (JSONObject) dbInstance;
				String caption = null;
				if (Lang.zh_CN == lang || Lang.zh_TW == lang) {
					caption = instance.getString("name");
				} else {
					caption = instance.getString("number");
				}
				ComboItem item = new ComboItem(new LocaleString(caption), (String) instance.get("number"));
				dbComboItem.add(item);
			}
			dbCombo.setComboItems(dbComboItem);
			this.getModel().setValue("dbroute", "sys");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		if ("bar_translate".equals(itemKey)) {
			if (DB.isXDBEnable()) {
				CodeEdit sqlEditor = (CodeEdit) this.getControl("codeeditap");

				String sql = sqlEditor.getText();
				// Trimming after each cut removes stacked or spaced semicolons, e.g. "select 1 ;
				// ;" becomes "select 1"; a null text skips the loop.
				while (sql != null && sql.endsWith(";")) {
					sql = sql.substring(0, sql.length() - 1).trim();
				}

				String dbRoute = (String) this.getModel().getValue("dbroute");
				// Result and count are reset first, so a failed translation never leaves the
				// previous output on screen.
				this.getModel().setValue("result", null);

				Label label = (Label) this.getControl("count");
				
				label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin", 0));
				
				//语句信息
				AtomicReference<StatementInfo> sqlStatementInfo = new AtomicReference<>();
				//库的名字一样
				AtomicBoolean sameSchema = new AtomicBoolean(false);
				try{
					// sql is reassigned in the loop above, so an effectively final copy is needed
					// for the lambda to capture it.
					String finalSql = sql;
					// The callable runs inside the route's context; failures raised by the context
					// itself reach the outer catch, while failures inside the callable are shown
					// as messages there.
					DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRoute), false,()->{
						try {
							//查询表名
							StatementInfo statementInfo = SQLParser.parse1_stmtInfo(false, finalSql, new Object[0]);
							sqlStatementInfo.set(statementInfo);
							List<TableInfo> tableInfos = statementInfo.getTableInfos();
							// Only the first table decides the routing; a statement with no table
							// throws here and is reported as invalid SQL.
							TableInfo  tableInfo = tableInfos.get(0); 
							String tableName = tableInfo.getName();
							ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
							// A table with no sharding config, or one sharded under a different
							// route, leaves sameSchema false and takes the untranslated path.
							if(config != null) {
								String routeKey = config.getOptions().getDbRouteKey();
								if(dbRoute.equals(routeKey)) {
									sameSchema.set(true);
								}
							}
						}catch(Exception e1) {
							view.showMessage(ResManager.loadKDString("请检查sql语句是否正确。", "ShardingTranslateEditPlugin_0", "bos-cbs-plugin"));
							return null;
						}
						if(sameSchema.get()) {
							try {
								//分库
								ShardingResult slice = ShardingEngineFactory.get().sharding(finalSql, new Object[0]);
								SQLInfo[] sqlInfoArray = slice.getSQLInfos();
								int length = sqlInfoArray.length;
								label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin", length));
								
								// Capacity is a rough guess of about 2056 characters per shard
								// statement, to limit resizing.
								StringBuilder result = new StringBuilder(2056 * sqlInfoArray.length);
								for (int i = 0; i < length; i++) {
									// Tabs are removed and newlines become spaces, so each shard
									// statement fits on one line; two pieces give "A;\nB;".
									result.append(sqlInfoArray[i].getSql().replaceAll("\t", "").replaceAll("\n", " "));
									if (i == length - 1) {
										result.append(";");
									} else {
										result.append(";\n");
									}
								}
								model.setValue("result", result.toString());
							} catch (Exception e1) {
								view.showMessage(
										ResManager.loadKDString("暂不支持该sql:%s", "ShardingTranslateEditPlugin_2", "bos-cbs-plugin", finalSql));
							}
						}else {
							label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin", 1));
							// When no translation applies, the count is 1 and the result is the
							// SQL text the parser produced.
							model.setValue("result", sqlStatementInfo.get().getSQLInfo().getSql());
						}
						return null;
					});
				}catch(Exception e) {
					logger.error("ShardingTranslateEditPlugin ERROR: ", e);
					view.showErrMessage(ResManager.loadKDString("SQL转换失败。", "ShardingTranslateEditPlugin_3", "bos-cbs-plugin"), e.getMessage());
				}
					
			} else {
				// Translation needs XDB enabled; otherwise only this hint is shown.
				view.showMessage(
						ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
			}
		}
	}

	/**
	 * Posts {"dataCenterId": account id} to the mc.server.url host and returns the "data" array
	 * only when errorcode is 100. A blank host or response, any other code, or an IOException
	 * (logged) yields an empty array.
	 */
	private JSONArray getDbInstanceList() {
		HashMap<String, String> header = new HashMap<>();
		header.put("Content-type", "application/json;charset=UTF-8");
		HashMap<String, Object> params = new HashMap<>();
		params.put("dataCenterId", RequestContext.get().getAccountId());
		String host = System.getProperty("mc.server.url");
		JSONArray data = new JSONArray();
		if (StringUtils.isNotBlank(host)) {
			try {
				String param = JSONUtils.toString(params);
				String response = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
				if(StringUtils.isNotBlank(response)) {
					JSONObject resp = JSONObject.parseObject(response);
					if(resp.getInteger("errorcode") == 100) {
						data = resp.getJSONArray("data");
					}
				}
			} catch (IOException e) {
				logger.error("ShardingTranslateEditPlugin ERROR: ", e);
			} 
		}

		return data;
	}
}
