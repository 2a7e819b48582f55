/*
 * Fills the two-element proxy array once at class load. A system property wins over the file, an
 * entry is null when both lack it, and an IOException makes the class fail to initialize.
 */
package cn.melneria.photolib.util;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/** 对外接口的设置: 默认代理 {host, port}, 取自 photolib.properties 的 proxy.host、proxy.port, -D 可覆盖 */
public class Intf {

	public static final String[] DEFAULT_PROXY_CONFIG;

	static {
		try {
			Properties p = PropertiesLoaderUtils.loadAllProperties("photolib.properties");
			DEFAULT_PROXY_CONFIG = new String[] { System.getProperty("proxy.host", p.getProperty("proxy.host")),
					System.getProperty("proxy.port", p.getProperty("proxy.port")) };
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
