/*
 * Abstract tag that adds an id, a tag value and a parent id to ExtraFunction and defines shared
 * status codes.
 */
package cn.melneria.photolib.entity;

/**
 * 功能：标签
 */
public abstract class ExtraTag extends ExtraFunction{
	

	/**
	 * STATUS_ALL is 9, outside the -1 to 1 range of the other codes.
	 */
	public static final int STATUS_ALL = 9;
	
	public static final int STATUS_DEL = -1;
	
	public static final int STATUS_DEFAULT = 0;
	
	public static final int STATUS_NORMAL = 1;
	
	
	/** 标签ID */
	public abstract long getExtraTagId(); 
	
	public abstract void setExtraTagId(long extraTagId); 
	
	/** 标签名 */
	public abstract String getTagValue(); 
	
	public abstract void setTagValue(String tagValue); 
	
	/** 父分类ID */
	public abstract long getParentId(); 
	
	public abstract void setParentId(long parentId); 
}
