/*
 * Loads the id-to-text map of active rows (status = 1) from phl_extra_tag once, in a static
 * initializer when the class is first used, and never reloads it.
 */
package cn.melneria.photolib.pchouse.util;

import java.util.HashMap;
import java.util.Map;

import org.gelivable.dao.GeliUtils;

/** 家居站标签 id 与文字的对照, 取自 phl_extra_tag (extra_id -> value), 首次用到时读入 */
public class TagTextMap {

	public static final Map<String, String> tagIdMap = new HashMap<String, String>();

	static {
		for (Map<String, Object> row : GeliUtils.getDao().getSimpleJdbcTemplate()
				.queryForList("select extra_id, value from phl_extra_tag where status = 1")) {
			tagIdMap.put(String.valueOf(row.get("extra_id")), (String) row.get("value"));
		}
	}

	public static String getKeyByValue(String value) {
		// Scans the entries one by one and returns null when no value matches; if several keys
		// share the same text, it returns whichever one the HashMap iterates first.
		for (Map.Entry<String, String> e : tagIdMap.entrySet()) {
			if (e.getValue() != null && e.getValue().equals(value)) {
				return e.getKey();
			}
		}
		return null;
	}
}
