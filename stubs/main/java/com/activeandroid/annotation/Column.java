/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no reachable registry serves: a field kept
 * in a table column. An empty name means the field's own name.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    boolean index() default false;

    boolean unique() default false;
}
