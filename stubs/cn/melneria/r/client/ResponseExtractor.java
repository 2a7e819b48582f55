// Stand-in for the HTTP template's response callback (cn.melneria.r.client), on httpclient 4.
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseExtractor<T> {
	T extractData(HttpResponse response) throws IOException;
}
