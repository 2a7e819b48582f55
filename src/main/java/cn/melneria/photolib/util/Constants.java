/*
 * Collects shared constants: list sort keys and order directions, a default list page size of 24,
 * and reusable date formats for full timestamps and plain dates.
 */
package cn.melneria.photolib.util;

import java.text.SimpleDateFormat;

public interface Constants {

	public static final String FILE_SUFFIX_NAME = "html";
	public static final String LIST_SORT_NAME_PV = "pv";
	public static final String LIST_SORT_NAME_TOTAL_PV = "total_pv";
	public static final String LIST_SORT_NAME_CREATE = "create_at";
	public static final String LIST_SORT_NAME_UPDATE = "update_at";
	public static final String ORDER_BY_NAME_ASC = "asc";
	public static final String ORDER_BY_NAME_DESC = "desc";
	
	public static final int DEF_LIST_PAGE_SIZE = 24; 
		
	public static final String LOGIN_RETURN_URL = "http";
	
	public static final int WATERFALL_NUM = 2;
	
	/**
	 * The pattern yields a 19-character text: ten date characters, a space and an eight-character
	 * 24-hour time.
	 */
	public static final SimpleDateFormat yyyyMmDdHhMmSs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static final SimpleDateFormat yyyyMmDd = new SimpleDateFormat("yyyy-MM-dd");
}
