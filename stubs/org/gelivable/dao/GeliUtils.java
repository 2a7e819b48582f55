/* Stand-in for the Geli ORM (org.gelivable), which cannot be had: the program's one DAO, also from a plain main. */
package org.gelivable.dao;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GeliUtils {
	static GeliDao dao;

	public static synchronized GeliDao getDao() {
		if (dao == null) {
			new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
		}
		return dao;
	}
}
