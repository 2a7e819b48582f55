/* Stand-in for the Geli ORM (org.gelivable), which cannot be had: told of each entity of its type that the DAO loads. */
package org.gelivable.dao;

public interface DaoListener {
	enum Event { PostSelect }

	@SuppressWarnings("rawtypes")
	Class getEntityType();

	void onEvent(Event event, Object entity);
}
