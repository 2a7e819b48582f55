/*
 * Startup hook that initializes the security client and registers the configured application name
 * with it, logging both.
 */
package cn.melneria.photolib;

import cn.melneria.security2.authentication.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Startup {
	private static final Logger LOG = LoggerFactory.getLogger(Startup.class);
	private String application;
	
	public void setApplication(String application) {
		this.application = application;
	}
	/**
	 * Call setApplication first, otherwise a null name is passed to the client and logged.
	 */
	public void init(){
		Client.init();
		Client.setApplication(application);
		LOG.info("app {} is startup...",application);
		LOG.info("{} client is inited.",Client.getApplication());
	}

}
