/*
 * Exports the selected sharding config templates as a SQL script. On the bar_gen_sql button it
 * loads the selected rows from the cache, writes a header, then appends delete-and-insert
 * statements for each template's main row and its zh_CN name row. The script is saved as a temp
 * file and opened by URL.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <pre>
 *     分片模板列表导出sql脚本
 * </pre>
 */
public class ShardingConfigTemplateListPlugin extends AbstractListPlugin implements Const {
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("bar_gen_sql".equals(itemKey)) {
			IFormView view = this.getView();
			BillList billList = (BillList) view.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// With nothing selected, no script is generated and no message is shown.
			if (!selectedRows.isEmpty()) {
				Object[] pkIds = selectedRows.getPrimaryKeyValues();
				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pkIds,
						"bos_cbs_shard_config_tpl");
				// Reserves about 1 KB per template plus one for the header, e.g. 3 rows give 4096
				// chars; the builder grows if more is needed.
				StringBuilder sqlScript = new StringBuilder((pkIds.length + 1) * 1024);
				sqlScript.append(scriptHead());
				dynamicObjectMap.forEach((k, v) -> sqlScript.append(genFormShardingConfigTplSql(v)));
				// The script is encoded as UTF-8 so non-ASCII names keep their characters in the
				// download.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_biz_xx_form_sc_tpl.sql",
						sqlScript.toString().getBytes(StandardCharsets.UTF_8), 500);
				view.openUrl(url);
				view.showMessage(ResManager.loadKDString("导出成功。", "ShardingConfigTemplateListPlugin_1",
						"bos-cbs-plugin"));
			}
		}
	}

	private String scriptHead() {
		// Fills the creator with the current user name and inserts CRLF, LF and CRLF line breaks
		// into the localized header text.
		return String.format(ResManager.loadKDString(
				"/* creator:%1$s%2$s请手工修改是否原厂字段FISOEM,描 述：0代表非原厂，1表示原厂。%3$s*/%4$s", 
				"ShardingConfigTemplateListPlugin_0", "bos-cbs-plugin"),
				RequestContext.get().getUserName(), "\r\n", "\n", "\r\n");
	}

	private String genFormShardingConfigTplSql(DynamicObject v) {
		StringBuilder ret = new StringBuilder(1024);
		String strategyParams = v.getString("strategyparams");
		// Strips one trailing newline only when it is the last char, e.g. a=1\n becomes a=1;
		// newlines elsewhere are kept.
		int lastIndexOfN = strategyParams != null ? strategyParams.lastIndexOf("\n") : -1;
		if (lastIndexOfN != -1 && (lastIndexOfN == strategyParams.length() - 1)) {
			strategyParams = strategyParams.substring(0, lastIndexOfN);
		}
		// A delete on the same FID comes before each insert, so running the script again replaces
		// the row rather than duplicating it.
		ret.append("DELETE FROM T_CBS_SHARD_CONFIG_TPL WHERE FID=")
				.append(v.getPkValue())
				.append(";\r\n");
		// The primary key is written unquoted, text fields go through sqlText, and FISOEM is
		// always written as 0, which the header asks the user to change by hand.
		ret.append("INSERT INTO T_CBS_SHARD_CONFIG_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FSTRATEGYZH_CN, FSTRATEGYPARAMS, FSTRATEGY, FISOEM) VALUES(")
				.append(v.getPkValue()).append(", '")
				.append(sqlText(v.getDynamicObject("entitynumber").getString("number"))).append("', '")
				.append(sqlText(v.getString("number"))).append("', '")
				.append(sqlText(v.getString("shardingfields")))
				.append("', '").append(sqlText(v.getString("strategyzh_cn"))).append("', '")
				.append(sqlText(strategyParams)).append("', '")
				.append(sqlText(v.getString("strategy"))).append("', '")
				.append(0).append("');\r\n");
		ret.append("DELETE FROM T_CBS_SHARD_CONFIG_TPL_L WHERE FID=")
				.append(v.getPkValue())
				.append(";\r\n");
		// The name row gets a fresh string id as FPKID and is written for the zh_CN locale only.
		ret.append("INSERT INTO T_CBS_SHARD_CONFIG_TPL_L (FPKID, FID, FLOCALEID, FNAME) VALUES('")
				.append(ID.genStringId()).append("', ")
				.append(v.getPkValue()).append(", ")
				.append("'zh_CN'").append(", '")
				.append(sqlText(v.getString("name"))).append("');\r\n\r\n");
		return ret.toString();
	}

	/**
	 * Doubles each single quote so stored text stays inside its SQL literal; null stays null.
	 */
	private static String sqlText(String text) {
		// For example, O'Brien becomes O''Brien.
		return text == null ? null : text.replace("'", "''");
	}
}
