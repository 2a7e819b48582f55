/*
 * Static helpers: one rewrites an image URL into a resized path on a fixed image host, and the
 * others read integer request parameters, falling back to a default and optionally clamping to a
 * range.
 */
package cn.melneria.photolib.util;

import javax.servlet.http.HttpServletRequest;

public final class Functions
{
	// Rewrites an image URL into its resized form on the image service, appending the size before the extension
	public static String imgRT(String picPath, String size){
		String imgRTStr = "http://imgrt.example/";
		String widthStr = "/spcgroup/width";
		int slashLoc = 0;
		int dotLoc = 0;
		if(picPath != null && !"".equals(picPath)){
			slashLoc = picPath.lastIndexOf("/");
			dotLoc = picPath.lastIndexOf(".");
			int cnIndex = 0;
			if(picPath.contains(".cn"))
				cnIndex = picPath.indexOf(".cn")+3;
			else
				cnIndex = picPath.indexOf(".com")+4;
			picPath = imgRTStr+picPath.substring(cnIndex+1, slashLoc)
				+widthStr
				+picPath.substring(slashLoc, dotLoc)+size
				+picPath.substring(dotLoc, picPath.length());
		}
			return picPath;
	}
  
  public static int paramInt(HttpServletRequest request, String name, int def, int min, int max)
  {
    String v = request.getParameter(name);
    if (v == null || v.length() == 0) return def;
    try
    {
      // Parsing is delegated to the three-argument overload and the result is then clamped; with
      // min 1 and max 50, "80" gives 50, and a non-numeric value gives def clamped to that range.
      return Math.min(Math.max(paramInt(request, name, def), min), max);
    }
    catch (Exception e)
    {
      return def;
    }
  }

  public static int paramInt(HttpServletRequest request, String name, int def)
  {
    String v = request.getParameter(name);
    if (v == null || v.length() == 0) return def;
    try
    {
      return Integer.parseInt(v);
    }
    catch (Exception e)
    {
      return def;
    }
  }

}
