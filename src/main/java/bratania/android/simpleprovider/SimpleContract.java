package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for table classes to quickly build Simple Provider objects.
 * <p>
 * Usage:
 * 
 * <pre>
 * &#064;Table(YourTable.TABLE)
 * public static class YourTable extends BaseEmptyTable {
 * 
 *     &#064;Column(type = TEXT)
 *     public static final String HOBBIT_NAME = &quot;yourhobbitname&quot;;
 * 
 *     public static final Uri CONTENT_URI = SimpleContract.getContentUri(YourProvider.AUTHORITY, YourTable.class);
 * 
 *     private YourTable() {}
 * 
 * }
 * </pre>
 * 
 * </p>
 */
public final class SimpleContract {

  /** A boolean value true as an integer (1). */
  public static final int      TRUE_AS_INT     = 1;

  /** A boolean value false as an integer (0). */
  public static final int      FALSE_AS_INT    = 0;

  /** A boolean value {@code true} as a {@link String}. */
  @NonNull
  public static final String   TRUE_AS_STRING  = Boolean.TRUE.toString();

  /** A boolean value {@code false} as a {@link String}. */
  @NonNull
  public static final String   FALSE_AS_STRING = Boolean.FALSE.toString();

  /** An ID that means invalid. We use {@code -1} by default. */
  public static final long     INVALID_ID      = -1;

  /** Not allowed to create a new instance of SimpleContract class. */
  private SimpleContract() {}

  /**
   * Content type format.
   * 
   * @param simpleName
   *          the class's simple name, must be in lower case
   * @return a string "{@code vnd.android.cursor.dir/vnd.}<i>simple_name</i>"
   */
  @NonNull
  public static String getContentType(@NonNull String simpleName) {
    // No lower-casing is done here; the caller must pass a lower case name.
    return "vnd.android.cursor.dir/vnd." + simpleName;
  }

