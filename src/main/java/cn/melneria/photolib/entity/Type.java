/*
 * Maps a row of phl_type to a type id and a name. getById loads one by primary key and returns
 * null when the dao throws DataAccessException.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_type")
public class Type {
	
	@Id
	@Column(name = "type_id")
	private long typeId;
	private String name;
	
	public long getTypeId() {
		return typeId;
	}
	
	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@JSONField(deserialize = false, serialize = false)
	public static Type getById(long id) {
		try {
			return GeliUtils.getDao().find(Type.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	/**
	 * Only the two fields are printed, so typeId 2 with name "x" gives "Type {id:2, name:x".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Type {id:").append(typeId);
		sb.append(", name:").append(name);
		return sb.toString();
	}
	
}
