/*
 * Servlet helpers for moving files and walking paths. disposeFileName builds a date-prefixed
 * download name, encoded according to the browser. exportFile puts that name in the
 * Content-Disposition header and hands back the response stream for the caller to write.
 * importFile parses a multipart request and returns input streams for uploaded files only.
 * getFiles walks a directory tree into a caller-supplied list, and arrayLike computes the longest
 * common prefix of a string array.
 */
package cn.melneria.photolib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 
 * @Title:FileUtils
 * @Description:文件类
 */
public class FileUtils {

	/**
	 * @Title: disposeFileName
	 * @Description: 根据浏览器的UserAgent解决导出的文件名称乱码问题
	 * @param request
	 * @param fileName
	 * @return String
	 */
	public static String disposeFileName(HttpServletRequest request, String fileName) {
		// The same formatter supplies the prefix here and in the fallback below, so report becomes
		// yyyy-MM-dd_report with the current date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String userAgent = request.getHeader("User-Agent");
		if (fileName == null || fileName.equals("")) {
			fileName = "data";
		}
		fileName = sdf.format(new Date()) + "_" + fileName;
		try {
			// IE gets a percent-encoded UTF-8 name; other browsers get the UTF-8 bytes re-read as
			// ISO-8859-1, so the header carries those bytes unchanged.
			if (userAgent != null && userAgent.contains("MSIE")) {// IE内核
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} else {// 其它内核
				fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			// 乱码就随便把
			fileName = sdf.format(new Date()) + "_data";
		}
		return fileName;
	}

	
	// 返回字符串数组的公共前缀
	public static String arrayLike(String[] strs) {
		
		if (strs == null || strs.length == 0) {
			return "";
		}
		
		String first = strs[0];
		if (first == null || first.length() == 0) {
			return "";
		}
		
		// Compares column by column against every other string; a null, a string that has run out
		// or a mismatch ends the prefix. For example, flower, flow, flight stops at index 2 and
		// returns fl.
		for (int i=0; i<first.length(); i++) {
			for (int j=1; j<strs.length; j++) {
				String current = strs[j];
				if (current == null || current.length() == i) {
					return first.substring(0, i);
				}
				
				if (first.charAt(i) != current.charAt(i)) {
					return first.substring(0, i);
				}
			}
		}
		
		return first;
	}
	
	public static void getFiles(String filePathName, List<File> files, boolean type) {
		File filePath = new File(filePathName);
		if (!filePath.exists()) return;
		File[] filePaths = filePath.listFiles();
		// listFiles returns null for a plain file, so a file path adds itself to the list.
		if (filePaths == null) {
			// 不是文件夹
			files.add(filePath);
			return;
		}
		for (int i = 0; i < filePaths.length; i ++) {
			File file = filePaths[i];
			if (file.isDirectory()) {
				// With type true, each directory is added before its contents.
				if (type) {
					files.add(file);
				}
				getFiles(file.getAbsolutePath(), files, type);
			} else {
				files.add(file);
			}
		}
	}
	
	/**
	 * @Title: exportFile
	 * @Description: 下载文件,根据文件扩展名称自定分析Content-Type
	 * @param request
	 * @param response
	 * @param fileName
	 * @throws IOException
	 */
	public static OutputStream exportFile(HttpServletRequest request, HttpServletResponse response, String fileName) throws IOException {
		// 清空response  
       response.reset();  
       // 设置response的Header  
       response.setContentType(MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName));
       // The content type above is looked up from the original extension, so it is set before the
       // name gets its date prefix and encoding.
       fileName = disposeFileName(request, fileName);
       response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

       return response.getOutputStream();
	}
	
	/**
	 * @param HttpServletRequest request
	 * @return List<InputStream> 所要导入的源文件
	 * @throws IOException 
	 * @throws FileUploadException 
	 * Title: importFile
	 * Description: 读取请求中上传的所有文件
	 */
	public static List<InputStream> importFile(HttpServletRequest request) throws IOException, FileUploadException {
		DiskFileItemFactory  factory = new DiskFileItemFactory();
		ServletFileUpload  upload = new ServletFileUpload(factory);
		// The limit is ten megabytes, 10485760 bytes, per file; a larger file makes parseRequest
		// throw.
		upload.setFileSizeMax(1024*1024*10);//限制每个上传的文件的最大长度（字节）
		upload.setHeaderEncoding("gbk");
		List<?> fileItems = upload.parseRequest(request);
		if(fileItems==null) return null;
		Iterator<?> it = fileItems.iterator();
		List<InputStream> inputStreams = new ArrayList<InputStream>();
		while(it.hasNext()){
			 FileItem  fi = (FileItem) it.next();
			 // Plain form fields are skipped, so only file parts reach the list, in request order.
			 if(!fi.isFormField()){//是文件域
				InputStream is = fi.getInputStream();
				inputStreams.add(is);
			}
		}
		
		return inputStreams;
	}

}
