/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: posts each update command as JSON to <updateUrl>/<indexName>/update?key=<the index's key>. */
package cn.melneria.search.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class HttpIndexWriter implements IndexWriter {
	private String updateUrl;
	private Map<String, String> keyByIndexName;

	public HttpIndexWriter(String updateUrl, Map<String, String> keyByIndexName) {
		this.updateUrl = updateUrl;
		this.keyByIndexName = keyByIndexName;
	}

	public void send(String indexName, Map<String, ?> command) {
		try {
			String url = updateUrl + "/" + indexName + "/update?key=" + URLEncoder.encode(keyByIndexName.get(indexName), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(JSON.toJSONString(command, SerializerFeature.WriteDateUseDateFormat).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				throw new IndexException(url + " 返回 " + conn.getResponseCode());
			}
			conn.getInputStream().close();
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}
}
