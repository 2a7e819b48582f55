/*
 * Exposes one shared SLF4J logger named applog through a non-instantiable holder class.
 */
package cn.melneria.photolib.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLog {
	
	public final static Logger LOG = LoggerFactory.getLogger("applog");
	
	private AppLog(){
	}
}
