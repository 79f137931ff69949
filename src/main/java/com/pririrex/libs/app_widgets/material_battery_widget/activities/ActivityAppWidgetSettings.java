/*
 * Settings screen for a battery widget. It hosts AppWidgetSettingsFragment for the current widget
 * id, takes its title from the widget's label and applies the widget's theme style. OK commits the
 * fragment's settings, has the widget providers update that widget and finishes with an OK result.
 * Cancel finishes with a cancelled result. IntentBuilder.newAppWidgetUpdater builds a configure
 * intent whose data URI carries the widget id.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.BaseBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings";
    /**
     * Has only an authority and serves as the base of per-widget data URIs. Intents for different
     * widget ids then differ in their data and are not treated as equal by Intent.filterEquals.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority(CLASSNAME)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle fragmentArgs;
        fragmentArgs = new Bundle();
        // The fragment learns which widget it is editing only through this argument.
        fragmentArgs.putInt(BaseAppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        assignIntentBuilder().setLayoutId(R.layout.mbw_31f102d8__activity__app_widget_settings)
                .setFragment(AppWidgetSettingsFragment.class,
                        fragmentArgs);

        super.onCreate(savedInstanceState);

        // If the activity was already finished during the base onCreate, stop before reading
        // widget info or looking up views.
        if (isFinishing())
            return;

        // This is null when the id is not bound to a widget, and the default title is then kept.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(getAppWidgetId());
        if (info != null) {
            // loadLabel exists from API 21 (Lollipop), so older versions fall back to the raw
            // label field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setTitle(info.loadLabel(getPackageManager()));
            else
                setTitle(info.label);
        }
        // info may be null here, and applyStyle with force true overrides attributes the current
        // theme already sets.
        getTheme().applyStyle(AppWidgetTheme.getInstance(this, info).themeStyle, true);

        for (int id : new int[]{
                R.id.mbw_31f102d8__button__cancel,
                R.id.mbw_31f102d8__button__ok,
        }) {
            // Both buttons share one listener, which tells them apart by view id.
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
        }
    }

    //-- PRIVATE FIELDS

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            int appWidgetId = getAppWidgetId();
            if (id == R.id.mbw_31f102d8__button__ok) {
                // Settings are committed before the update so that the redraw reads the new
                // values.
                AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
                AppWidgetUtils.updateAppWidget(ActivityAppWidgetSettings.this, BaseBatteryAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
                finishWithResultOk();
            } else if (id == R.id.mbw_31f102d8__button__cancel) {
                finishWithResultCancelled();
            }
        }

    };

    public static class IntentBuilder extends BaseActivityAppWidgetSettings.IntentBuilder {
        private IntentBuilder(@NonNull Context context) {
            super(context, ActivityAppWidgetSettings.class);
        }

        public static IntentBuilder newAppWidgetUpdater(@NonNull Context context, final int appWidgetId) {
            return new IntentBuilder(context) {
                @NonNull
                @Override
                public Intent build() {
                    // For widget 12 the data is "//" + CLASSNAME +
                    // "/android.appwidget.action.APPWIDGET_CONFIGURE/12", which keeps intents for
                    // different widgets distinct.
                    return super.build()
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .setData(DUMMY_URI.buildUpon().appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).appendPath(Integer.toString(appWidgetId)).build());
                }
            };
        }
    }
}
