package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table type of a {@link bratania.android.simpleprovider.SimpleProvider}: its name, its
 * path in the provider's URIs and how it is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /** The table's name. */
    String value();

    /** The table's path in content URIs; empty means the name in lower case. */
    String auth() default "";

    boolean readOnly() default false;

    String defaultSortOrder() default "";

    /** The virtual table module (for example "fts4"); empty for a plain table. */
    String virtualTable() default "";

    String virtualTableTokenizer() default "";

    String virtualTableTokenizerArgs() default "";

    String columnsExtraStatements() default "";

    /**
     * SQLite requires a WITHOUT ROWID table to declare a primary key.
     */
    boolean withoutRowId() default false;

    String extraStatements() default "";
}
