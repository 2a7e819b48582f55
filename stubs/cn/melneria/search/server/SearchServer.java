/* Stand-in for the search server (Solr-like) that the index servlets feed and PchouseKsTagService queries: keeps each index's documents in memory. */
package cn.melneria.search.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /&lt;index&gt;/update?key=K with {"add":[docs]}, {"delete":[ids]} or {"deleteByQuery":"field:text"|"*:*"};
 * GET /&lt;index&gt;/select?q=field:text|*:*&amp;fl=a,b&amp;rows=N gives {"response":{"numFound":n,"docs":[...]}}.
 * A document's id is its "id" field, else its "group_id".
 */
public class SearchServer implements HttpHandler {
	private Map<String, Map<String, JSONObject>> indexes = new HashMap<String, Map<String, JSONObject>>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8983;
		start(port);
		System.out.println("search server stand-in on http://127.0.0.1:" + port);
	}

	/** one thread handles all requests, so the maps need no locks */
	public static HttpServer start(int port) throws IOException {
		return serve(port, new SearchServer());
	}

	/** serves the handler on 127.0.0.1:port (also for the product library and upload service stand-ins) */
	public static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		Object result = null;
		if (path.length == 3 && "update".equals(path[2]) && params.get("key") != null) {
			JSONObject command = JSON.parseObject(IOUtils.toString(ex.getRequestBody(), "UTF-8"));
			Map<String, JSONObject> docs = index(path[1]);
			if (command.containsKey("add")) {
				for (JSONObject doc : command.getJSONArray("add").toJavaList(JSONObject.class)) {
					docs.put(doc.getString(doc.containsKey("id") ? "id" : "group_id"), doc);
				}
			}
			if (command.containsKey("delete")) {
				docs.keySet().removeAll(command.getJSONArray("delete").toJavaList(String.class));
			}
			if (command.containsKey("deleteByQuery")) {
				for (Iterator<JSONObject> i = docs.values().iterator(); i.hasNext();) {
					if (matches(i.next(), command.getString("deleteByQuery"))) {
						i.remove();
					}
				}
			}
			result = new JSONObject().fluentPut("status", 0);
		} else if (path.length == 3 && "select".equals(path[2])) {
			String q = params.containsKey("q") ? params.get("q") : "*:*";
			int rows = params.containsKey("rows") ? Integer.parseInt(params.get("rows")) : 10;
			String fl = params.get("fl");
			int found = 0;
			JSONArray docs = new JSONArray();
			for (JSONObject doc : index(path[1]).values()) {
				if (matches(doc, q) && found++ < rows) {
					JSONObject d = doc;
					if (fl != null && !"*".equals(fl)) {
						d = new JSONObject(true);
						for (String field : fl.split(",")) {
							d.put(field, doc.get(field));
						}
					}
					docs.add(d);
				}
			}
			JSONObject response = new JSONObject(true).fluentPut("numFound", found).fluentPut("docs", docs);
			result = new JSONObject().fluentPut("response", response);
		}
		byte[] body = (result == null ? "unknown request" : JSON.toJSONString(result)).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", result == null ? "text/plain" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(result == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Map<String, JSONObject> index(String name) {
		if (!indexes.containsKey(name)) {
			indexes.put(name, new LinkedHashMap<String, JSONObject>());
		}
		return indexes.get(name);
	}

	/** q is *:* or field:text (the field's value holds the text) */
	private boolean matches(JSONObject doc, String q) {
		String[] fieldText = q.split(":", 2);
		return "*:*".equals(q) || (fieldText.length == 2 && String.valueOf(doc.get(fieldText[0])).contains(fieldText[1]));
	}
}
