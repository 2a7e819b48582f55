// Stand-in for the HTTP template of cn.melneria.r.client: does the request with httpclient 4 and hands the response to the extractor.
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class SimpleHttpTemplate {
	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	public <T> T get(String url, String referer, ResponseExtractor<T> extractor) throws IOException {
		return execute(new HttpGet(url), referer, extractor);
	}

	public <T> T post(String url, String referer, ResponseExtractor<T> extractor, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, referer, extractor);
	}

	private <T> T execute(HttpUriRequest request, String referer, final ResponseExtractor<T> extractor) throws IOException {
		if (referer != null) {
			request.setHeader("Referer", referer);
		}
		return httpClient.execute(request, new ResponseHandler<T>() {
			@Override
			public T handleResponse(HttpResponse response) throws IOException {
				return extractor.extractData(response);
			}
		});
	}
}
