package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetUtils {

  private static final String CLASSNAME = "com.pririrex.libs.commons.appwidgets.AppWidgetUtils";

  public static final String METHOD_NAME_setAlpha = "setAlpha";

  public static final String METHOD_NAME_setBackgroundColor = "setBackgroundColor";

  public static final String METHOD_NAME_setBackgroundResource = "setBackgroundResource";

  public static final String METHOD_NAME_setColorFilter = "setColorFilter";

  public static final String METHOD_NAME_setImageAlpha = "setImageAlpha";

  /**
   * Minimum widget sizes in dp for 1 to 4 cells; each added cell adds 70 dp, for example 40 + 70 =
   * 110.
   */
  public static final float MIN_SIZE_1_CELL_DP = 40;

  public static final float MIN_SIZE_2_CELLS_DP = 110;

  public static final float MIN_SIZE_3_CELLS_DP = 180;

  public static final float MIN_SIZE_4_CELLS_DP = 250;

  private AppWidgetUtils() {
  }

  /**
   * Gets IDs of app-widgets of all app-widget providers.
   *
   * @param context          {@link Context}.
   * @param widgetProviders  {@link AppWidgetProvider} classes.
   * @return list of IDs. Never {@code null}.
   */
  @NonNull
  public static List<Integer> getAppWidgetIds(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider>[] widgetProviders) {
    // Ids from all providers are added in provider order; an empty providers array gives an empty
    // list.
    List<Integer> ret = new ArrayList<Integer>();
    AppWidgetManager mgr = AppWidgetManager.getInstance(context);

    for (Class<? extends AppWidgetProvider> widgetProvider : widgetProviders) {
      int[] ids = mgr.getAppWidgetIds(new ComponentName(context, widgetProvider));
      // getAppWidgetIds may return null, so that provider is skipped rather than failing.
      if (ids == null) continue;

      for (int id : ids)
        ret.add(id);
    }

    return ret;
  }

  /**
   * Gets IDs of app-widgets of a provider.
   *
   * @param context        {@link Context}. Cannot be {@code null}.
   * @param widgetProvider widget provider class. Cannot be {@code null}.
   * @return IDs. Never {@code null}.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static int[] getAppWidgetIdsAsArray(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider> widgetProvider) {
    // Wraps the single class in a raw array, which is why the unchecked warning is suppressed.
    return getAppWidgetIdsAsArray(context, new Class[] { widgetProvider });
  }

  /**
   * {@link #getAppWidgetIds(android.content.Context, Class[])}
   */
  @NonNull
  public static int[] getAppWidgetIdsAsArray(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider>[] widgetProviders) {
    final List<Integer> intList = getAppWidgetIds(context, widgetProviders);
    int[] intArray = new int[intList.size()];
    // Unboxes into a primitive array of the same length and order.
    for (int i = 0; i < intArray.length; i++)
      intArray[i] = intList.get(i);
    return intArray;
  }

  /**
   * Updates all app-widgets of the given provider.
   *
   * @param context        the context.
   * @param widgetProvider the widget provider class.
   * @return {@code true} if ACTION has sent; {@code false} if app-widget ID(s) were not found.
   * @see #getAppWidgetIds(android.content.Context, Class[])
   */
  public static boolean updateAllAppWidgets(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider> widgetProvider) {
    int[] ids = getAppWidgetIdsAsArray(context, widgetProvider);
    // No broadcast is sent when the provider has no widgets.
    if (ids.length == 0) return false;

    updateAppWidgets(context, widgetProvider, ids);
    return true;
  }

  /**
   * Sends ACTION to update one app-widget created from {@code widgetProvider}.
   *
   * @param context        the context.
   * @param widgetProvider the widget provider class.
   * @param id             the app-widget ID.
   */
  public static void updateAppWidget(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider> widgetProvider, int id) {
    updateAppWidgets(context, widgetProvider, new int[] { id });
  }

  /**
   * Updates one app-widget.
   *
   * @param context         the context.
   * @param widgetProviders widget provider classes to find the app-widget class from.
   * @param id              the app-widget ID.
   */
  public static void updateAppWidget(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider>[] widgetProviders, int id) {
    // Looks up which provider owns the id; ids that belong to none of the given providers are
    // ignored.
    Class<? extends AppWidgetProvider> widgetProvider = getAppWidgetClassById(context,
        widgetProviders, id);
    if (widgetProvider != null)
      updateAppWidget(context, widgetProvider, id);
  }

  /**
   * Updates app-widgets.
   *
   * @param context         the context.
   * @param widgetProviders widget provider classes to find the app-widget classes from.
   * @param ids             list of IDs of app-widgets.
   */
  public static void updateAppWidgets(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider>[] widgetProviders, int[] ids) {
    // One lookup and one broadcast per id, so n ids send up to n broadcasts.
    for (int id : ids)
      updateAppWidget(context, widgetProviders, id);
  }

  /**
   * Tells <em>App Widget Manager</em> to update these app-widgets.
   *
   * @param context        the context.
   * @param widgetProvider the widget provider class.
   * @param ids            list of IDs of app-widgets.
   * @see AppWidgetManager#ACTION_APPWIDGET_UPDATE
   */
  private static void updateAppWidgets(@NonNull Context context,
      @NonNull Class<? extends AppWidgetProvider> widgetProvider, int[] ids) {
    // The explicit component sends the broadcast only to this provider. The ids extra limits
    // onUpdate to these widgets.
    Intent intent = new Intent(context, widgetProvider);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    context.sendBroadcast(intent);
  }

  /**
   * Gets app-widget class by ID.
   *
   * @param context         {@link Context}.
   * @param widgetProviders possible classes.
   * @param id              the app-widget ID.
   * @return {@link Class} if found; {@code null} otherwise.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static Class<? extends AppWidgetProvider> getAppWidgetClassById(@NonNull Context context,
      @NonNull Class<?>[] widgetProviders, int id) {
    for (Class<?> cls : widgetProviders) {
      // Asks AppWidgetManager once per class and returns the first class that owns the id. Classes
      // that are not AppWidgetProvider subclasses are cast unchecked.
      for (int _id : AppWidgetManager.getInstance(context)
                                     .getAppWidgetIds(new ComponentName(context, cls)))
        if (_id == id) return (Class<? extends AppWidgetProvider>)cls;
    }
    return null;
  }
}
