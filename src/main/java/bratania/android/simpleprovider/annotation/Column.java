/*
 * Describes a column through runtime-retained members: its SQL storage type, its key and
 * constraint flags, an optional foreign key reference, and a default value given as text, integer
 * or real. Annotation members cannot be null, so the default comes with a hasDefaultValue flag.
 */
package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static String field of a table type as a column whose name is the field's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        INTEGER, REAL, TEXT, BLOB
    }

    Type type();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean foreignKey() default false;

    Class<?> foreignKeyReferenceTable() default Object.class;

    String foreignKeyReferenceColumn() default "";

    boolean notNull() default false;

    boolean unique() default false;

    boolean hasDefaultValue() default false;

    String defaultValueAsString() default "";

    long defaultValueAsLong() default 0;

    double defaultValueAsDouble() default 0;

    String extraStatements() default "";
}
