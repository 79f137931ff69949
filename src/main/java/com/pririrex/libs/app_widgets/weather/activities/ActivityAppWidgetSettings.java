/*
 * Runs the configuration screen for a weather widget: a two-tab pager holds a main settings page
 * and an effects page, with OK and Cancel buttons below. On OK, the main page must first approve
 * the commit. Both pages then write their pending settings for the widget id, the activity returns
 * RESULT_OK with that id and finishes, and the widget is redrawn. If the commit changed the
 * measurement system or wind speed, every widget of the weather provider classes is redrawn,
 * starting with this one. A permissions handler supplies fine location as the permission to ask
 * for.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetExtraSettingsFragment;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.weather.receivers.BaseWeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.List;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.nw__weather_app_widget__button__ok) {
                final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                // With no fragments attached there is nothing to commit, so OK does nothing and
                // the screen stays open.
                if (!(fragmentList != null && !fragmentList.isEmpty()))
                    return;
                boolean canCommitSettings = false;
                // The first AppWidgetSettingsFragment found decides on its own. If there is none,
                // canCommitSettings stays false and OK is ignored.
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof AppWidgetSettingsFragment) {
                        canCommitSettings = ((AppWidgetSettingsFragment) fragment).canCommitSettings(true);
                        break;
                    }
                }
                if (!canCommitSettings)
                    return;
                final int appWidgetId = getAppWidgetId();
                // The units are read before the commit so they can be compared with the values
                // after it. For example, metric before and imperial after takes the branch that
                // redraws all widgets.
                final LibSettings.AppWidgets.MeasurementSystem measurementSystem = LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this);
                final LibSettings.AppWidgets.WindSpeed windSpeed = LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this);
                // Both pages write under the same widget id, the extra settings first and the main
                // settings second.
                AppWidgetExtraSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
                AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
                int[] widgetsToUpdate = new int[]{appWidgetId};
                // Units changed: update all weather widgets, this one first
                if (!(LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this) == measurementSystem
                        && LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this) == windSpeed)) {
                    final List<Integer> appWidgetIds = AppWidgetUtils
                            .getAppWidgetIds(ActivityAppWidgetSettings.this, BaseWeatherAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
                    // The Integer cast selects remove(Object) rather than remove(int index).
                    // Without it the id would be taken as a list position. Removing the id and
                    // then inserting it at 0 puts this widget first without a duplicate, so ids
                    // [5, 7, 9] with current id 7 become [7, 5, 9].
                    appWidgetIds.remove((Integer) appWidgetId);
                    appWidgetIds.add(0, appWidgetId);
                    widgetsToUpdate = new int[appWidgetIds.size()];
                    for (int i = 0; i < widgetsToUpdate.length; i++)
                        widgetsToUpdate[i] = appWidgetIds.get(i);
                }
                // The widget host reads the id from this result; the Cancel branch returns
                // RESULT_CANCELED with no id.
                setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                finish();
                // finish() only schedules the close, so this update still runs afterwards, using
                // the array chosen above.
                AppWidgetUtils.updateAppWidgets(ActivityAppWidgetSettings.this,
                        BaseWeatherAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES,
                        widgetsToUpdate);
            } else if (id == R.id.nw__weather_app_widget__button__cancel) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    private ViewPager mPager;

    public static final Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                null, context, ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the intent's own URI is stored as its data to make
        // intents for different widget ids compare as different. Intents for ids 3 and 4, for
        // example, stay distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is set on the builder before super.onCreate, where the base class takes
        // over creation.
        assignIntentBuilder()
                .setLayoutId(R.layout.nw__weather_app_widget__activity__app_widget_settings);
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during super.onCreate; the views
        // are then left unwired.
        if (isFinishing())
            return;
        mPager = (ViewPager) findViewById(R.id.nw__weather_app_widget__pager);
        final TabLayout tab = (TabLayout) findViewById(R.id.nw__weather_app_widget__tab);
        mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), getAppWidgetId()));
        tab.setupWithViewPager(mPager);
        for (int id : new int[]{
                R.id.nw__weather_app_widget__button__ok,
                R.id.nw__weather_app_widget__button__cancel,
        }) findViewById(id).setOnClickListener(mButtonsOnClickListener);

        // The handler gives no denial message and keeps the activity open when location is
        // refused; approval triggers nothing extra.
        setPermissionsHandler(new ActivityWithFragments.PermissionsHandler() {
            @Override
            public CharSequence getUserDenialExplainingMessage() {
                return null;
            }

            @Override
            public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
                return false;
            }

            @Override
            public String[] getPermissions() {
                return new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };
            }

            @Override
            public CharSequence getPermissionsDetailsMessage() {
                return getString(R.string.nw__weather_app_widget__msg__app_widget__permissions_details);
            }

            @Override
            public void onPermissionsApproved() {
            }
        });
    }

    @Override
    public boolean onSearchRequested() {
        // The page is looked up by the container id from the fad7 library, and the call is
        // forwarded only when it is the main settings page. Returning false stops the system
        // search UI from opening.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(bratania.android.fad7.R.id.fad7_f5f48ccd__fragment);
        if (fragment instanceof AppWidgetSettingsFragment)
            ((AppWidgetSettingsFragment) fragment).onSearchRequested();
        return false;
    }

    /**
     * The pager has two pages, main settings then effects. mTitleIds must match mFragmentInfos in
     * order and count, because both are indexed by the same position.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {
        private final List<ActivityWithFragments.FragmentInfo> mFragmentInfos = new ArrayList<>();

        private final int[] mTitleIds = new int[]{
                R.string.nw__weather_app_widget__main,
                R.string.nw__weather_app_widget__effects,
        };

        public FragmentAdapter(FragmentManager fm, int appWidgetId) {
            super(fm);
            Bundle args = new Bundle();
            args.putInt(AppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
            mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetSettingsFragment.class, 0, args));
            args = new Bundle();
            args.putInt(AppWidgetExtraSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
            mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetExtraSettingsFragment.class, 0, args));
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment from its FragmentInfo, and the state adapter keeps
            // that instance's saved state.
            final ActivityWithFragments.FragmentInfo info = mFragmentInfos.get(position);
            final Fragment fragment;
            try {
                fragment = info.newFragment();
            } catch (Throwable t) {
                t.printStackTrace();
                // Any failure to create the fragment is rethrown unchecked, because getItem cannot
                // declare checked exceptions.
                throw new RuntimeException(t);
            }
            // The stored arguments are merged into any arguments the fragment already has instead
            // of replacing them.
            if (info.args != null) {
                final Bundle bundle = fragment.getArguments();
                if (bundle == null) fragment.setArguments(info.args);
                else bundle.putAll(info.args);
            }
            // Before the effects page is built, the widget's stored theme index is put into that
            // page's shared settings bundle. This makes its font lists follow the widget's current
            // theme.
            if (fragment instanceof AppWidgetExtraSettingsFragment)
                AppWidgetExtraSettingsFragment.setThemeIndex(ActivityAppWidgetSettings.this,
                        LibSettings.AppWidgets.getThemeIndex(ActivityAppWidgetSettings.this, getAppWidgetId()));
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentInfos.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTitleIds[position]);
        }
    }
}
