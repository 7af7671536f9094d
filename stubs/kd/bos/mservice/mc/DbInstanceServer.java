// Stand-in for the platform: a small replacement of the DB-instance service of the management center (mc.server.url).
package kd.bos.mservice.mc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /kapi/app/mc/GetDbInstanceListService with {"dataCenterId": ...} answers
 * {"errorcode":100,"data":[{"number":...,"name":...}]} from the setting
 * mc.dbinstances.<dataCenterId>, else mc.dbinstances: "number[:name],number[:name],...".
 */
public class DbInstanceServer {
    public static final String PATH = "/kapi/app/mc/GetDbInstanceListService";

    /** Starts the service on the loopback address (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, DbInstanceServer::handle);
        server.start();
        return server;
    }

    /** The base URL to give the plug-ins as mc.server.url. */
    public static String url(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    static JSONObject answer(String body) {
        JSONObject resp = new JSONObject();
        String account = body == null || body.isBlank() ? null : JSONObject.parseObject(body).getString("dataCenterId");
        if (account == null || account.isBlank()) {
            resp.put("errorcode", 400);
            resp.put("message", "dataCenterId is required");
            return resp;
        }
        JSONArray data = new JSONArray();
        String setting = System.getProperty("mc.dbinstances." + account, System.getProperty("mc.dbinstances", ""));
        for (String item : setting.split(",")) {
            if (!item.isBlank()) {
                String[] parts = item.trim().split(":", 2);
                JSONObject instance = new JSONObject();
                instance.put("number", parts[0]);
                instance.put("name", parts.length > 1 ? parts[1] : parts[0]);
                data.add(instance);
            }
        }
        resp.put("errorcode", 100);
        resp.put("data", data);
        return resp;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out;
        int status = 200;
        try {
            out = answer(body).toJSONString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("mc.server.url=" + url(server));
    }
}
