// Stands in for the Soong ORM (io.vokal.soong), which no registry serves.
package io.vokal.soong.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the column (on a field) or columns (on a class) that identify a row; Soong.save updates
 * the row with the same values there instead of inserting another.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Unique {
    String[] columns() default {};
}
