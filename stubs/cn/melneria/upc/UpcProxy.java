/* Stand-in for the picture upload service (http://upc.example/upload_quick_url.jsp, used by util.GroupBuilderUtil)
 * and for the HTTP proxy in front of it (util.Intf.DEFAULT_PROXY_CONFIG, config item 31 of util.HttpClientUtils). */
package cn.melneria.upc;

import cn.melneria.search.server.SearchServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.support.PropertiesLoaderUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A proxy receives each request in absolute form (GET http://host/path).
 * .../upload_quick_url.jsp?srcURL=U fetches U, stores it as &lt;root&gt;/upc/&lt;n&gt;.&lt;ext&gt; and answers its URL &lt;baseUrl&gt;upc/&lt;n&gt;.&lt;ext&gt;;
 * every other request is relayed to its host and the answer handed back.
 */
public class UpcProxy implements HttpHandler {
	private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
	private final File root;
	private final String baseUrl;

	public UpcProxy(String root, String baseUrl) {
		this.root = new File(root, "upc");
		this.baseUrl = baseUrl;
	}

	/** settings proxy.port, piclib.root, piclib.baseUrl of photolib.properties (-D overrides) */
	public static void main(String[] args) throws IOException {
		Properties p = PropertiesLoaderUtils.loadAllProperties("photolib.properties");
		int port = Integer.parseInt(System.getProperty("proxy.port", p.getProperty("proxy.port")));
		start(port, System.getProperty("piclib.root", p.getProperty("piclib.root")),
				System.getProperty("piclib.baseUrl", p.getProperty("piclib.baseUrl")));
		System.out.println("upload service + proxy stand-in on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port, String root, String baseUrl) throws IOException {
		return SearchServer.serve(port, new UpcProxy(root, baseUrl));
	}

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		try {
			if (!uri.isAbsolute()) {
				answer(ex, 400, "not a proxy request: " + uri);
			} else if (uri.getPath().endsWith("/upload_quick_url.jsp")) {
				answer(ex, 200, upload(uri.getRawQuery()));
			} else {
				relay(ex, uri);
			}
		} catch (IOException e) {
			answer(ex, 502, e.toString());
		}
	}

	private String upload(String query) throws IOException {
		String src = null;
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith("srcURL=")) {
				src = URLDecoder.decode(pair.substring(7), "UTF-8");
			}
		}
		if (src == null) {
			throw new IOException("no srcURL");
		}
		String path = new URL(src).getPath();
		int dot = path.lastIndexOf('.');
		String name = seq.incrementAndGet() + (dot > path.lastIndexOf('/') ? path.substring(dot) : ".jpg");
		root.mkdirs();
		InputStream in = new URL(src).openConnection(Proxy.NO_PROXY).getInputStream();
		OutputStream out = new FileOutputStream(new File(root, name));
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
		return baseUrl + "upc/" + name;
	}

	private void relay(HttpExchange ex, URI uri) throws IOException {
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(ex.getRequestMethod());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			if (!h.getKey().toLowerCase().startsWith("proxy-")) {
				for (String v : h.getValue()) {
					c.addRequestProperty(h.getKey(), v);
				}
			}
		}
		if ("POST".equals(ex.getRequestMethod()) || "PUT".equals(ex.getRequestMethod())) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			IOUtils.copy(ex.getRequestBody(), out);
			out.close();
		}
		int status = c.getResponseCode();
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			String k = h.getKey();
			if (k != null && !k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Content-Length") && !k.equalsIgnoreCase("Connection")) {
				ex.getResponseHeaders().put(k, h.getValue());
			}
		}
		ex.sendResponseHeaders(status, in == null ? -1 : 0);
		if (in != null) {
			IOUtils.copy(in, ex.getResponseBody());
			in.close();
		}
		ex.close();
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
