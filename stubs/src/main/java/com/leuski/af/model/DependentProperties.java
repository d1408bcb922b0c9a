/*
 * Replaces the com.leuski.af.model library (the author's own, not served): on a getter, names the
 * properties that change whenever this one does.
 */
package com.leuski.af.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DependentProperties {
	String[] value();
}
