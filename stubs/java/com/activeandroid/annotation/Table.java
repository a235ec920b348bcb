// Stand-in for ActiveAndroid's @Table (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: @Table(name = "...") and once @Table(name = "Uploads", id = "_id").
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table of a {@link com.activeandroid.Model} subclass and its integer primary key
 * column. Both names are used exactly as written in the SQL the stand-in generates.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String id() default "Id";
}
