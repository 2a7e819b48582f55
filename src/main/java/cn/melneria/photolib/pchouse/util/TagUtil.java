/*
 * Builds a two-level tag tree from configuration entries, stores it in Memcached under a key
 * derived from the config version, and flattens it into a static list of VTag nodes for parent,
 * child and sibling lookups. init resets the tree and calls initTag, which reads comma-separated
 * root keys and then each root's sub keys, fills descriptions and values from the config items,
 * and caches the array. getTags reads that cache for config id 1 and rebuilds on a miss.
 * initTagList walks the result into tagList, which getPath, getSiblings and getChildren fill
 * lazily through isNeedInit.
 */
package cn.melneria.photolib.pchouse.util;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ConfigItem;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.photolib.vo.VTag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.danga.MemCached.MemCachedClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TagUtil {
	Logger logger = LoggerFactory.getLogger(getClass()); 
	/**
	 * Holds the serialized tree between calls; getTags returns a cache hit without rebuilding.
	 */
	@Autowired 
	private MemCachedClient memCachedClient;
	
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String ITEMS = "items";
	
	public static final String SPACE_TAG_KEYS = "space_tag_keys";
	public static final String TYPE_TAG_KEYS = "type_tag_keys";
	public static final String STYLE_TAG_KEYS = "style_tag_keys";
	public static final String PART_TAG_KEYS = "part_tag_keys";
	
	/**
	 * Keys are the root and sub tag keys collected in initTag; values start null and are replaced
	 * by the ConfigItem with the same key, so a null value means no item matched.
	 */
	private Map<String,ConfigItem> itemMap = new HashMap<String,ConfigItem>();
	/**
	 * Array of root nodes shaped {key, value, items:[{key, value, items:[{value}]}]}; replaced by
	 * init, or by getTags on a cache hit.
	 */
	private JSONArray tags = new JSONArray();
	private JSONObject spaceTags = new JSONObject();
	private JSONObject typeTags = new JSONObject();
	private JSONObject  styleTags = new JSONObject();
	private JSONObject  partTags = new JSONObject();
	
	/**
	 * 构建静态标签树
	 * @param config
	 */
	public synchronized void init(Config config) {
		// Clearing first keeps a repeated init from appending a second copy of every root node.
		tags = new JSONArray();
		initTag(config);
	}
	
	public void doTagCache(String cacheKey){
		memCachedClient.set(cacheKey,tags);
	}

	/**
	 * 根据标签创建标签树
	 * @param config
	 */
	public void initTag(Config config) {
		
		// Null when the tags_root_keys entry is blank; then nothing is built and nothing is
		// cached.
		String[] rootKeys =	getRootKeys(config);
		if(rootKeys!=null){
			List<ConfigItem> configItems =  config.getItems();
			for(String rootKey : rootKeys){
				logger.debug("rootKey: {}",rootKey);
				JSONObject subTag = new JSONObject();
				subTag.put(KEY, rootKey);
				// The root node is added before its sub keys are known and is removed again if it
				// has none, so such a root leaves no trace in tags or itemMap.
				tags.add(subTag);
				itemMap.put(rootKey, null);
				
				String[] subKeys = getTagKeys(config,rootKey);
				if(subKeys == null){
					logger.warn("{} has not subKeys.", rootKey);
					tags.remove(subTag);
					itemMap.remove(rootKey);
				}
				else{
					JSONArray itemKeys = new JSONArray();
					for(String subKey : subKeys){
						JSONObject item = new JSONObject();
						item.put(KEY, subKey);
						itemKeys.add(item);
						// The same itemKeys array is put on each pass, so the node ends with all
						// sub keys in split order.
						subTag.put(ITEMS, itemKeys);
						itemMap.put(subKey, null);
						logger.debug("subKey : {}",subKey);
					}
				}
			}
			logger.debug("after init keys : {}; {}",itemMap,tags);
			// keySet is a live view of itemMap, so contains checks exactly the root and sub keys
			// gathered above.
			Set<String> keySet = itemMap.keySet();
			for(ConfigItem item : configItems){
				String key = item.getKey();
				if(key!=null){
					// Item keys are trimmed but split tag keys are not, so a config value "a, b"
					// yields " b", which no trimmed item key matches.
					key = key.trim();
					logger.debug("{} contains {} : {}",keySet,key,keySet.contains(key));
					if(keySet.contains(key)){
						// When several items share a key, the last one wins.
						itemMap.put(key, item);
					}
				}
			}
			logger.debug("after init values : {}",itemMap);
			int size = tags.size();
			for(int i=0;i<size;i++){
				JSONObject json = tags.getJSONObject(i);
				if(json!=null){
					String key = json.getString(KEY);
					ConfigItem configItem = itemMap.get(key);
					// A root with no matching item keeps only its key and items, without a value.
					if(configItem!=null){
						json.put(VALUE, configItem.getDescription());
						JSONArray items = json.getJSONArray(ITEMS);
						
						int len = items.size();
						for(int j=0;j<len;j++){
							JSONObject item = items.getJSONObject(j);
							if(item!=null){
								String itemKey = item.getString(KEY);
								ConfigItem subConfigItem = itemMap.get(itemKey);
								if(subConfigItem==null){
									logger.warn("{} has no item", itemKey);
								}
								else {
									// The sub node gets the description as its value plus a
									// one-element items array holding the raw config value, which
									// initTagList later splits on commas.
									item.put(VALUE, subConfigItem.getDescription());
									JSONArray subItems = new JSONArray();
									JSONObject itemVal = new JSONObject();
									itemVal.put(VALUE,subConfigItem.getValue());
									subItems.add(itemVal);
									item.put(ITEMS, subItems);
								}
							}
						}
					}
				}
			}
			// With version 7 the key is "tags-7", the same key getTags reads.
			doTagCache("tags-"+config.getVersion());
		}
	}
	/**
	 * 获取静态标签
	 * @return
	 */
	public synchronized JSONArray getTags() {
		// Always reads config id 1; a new version gives a new cache key, so the first call after
		// it misses and rebuilds.
		Config config = Config.getById(1);
		Object cacheStr = memCachedClient.get("tags-"+config.getVersion());
		
		if(cacheStr != null){
			// The cached object is turned into a string and parsed into a fresh JSONArray that
			// replaces tags.
			tags = JSONArray.parseArray(cacheStr.toString());
		}else{
			this.init(config);
		}
		return this.tags;
	}
	
	public JSONObject getSpaceTags() {
		return spaceTags;
	}

	public JSONObject getTypeTags() {
		return typeTags;
	}

	public JSONObject getStyleTags() {
		return styleTags;
	}
	
	public JSONObject getPartTags() {
		return partTags;
	}
	
	/**
	 * 前段图片 自己选取标签 效果图使用
	 * @param key
	 * @return
	 */
	public JSONObject getTagsByKey(String key){
		// Constants are compared first, so a null key falls through all branches and returns null,
		// as any unknown key does.
		if(SPACE_TAG_KEYS.equals(key)){
			return getSpaceTags();
		}else if(TYPE_TAG_KEYS.equals(key)){
			return getTypeTags();
		}else if(STYLE_TAG_KEYS.equals(key)){
			return getStyleTags();
		}else if(PART_TAG_KEYS.equals(key)){
			return getPartTags();
		}
		return null;
	}
	/**
	 * 获取标签树中的根节点
	 * @param config
	 * @return
	 */
	private String[] getRootKeys(Config config) {
		return getTagKeys(config,"tags_root_keys");
	}

	/**
	 * 获取根节点下的子节点标签键
	 * @param config
	 * @return
	 */
	public String[] getTagKeys(Config config, String key) {
		if(key==null){
			return null;
		}
		// Only the lookup key is trimmed; a value "a,b" returns ["a","b"], and a blank value
		// returns null.
		String tagKeyString = config.get(key.trim());
		logger.debug("get config [{}] bye key [{}]",tagKeyString,key);
		if(StringUtils.isNotBlank(tagKeyString)){
			return tagKeyString.split(",");
		}
		return null;
	}
	/**
	 * 获取某标签的子标签值
	 * @param config
	 * @param key
	 * @return
	 */
	public List<String> getTagValues(Config config, String key){
		// Returns descriptions rather than keys, in key order; no keys gives an empty list, never
		// null.
		String[] keys = getTagKeys(config, key);
		List<String> tagValues = new ArrayList<String>();
		String tagValue = null;
		if(keys == null){
			return tagValues;
		}
		for(String s : keys){
			tagValue = config.getDescription(s.trim());
			if(StringUtils.isNotBlank(s)){
				tagValues.add(tagValue);
			}
		}
		return tagValues;
	}
	
	//标签集
	private static List<VTag> tagList = new ArrayList<VTag>();
	//初始化标签集
	public void initTagList(){
		// Each root becomes a VTag whose children are its sub descriptions; each sub node becomes
		// a VTag under the root's description whose children are its comma-split value; each of
		// those values becomes a leaf with an empty key and null children. Leaves are added before
		// their sub node and sub nodes before their root.
		JSONArray jsonArray = getTags();
		VTag vTag=null,vTagSecond=null,vTagThird=null;
		
		//暂时认为层级是三层，一级、二级、三级的层级关系使用递归的子标签值插入为二级、三级关系解决
		String[] secChildren = null,thiChildren=null;
		for(int i = 0,len = jsonArray.size(); i < len; i++){
			JSONObject jo = jsonArray.getJSONObject(i);
			vTag = new VTag();
			vTag.setKey(jo.getString("key"));
			vTag.setValue(jo.getString("value"));
			
			// Requires every root node to carry an items array.
			JSONArray secondArray = (JSONArray)jo.get("items");
			secChildren = new String[secondArray.size()];
			for(int j = 0,size = secondArray.size(); j < size; j++){
				JSONObject sjo = secondArray.getJSONObject(j);
				secChildren[j] = sjo.getString("value");
				vTagSecond = new VTag();
				vTagSecond.setParent(vTag.getValue());
				vTagSecond.setKey(sjo.getString("key"));
				vTagSecond.setValue(secChildren[j]);
			
				//三级
				//目前层级例如：{"items":[{"value":"1","items":[{"value":"1.1","items":[{"value":"value1,value2,value3"}]}]}]}
				//目前 第三层的结构是：c[{"value":"1.1","items":[{"value":"value1,value2,value3"}]},{...}]
				thiChildren = sjo.get("items") == null ? new String[0] : ((JSONArray)sjo.get("items")).getJSONObject(0).getString("value").split(",");
				for(String s : thiChildren){
					vTagThird = new VTag();
					vTagThird.setParent(vTagSecond.getValue());
					vTagThird.setKey("");
					vTagThird.setValue(s);
					vTagThird.setChildren(null);
					tagList.add(vTagThird);
				}
				vTagSecond.setChildren(thiChildren);
				tagList.add(vTagSecond);
			}
			
			vTag.setChildren(secChildren);
			tagList.add(vTag);
		}
	}
	//枚举集为空时初始化
	private synchronized void isNeedInit(){
		// Builds only while tagList is empty; synchronized so callers on the same instance do not
		// build it twice.
		if(tagList.size()<=0){
			initTagList();
		}
	}
	//获取子标签所有同级路径
	public String[] getPath(String tag){
		// Stops at the first node whose value equals tag: a sub node (parent and children set)
		// gives [tag, null], a leaf (null children) gives [parent, tag]. Roots have no parent, so
		// the scan continues past them and an unmatched tag ends as [tag, null].
		isNeedInit();
		String[] path = new String[2];
		String parent = null;String[] children = null;
		for(VTag v : tagList){
			if(tag.equals(v.getValue())){
				parent = v.getParent();
				children = v.getChildren();
				if(parent!=null&&children!=null){
					path[0] = tag;
					return path;
				}else if(parent!=null&&children==null){
					path[0] = parent;
					path[1] = tag;
					return path;
				}
			}
		}
		path[0] = tag;
		return path;
	}
	//根据标签获取同级标签
	public String[] getSiblings(String tag){
		// A leaf yields all values of its sub node and a sub node yields its root's sub
		// descriptions; a root or unknown tag has no parent and returns null.
		isNeedInit();
		String parent = null;
		for(VTag v : tagList){
			if(tag.equals(v.getValue())){
				parent = v.getParent();
				break;
			}
		}
		for(VTag v : tagList){
			if(parent!=null&&parent.equals(v.getValue())){
				return v.getChildren();
			}
		}
		return null;
	}
	//根据标签获取子标签
	public String[] getChildren(String tag){
		// A leaf returns null, a sub node with no values an empty array, an unknown tag null.
		isNeedInit();
		for(VTag v : tagList){
			if(tag.equals(v.getValue())){
				return v.getChildren();
			}
		}
		return null;
	}
	
	/**
	 * 获取tag文本
	 * @param tagId
	 * @return
	 */
	public String getTagText(String tagId){
		return TagTextMap.tagIdMap.get(tagId);
	}
	
	/**
	 * 获取tagId
	 * @param tag
	 * @return
	 */
	public static String getTagId(String tag){
		return TagTextMap.getKeyByValue(tag);
	}
	/**
	 * 解析标签
	 * @param tagStr
	 * @return
	 */
	public static Map<String,String> getParseTag(String tagStr){
		// Null input returns null; otherwise the LinkedHashMap keeps input order and collapses
		// duplicates, so "a,b,a" gives keys a and b.
		Map<String,String> map = null;
		if(tagStr==null){
			return map;
		}else{
			map = new LinkedHashMap<String, String>();
			for(String tag :tagStr.split(",")){
				try{
					// A tag whose id lookup throws is skipped and the rest are still parsed.
					map.put(tag,getTagId(tag));
				}catch(Exception e){}
			}
		}
		return map;
	}
}
