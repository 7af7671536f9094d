// Stand-in for the platform: calls a service of an app.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Only the form service's batchInvokeAction is here: it delivers each requested item click to the
 * open view of the page id through the example host and answers the client actions that view
 * recorded meanwhile, as JSON.
 */
public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if (!"FormService".equals(serviceName) || !"batchInvokeAction".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        return batchInvokeAction((String) params[0], (String) params[1]);
    }

    private static String batchInvokeAction(String pageId, String requests) {
        FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new IllegalStateException("No open page " + pageId);
        }
        List<Map<String, Object>> actions = view.getClientProxy().getActions();
        int from = actions.size();
        for (Object r : JSON.parseArray(requests)) {
            JSONObject request = (JSONObject) r;
            JSONArray args = request.getJSONArray("args");
            if (!"itemClick".equals(request.getString("methodName")) || args == null || args.isEmpty()) {
                throw new UnsupportedOperationException("Form action " + request.getString("methodName"));
            }
            ExampleHost.itemClick(view, request.getString("key"), args.getString(0));
        }
        return JSON.toJSONString(new ArrayList<>(actions.subList(from, actions.size())));
    }
}