  /**
   * Content type format (single row).
   * 
   * @param simpleName
   *          the class's simple name, must be in lower case
   * @return a string "{@code vnd.android.cursor.item/vnd.}<i>simple_name</i>"
   */
  @NonNull
  public static String getContentItemType(@NonNull String simpleName) {
    return "vnd.android.cursor.item/vnd." + simpleName;
  }// getContentItemType()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass}. We always select
   * {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI
   *
   * @param context
   *          the {@link Context}
   * @param providerClass
   *          the {@link SimpleProvider} class to get the authority
   * @param tableClass
   *          the row class
   * @return the content URI
   * @see SimpleProvider
   */
  @NonNull
  public static Uri getContentUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> providerClass, @NonNull Class<? extends BaseEmptyTable> tableClass) {
    return getContentUri(SimpleProvider.getAuthorities(context, providerClass), tableClass);
  }// getContentUri()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass}. We always select
   * {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI
   *
   * @param authority
   *          the authority to build {@link Uri}
   * @param tableClass
   *          the row class, annotated with {@link Table}
   * @return the content URI
   * @see SimpleProvider
   */
  @NonNull
  public static Uri getContentUri(@NonNull String authority, @NonNull Class<? extends BaseEmptyTable> tableClass) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(getAuthorityPathPart(tableClass)).build();
  }// getContentUri()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass}. We always select
   * {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI
   *
   * @param context
   *          the {@link Context}
   * @param providerClass
   *          the {@link SimpleProvider} class to get the authority
   * @param tableClass
   *          the row class
   * @return the base URI for single items
   * @see SimpleProvider
   */
  @NonNull
  public static Uri getContentItemBaseUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> providerClass, @NonNull Class<? extends BaseEmptyTable> tableClass) {
    return getContentItemBaseUri(SimpleProvider.getAuthorities(context, providerClass), tableClass);
  }// getContentItemBaseUri()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass} object. We always
   * select {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI
   *
   * @param authority
   *          the authority to build {@link Uri}
   * @param tableClass
   *          the row class to build {@link Uri}
   * @return the base URI for single items
   * @see SimpleProvider
   * @see #getContentUri(Context, Class, Class)
   */
  @NonNull
  public static Uri getContentItemBaseUri(@NonNull String authority, @NonNull Class<? extends BaseEmptyTable> tableClass) {
    // Gives the same URI as getContentUri; item URIs add the id on top of it.
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(getAuthorityPathPart(tableClass)).build();
  }// getContentItemBaseUri()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass} with the given
   * {@code id}. We always select {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI.
   *
   * @param context
   *          the {@link Context}
   * @param providerClass
   *          the {@link SimpleProvider} class to get the authority
   * @param tableClass
   *          the row class
   * @param id
   *          the id
   * @return the URI of the single item
   * @see SimpleProvider
   * @see #getContentUri(Context, Class, Class)
   */
  @NonNull
  public static Uri getContentItemUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> providerClass, @NonNull Class<? extends BaseEmptyTable> tableClass, long id) {
    return getContentItemUri(SimpleProvider.getAuthorities(context, providerClass), tableClass, id);
  }// getContentItemUri()

  /**
   * Builds a {@link Uri} object that points to content of the given {@code tableClass} object with the
   * given {@code id}. We always select {@link ContentResolver#SCHEME_CONTENT content} scheme to <i>build</i> that URI.
   *
   * @param authority
   *          the authority to build {@link Uri}
   * @param tableClass
   *          the row class, annotated with {@link Table}
   * @param id
   *          the id
   * @return the URI of the single item
   * @see SimpleProvider
   * @see #getContentUri(Context, Class, Class)
   */
  @NonNull
  public static Uri getContentItemUri(@NonNull String authority, @NonNull Class<? extends BaseEmptyTable> tableClass, long id) {
    return ContentUris
        .withAppendedId(getContentItemBaseUri(authority, tableClass), id);
  }// getContentItemUri()

  /**
   * Gets table name of the given {@code tableClass}.
   * 
   * @param tableClass
   *          the class to get {@link Table} from
   * @return {@link Table#value()}
   */
  @NonNull
  public static String getTableName(@NonNull Class<? extends BaseEmptyTable> tableClass) {
    // Throws NullPointerException when the class has no @Table annotation.
    return tableClass.getAnnotation(Table.class).value();
  }// getTableName()

  /**
   * Gets path part for new authority. The result is from {@link Table table} annotation.
   * 
   * @param tableClass
   *          this class must be annotated with {@link Table}
   * @return {@link #getAuthorityPathPart(Table)}
   */
  @NonNull
  public static String getAuthorityPathPart(@NonNull Class<? extends BaseEmptyTable> tableClass) {
    return getAuthorityPathPart(tableClass.getAnnotation(Table.class));
  }// getAuthorityPathPart()

  /**
   * Gets path part for new authority. The result is from {@link Table table} annotation.
   * 
   * @param tableAnnotation
   *          the {@link Table} object to get properties from
   * @return the {@link Table#auth()} if NOT empty. Otherwise the lower case of {@link Table#value()}.
   */
  @NonNull
  public static String getAuthorityPathPart(@NonNull Table tableAnnotation) {
    // A non-empty auth is used as given, with no change of case.
    return TextUtils.isEmpty(tableAnnotation.auth())
        ? tableAnnotation.value().toLowerCase()
        : tableAnnotation.auth();
  }// getAuthorityPathPart()

  /**
   * Builds SQL command to create table from the given {@code classFromTable}.
   * 
   * @param classFromTable
   *          the class to create table from
   * @param hasForeignKey
   *          an output parameter. One element at minimum. If not {@code null}, the method will set its first
   *          element to TRUE if this table has some {@link Column#foreignKey() foreign keys}, FALSE otherwise.
   * @return the final SQL statement, or {@code null} if {@code classFromTable} is not annotated with
   *         {@link Table @Table} or has no columns
   */
  @Nullable
  public static String buildSqlCreator(@NonNull Class<?> classFromTable, @Nullable boolean[] hasForeignKey) {
    // Anything not a BaseEmptyTable or without @Table returns null without touching hasForeignKey.
    if (BaseEmptyTable.class.isAssignableFrom(classFromTable) && classFromTable.isAnnotationPresent(Table.class)) {
      if (hasForeignKey != null && hasForeignKey.length > 0)
        hasForeignKey[0] = false;

      StringBuilder ret = null;
      StringBuilder pkClause = null;
      StringBuilder fkClause = null;

      Table tableAnnotation = classFromTable.getAnnotation(Table.class);
      List<String> usedColumns = new ArrayList<>();
      // First pass: collect the names of columns this class declares itself, so inherited ones
      // with the same name can be skipped.
      for (Field f : classFromTable.getDeclaredFields()) {
        if (f.isAnnotationPresent(Column.class)) {
          int mod = f.getModifiers();
          if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) && f.getType() == String.class) {
            try {
              f.setAccessible(true);
              // Names are compared lower-cased, so "Name" and "name" count as the same column.
              usedColumns.add(f.get(null).toString().toLowerCase(Locale.getDefault()));
            } catch (IllegalAccessException e) {
              throw new RuntimeException(e);
            }
          }
        }
      }// for field

      // getFields returns public fields, inherited ones included, so superclass columns also end
      // up in the statement.
      for (Field f : classFromTable.getFields()) {
        if (f.isAnnotationPresent(Column.class)) {
          int mod = f.getModifiers();
          if (Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
            if (f.getType() == String.class) {
              String colName = null;
              try {
                f.setAccessible(true);
                colName = f.get(null).toString();
              } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
              }

              // A parent column whose name this class also declares is left out, so the name
              // appears only once.
              if (f.getDeclaringClass() != classFromTable && usedColumns.contains(colName.toLowerCase(Locale.getDefault())))
                // Inherited column, redeclared by this class
                continue;// for field

              // The header is written on the first column, so a class with no columns returns
              // null, not an empty table.
              if (ret == null) {
                String virtualTable = tableAnnotation.virtualTable();
                if (TextUtils.isEmpty(virtualTable)) {
                  ret = new StringBuilder(Strings.join("CREATE", "TABLE", "IF", "NOT", "EXISTS", tableAnnotation.value(), Character.valueOf('(')));
                } else {
                  // A virtual table always gets a tokenize clause, even when the tokenizer is
                  // empty.
                  ret = new StringBuilder(Strings.join("CREATE", "VIRTUAL", "TABLE", "IF", "NOT", "EXISTS", tableAnnotation.value(), "USING", virtualTable
                      , Character.valueOf('(')
                      , "tokenize=" +
                          tableAnnotation.virtualTableTokenizer()
                          + " "
                          + tableAnnotation.virtualTableTokenizerArgs()
                          + ","));// ret
                }// if else
              } else {
                ret.append(", ");
              }// if else

              Column columnAnnotation = f.getAnnotation(Column.class);

              ret.append(colName + " " + columnAnnotation.type());

              // Autoincrement applies only together with primaryKey; such a column never goes into
              // the table-level primary key or foreign key clauses.
              if (columnAnnotation.autoIncrement()) {
                if (columnAnnotation.primaryKey()) {
                  ret.append(" PRIMARY KEY");
                  ret.append(" AUTOINCREMENT");
                }
              } else {
                if (columnAnnotation.primaryKey()) {
                  // Several non-autoincrement primary key columns form one composite clause, e.g.
                  // "PRIMARY KEY ( a, b)".
                  if (pkClause == null) {
                    pkClause = new StringBuilder(Strings.join("PRIMARY", "KEY", Character.valueOf('(')));
                  } else {
                    pkClause.append(", ");
                  }// if else
                  pkClause.append(colName);
                }// if

                if (columnAnnotation.foreignKey()) {
                  if (hasForeignKey != null && hasForeignKey.length > 0)
                    hasForeignKey[0] = true;

                  // Throws NullPointerException when the referenced table class has no @Table
                  // annotation.
                  String referenceTbl = columnAnnotation.foreignKeyReferenceTable()
                      .getAnnotation(Table.class).value();
                  if (fkClause == null) {
                    fkClause = new StringBuilder();
                  } else {
                    fkClause.append(", ");
                  }// if else
                  fkClause.append(Strings.join("FOREIGN", "KEY", Character.valueOf('('))).append(colName)
                      .append(") ").append("REFERENCES ")
                      .append(referenceTbl).append('(')
                      .append(columnAnnotation.foreignKeyReferenceColumn())
                      .append(')');
                }// if
              }// if else

              if (columnAnnotation.notNull()) {
                ret.append(" NOT NULL");
              }
              if (columnAnnotation.unique()) {
                ret.append(" UNIQUE");
              }
              // Only TEXT, INTEGER and REAL get a default; other types ignore hasDefaultValue.
              if (columnAnnotation.hasDefaultValue()) {
                // TODO Escape value when necessary.
                switch (columnAnnotation.type()) {
                  case TEXT:
                    // The text is put in as is, so the caller must supply quotes in the annotation
                    // value.
                    ret.append(" DEFAULT " + columnAnnotation.defaultValueAsString());
                    break;

                  case INTEGER:
                    ret.append(" DEFAULT " + columnAnnotation.defaultValueAsLong());
                    break;

                  case REAL:
                    ret.append(" DEFAULT " + columnAnnotation.defaultValueAsDouble());
                    break;

                  default:
                    break;
                }// switch
              }// if
              if (!TextUtils.isEmpty(columnAnnotation.extraStatements())) {
                ret.append(" " + columnAnnotation.extraStatements());
              }
            } else {
              // A @Column field that is static final but not a String is a hard error, not
              // skipped.
              throw new RuntimeException("Not string: " + f.getName());
            }// if else
          } else {
            // A @Column field that is not static final is a hard error.
            throw new RuntimeException("Not using `static final`: " + f.getName());
          }// if else
        }// if Column
      }// for f

