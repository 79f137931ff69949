package com.pririrex.libs.app_widgets.digital_clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pririrex.libs.app_widgets.digital_clock.fragments.FragmentActivityAppWidgetSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * The digital clock widgets' settings screen: hosts {@link FragmentActivityAppWidgetSettings} for
 * one widget, which does OK, Cancel and the result.
 */
public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    /**
     * @return an intent to this screen for the widget, unique per widget
     */
    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        // The widget id is set on the intent, which keeps the intent distinct per widget.
        return IntentBuilder.newAppWidgetSettings(context, ActivityAppWidgetSettings.class, appWidgetId).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle fragmentArgs = new Bundle();
        // Gives the fragment the widget it edits.
        fragmentArgs.putInt(FragmentActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        // Assigned before super.onCreate so the fragment is in place when the base class's
        // onCreate runs.
        assignIntentBuilder().setFragment(FragmentActivityAppWidgetSettings.class, fragmentArgs);
        super.onCreate(savedInstanceState);
    }
}
