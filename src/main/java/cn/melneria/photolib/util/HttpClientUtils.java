/*
 * Fetches a URL with an HTTP GET through a proxy and returns the response body as a String, or an
 * error text prefixed with msg. The proxy's host:port comes from the ConfigItem with id 31,
 * falling back to a built-in default, and the request uses fixed proxy credentials.
 */
package cn.melneria.photolib.util;

import cn.melneria.photolib.entity.ConfigItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.gelivable.dao.GeliDao;
import org.gelivable.dao.GeliUtils;

/**
 * @Description: httClient请求工具类
 */
public class HttpClientUtils{
	
	/**
	 * @Description: http请求中返回信息
	 * @Params: url请求路径,encode编码,timeOut超时时间,returnType返回类型（1字节，2流）,msg执行方法信息
	 * @return: 返回请求路径响应的结果
	 */
	public static String getContent(String url,String encode,int timeOut,int returnType,String msg){
	    HttpClient httpClient = new HttpClient();
	    int statusCode = 0;
	    String value = "192.168.11.254:8080";
    	GeliDao geliDao = GeliUtils.getDao();
    	// The value must have the form host:port. Otherwise the split or parse below throws
    	// outside the try block, and the caller gets that exception.
    	ConfigItem config = geliDao.find(ConfigItem.class,31); 
    	if (config != null){
    		value = config.getValue();
    	}
        HostConfiguration hc = new HostConfiguration();  
        hc.setProxy(value.split(":")[0], Integer.parseInt(value.split(":")[1])); 
        httpClient.setHostConfiguration(hc);
        httpClient.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("PROXY_USER", "PROXY_PASSWORD")); 
	    GetMethod method = new GetMethod(url); 
        httpClient.getParams().setParameter("http.protocol.content-charset", encode); //读取页面的编码
        
        //设置连接超时和读取超时
        httpClient.getParams().setConnectionManagerTimeout(timeOut * 1000);
        httpClient.getParams().setSoTimeout(timeOut * 1000);
        
        //使用系统提供的默认恢复策略
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false)); 
       
        //调用客服端执行方法
        String result = "";
        try{
            statusCode = httpClient.executeMethod(method);
            // A non-200 status gives a message such as "msg:httpClient status code error:404" in
            // place of the body.
            if (statusCode != HttpStatus.SC_OK) {
            	result = msg+":"+"httpClient status code error:"+statusCode;
            }else{
            	// If returnType is neither 1 nor 2, result stays empty.
            	if(returnType == 1){
            		byte[] responseBody = method.getResponseBody(); //读取为字节
            		result = new String(responseBody,encode);
            	}else if(returnType == 2){
            		//读取为InputStream，在网页内容数据量大时候推荐使用
        	        InputStream resStream = method.getResponseBodyAsStream();
        	        // ISO-8859-1 maps each byte to one char, so the getBytes call below recovers
        	        // the original bytes before they are decoded with encode.
        	        BufferedReader br = new BufferedReader(new InputStreamReader(resStream,"ISO-8859-1")); 
        	        StringBuffer resBuffer = new StringBuffer(); 
        	        String resTemp = ""; 
        	        while((resTemp = br.readLine()) != null){ 
        	            resBuffer.append(resTemp).append("\n"); 
        	        } 
        	        // Line endings come out as "\n", and the trim removes the last one.
        	        result = new String(resBuffer.toString().trim().getBytes("ISO-8859-1"),encode);
            	}
            } 
        }catch (HttpException e) {
        	result = msg+":"+"httpClient http request exception:" + e.getMessage();
        }catch (IOException e) {
        	result = msg+":"+"httpClient http io exception:"+ e.getMessage();
        }catch(Exception e){
        	result = msg+":"+"httpClient exception:"+e.getMessage();
        }
        finally{
            // Runs after success or any caught failure, so the connection is always returned.
            method.releaseConnection(); //释放连接
        }
        return result;
	}
}
