/* Stand-in for the product library's article input (articles_input.jsp) that GaleryService.synsPush posts to: keeps the articles in memory. */
package cn.melneria.product.server;

import cn.melneria.search.server.SearchServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * POST (any path) with the GBK form body data=&lt;article json&gt;: "operation":"create" stores the article under its
 * "articleId", "delete" removes it; answers success, or fail when the body holds no article.
 * GET (any path) answers the stored articles as a JSON object keyed by articleId.
 */
public class ProductLibrary implements HttpHandler {
	private Map<String, JSONObject> articles = new LinkedHashMap<String, JSONObject>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9093;
		start(port);
		System.out.println("product library stand-in on http://127.0.0.1:" + port + "/product/service2015/articles_input.jsp");
	}

	/** one thread handles all requests, so the map needs no lock */
	public static HttpServer start(int port) throws IOException {
		return SearchServer.serve(port, new ProductLibrary());
	}

	public void handle(HttpExchange ex) throws IOException {
		String answer;
		if ("POST".equals(ex.getRequestMethod())) {
			String body = IOUtils.toString(ex.getRequestBody(), "GBK");
			JSONObject article = null;
			try {
				article = body.startsWith("data=") ? JSON.parseObject(body.substring(5)) : null;
			} catch (RuntimeException e) {
				System.err.println("product library stand-in: not an article: " + body);
			}
			if (article == null || article.getString("articleId") == null) {
				answer = "fail";
			} else {
				if ("create".equals(article.getString("operation"))) {
					articles.put(article.getString("articleId"), article);
				} else {
					articles.remove(article.getString("articleId"));
				}
				answer = "success";
			}
		} else {
			answer = JSON.toJSONString(articles);
		}
		byte[] bytes = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
