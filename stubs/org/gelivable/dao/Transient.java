/* Stand-in for the Geli ORM (org.gelivable), which cannot be had: a small replacement written from its callers. */
package org.gelivable.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Transient {

}
