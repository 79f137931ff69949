package com.pririrex.libs.commons.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.underdogs.NonNull;

/**
 * Base class for app-widget settings screen.
 *
 * <p>If {@link #shouldUseFixedSizeWindow()} returns {@code true},
 * {@link bratania.android.fad7.Fad7#adjustDialogSizeForLargeScreens(Window)} is called to
 * resize main window of this activity when it is created. Also that method is called when screen
 * orientation changes.</p>
 */
public abstract class BaseActivityAppWidgetSettings extends ActivityWithFragments {

  /**
   * Kept as a literal so the extra keys and the launch URI stay stable if the class is renamed.
   */
  private static final String CLASSNAME =
      "com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings";

  /**
   * Same key value as AppWidgetManager.EXTRA_APPWIDGET_ID, so the launcher's configure intent and
   * this result both use it.
   */
  public static final String EXTRA_APP_WIDGET_ID = "appWidgetId";

  public static final String EXTRA_UPDATE_EXISTING_APP_WIDGET = CLASSNAME
      + ".UPDATE_EXISTING_APP_WIDGET";

  /**
   * Last orientation the window was sized for; it lets onConfigurationChanged skip resizing when
   * the orientation did not change.
   */
  private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Toolbar setup must be assigned before super.onCreate, which reads the intent builder
    // settings.
    assignIntentBuilder().setUseToolbarAsActionBar();

    super.onCreate(savedInstanceState);

    // Set the canceled result first, so any early finish or back press reports failure and the
    // host discards the new widget.
    setResult(RESULT_CANCELED);

    final Intent i = getIntent();
    // Only the app-widget configure action is handled; any other launch closes at once with the
    // canceled result.
    if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(i.getAction())) {
      finish();
      return;
    }

    // Without a widget ID, no result can be given to the host.
    if (getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    if (shouldUseFixedSizeWindow()) {
      // Records the starting orientation so that the first configuration change to the same
      // orientation does not resize again.
      mScreenOrientation = getResources().getConfiguration().orientation;
      Fad7.adjustDialogSizeForLargeScreens(getWindow());
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (shouldUseFixedSizeWindow()) {
      // Configuration changes that keep the orientation, such as keyboard or locale changes, leave
      // the window size alone.
      if (mScreenOrientation == newConfig.orientation) return;
      mScreenOrientation = newConfig.orientation;
      Fad7.adjustDialogSizeForLargeScreens(getWindow());
    }
  }

  public int getAppWidgetId() {
    // Returns INVALID_APPWIDGET_ID when the extra is missing.
    return getIntent().getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  /**
   * Indicates that user is modifying an existing App Widget, not for a new one.
   *
   * @return {@code true} or {@code false}.
   */
  public boolean isUpdatingExistingAppWidget() {
    return getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false);
  }

  /**
   * Produces a result with {@link Activity#RESULT_OK} containing the app-widget ID returned by
   * {@link #getAppWidgetId()}, then finishes this activity.
   */
  protected void finishWithResultOk() {
    // The result intent carries the widget ID, which the host needs to accept the configured
    // widget.
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_APP_WIDGET_ID, getAppWidgetId()));
    finish();
  }

  /**
   * Call this method if user hits <em>Cancel</em> button or taps on a similar button.
   */
  protected void finishWithResultCancelled() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Indicates whether this activity shall use fixed-size window.
   *
   * <p>Default is {@code true}.</p>
   *
   * @return {@code true} or {@code false}.
   * @see Fad7#adjustDialogSizeForLargeScreens(Window)
   */
  protected boolean shouldUseFixedSizeWindow() {
    // Subclasses return false to keep the default window size. The value must stay the same over
    // the activity's life, because onCreate and onConfigurationChanged both check it.
    return true;
  }

  // ================================================================================
  // region INTENT BUILDER
  // ================================================================================

  public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

    /**
     * Base URI for the data of launch intents.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
        .authority("com.pririrex.libs.commons")
        .appendPath(CLASSNAME) // including this class as an "id"
        .build();

    /**
     * Creates new {@link IntentBuilder} with the app-widget configure action, data and app-widget
     * ID set.
     *
     * @param from                          the context to create the Intent builder from.
     * @param baseActivityAppWidgetProvider the activity class.
     * @param appWidgetId                   the ID of the <em>App Widget</em>.
     * @return new {@link IntentBuilder} instance.
     */
    @NonNull
    public static IntentBuilder newAppWidgetSettings(@NonNull Context from,
        @NonNull Class<? extends BaseActivityAppWidgetSettings> baseActivityAppWidgetProvider,
        int appWidgetId) {
      final IntentBuilder b = new IntentBuilder(from, baseActivityAppWidgetProvider)
          .setAppWidgetId(appWidgetId);
      // The data URI holds the widget ID as a query parameter, so intents for different widgets
      // are not equal under Intent.filterEquals. PendingIntents built from them therefore stay
      // separate.
      b.getIntent().setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setData(DUMMY_URI.buildUpon()
              .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
              .appendQueryParameter(EXTRA_APP_WIDGET_ID, Integer.toString(appWidgetId))
              .build());
      return b;
    }

    /**
     * @param context                   {@link Context}.
     * @param activityAppWidgetSettings activity class. Cannot be {@code null}.
     */
    public IntentBuilder(@NonNull Context context,
        @NonNull Class<? extends BaseActivityAppWidgetSettings> activityAppWidgetSettings) {
      super(context, activityAppWidgetSettings);
    }

    /**
     * Sets ID of the <em>App Widget</em>.
     *
     * @param appWidgetId the ID of the <em>App Widget</em>.
     * @return this builder.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T setAppWidgetId(int appWidgetId) {
      getIntent().putExtra(BaseActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID, appWidgetId);
      // The unchecked cast lets chained calls keep a subclass builder type; the caller must choose
      // a T that this builder really is.
      return (T) this;
    }

    /**
     * Indicates that user is modifying an existing <em>App Widget</em>, instead of creating a new
     * one.
     *
     * @param updateExistingAppWidget {@code true} or {@code false} (default).
     * @return this builder.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T setUpdateExistingAppWidget(
        boolean updateExistingAppWidget) {
      getIntent().putExtra(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET,
          updateExistingAppWidget);
      return (T) this;
    }
  }
}
