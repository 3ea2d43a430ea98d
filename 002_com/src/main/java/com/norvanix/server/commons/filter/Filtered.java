/*
 * Marks a method with the Filtered annotation, keeping it at run time so that reflection can read
 * it; each use must supply the string value, since it has no default.
 */
package com.norvanix.server.commons.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Filtered {
    /**
     * Required on every use because no default is declared.
     */
    String value() ;
}
