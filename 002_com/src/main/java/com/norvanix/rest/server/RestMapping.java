/*
 * Runtime-visible annotation giving a controller class its path prefix, or a method its path
 * template, for reflective routing.
 */
package com.norvanix.rest.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestMapping {
    String value();
}
