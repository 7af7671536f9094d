// Stand-in for the platform: the SQL query analyzer form; its list of the account's database instances comes from the DB-instance service at the setting mc.server.url.
package kd.bos.form.plugin.tools;

import java.io.IOException;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.HttpClientUtils;

public class SQLQueryAnalyzerPlugin extends AbstractFormPlugin {
    /** The instances, or none when the service is not set, fails or refuses. */
    public static JSONArray getDbInstanceList() {
        String host = System.getProperty("mc.server.url");
        if (host == null || host.isBlank()) {
            return new JSONArray();
        }
        try {
            JSONObject param = new JSONObject();
            param.put("dataCenterId", RequestContext.get().getAccountId());
            String resp = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService",
                    Collections.singletonMap("Content-type", "application/json;charset=UTF-8"), param.toJSONString());
            JSONObject json = resp == null || resp.isBlank() ? null : JSONObject.parseObject(resp);
            return json != null && json.getIntValue("errorcode") == 100 ? json.getJSONArray("data") : new JSONArray();
        } catch (IOException | RuntimeException e) {
            return new JSONArray();
        }
    }
}
