/*
 * Fills a Config's item ids and key/value map right after the DAO selects it, so callers can read
 * settings without another lookup. On PostSelect it loads ConfigItem rows, by the ids already on
 * the Config or, when none are set, by config id, and copies their ids and key/value pairs into
 * the entity. Every event ends by printing the Config as JSON to standard output.
 */
package cn.melneria.photolib.dao;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ConfigItem;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.gelivable.dao.DaoListener;
import org.gelivable.dao.GeliDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigDaoListener implements DaoListener{
	
	protected static final Logger LOG = LoggerFactory.getLogger("applog");
	
	@Autowired
	private GeliDao geliDao;

	@Override
	public Class<Config> getEntityType() {
		return Config.class;
	}

	@Override
	public void onEvent(Event event, Object entity) {
		Config config = (Config)entity;
		switch (event) {
			case PostSelect: {
				String sql = "select config_item_id from phl_config_item where config_id = ?";
				
				long[] itemIds = config.getConfigItemIds();
				// This is the Config's own map instance, so the puts below change the entity
				// directly; if no items come back, the ids are left as they were.
				Map<String, String> keyValMap = config.getItemMap();

				List<ConfigItem> items = null;
				if( itemIds == null){
					items = geliDao.list(ConfigItem.class, sql, config.getConfigId());
				}else{
					items = geliDao.list(ConfigItem.class, itemIds);
				}

				
				if(items != null){
					int size = items.size();
					itemIds = new long[size];
					for (int i=0; i<size; i++) {
						ConfigItem item = items.get(i);
						itemIds[i] = item.getConfigItemId();
						keyValMap.put(item.getKey(), item.getValue());
					}
				}
				config.setConfigItemIds(itemIds);
			}
			break;
		}
		System.out.println( JSON.toJSONString(config));
	}

}