      // Clause order matters to SQLite: columns, then primary key, foreign keys and extra column
      // statements inside the parentheses; WITHOUT ROWID and extra statements after them.
      if (ret != null) {
        if (pkClause != null) {
          pkClause.append(')');
          ret.append(", ").append(pkClause);
        }// if

        if (fkClause != null) {
          ret.append(", ").append(fkClause);
        }// if

        if (!TextUtils.isEmpty(tableAnnotation.columnsExtraStatements())) {
          ret.append(", ").append(tableAnnotation.columnsExtraStatements());
        }

        ret.append(')');

        if (tableAnnotation.withoutRowId()) {
          ret.append(" ").append(Strings.join("WITHOUT", "ROWID"));
        }// if
        if (!TextUtils.isEmpty(tableAnnotation.extraStatements())) {
          ret.append(" ").append(tableAnnotation.extraStatements());
        }
        ret.append(';');
      }// if ret

      return ret != null ? ret.toString() : null;
    }// if

    return null;
  }// buildSqlCreator()

  /**
   * Gets a boolean value from the given query parameter name. The value is {@code true} if the parameter
   * equals {@link #TRUE_AS_STRING} or {@link #TRUE_AS_INT}, {@code false} otherwise.
   * 
   * @param uri
   *          the URI
   * @param queryParameterName
   *          the query parameter name
   * @param defaultValue
   *          the default boolean value that will be returned if the parameter does NOT exist
   * @return the value, or {@code defaultValue} if the query parameter does NOT exist
   */
  public static boolean getBooleanQueryParameter(@NonNull Uri uri, @NonNull String queryParameterName, boolean defaultValue) {
    String queryResult = uri.getQueryParameter(queryParameterName);
    if (queryResult == null)
      return defaultValue;
    // Only the exact strings "true" or "1" count as true; "TRUE", "yes" or "0" all give false.
    return TRUE_AS_STRING.equals(queryResult) || Integer.toString(TRUE_AS_INT).equals(queryResult);
  }// getBooleanQueryParameter()

  /**
   * Gets a boolean value from the given query parameter name. It is a shortcut of
   * {@link #getBooleanQueryParameter(Uri, String, boolean)
   * getBooleanQueryParameter(uri, queryParameterName, <strong>false</strong>)}.
   * 
   * @param uri
   *          the URI
   * @param queryParameterName
   *          the query parameter name
   * @return see {@link #getBooleanQueryParameter(Uri, String, boolean)}
   */
  public static boolean getBooleanQueryParameter(@NonNull Uri uri, @NonNull String queryParameterName) {
    // A missing parameter gives false here.
    return getBooleanQueryParameter(uri, queryParameterName, false);
  }// getBooleanQueryParameter()

}
