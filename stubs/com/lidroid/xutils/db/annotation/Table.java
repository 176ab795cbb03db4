// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table name of an entity class; without it the table is named after the class
 * (full name, dots replaced by '_').
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * xUtils' Table also has execAfterTableCreated().
     */
    String name() default "";
}
