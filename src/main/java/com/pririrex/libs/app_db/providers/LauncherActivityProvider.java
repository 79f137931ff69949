/*
 * Keeps a SQLite table of the device's launcher activities, with their display names and PNG icon
 * files saved in a private folder for each provider class, and serves it as a content provider.
 * The static helpers build this provider's URIs and send three commands as inserts on "cmd/<name>"
 * paths: hi, generate icon and delete icon. The instance's insert dispatches those commands and
 * passes other inserts to the table. query fills the table on demand when it is empty, and first
 * clears it when the stored device language differs from the current locale. The cleaner clears
 * the table through the content resolver: it deletes each listed icon file, then the rows.
 * grantUriPermissions opens these URIs to another package.
 */
package com.pririrex.libs.app_db.providers;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses are looked up by their Class in the static helpers, so each subclass gets its own
 * authority, icon subfolder and commands, while sharing one fixed database file name.
 */
public class LauncherActivityProvider extends SimpleProvider
{
  /** Call this if you want to talk to me. */
  protected static final String CMD_HI = "hi";

  /**
   * Command name used as the last path segment; the insert needs PARAM_PACKAGE_NAME and
   * PARAM_ACTIVITY_CLASS_NAME and returns the written icon file URI, or null.
   */
  protected static final String CMD_GENERATE_ICON_URI = "generate_icon_uri";

  /**
   * Command name; the provider's insert returns null when the file was deleted and the icon URI
   * itself otherwise.
   */
  protected static final String CMD_DELETE_ICON_URI = "delete_icon_uri";

  /**
   * Folder name given to Context.getDir; each provider class then gets a subfolder named by its
   * full class name, holding one file per activity.
   */
  public static final String APP_ICONS_DIR_NAME = "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.app-icons";

  /** Optional. You can use it using {@code query} method. */
  public static final String PARAM_RAW_QUERY = "raw_query";

  /** Required using {@code {@link #CMD_GENERATE_ICON_URI}} */
  protected static final String PARAM_PACKAGE_NAME = "package_name";

  /** Required using {@code {@link #CMD_GENERATE_ICON_URI}} */
  protected static final String PARAM_ACTIVITY_CLASS_NAME = "activity_class_name";

  /** Optional using {@code {@link #CMD_GENERATE_ICON_URI}}: a file URI in the provider's icon folder. */
  protected static final String PARAM_OUTPUT_URI = "output_uri";

  /** Required using {@code {@link #CMD_DELETE_ICON_URI}} */
  protected static final String PARAM_ICON_URI = "icon_uri";

  //=========================================================================//

  private static final String CLASSNAME = LauncherActivityProvider.class.getName();

  protected static final String PATH_PART_CMD = "cmd";

  private static final int MATCH_CMD_URI = 0;

  private final Collator mCollator = Collator.getInstance();

  /**
   * Gets its only pattern in attachInfo, once the provider's authority is known.
   */
  private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  //=========================================================================//

  public static Uri[] grantUriPermissions(@NonNull final Context context,
                                          @NonNull final Class<? extends LauncherActivityProvider> providerClass,
                                          @NonNull final String toPackage) {
    // Resolves two authorities: the given provider's and the LibSettings provider's, which the
    // grant covers too.
    final String authorities = SimpleProvider.getAuthorities(context, providerClass);
    final String libAuthorities = SimpleProvider.getAuthorities(context, LibSettings.class);

    final Uri uri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authorities)
            .build();
    final Uri libUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(libAuthorities)
            .build();

