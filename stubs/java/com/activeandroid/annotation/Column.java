// Stand-in for ActiveAndroid's @Column (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: @Column(name = "...") and
// @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link com.activeandroid.Model} subclass as a column named {@link #name()}.
 *
 * <p>For a field whose type is another Model, the column holds the referenced row's id. Only
 * {@link ForeignKeyAction#CASCADE} adds a FOREIGN KEY clause (ON DELETE CASCADE) to the table;
 * with the default, NO_ACTION, the column is a plain integer and deleting the referenced row
 * leaves it dangling (it then loads back as null).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ForeignKeyAction {
        CASCADE, NO_ACTION
    }

    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
