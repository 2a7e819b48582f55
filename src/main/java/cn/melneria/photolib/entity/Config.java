/*
 * Entity for a phl_config row whose settings live in separate ConfigItem rows. The item ids, the
 * key/value map and the key/description map are transient. They are filled either by the select
 * listener or lazily here: get and getDescription each load items only while their own map is
 * empty and ids are known.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.gelivable.dao.Transient;
import org.springframework.dao.DataAccessException;

/**
 * 配置入口类
 * */
@Entity(tableName="phl_config")
public class Config {

	@Id
	@Column(name="config_id")
	private long configId;
	//版本号：记录配置版本的修改
	private int version;
	
	@Transient
	private long[] configItemIds;
	
	@Transient
	private Map<String,String> itemMap = new HashMap<String,String>();
	
	@Transient
	private Map<String,String> keyDescriptionMap = new HashMap<String,String>();
	
	@JSONField(deserialize=false,serialize=false)
	public static Config getById(long id) {
		try {
			// A DataAccessException from the lookup becomes null, so callers must check the
			// result.
			return GeliUtils.getDao().find(Config.class,id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	/** 
	 * 描述：根据key取对应的value,内部维护了一个key value map
	 * @param key 键
	 * @return 对应的value
	 */
	public String get(String key){
		// Once the map holds any entry it is never reloaded, so later item changes are not seen.
		// With null ids nothing loads and any key returns null.
		if( itemMap.isEmpty() && configItemIds != null ){
			List<ConfigItem> items = GeliUtils.getDao().list(ConfigItem.class, configItemIds);
			if( items != null ){
				int size = items.size();
				for( int i=0; i < size;i++){
					ConfigItem item = items.get(i);
					itemMap.put(item.getKey(), item.getValue());
				}
			}
		}
		return itemMap.get(key);
	}
	
	/**
	 * 根据key取item的描述
	 */
	public String getDescription(String key){
		// Loads through getItems separately from get, so the two maps fill independently and each
		// may cost its own query.
		if( keyDescriptionMap.isEmpty() && configItemIds != null ){
			List<ConfigItem> items = this.getItems();
			if( items != null ){
				for( ConfigItem item : items ){
					keyDescriptionMap.put(item.getKey(), item.getDescription());
				}
			}
		}
		return keyDescriptionMap.get(key);
	}
	
	public long getConfigId() {
		return configId;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}
	
	/**
	 * 获取版本号
	 * */
	public int getVersion() {
		return version;
	}
	
	/**
	 * 设置版本号
	 * */
	public void setVersion(int version) {
		this.version = version;
	}
	
	public long[] getConfigItemIds() {
		return configItemIds;
	}

	public void setConfigItemIds(long[] configItemIds) {
		this.configItemIds = configItemIds;
	}

	public Map<String, String> getItemMap() {
		return itemMap;
	}

	/**
	 * Replacing the map swaps the cache that get reads, and a non-empty replacement stops any
	 * further loading.
	 */
	public void setItemMap(Map<String, String> itemMap) {
		this.itemMap = itemMap;
	}

	@JSONField(deserialize=false,serialize=false)
	public List<ConfigItem> getItems(){
		return GeliUtils.getDao().list(ConfigItem.class, configItemIds);
	}
}
