/*
 * Fetches content from a local origin server through a proxy. The origin is an HttpServer on a
 * free port that serves /pic.jpg, /page, and 404 for anything else. The proxy is UpcProxy, also on
 * a free port; it stores uploads under the temporary folder and answers with URLs under the upload
 * base given to it. Config item 31 is read before each test and written back after, because the
 * tests point it at the proxy.
 */
package cn.melneria.photolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.melneria.photolib.web.controller.AbstractControllerTest;
import cn.melneria.upc.UpcProxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** 经过代理 (stubs 里的上传服务+代理 UpcProxy, 空闲端口) 访问本机的一个源站 */
public class ProxyUtilsTest extends AbstractControllerTest {
	static final byte[] PIC = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer origin, proxy;
	String site, item31;

	@Before
	public void start() throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				// Unknown paths get a null body, sent as 404 with length -1, which means no body.
				byte[] body = path.equals("/pic.jpg") ? PIC : path.equals("/page") ? "第一行\n图库".getBytes("UTF-8") : null;
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					ex.getResponseBody().write(body);
				}
				ex.close();
			}
		});
		origin.start();
		site = "http://127.0.0.1:" + origin.getAddress().getPort();
		// Port 0 picks a free port. The folder and the upload base decide where uploads are stored
		// and how their URLs begin.
		proxy = UpcProxy.start(0, tmp.getRoot().getPath(), "http://127.0.0.1:8080/upload/");
		item31 = jdbc.queryForObject("select value from phl_config_item where config_item_id = 31", String.class);
	}

	@After
	public void stop() {
		origin.stop(0);
		proxy.stop(0);
		jdbc.update("update phl_config_item set value = ? where config_item_id = 31", item31);
	}

	@Test
	public void getContentGoesThroughTheProxyOfItem31() {
		// Item 31 now holds the proxy's host:port, so getContent goes through it.
		jdbc.update("update phl_config_item set value = ? where config_item_id = 31", "127.0.0.1:" + proxy.getAddress().getPort());
		assertEquals("第一行\n图库", HttpClientUtils.getContent(site + "/page", "UTF-8", 5, 1, "取页面"));
		// The same content comes back with 2 as the fourth argument as with 1.
		assertEquals("第一行\n图库", HttpClientUtils.getContent(site + "/page", "UTF-8", 5, 2, "取页面"));
		// A 404 does not throw; the returned string is the last argument followed by the status
		// message.
		assertEquals("取页面:httpClient status code error:404", HttpClientUtils.getContent(site + "/none", "UTF-8", 5, 1, "取页面"));
	}

	@Test
	public void uploadPicStoresThePictureAndAnswersItsUrl() throws Exception {
		System.setProperty("proxy.port", "" + proxy.getAddress().getPort()); // Intf 首次使用时读取
		String url = GroupBuilderUtil.uploadPic(site + "/pic.jpg", new String[] { "120x90" });
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/upload/upc/\\d+\\.jpg"));
		assertArrayEquals(PIC, FileUtils.readFileToByteArray(new File(tmp.getRoot(), url.substring(29))));
	}
}
