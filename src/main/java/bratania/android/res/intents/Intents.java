package bratania.android.res.intents;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;
import java.util.Set;

/**
 * Helper class for {@link Intent} class, to help parse or handle some actions easily.
 */
public final class Intents {

  /**
   * The {@code mailto} scheme.
   */
  public static final String SCHEME_MAILTO  = "mailto";

  /**
   * The {@code tel} scheme.
   */
  public static final String SCHEME_TEL     = "tel";

  /**
   * The {@code package} scheme.
   */
  public static final String SCHEME_PACKAGE = "package";

  /**
   * Builds a new URI from {@code intent}, if it does not have one yet. The URI's authority is the package
   * name, and its path is made of the component's class name, the sorted categories and the action. Extras
   * are then appended as sorted query parameters.
   * 
   * @param context
   *          the context
   * @param intent
   *          the intent
   * @param overrideScheme
   *          if not empty, it will be used as the URI's scheme.
   * @return the <strong>final {@link Intent}</strong> object with the new URI set.
   */
  @NonNull
  public static Intent buildUri(@NonNull Context context, @NonNull Intent intent, @Nullable String overrideScheme) {
    // An existing data URI is kept as is; only the missing case builds one, but extras are
    // appended to either.
    Uri uri = intent.getData();

    // Path order is fixed: class name, then sorted categories, then action, so equal intents give
    // equal URIs.
    if (uri == null) {
      Uri.Builder builder = new Uri.Builder().authority(context.getPackageName());
      // Without an override the URI has no scheme at all; the authority is always the package
      // name.
      if (!TextUtils.isEmpty(overrideScheme)) builder.scheme(overrideScheme);

      ComponentName componentName = intent.getComponent();
      if (componentName != null) {
        String tmp = componentName.getClassName();
        if (!TextUtils.isEmpty(tmp)) builder.appendPath(tmp);
      }
      Set<String> categories = intent.getCategories();
      if (categories != null) {
        // Categories come from a Set with no set order, so sorting here keeps the path stable
        // between calls.
        String[] arr = categories.toArray(new String[categories.size()]);
        Arrays.sort(arr);
        for (String tmp : arr) {
          if (!TextUtils.isEmpty(tmp)) builder.appendPath(tmp);
        }
      }

      // Empty or null parts are skipped, so an intent with no component, categories or action
      // yields a URI with only the authority.
      String tmp = intent.getAction();
      if (!TextUtils.isEmpty(tmp)) builder.appendPath(tmp);

      uri = builder.build();
    }

    // Extras are written even when the intent already had a URI, so a caller's own URI gets query
    // parameters added.
    Bundle extras = intent.getExtras();
    if (extras != null && !extras.isEmpty()) {
      // Keys are sorted so the query string comes out the same for the same extras, e.g. keys
      // "b","a" give "?a=..&b=..".
      String[] keys = extras.keySet().toArray(new String[extras.size()]);
      Arrays.sort(keys);
      Uri.Builder builder = uri.buildUpon();
      for (String key : keys) {
        // Values go through String.valueOf, so a null extra becomes the text "null" and other
        // types use their toString().
        builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
      }
      uri = builder.build();
    }

    // The intent passed in is changed in place and returned, not copied.
    intent.setData(uri);
    return intent;
  }// buildUri()

  /**
   * Takes persistable permission to URI stored inside {@code intent}.
   *
   * @param contentResolver
   *          the {@link ContentResolver}
   * @param intent
   *          the {@link Intent} object
   * @param allowedGrantFlags
   *          ALLOWED grant flags, will be &amp;-ed to {@link Intent#getFlags()}
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takePersistableUriPermission(@NonNull ContentResolver contentResolver, @NonNull Intent intent, int allowedGrantFlags) {
    // Only the grant bits the intent itself carries and the caller allows are kept, e.g. flags
    // READ|WRITE with allowed READ gives READ.
    contentResolver.takePersistableUriPermission(intent.getData(), intent.getFlags() & allowedGrantFlags);
  }// takePersistableUriPermission()

  /**
   * Takes persistable permission to URI stored inside {@code intent}.
   *
   * @param context
   *          the {@link Context}
   * @param intent
   *          the {@link Intent} object
   * @param allowedGrantFlags
   *          ALLOWED grant flags, will be &amp;-ed to {@link Intent#getFlags()}
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takePersistableUriPermission(@NonNull Context context, @NonNull Intent intent, int allowedGrantFlags) {
    takePersistableUriPermission(context.getContentResolver(), intent, allowedGrantFlags);
  }// takePersistableUriPermission()

  /**
   * Takes persistable permissions <b>of all types</b> to URI stored inside {@code intent}. It is like a
   * shortcut of {@link #takePersistableUriPermission(ContentResolver, Intent, int)
   * takePersistableUriPermission(contentResolver, intent, <b>Intent.FLAG_GRANT_READ_URI_PERMISSION |
   * Intent.FLAG_GRANT_WRITE_URI_PERMISSION</b>)}, the only grants that can be persisted.
   *
   * @param contentResolver
   *          the {@link ContentResolver}
   * @param intent
   *          the {@link Intent} object
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takeAllPersistableUriPermissions(@NonNull ContentResolver contentResolver, @NonNull Intent intent) {
    // Passing both read and write means the result is limited only by what the intent's own flags
    // carry; the prefix flag that a tree picker adds is not a grant that can be persisted.
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    takePersistableUriPermission(contentResolver, intent, flags);
  }// takeAllPersistableUriPermissions()

  /**
   * Takes persistable permissions <b>of all types</b> to URI stored inside {@code intent}. It is like a
   * shortcut of {@link #takeAllPersistableUriPermissions(ContentResolver, Intent)
   * takeAllPersistableUriPermissions(context.getContentResolver(), intent)}.
   *
   * @param context
   *          the {@link Context}
   * @param intent
   *          the {@link Intent} object
   */
  @Api(level = Build.VERSION_CODES.KITKAT)
  public static void takeAllPersistableUriPermissions(@NonNull Context context, @NonNull Intent intent) {
    takeAllPersistableUriPermissions(context.getContentResolver(), intent);
  }// takeAllPersistableUriPermissions()

  /**
   * Reads from {@link Intent} a {@link Message} corresponding to {@code key}, then creates and returns a
   * new {@link Message} object copied from that {@link Message}.
   * 
   * @param intent
   *          the {@link Intent}
   * @param key
   *          the key
   * @return see description
   */
  @Nullable
  public static Message cloneMessage(@NonNull Intent intent, @NonNull String key) {
    Parcelable parcelable = intent.getParcelableExtra(key);
    // Message.obtain copies the stored message into a new one, so the caller owns the result; a
    // missing key returns null.
    return parcelable != null ? Message.obtain((Message) parcelable) : null;
  }

  /** Not allowed to create new instance of {@link Intents}.  */
  private Intents() {}
}
