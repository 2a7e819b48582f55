/*
 * Maps a row of sec_function, a named permission that roles carry and AuthFacade checks. getById
 * loads one by id through the Geli DAO and returns null when the DAO throws a DataAccessException.
 * Equality and hashing depend only on functionId, so two instances loaded separately for the same
 * id compare equal and collapse into one entry in hash sets. toString renders the object as JSON
 * through fastjson. The static ints at the end name fixed function ids for callers.
 */
package cn.melneria.auth;

import com.alibaba.fastjson.JSON;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName="sec_function")
public class Function {
	@Id
	@Column(name="function_id")
	private long functionId;
	private String name;
	@Column(name="display_order")
	private int displayOrder;
	private String application;
	private int rank;//对全站
	
	public static Function getById(long id){
		try{
			return GeliUtils.getDao().find(Function.class,id);
		}catch (DataAccessException e) {
			return null;
		}
	}
	
	
	public long getFunctionId() {
		return functionId;
	}
	public void setFunctionId(long functionId) {
		this.functionId = functionId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	@Override
	public int hashCode(){
		// Hashing the decimal text of the id, e.g. 5 hashes as "5", keeps hashCode consistent with
		// equals, which compares only functionId.
		return (""+functionId).hashCode();
	}
	@Override
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(!(obj instanceof Function)){
			return false;
		}
		Function fun = (Function)obj;
		// Name, display order, application and rank play no part in equality.
		if(fun.getFunctionId() == this.getFunctionId()){
			return true;
		}
		return false;
	}
	@Override
    public String toString() {
        // The JSON is built from the bean getters, so every property above appears in the output.
        return JSON.toJSONString(this);
    }
	//-----------------public-----------------------
	public static int SYSTEM_CONFIG = 1;
	public static int TEMPLATE_ADMIN = 2;
	public static int SECURITY_ADMIN = 3;
	public static int PUBLISH_INDEX = 4;
	public static int PUBLISH_INTF = 5;
	/**
	 * PUBLISH_ALL and CATEGORY_PUBLISH_ALL both hold 26, so they refer to the same function row.
	 */
	public static int PUBLISH_ALL = 26;
	public static int LOG_QUERY = 6;
	public static int REPORT_QUERY = 7;
	public static int CATEGORY_CREATE = 8;
	public static int CATEGORY_EDIT = 9;
	public static int CATEGORY_PUBLISH = 10;
	public static int CATEGORY_LOCK = 11;
	public static int CATEGORY_REMOVE = 12;
	public static int CATEGORY_RESTORE = 13;
	public static int CATEGORY_MOVE = 14;
	public static int FOCUS_ADMIN = 15;
	public static int SERIES_ADMIN = 16;
	public static int GROUP_CREATE = 17;
	public static int GROUP_EDIT = 18;
	public static int GROUP_PUBLISH = 19;
	public static int GROUP_LOCK = 20;
	public static int GROUP_REMOVE = 21;
	public static int GROUP_RESTORE = 22;
	public static int GROUP_MOVE = 23;
	public static int PHOTO_UPLOAD = 24;
	public static int PHOTO_ADMIN = 25;
	public static int CATEGORY_PUBLISH_ALL = 26;
	public static int ACCOUNT_ADMIN = 27;
	public static int TITLE_ADMIN = 28;

}
