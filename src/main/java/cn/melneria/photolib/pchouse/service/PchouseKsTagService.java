/*
 * Suggests tags for a title and fetches related tag entries from a search service. Normal-status
 * extra tags are loaded into the shared static map, keyed by tag value and holding the IK
 * smart-mode word list for that value. getAnaylTagMap fills the map lazily, and updateTagMap
 * rebuilds it. tagsByTitle walks the map and keeps a tag when the title contains the whole tag or
 * every one of its words. postKsTag queries the configured search URL by title, and the two
 * getHotTags methods parse the JSON docs it returns into maps, skipping the first doc.
 */
package cn.melneria.photolib.pchouse.service;

import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.pchouse.entity.PchouseExtraTag;
import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.gelivable.web.Env;
import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

public class PchouseKsTagService {
	
	@Autowired
	private PchouseExtraService extraservice;
	
	/**
	 * Static, so all instances share it; the methods that read or change it are synchronized on
	 * the instance.
	 */
	public static Map<String, List<String>> tagAnalyMap = new HashMap<String, List<String>>();
	/**
	 * 根据标签发送请求到内搜
	 * @param tag
	 * @param rows
	 * @return
	 * @throws IOException
	 */
	public String postKsTag(String tag,int rows) throws IOException{
		
		// Returns an empty string when the tag is blank, because nothing is ever appended to tags,
		// and also when the request fails, because the exception is printed and result stays "".
		StringBuilder tags = new StringBuilder();
		String q = null;
		if(StringUtils.isNotBlank(tag)){
			// The field prefix restricts matching to titles; for example, tag "abc" becomes
			// "title:abc" and is then URL-encoded as UTF-8.
			q = "title:"+tag;
			q = URLEncoder.encode(q,"utf-8");
			String url = EnvUtils.getEnv().getBean("searchUrl", String.class) + "/pchouse_photo_tag/select?q="+q+"&fl=title,url,id&wt=json&rows="+rows+"&indent=true";
			Env env = EnvUtils.getEnv();
			SimpleHttpTemplate simpleHttpTemplate = env.getBean("simpleHttpTemplate", SimpleHttpTemplate.class);
			String result = "";
			try {
				result = simpleHttpTemplate.get(url,null,new ResponseExtractor<String>(){

					@Override
					public String extractData(HttpResponse response) throws IOException {
						StatusLine statusLine = response.getStatusLine();
						// Any non-200 status becomes an IOException, which the catch below
						// swallows, so callers only see "".
						if(statusLine.getStatusCode() == 200){
							return EntityUtils.toString(response.getEntity(), "utf-8");
						}else{
							throw new IOException(statusLine.toString());
						}
					}
				
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		return tags.toString();
	}
	
	public synchronized Map<String, List<String>> initAnalyTagMap() throws IOException{
		// Adds entries but never clears the map first, so a tag that is no longer normal stays
		// until updateTagMap clears it; duplicate tag values overwrite the same key.
		List<PchouseExtraTag> tagslist = extraservice.getExtraTagByStatus(ExtraTag.STATUS_NORMAL);
		if(tagslist.size()!=0){
			for(PchouseExtraTag tag:tagslist){
				tagAnalyMap.put(tag.getTagValue(), tagAnalyzer(tag.getTagValue()));
			}
		}
		return tagAnalyMap;
	}
	
	/**
	 * 初始化map后获取分词map
	 * @return
	 * @throws IOException 
	 */
	public synchronized Map<String, List<String>> getAnaylTagMap() throws IOException{
		// An empty map counts as not yet loaded, so when no normal tags exist the database is
		// queried on every call.
		if(!tagAnalyMap.isEmpty()){
			return tagAnalyMap;
		}else{
			return initAnalyTagMap();
		}
	}
	
	/**
	 * 清空并重新初始化标签分词map
	 * @throws IOException 
	 */
	public synchronized void updateTagMap() throws IOException{
		// Does nothing on an empty map; in that case loading is left to the next getAnaylTagMap
		// call.
		if(!tagAnalyMap.isEmpty()){
			tagAnalyMap.clear();
			getAnaylTagMap();//初始化新的tagnametoListMap
		}
	}
	
	/**
	 * 使用ik分词，获取tagname的分词
	 * @param tagvalue
	 * @return
	 * @throws IOException 
	 */
	public List<String> tagAnalyzer(String tagvalue) throws IOException{
		StringReader  stringReader = new  StringReader(tagvalue);
		IKSegmenter   seg          = new IKSegmenter(stringReader, true);           // 使用ikAnalyzer分词器，true:使用smart切分(粗粒度) false:完全切分(细粒度)
		// Reads lexemes until next() returns null, so an empty tag value gives an empty list.
		Lexeme lexeme = seg.next();
		List<String> words = new ArrayList<String>();
		while(lexeme!=null){
			words.add(lexeme.getLexemeText());
			lexeme = seg.next();
		}
		return words;
	}
	
	/**
	 * 通过标题匹配可能添加的标签
	 * @param title
	 * @return
	 * @throws IOException 
	 */
	public synchronized List<String> tagsByTitle(String title) throws IOException{
		List<String> taglist = new ArrayList<String>();
		Map<String, List<String>> tagmap = getAnaylTagMap();
		Iterator<Map.Entry<String, List<String>>> i = tagmap.entrySet().iterator();
		Map.Entry<String, List<String>> entry = null;
		String tag = null;
		List<String> analytag = null;
		while(i.hasNext()){
			entry = i.next();
			tag = entry.getKey();
			
			// A whole-tag substring match is taken first, and continue stops the same tag from
			// being added twice.
			if(StringUtils.contains(title,tag)){
				taglist.add(tag);
				continue;
			}
			
			analytag = entry.getValue();
			// Fallback test: every word must appear somewhere in the title, in any order; a tag
			// with an empty word list passes this check.
			boolean allWordsInTitle = true;
			for(String t:analytag){
				if(!StringUtils.contains(title, t)){
					allWordsInTitle = false;
					break;
				}
			}
			if(allWordsInTitle){
				taglist.add(tag);
			}
		}
		return taglist;
	}
	
	/**
	 * 通过内搜返回的json解析出url到标题的tagmap（跳过第一个结果）
	 * @param tag
	 * @param rows
	 * @return
	 * @throws IOException
	 */
	public Map<String,String> getHotTags(String tag,int rows) throws IOException{
		Map<String,String> tagmap = new HashMap<String,String>();
		String jsonString = postKsTag(tag,rows);
		if (StringUtils.isNotBlank(jsonString)) {
			JSONObject json = JSONObject.parseObject(jsonString);
			JSONArray jsonArray = json.getJSONObject("response")
					.getJSONArray("docs");
			JSONObject object = new JSONObject();
			if(jsonArray.size()!=0){
				// Starts at index 1, so the first doc is skipped; for example, rows=5 gives at
				// most 4 entries. If two docs share a url, the later title wins.
				for(int i=1;i<jsonArray.size();i++){
					object = jsonArray.getJSONObject(i);
					tagmap.put(object.getString("url"), object.getString("title"));
				}
			}
		}
		return tagmap;
	}
	
	/**
	 * Same parsing as getHotTags, but each entry is keyed by the doc id instead of its url.
	 */
	public Map<String,String> getHotTags4Wap(String tag,int rows) throws IOException{
		Map<String,String> tagmap = new HashMap<String,String>();
		String jsonString = postKsTag(tag,rows);
		if (StringUtils.isNotBlank(jsonString)) {
			JSONObject json = JSONObject.parseObject(jsonString);
			JSONArray jsonArray = json.getJSONObject("response")
					.getJSONArray("docs");
			JSONObject object = new JSONObject();
			if(jsonArray.size()!=0){
				for(int i=1;i<jsonArray.size();i++){
					object = jsonArray.getJSONObject(i);
					tagmap.put(object.getString("id"), object.getString("title"));
				}
			}
		}
		return tagmap;
	}
}
