/*
 * Hosts a tab container of SQL inspector sub-forms and triggers inspection in whichever tab is
 * selected. newtab opens a numbered tab form, and afterCreateNewData opens the first one. inspect
 * finds the selected tab's view in the session and reads its last CSRF token from a distributed
 * cache keyed by account and page id. It then calls that tab's form service with a simulated click
 * of its btninspect toolbar item and relays the returned client actions to that page. tabClose
 * closes the server-side views of closed tabs and tells the client to close their windows.
 */
package kd.bos.cbs.plugin.sharding.inspector;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;

public class XDBSQLInspectorPlugin extends AbstractFormPlugin implements TabCloseListener {
	/**
	 * Shared by all instances; built once with tenant separation off and database backup on.
	 */
	private static final DistributeSessionlessCache cache;

	static {
		DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
		distributeCacheHAPolicy.setTenantable(false);
		distributeCacheHAPolicy.setDbBackup(true);
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", distributeCacheHAPolicy);
	}

	private static final String ui_tab = "bos_cbs_xdb_inspector_tab";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册toolbar监听
		this.addItemClickListeners("toolbarap");

		Tab tab = (Tab) getView().getControl("tabap");
		tab.addTabCloseListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "btnnewtab":
			newtab();
			break;
		case "btnfireinspect":
			inspect();
			break;
		default:
			this.getView().showMessage("Unsupport operation: " + key);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		newtab();
	}

	private void newtab() {
		// The counter lives in the page cache as a string so it survives between requests; a
		// missing value gives tab 1, "1" gives tab 2.
		String seq = this.getPageCache().get("seq");
		int c = (seq == null) ? 0 : Integer.parseInt(seq);
		c++;
		this.getPageCache().put("seq", String.valueOf(c));

		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId(ui_tab);
		lsp.getOpenStyle().setTargetKey("tabap");
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
		lsp.setCaption("Inspect-" + c);

		this.getView().showForm(lsp);
	}

	private void inspect() {
		Tab tab = (Tab) getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();

		SessionManager current = SessionManager.getCurrent();
		// If the selected tab has no live view in the session, nothing is sent.
		if (!current.existView(currentTab)) {
			return;
		}

		IFormView childView = current.getView(currentTab);

		String pageId = childView.getPageId();
		String cacheType = getCacheType(pageId);
		String csrfToken = (String) cache.get(cacheType, "_lastcsrftoken_");

		if (StringUtils.isNotBlank(csrfToken)) {
			// Keeps the text before the first comma, then before the first colon, e.g.
			// "abc:1,def:2" becomes "abc".
			String[] split = csrfToken.split(",");
			String t = split[0];
			String[] s = t.split(":");
			csrfToken = s[0];
		}

		IFormView view = this.getView();

		String appId = view.getServiceAppId(currentTab);

		String actionName = "btninspect";
		String methodName = "inspect";
		// Builds one itemClick action on toolbarap with args btninspect and inspect; postData
		// carries a _csrftoken_ object when a token exists, else an empty array.
		String requestParams = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"" + actionName
				+ "\",\"" + methodName + "\"],"
				+ "\"postData\":[" + ((csrfToken == null) ? "]}]" : "{\"_csrftoken_\":\"" + csrfToken + "\"}]}]");

		// appId服务名 回调方法名 参数
		Object resultObject = DispatchServiceHelper.invokeBOSService(appId, "FormService", "batchInvokeAction",
				currentTab, requestParams);
		// The service result is parsed as a list of client actions and wrapped in
		// sendDynamicFormAction with the child pageId, so the client applies them to that tab.
		String result = resultObject.toString();
		List actions = SerializationUtils.fromJsonString(result, List.class);

		Map<String, Object> arg = new HashMap<>(2);
		arg.put("pageId", currentTab);
		arg.put("actions", actions);
		((FormView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
	}

	/**
	 * E.g. account "100" and page "p1" give "100.pagecache.p1.csrf".
	 */
	private String getCacheType(String pageId) {
		String accountId = CacheKeyUtil.getAcctId();
		return String.format("%s.pagecache.%s.csrf", accountId, pageId);
	}

	/**
	 * Each closed tab's view is closed without running its plugins, then one closeWindow action
	 * lists every closed page id.
	 */
	public void tabClose(TabCloseEvent event) {
		List<String> tabKeys = event.getTabKeys();
		List<Map<String, String>> tabListClose = new ArrayList<>(10);
		// 清理session
		for (String tabKey : tabKeys) {
			IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
			formView.close();

			Map<String, String> arg = new HashMap<>();
			arg.put("pageId", tabKey);
			tabListClose.add(arg);
		}

		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("closeWindow", tabListClose);
	}
}
