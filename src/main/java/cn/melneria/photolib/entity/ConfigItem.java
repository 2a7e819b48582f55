/*
 * Maps one key/value row of phl_config_item, which belongs to a config through configId. getById
 * loads a row by id and returns null when the DAO throws a DataAccessException. toString prints
 * every column, including value and description.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

/**
 * 配置项(键值对), 属于一个Config<br>
 * 对应表phl_config_item, 键的列名为ky
 */
@Entity(tableName = "phl_config_item")
public class ConfigItem {

	@Id
	@Column(name = "config_item_id")
	private long configItemId;
	@Column(name = "config_id")
	private long configId;
	/**
	 * The property is named key but the column is ky, so hand-written SQL and column lists must
	 * use ky.
	 */
	@Column(name = "ky")
	private String key;
	private String value;
	private String description;

	public static ConfigItem getById(long id) {
		try {
			// A DataAccessException becomes null, so callers see a database failure the same way
			// as an unknown id.
			return GeliUtils.getDao().find(ConfigItem.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	public long getConfigItemId() {
		return configItemId;
	}

	public void setConfigItemId(long configItemId) {
		this.configItemId = configItemId;
	}

	public long getConfigId() {
		return configId;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConfigItem {id:").append(configItemId);
		sb.append(", configId:").append(configId);
		sb.append(", key:").append(key);
		sb.append(", value:").append(value);
		sb.append(", description:").append(description).append("}");
		return sb.toString();
	}
}
