/*
 * Sends a picture's source URL to a remote upload service and returns the service's reply. It also
 * holds small string helpers for HTML escaping and for putting a size tag before a URL's
 * extension. uploadPic hands a non-empty URL to uploadPic2UPC, which puts every parameter into the
 * query string of the request URL. doUploadFile then POSTs that URL through a proxy and reads the
 * body. Callers get null for an empty URL or a failed URL build, "fail" for a non-200 status or
 * any error during the call, and otherwise the response body.
 */
package cn.melneria.photolib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupBuilderUtil
{
  private static final String UPC_URL = "http://upc.example/";
  private static final String REFERER = "http://photo.example/template/intf/groupUtil.jsp";
  private static final String APPNAME = "YOUR_APP_NAME";
  protected static final Logger LOG = LoggerFactory.getLogger("house_xls");
  
 
  public static String uploadPic(String picUrl, String commands[])
  {
    if (StringUtils.isNotEmpty(picUrl))
    {
      return uploadPic2UPC(picUrl, APPNAME, commands);
    }
    else
    {
      return null;
    }

  }

  public static String doUploadFile(String postUrl) throws IOException
  {
    // The POST carries no request body, because every parameter is already in the query string.
    if (StringUtils.isEmpty(postUrl)) return null;

    String response = "";
    PostMethod postMethod = new PostMethod(postUrl);
    try
    {
      HttpClient client = new HttpClient();

      // A proxy port that does not parse as an integer throws here, and the catch below turns that
      // into "fail".
      String proxyHost = Intf.DEFAULT_PROXY_CONFIG[0];
      int proxyPort = Integer.parseInt(Intf.DEFAULT_PROXY_CONFIG[1]);

      HostConfiguration hc = new HostConfiguration();
      hc.setProxy(proxyHost, proxyPort);

      client.setHostConfiguration(hc);

      client.getHttpConnectionManager().getParams().setConnectionTimeout(50000);

      int status = client.executeMethod(postMethod);

      if (status == 200)
      {
        InputStream inputStream = postMethod.getResponseBodyAsStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer stringBuffer = new StringBuffer();
        String str = "";
        // Lines are joined without their line breaks, so a multi-line reply comes back as one
        // line.
        while ((str = br.readLine()) != null)
        {
          stringBuffer.append(str);
        }
        response = stringBuffer.toString();
      }
      else
      {
        response = "fail";
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      response = "fail";
    }
    finally
    {
      // Runs on every path, including the ones that return "fail", so the connection is always
      // released.
      postMethod.releaseConnection();
    }
    return response;
  }

  public static String uploadPic2UPC(String url, String appName, String commands[])
  {
    String result = null;
    try
    {
      StringBuffer cmdStr = new StringBuffer();
      if (commands != null)
      {
        // Each command becomes its own command parameter and is not URL-encoded, so {"a","b"} adds
        // "&command=a&command=b".
        for (int i = 0; i < commands.length; i++)
        {
          cmdStr.append("&command=").append(commands[i]);
        }
      }

      // The application name, source URL and referer are UTF-8 URL-encoded, and keepSrc is always
      // yes.
      String postUrl =
      new StringBuilder().append(UPC_URL).append("upload_quick_url.jsp?application=").append(
                          URLEncoder.encode(appName, "UTF-8")).append("&srcURL=").append(URLEncoder.encode(url,
                                                                                                           "UTF-8")).append("&keepSrc=yes").append("&referer=").append(
                                                                                                                                                                       URLEncoder.encode(REFERER, "UTF-8")).append(cmdStr.toString()).toString();


      result = doUploadFile(postUrl);
    }
    catch (Exception e)
    {
      // On any exception the stack trace is printed and result stays null, so the method returns
      // null.
      e.printStackTrace();
    }
    return result;
  }


  public static String parseHTMLStr(String orgStr)
  {
    orgStr = StringUtils.defaultIfEmpty(orgStr, "");
    // The ampersand is escaped first, because escaping it later would re-escape the entities made
    // by the other replacements and turn "<" into "&amp;lt;".
    orgStr = orgStr.replaceAll("&", "&amp;");
    orgStr = orgStr.replaceAll("<", "&lt;");
    orgStr = orgStr.replaceAll(">", "&gt;");
    orgStr = orgStr.replaceAll("\"", "&quot;");
    orgStr = orgStr.replaceAll("'", "&apos;");
    return orgStr;
  }
  
	public static String[] getUrlSuffix(String url){
		String[] arrayUrl = {"",""};
		// Null or empty input gives two empty strings.
		if("".equals(url) || url == null)
			return arrayUrl;
		// Splits at the last dot, so "a/b.jpg" yields {"a/b", ".jpg"}; with no dot the whole URL
		// is the first part and the second part is empty.
		int index = url.lastIndexOf(".");
		if (index == -1)
			index = url.length();
		try {
			arrayUrl[0] = url.substring(0,index);
			arrayUrl[1] = url.substring(index ,url.length());
		} catch (Exception e) {
			
		}
		return arrayUrl;
	}
	
	/**
	 * Inserts size just before the extension, so ("a/b.jpg", "_s") gives "a/b_s.jpg"; a URL
	 * without a dot just gets size appended.
	 */
	public static String appendUrl(String src,String size){
		String[] arrayUrl = GroupBuilderUtil.getUrlSuffix(src);
		return arrayUrl[0]+size+arrayUrl[1];
	}

}
