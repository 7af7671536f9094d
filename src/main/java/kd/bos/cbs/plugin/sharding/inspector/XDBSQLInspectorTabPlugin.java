/*
 * Runs an XDB inspection of SQL for one inspector tab and renders the report as HTML.
 * afterCreateNewData fills the route combo from SQLQueryAnalyzerPlugin's instance list, with
 * duplicate numbers removed. The "inspect" operation calls inspect, which requires XDB enabled, a
 * route and non-blank SQL. It then calls XDBInspector and builds newline-separated HTML segments
 * for the SQL, metrics and every generated statement. showMessage turns those lines into styled
 * HTML with a timestamp and elapsed time, and writes it into the result Html control.
 */
package kd.bos.cbs.plugin.sharding.inspector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.SQLQueryAnalyzerPlugin;
import kd.bos.lang.Lang;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.inspector.XDBInspectResult;
import kd.bos.xdb.xpm.metrics.inspector.XDBInspector;

public class XDBSQLInspectorTabPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Lang lang = RequestContext.get().getLang();
		super.afterCreateNewData(e);
		ComboEdit dbCombo = (ComboEdit) this.getView().getControl("cbroute");
		List<ComboItem> dbInstanceItem = new ArrayList<ComboItem>(10);

		JSONArray dbInstanceList = SQLQueryAnalyzerPlugin.getDbInstanceList();
		String defDBValue = "sys";
				
		if(!dbInstanceList.isEmpty()) {
			// Duplicates are removed before building items, so each route number appears once in
			// the combo.
			dbInstanceList = filterDuplicationDB(dbInstanceList);
			for (Object dbInstance : dbInstanceList) {
				JSONObject instance = (JSONObject) dbInstance;
				String number = instance.getString("number");
			
				String caption = null;

				if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
					caption = instance.getString("name");
				} else {
					caption = instance.getString("number");
				}
				
				
				ComboItem item = new ComboItem(new LocaleString(caption), number);
				dbInstanceItem.add(item);
			}
			dbCombo.setComboItems(dbInstanceItem);
			this.getModel().setValue("cbroute", defDBValue);  
		}		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// Only the "inspect" operation key triggers inspection; other operations pass through
		// untouched.
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("inspect".equals(formOperate.getOperateKey())) {
			inspect();
		}
	}

	private void inspect() {
		// The start time is taken before the checks, so the reported elapsed time covers the whole
		// inspection.
		Date now = new Date();
		if (!XDBConfig.isXDBEnabled()) {
			showMessage("----------------WARN----------------\n" + "XDB was disabled!", true, now);
			return;
		}

		String route = (String) this.getModel().getValue("cbroute");
		// A missing route or blank SQL returns silently, leaving the previous result shown.
		if (route == null) {
			return;
		}

		CodeEdit txtsql = (CodeEdit) this.getView().getControl("txtsql");
		String sql = txtsql.getText();

		if ((sql == null) || (sql.trim().length() == 0)) {
			return;
		}

		try {
			XDBInspectResult inspect = XDBInspector.inspect(route, sql, null);

			StringBuilder sb = new StringBuilder();
			sb.append("<div class='seg1'>SQL</div>\n").append(escapeHtml(sql));

			sb.append("\n\n<div class='seg1'>Metrics(").append(inspect.getMetricsCollectors().length).append(")</div>");
			for (MetricsCollector mc : inspect.getMetricsCollectors()) {
				sb.append('\n').append(escapeHtml(String.valueOf(mc)));
			}

			sb.append("\n\n<div class='seg1'>AllSQL(").append(inspect.getAllSQL().size()).append(")</div>");
			int i = 0;
			for (String s : inspect.getAllSQL()) {
				// A statement containing a newline shows its first line as a bold heading "1. ..."
				// followed by the rest; a one-line statement gets a "No.1 " label. Both forms
				// share one counter.
				int p = s.indexOf('\n');
				if (p != -1) {
					sb.append("\n<b class='seg2'>").append(++i).append(". ").append(escapeHtml(s.substring(0, p))).append("</b>")
							.append(escapeHtml(s.substring(p + 1)));
				} else {
					sb.append("\n<b class='seg2'>No.").append(++i).append(" </b>").append(escapeHtml(s));
				}
			}

			sb.append("\n\n<b class='seg1'>END</b>\n");
			showMessage(sb.toString(), false, now);
		} catch (Exception e) {
			// A null exception message passes through escapeHtml as null and is appended as the
			// text "null".
			showMessage("<b class='seg1'>ERROR</b>\n" + escapeHtml(e.getMessage()), true, now);
		}
	}

	/**
	 * Replaces & < > " and ' with entities, e.g. "a<b" becomes "a&lt;b"; null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			switch (ch) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	private void showMessage(String msg, boolean warnOrError, Date now) {
		long used = System.currentTimeMillis() - now.getTime();
		Html html = (Html) this.getView().getControl("txtresult");
		// Warnings and errors render the whole result text in red.
		String color = warnOrError ? "red" : "black";

		StringBuilder sb = new StringBuilder(4096);
		sb.append("<i>inspect @").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append(" use ")
				.append(used).append("ms</i><br/>");
		sb.append(
				"<style type='text/css'> .seg1{color:black;font-weight:bold;background-color:#fc9;padding:5px;} .seg2,.seg2h{font-weight:bold;color:#39f;display:inline;white-space:nowrap;}");
		sb.append(" .seg2h{background-color:#e2e2e2;padding:2px;} #txtresult{line-height:135%;font-size:120%;word-break:break-all;color:")
				.append(color).append(";overflow:scroll;}</style>");

		int i = 0;
		// Tabs become eight non-breaking spaces. Lines starting with "[" are wrapped in bold spans
		// without a trailing break, and [SQLFeature] lines are numbered and highlighted. All other
		// lines end with <br/>.
		for (String line : msg.split("\n")) {
			line = line.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\t",
					"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			if (line.startsWith("[")) {
				String seg;
				if (line.startsWith("[SQLFeature]")) {
					seg = "seg2h";
					line = ++i + ". " + line;
				} else {
					seg = "seg2";
				}
				line = "<b class='" + seg + "'>" + line + "</b>";
			} else {
				line += "<br/>";
			}

			sb.append(line);
		}

		// Replaces the control's whole content with the new report.
		html.setConent(sb.toString());
	}
	
	/**
	 * Keyed by number in a LinkedHashMap, so numbers keep first-seen order but the last object for
	 * each number wins, e.g. [A(n1), B(n2), C(n1)] becomes [C, B].
	 */
	private JSONArray filterDuplicationDB(JSONArray dbInstanceList) {
		LinkedHashMap<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
		for(int i = 0; i < dbInstanceList.size(); i++) {
			JSONObject jsb = dbInstanceList.getJSONObject(i);
			map.put(jsb.getString("number"), jsb);
		}
		
		JSONArray dbInstanceListNew = new JSONArray();
		for (JSONObject value: map.values()) {
			dbInstanceListNew.add(value);
		}
		
		return dbInstanceListNew;
	}	
}
