/* Stand-in for the Geli ORM (org.gelivable), which cannot be had: a key made of several @Id values, in field order. */
package org.gelivable.dao;

public class Mid {
	final Object[] values;

	public Mid(Object... values) {
		this.values = values;
	}
}