    // FLAG_GRANT_PREFIX_URI_PERMISSION only exists from Lollipop, where the two root URIs cover
    // everything beneath them; older versions get each concrete URI a client uses listed one by
    // one.
    Uri[] result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      result = new Uri[] { uri, libUri };
    else {
      // The table URI is listed both plain and with raw_query=true, since the raw form is used by
      // the cleaner and is a separate URI.
      final Uri contentUri = SimpleContract.getContentUri(authorities, LauncherActivities.class);
      result = new Uri[] {
              uri,
              contentUri,
              contentUri.buildUpon()
                      .appendQueryParameter(PARAM_RAW_QUERY, Boolean.TRUE.toString())
                      .build(),
              uri.buildUpon()
                      .appendPath(PATH_PART_CMD)
                      .appendPath(CMD_HI)
                      .build(),
              uri.buildUpon()
                      .appendPath(PATH_PART_CMD)
                      .appendPath(CMD_GENERATE_ICON_URI)
                      .build(),
              uri.buildUpon()
                      .appendPath(PATH_PART_CMD)
                      .appendPath(CMD_DELETE_ICON_URI)
                      .build(),
              libUri,
              SimpleContract.getContentUri(context,
                      LibSettings.class,
                      SimpleSettingsProvider.SimpleSettings.class)
      };
    }

    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, len = result.length; i < len; i++)
      context.grantUriPermission(toPackage, result[i],
              Intent.FLAG_GRANT_READ_URI_PERMISSION
                      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                      | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

    // Returns the granted URIs in the same order they were granted.
    return result;
  }//grantUriPermissions()

  /**
   * Builds the default icon location without writing anything, e.g. <getDir
   * folder>/com.x.MyProvider/com.a.app,com.a.app.Main for package com.a.app and class
   * com.a.app.Main; returns null when the subfolder is missing and can't be created.
   */
  @Nullable
  public static final Uri getDefaultActivityIconUri(@NonNull final Context context,
                                                    @NonNull final Class<? extends LauncherActivityProvider> providerClass,
                                                    @NonNull final String packageName,
                                                    @NonNull final String activityClassName) {
    final File iconDir = new File(context.getDir(APP_ICONS_DIR_NAME, Context.MODE_PRIVATE),
            providerClass.getName());
    // mkdirs runs only when the folder doesn't exist yet; if it exists as a plain file, mkdirs
    // fails and null is returned.
    if (!iconDir.isDirectory() && !iconDir.mkdirs())
      return null;

    return Uri.fromFile(new File(iconDir, packageName + "," + activityClassName));
  }//getDefaultActivityIconUri()

  /**
   * Checks whether the provider is running.
   *
   * @param uri the provider URI.
   * @return {@code true} if the provider answered, {@code false} otherwise.
   */
  public static final boolean sayHi(@NonNull final Context context, @NonNull final Uri uri) {
    // Sends an empty insert to <uri>/cmd/hi; the provider's insert echoes the same URI back for
    // this command, so only an equal result counts as an answer.
    final Uri _uri = uri.buildUpon()
            .appendPath(PATH_PART_CMD)
            .appendPath(CMD_HI)
            .build();
    // Any failure, such as an unknown authority or a refused permission, is printed and reported
    // as false rather than thrown.
    try {
      return _uri.equals(context.getContentResolver().insert(_uri, new ContentValues()));
    } catch (Throwable t) {
      t.printStackTrace();
      return false;
    }
  }//sayHi()

  /**
   * @see #sayHi(android.content.Context, android.net.Uri) */
  public static final boolean sayHi(@NonNull final Context context, @NonNull final String authorities) {
    return sayHi(context, new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authorities)
            .build());
  }//sayHi()

  /**
   * @see #sayHi(android.content.Context, String)
   * @see #sayHi(android.content.Context, android.net.Uri) */
  public static final boolean sayHi(@NonNull final Context context,
                                    @NonNull final Class<? extends LauncherActivityProvider> providerClass) {
    return sayHi(context, SimpleProvider.getAuthorities(context, providerClass));
  }//sayHi()

  /**
   * @see #sayHi(android.content.Context, String)
   * @see #sayHi(android.content.Context, android.net.Uri) */
  public static final boolean sayHi(@NonNull final Context context,
                                    @NonNull final ComponentName provider) {
    // When the component has no authorities, nothing is contacted and the answer is false.
    final String authorities = SimpleProvider.getAuthorities(context, provider);
    if (TextUtils.isEmpty(authorities)) return false;

    return sayHi(context, authorities);
  }//sayHi()

  /**
   * Packs the arguments into ContentValues, the output URI as its string form, and sends them as
   * an insert on <uri>/cmd/generate_icon_uri; the provider's reply, an icon URI or null, is
   * returned as is.
   */
  @Nullable
  public static final Uri generateActivityIcon(@NonNull final Context context,
                                               @NonNull final Uri uri,
                                               @NonNull final String packageName,
                                               @NonNull final String activityClassName,
                                               @Nullable final Uri outputUri) {
    final ContentValues values = new ContentValues();
    values.put(PARAM_PACKAGE_NAME, packageName);
    values.put(PARAM_ACTIVITY_CLASS_NAME, activityClassName);
    if (outputUri != null) values.put(PARAM_OUTPUT_URI, outputUri.toString());

    return context.getContentResolver().insert(uri.buildUpon()
                    .appendPath(PATH_PART_CMD)
                    .appendPath(CMD_GENERATE_ICON_URI)
                    .build(),
            values);
  }//generateActivityIcon()

  /**
   * @see #generateActivityIcon(android.content.Context, android.net.Uri, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, String, String, String, android.net.Uri) */
  @Nullable
  public static final Uri generateActivityIcon(@NonNull final Context context,
                                               @NonNull final String authorities,
                                               @NonNull final String packageName,
                                               @NonNull final String activityClassName,
                                               @Nullable final Uri outputUri) {
    return generateActivityIcon(context, new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authorities)
                    .build(),
            packageName, activityClassName, outputUri);
  }//generateActivityIcon()

  /**
   * @see #generateActivityIcon(android.content.Context, android.net.Uri, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, String, String, String, android.net.Uri) */
  @Nullable
  public static final Uri generateActivityIcon(@NonNull final Context context,
                                               @NonNull final Class<? extends LauncherActivityProvider> providerClass,
                                               @NonNull final String packageName,
                                               @NonNull final String activityClassName,
                                               @Nullable final Uri outputUri) {
    return generateActivityIcon(context, SimpleProvider.getAuthorities(context, providerClass),
            packageName, activityClassName, outputUri);
  }//generateActivityIcon()

  /**
   * @see #generateActivityIcon(android.content.Context, android.net.Uri, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, String, String, String, android.net.Uri) */
  @Nullable
  public static final Uri generateActivityIcon(@NonNull final Context context,
                                               @NonNull final ComponentName provider,
                                               @NonNull final String packageName,
                                               @NonNull final String activityClassName,
                                               @Nullable final Uri outputUri) {
    // No authorities for the component means no call is made and null is returned.
    final String authorities = SimpleProvider.getAuthorities(context, provider);
    if (TextUtils.isEmpty(authorities)) return null;

    return generateActivityIcon(context, authorities, packageName, activityClassName, outputUri);
  }//generateActivityIcon()

  /**
   * Deletes the {@code iconUri} created using {@code #generateActivityIcon}
   *
   * @param context the context
   * @param uri     The URI of the provider
   * @param iconUri the output URI you got from {@code #generateActivityIcon}
   * @return {@code true} if success, {@code false} otherwise.
   * @see #generateActivityIcon(Context, Uri, String, String, Uri)
   */
  public static final boolean deleteIconUri(@NonNull final Context context,
                                            @NonNull final Uri uri,
                                            @NonNull final Uri iconUri) {
    // The provider's delete command answers null on success and echoes the icon URI on failure, so
    // a null reply is turned into true.
    final ContentValues values = new ContentValues();
    values.put(PARAM_ICON_URI, iconUri.toString());

    return null == context.getContentResolver().insert(uri.buildUpon()
                    .appendPath(PATH_PART_CMD)
                    .appendPath(CMD_DELETE_ICON_URI)
                    .build(),
            values);
  }//deleteIconUri()

  /**
   * @see #deleteIconUri(android.content.Context, android.net.Uri, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, String, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, android.content.ComponentName, android.net.Uri)
   */
  public static final boolean deleteIconUri(@NonNull final Context context,
                                            @NonNull final String authorities,
                                            @NonNull final Uri iconUri) {
    return deleteIconUri(context, new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authorities)
            .build(), iconUri);
  }//deleteIconUri()

  /**
   * @see #deleteIconUri(android.content.Context, android.net.Uri, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, String, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, android.content.ComponentName, android.net.Uri)
   */
  public static final boolean deleteIconUri(@NonNull final Context context,
                                            @NonNull final Class<? extends LauncherActivityProvider> providerClass,
                                            @NonNull final Uri iconUri) {
    return deleteIconUri(context, SimpleProvider.getAuthorities(context, providerClass), iconUri);
  }//deleteIconUri()

  /**
   * @see #deleteIconUri(android.content.Context, android.net.Uri, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, String, android.net.Uri)
   * @see #deleteIconUri(android.content.Context, android.content.ComponentName, android.net.Uri)
   */
  public static final boolean deleteIconUri(@NonNull final Context context,
                                            @NonNull final ComponentName provider,
                                            @NonNull final Uri iconUri) {
    final String authorities = SimpleProvider.getAuthorities(context, provider);
    if (TextUtils.isEmpty(authorities)) return false;

    return deleteIconUri(context, authorities, iconUri);
  }//deleteIconUri()

  /**
   * Reads the activity's label through PackageManager with no flags; an activity or package that
   * isn't installed gives null.
   */
  @Nullable
  public static final CharSequence getActivityDisplayName(@NonNull final Context context,
                                                          @NonNull final String package_,
                                                          @NonNull final String class_) {
    try {
      return context.getPackageManager()
              .getActivityInfo(new ComponentName(package_, class_), 0)
              .loadLabel(context.getPackageManager());
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }//getActivityDisplayName()

  //=========================================================================//

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // The superclass sets up first; the command pattern is then added under the authority from the
    // manifest.
    super.attachInfo(context, info);
    mUriMatcher.addURI(info.authority, PATH_PART_CMD + "/*", MATCH_CMD_URI);
  }//attachInfo()

  @Override
  protected Class<?>[] getTableClassesContainers() {
    // Names this class as the container of table classes; it holds the annotated
    // LauncherActivities interface.
    return new Class[]{LauncherActivityProvider.class};
  }//getTableClassesContainers()

  protected boolean isCommandUri(@NonNull final Uri uri) {
    // True only for a cmd/<one segment> URI under this provider's authority.
    return MATCH_CMD_URI == mUriMatcher.match(uri);
  }//isCommandUri()

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Commands travel as inserts so clients need only ContentResolver; an unknown command name
    // yields null, and any non-command URI becomes an ordinary table insert.
    if (isCommandUri(uri)) {
      final String cmd = uri.getLastPathSegment();
      // The URI is echoed unchanged, which sayHi compares against what it sent.
      if (CMD_HI.equals(cmd))
        return uri;
      if (CMD_GENERATE_ICON_URI.equals(cmd)) {
        return generateActivityIcon(uri, values);
      }
      if (CMD_DELETE_ICON_URI.equals(cmd))
        return deleteIconUri(uri, values);
      return null;
    }
    return super.insert(uri, values);
  }//insert()

  /**
   * @param uri    the Uri you get from {@code insert} call.
   * @param values must have those keys: {@link #PARAM_PACKAGE_NAME},
   *               {@link #PARAM_ACTIVITY_CLASS_NAME}. There is one optional
   *               key: {@link #PARAM_OUTPUT_URI}.
   * @return output URI (or {@code outputUri} if you specified) on success,
   * {@code null} on error.
   * @see #deleteIconUri(android.content.Context, android.net.Uri, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, android.net.Uri, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, String, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, Class, String, String, android.net.Uri)
   * @see #generateActivityIcon(android.content.Context, android.content.ComponentName, String, String, android.net.Uri)
   */
  @Nullable
  protected Uri generateActivityIcon(@NonNull final Uri uri,
                                     @Nullable final ContentValues values) {
    // Missing values, package name or class name make the command return null before any work.
    if (values == null) return null;

    final String packageName = values.getAsString(PARAM_PACKAGE_NAME);
    if (TextUtils.isEmpty(packageName)) return null;

    final String activityClassName = values.getAsString(PARAM_ACTIVITY_CLASS_NAME);
    if (TextUtils.isEmpty(activityClassName)) return null;

    final String outputUriStr = values.getAsString(PARAM_OUTPUT_URI);
    final Uri outputUri = TextUtils.isEmpty(outputUriStr) ? null : Uri.parse(outputUriStr);
    if (outputUri != null && !isInIconDir(outputUri)) return null;

    ActivityInfo activityInfo;
    try {
      // Flags 0; an activity that isn't installed is logged and gives null.
      activityInfo = getContext().getPackageManager()
              .getActivityInfo(new ComponentName(packageName, activityClassName), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null;
    }

    final Drawable icon = activityInfo.loadIcon(getContext().getPackageManager());
    // Drawables with no intrinsic size report -1, so no bitmap size can be chosen and null is
    // returned.
    int width = icon.getIntrinsicWidth();
    int height = icon.getIntrinsicHeight();
    if (width <= 0 || height <= 0) return null;

    // A BitmapDrawable's own bitmap is written directly and belongs to the drawable; any other
    // drawable is drawn into a new ARGB_8888 bitmap that this method owns.
    final boolean iconIsBitmapDrawable = icon instanceof BitmapDrawable;
    final Bitmap bitmap;
    if (iconIsBitmapDrawable)
      bitmap = ((BitmapDrawable) icon).getBitmap();
    else
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    // A recycled bitmap can't be compressed, so it ends the command with null.
    if (bitmap == null || bitmap.isRecycled()) return null;

    Uri result_uri = null;

    // Drawing, choosing the target and writing all sit in one try so the finally block always
    // frees the bitmap this method created.
    try {
      if (!iconIsBitmapDrawable) {
        // Bounds must match the bitmap, or the drawable would draw at its previous bounds or at
        // none.
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
      }

      // With no caller output, the default file for this provider class and activity is used, so
      // generating again for the same activity overwrites the same file.
      result_uri = outputUri != null ? outputUri
              : getDefaultActivityIconUri(getContext(), getClass(), packageName, activityClassName);

      //We use OutputStream instead of Writer because we need to write binary format.
      final OutputStream os = getContext().getContentResolver().openOutputStream(result_uri);
      try {
        // PNG keeps the icon's alpha and is lossless, so the quality value 100 has no effect on
        // it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      } finally {
        // The stream is closed in finally so a failed compress doesn't leave the file open.
        os.close();
      }
    } catch (IOException e) {
      // A failure may leave a partial default file; it is removed through this provider's own
      // delete command, while a caller-chosen output is left for the caller.
      e.printStackTrace();

      //The result URI may be still containing data
      //  because some error has occurred. Let's try to clean it
      if (result_uri != null && result_uri != outputUri)
        deleteIconUri(getContext(), getClass(), result_uri);

      return null;
    } finally {
      // Only the bitmap this method created is recycled; the one owned by a BitmapDrawable stays
      // usable.
      if (!iconIsBitmapDrawable)
        bitmap.recycle();
    }//try...catch...finally

    // On success this is either the caller's output URI or the default file URI.
    return result_uri;
  }//generateActivityIcon()

  /**
   * Deletes icon URI.
   *
   * @param uri    The URI of the provider
   * @param values keys: {@link #PARAM_ICON_URI}. The icon URI is the one you got
   *               from {@code #generateActivityIcon}
   * @return {@code null} on success, the same value as {@code iconUri} param otherwise.
   */
  protected Uri deleteIconUri(@NonNull final Uri uri,
                              @Nullable final ContentValues values) {
    // Missing values or an empty icon URI end the command early with null.
    if (values == null) return null;
    final String iconUriStr = values.getAsString(PARAM_ICON_URI);
    if (TextUtils.isEmpty(iconUriStr)) return null;
    final Uri iconUri = Uri.parse(iconUriStr);

    // Only the path part of the URI is used here; the scheme isn't checked on this route.
    final File iconFile = new File(iconUri.getPath());
    //noinspection UnnecessaryLocalVariable
    final Uri result = isInIconDir(iconFile) && iconFile.isFile() && iconFile.delete() ? null : iconUri;

    return result;
  }//deleteIconUri()

  /** @return whether the URI is a file in this provider's icon folder, the only place icons go. */
  protected boolean isInIconDir(@NonNull final Uri uri) {
    return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && isInIconDir(new File(uri.getPath()));
  }//isInIconDir()

  /**
   * Canonical paths resolve ".." and symbolic links first, so <folder>/../x is refused. The
   * trailing separator keeps a sibling out: with base /d/app_icons/com.a.P, the file
   * /d/app_icons/com.a.P2/f fails because it doesn't start with "/d/app_icons/com.a.P/", and the
   * folder itself fails too.
   */
  private boolean isInIconDir(@NonNull final File file) {
    try {
      final String base = new File(getContext().getDir(APP_ICONS_DIR_NAME, Context.MODE_PRIVATE),
              getClass().getName()).getCanonicalPath();
      return file.getCanonicalPath().startsWith(base + File.separator);
    } catch (IOException e) {
      // A path that can't be resolved counts as outside the folder.
      return false;
    }
  }//isInIconDir()

  /**
   * raw_query=true skips the language check and the on-demand build, which lets the cleaner read
   * icon URIs while it clears the table without starting a rebuild.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    //Bypass with raw query
    if (Boolean.TRUE.toString().equals(uri.getQueryParameter(PARAM_RAW_QUERY)))
      return super.query(uri, projection, selection, selectionArgs, sortOrder);

    // Only URIs the superclass treats as content URIs get the language check and the on-demand
    // build.
    final boolean contentUri = isContentUri(uri);

    //Check language before passing onto super.query()
    if (contentUri) {
      // The calling identity is cleared so the settings reads and writes and the cleaner's
      // resolver calls run as this app rather than as the remote caller; the finally block
      // restores it on every path.
      final long identity = Binder.clearCallingIdentity();
      try {
        // When the stored language differs from the current locale, all icons and rows are dropped
        // and the new language is stored; the empty table is then rebuilt below, so labels are
        // loaded again in the new language.
        if (!TextUtils.equals(LibSettings.getDeviceLanguage(getContext()),
                getContext().getResources().getConfiguration().locale.getLanguage())) {
          //Re-build the whole database
          clearDatabase();
          LibSettings.updateDeviceLanguage(getContext());
        }
      } finally {
        Binder.restoreCallingIdentity(identity);
      }//try..finally
    }//if

    final Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

    // An empty or missing result builds the table and runs the same query once more; buildDatabase
    // returns at once if rows already exist.
    if (contentUri && (cursor == null || cursor.getCount() <= 0)) {
      if (cursor != null) cursor.close();
      buildDatabase();
      return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    return cursor;
  }//query()

  //=========================================================================//

  protected synchronized void buildDatabase() {
    // Only an empty table is built: a selection that matched nothing, or a query that waited for
    // another one to build it, finds rows here.
    if (DatabaseUtils.queryNumEntries(getDbHelper().getReadableDatabase(), LauncherActivities.TABLE_NAME) > 0)
      return;

    // ACTION_MAIN with CATEGORY_LAUNCHER picks the activities a home screen shows.
    final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    // The results are copied into a new list before the loop.
    final List<ResolveInfo> resolveInfoList = new ArrayList<>(
            getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL));
    ResolveInfo resolveInfo;

    SQLiteDatabase db = null;
    Uri iconOutputUri;
    CharSequence displayName;
    ContentValues values;

    for (int i = 0, len = resolveInfoList.size(); i < len; i++) {
      resolveInfo = resolveInfoList.get(i);
      // Activities that are disabled, or whose application is disabled, get no row.
      if (!resolveInfo.activityInfo.applicationInfo.enabled || !resolveInfo.activityInfo.enabled)
        continue;

      // The icon is made through the content resolver, so it passes through this provider's insert
      // command; on failure the helper gives null and the row has no icon URI.
      iconOutputUri = generateActivityIcon(getContext(), getClass(),
              resolveInfo.activityInfo.packageName,
              resolveInfo.activityInfo.name, null);
      // The label is loaded here, so it comes from the device language current at build time.
      displayName = resolveInfo.activityInfo.loadLabel(getContext().getPackageManager());

      values = new ContentValues();
      values.put(LauncherActivities.COLUMN_PACKAGE, resolveInfo.activityInfo.packageName);
      values.put(LauncherActivities.COLUMN_CLASS, resolveInfo.activityInfo.name);
      if (!TextUtils.isEmpty(displayName))
        values.put(LauncherActivities.COLUMN_DISPLAY_NAME, displayName.toString());
      if (iconOutputUri != null)
        values.put(LauncherActivities.COLUMN_ICON_URI, iconOutputUri.toString());

      // The writable database is opened only when the first row is inserted, so nothing is opened
      // for writing when no activity qualifies.
      if (db == null)
        db = getDbHelper().getWritableDatabase();

      // The insert's result isn't checked; package and class are always set, matching their
      // not-null columns.
      db.insert(LauncherActivities.TABLE_NAME, null, values);
    }//for
  }//buildDatabase()

  /**
   * Runs the cleaner synchronously on this thread; its resolver calls reach this same provider.
   */
  protected synchronized void clearDatabase() {
    new LauncherActivityProviderCleaner(getContext(), new ComponentName(getContext(), getClass()))
            .run();
  }//clearDatabase()

  @Override
  protected String getDatabaseFileName() {
    // Fixed file name, shared by every subclass of this provider.
    return "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.launcher_activities.sqlite";
  }//getDatabaseFileName()

  //=========================================================================//

  @Table(value = LauncherActivities.TABLE_NAME,
          defaultSortOrder = LauncherActivities.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
  public interface LauncherActivities extends BaseTimingTable {
    /**
     * Rows are sorted by display name, ignoring case, unless a query gives its own order.
     */
    String TABLE_NAME = "launcher_category_activities";

    /** {@link String}, not null */
    @Column(type = Column.Type.TEXT, notNull = true)
    String COLUMN_PACKAGE = "package";

    /** {@link String}, not null */
    @Column(type = Column.Type.TEXT, notNull = true)
    String COLUMN_CLASS = "class";

    /** {@link String}, nullable */
    @Column(type = Column.Type.TEXT)
    String COLUMN_DISPLAY_NAME = "display_name";

    /** {@link String}, nullable */
    @Column(type = Column.Type.TEXT)
    String COLUMN_ICON_URI = "icon_uri";

  }//LauncherActivities

  //=========================================================================//

  public static class LauncherActivityProviderCleaner implements Runnable {
    /**
     * Used only for its content resolver and authority lookup.
     */
    private final Context mContext;

    /**
     * Names the provider whose table and icons are cleared.
     */
    private final ComponentName mLauncherActivityProviderName;

    //=========================================================================//

    public LauncherActivityProviderCleaner(@NonNull final Context context,
                                           @NonNull final ComponentName launcherActivityProviderName) {
      mContext = context;
      mLauncherActivityProviderName = launcherActivityProviderName;
    }//constructor()

    //=========================================================================//

    @Override
    public void run() {
      // No authorities for the component means there is nothing to clear.
      final String authorities = SimpleProvider.getAuthorities(mContext, mLauncherActivityProviderName);
      if (TextUtils.isEmpty(authorities)) return;

      //Get all icon URIs and delete it on CURRENT TABLE (LauncherActivities)
      final Uri content_uri = SimpleContract.getContentUri(authorities, LauncherActivities.class);
      try {
        // raw_query=true keeps query from running its language check and rebuild, which would
        // otherwise call back into clearing or refill the table during the clean.
        final Cursor cur = mContext.getContentResolver().query(content_uri.buildUpon()
                        .appendQueryParameter(PARAM_RAW_QUERY, Boolean.TRUE.toString())
                        .build(),
                new String[]{LauncherActivities.COLUMN_ICON_URI}, null, null, null);
        if (cur != null) {
          try {
            if (cur.moveToFirst()) {
              final int column_index = cur.getColumnIndex(LauncherActivities.COLUMN_ICON_URI);
              String iconUriStr;
              do {
                iconUriStr = cur.getString(column_index);
                // Inside do-while, continue jumps to moveToNext, so rows without an icon are
                // skipped without ending the loop.
                if (TextUtils.isEmpty(iconUriStr)) continue;

                // Each file goes through the provider's delete command, which only removes files
                // in its icon folder; a failed delete is ignored here.
                deleteIconUri(mContext, authorities, Uri.parse(iconUriStr));
              } while (cur.moveToNext());
            }//if
          } finally {
            cur.close();
          }
        }

        //After icon files are deleted, we also need to delete the data in database.
        mContext.getContentResolver().delete(content_uri, null, null);
      } catch (Throwable t) {
        // Any failure is printed and swallowed, so a clean can stop partway with some icons or
        // rows left.
        t.printStackTrace();
      }//try...catch
    }//run()
  }//LauncherActivityProviderCleaner

  //=========================================================================//

}//LauncherActivityProvider
