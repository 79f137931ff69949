/*
 * Runs the effects settings page: normal and temperature fonts, text shadow, background on or off,
 * and background transparency. Each control writes to a pending settings Bundle kept under
 * CLASSNAME through the base class's getSettings and saveSettings. commitSettings later copies
 * only the keys that are present into LibSettings for one widget id, and stored values without a
 * key stay unchanged. A control shows the pending value when its key exists and otherwise the
 * stored widget value. setThemeIndex writes a theme index into the same bundle and sends a local
 * broadcast so that a live instance rebuilds its font spinners for that theme.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;

@SuppressLint("ValidFragment")
public class AppWidgetExtraSettingsFragment extends Fad7 {

    private static final String CLASSNAME = AppWidgetExtraSettingsFragment.class.getName();

    private static final String ACTION_RELOAD_THEME = CLASSNAME + ".RELOAD_THEME";
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    private static final String SETTING_KEY__THEME_INDEX = "theme_index";
    private static final String SETTING_KEY__NORMAL_FONT_INDEX = "normal_font_index";
    private static final String SETTING_KEY__TEMPERATURE_FONT_INDEX = "temperature_font_index";
    private static final String SETTING_KEY__TEXT_SHADOW = "text_shadow";
    private static final String SETTING_KEY__BACKGROUND = "background";
    private static final String SETTING_KEY__BACKGROUND_TRANSPARENCY = "background_transparency";

    private static final float
            SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE = .5f;
    /**
     * The seek bar has 25 steps covering transparency 0 to 0.5, so each step is 0.02, shown as 2%.
     */
    private static final int SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE = 25;

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so it only receives
     * while this instance exists.
     */
    private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A theme change can change the available font lists, so the spinners are rebuilt;
            // without a view, onViewCreated rebuilds them when the view comes back.
            if (ACTION_RELOAD_THEME.equals(intent.getAction()) && getView() != null)
                reloadFonts();
        }
    };

    private Spinner mSpinnerNormalFonts, mSpinnerTemperatureFonts;
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position itself becomes the pending font index. It is stored as
                    // a boxed Integer, which commitSettings reads back with getInt.
                    final Bundle settings = getSettings();
                    final int parentId = parent.getId();
                    if (parentId == R.id.nw__weather_app_widget__spinner__temperature_fonts)
                        settings.putSerializable(SETTING_KEY__TEMPERATURE_FONT_INDEX, position);
                    else if (parentId == R.id.nw__weather_app_widget__spinner__normal_fonts)
                        settings.putSerializable(SETTING_KEY__NORMAL_FONT_INDEX, position);
                    saveSettings(settings);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    private CompoundButton mSwitchTextShadow, mSwitchBgr;
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switches write booleans into the same pending bundle; the ids decide
                    // which key is set.
                    final Bundle settings = getSettings();
                    final int buttonId = buttonView.getId();
                    if (buttonId == R.id.nw__weather_app_widget__switch__bgr)
                        settings.putBoolean(SETTING_KEY__BACKGROUND, isChecked);
                    else if (buttonId == R.id.nw__weather_app_widget__switch__text_shadow)
                        settings.putBoolean(SETTING_KEY__TEXT_SHADOW, isChecked);
                    saveSettings(settings);
                }
            };

    private SeekBar mSeekBarBgrTransparency;
    private TextView mTextBgrTransparency;
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    final Bundle settings = getSettings();
                    float transparency;
                    if (seekBar.getId() == R.id.nw__weather_app_widget__seek_bar__bgr_transparency) {
                        // The progress is scaled to a fraction. For example, progress 10 gives 10
                        // / 25 × 0.5 = 0.2, shown as "20%".
                        transparency = 1f * progress
                                / SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE
                                * SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE;
                        // Only moves made by the user are stored. The setProgress call in
                        // onViewCreated updates the label but leaves the pending value unchanged.
                        if (fromUser) settings.putFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY,
                                transparency);
                        // The "%.0f" format rounds to a whole percent, so 0.02 steps always show
                        // even numbers from 0% to 50%.
                        mTextBgrTransparency.setText(String.format("%.0f%%", 100 * transparency));
                    }
                    saveSettings(settings);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * Only the font, shadow, background and transparency keys are written to the widget's stored
     * settings. The theme index that setThemeIndex places in the bundle is not written here.
     */
    public static void commitSettings(Activity activity, int appWidgetId) {
        final Bundle settings = getSettings(activity, CLASSNAME);
        if (settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX))
            LibSettings.AppWidgets.setTemperatureFontIndex(activity, appWidgetId,
                    settings.getInt(SETTING_KEY__TEMPERATURE_FONT_INDEX));
        if (settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX))
            LibSettings.AppWidgets.setNormalFontIndex(activity, appWidgetId,
                    settings.getInt(SETTING_KEY__NORMAL_FONT_INDEX));
        if (settings.containsKey(SETTING_KEY__TEXT_SHADOW))
            LibSettings.AppWidgets.setShowTextShadow(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__TEXT_SHADOW));
        if (settings.containsKey(SETTING_KEY__BACKGROUND))
            LibSettings.AppWidgets.setShowBackground(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__BACKGROUND));
        if (settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY))
            LibSettings.AppWidgets.setBackgroundTransparency(activity, appWidgetId,
                    settings.getFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY));
    }

    /**
     * If no pending bundle exists yet, one is created and registered under CLASSNAME before the
     * index is added. This way the receiver and later getSettings calls see the same bundle.
     */
    public static void setThemeIndex(Activity activity, int themeIndex) {
        Bundle settings = getSettings(activity, CLASSNAME);
        if (settings == null) {
            settings = new Bundle();
            setSettings(activity, settings, CLASSNAME);
        }
        settings.putInt(SETTING_KEY__THEME_INDEX, themeIndex);
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app process
        // get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_RELOAD_THEME));
    }

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here, not with the view, so it survives view recreation.
        // onReceive checks getView() before touching the spinners.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mInternalReceiver, new IntentFilter(ACTION_RELOAD_THEME));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(
                R.layout.nw__weather_app_widget__fragment__app_widget_extra_settings,
                container, false);
        mSpinnerNormalFonts = (Spinner) ret.findViewById(R.id.nw__weather_app_widget__spinner__normal_fonts);
        mSpinnerTemperatureFonts = (Spinner) ret.findViewById(R.id.nw__weather_app_widget__spinner__temperature_fonts);
        mSwitchTextShadow = (CompoundButton) ret.findViewById(R.id.nw__weather_app_widget__switch__text_shadow);
        mSwitchBgr = (CompoundButton) ret.findViewById(R.id.nw__weather_app_widget__switch__bgr);
        mSeekBarBgrTransparency = (SeekBar) ret.findViewById(R.id.nw__weather_app_widget__seek_bar__bgr_transparency);
        mTextBgrTransparency = (TextView) ret.findViewById(R.id.nw__weather_app_widget__text__bgr_transparency);
        return ret;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int appWidgetId = getAppWidgetId();
        final Bundle settings = getSettings();

        // Fonts load first because they depend on the theme and on getView(), which is available
        // from this point.
        reloadFonts();

        mSwitchTextShadow.setChecked(settings.containsKey(SETTING_KEY__TEXT_SHADOW)
                ? settings.getBoolean(SETTING_KEY__TEXT_SHADOW)
                : LibSettings.AppWidgets.isShowingTextShadow(getContext(), appWidgetId, false));
        // Each listener is attached after setChecked, so setting the initial state does not write
        // anything back to the bundle.
        mSwitchTextShadow.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        mSwitchBgr.setChecked(settings.containsKey(SETTING_KEY__BACKGROUND)
                ? settings.getBoolean(SETTING_KEY__BACKGROUND)
                : LibSettings.AppWidgets.isShowingBackground(getContext(), appWidgetId));
        mSwitchBgr.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // The listener is attached before setProgress so the percentage label fills in. Because
        // fromUser is false, nothing is stored.
        mSeekBarBgrTransparency.setOnSeekBarChangeListener(mSeekBarsOnChangeListener);
        mSeekBarBgrTransparency.setMax(SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE);
        // This reverses the scaling in onProgressChanged and truncates. A stored value of 0.3
        // gives 25 × 0.3 / 0.5 = 15, and 0.31 gives 15.5, which becomes 15.
        mSeekBarBgrTransparency.setProgress((int) (1f * SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE
                * (settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY)
                ? settings.getFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY)
                : LibSettings.AppWidgets.getBackgroundTransparency(getContext(), appWidgetId))
                / SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInternalReceiver);
        super.onDestroy();
    }

    /**
     * The theme is the one at the pending index if present, otherwise the widget's stored theme.
     * Each font group is shown only when its theme offers more than one font. This method needs a
     * live view, because it calls getView() directly.
     */
    private void reloadFonts() {
        final Bundle settings = getSettings();
        final int appWidgetId = getAppWidgetId();

        final AppWidgetTheme theme;
        if (settings.containsKey(SETTING_KEY__THEME_INDEX)) {
            // The theme list depends on whether CommonSettings marks this widget id as alternate,
            // so the same index can refer to different themes.
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext(),
                    CommonSettings.isAppWidgetAlternate(appWidgetId));
            final int themeIndex = settings.getInt(SETTING_KEY__THEME_INDEX);
            // Out-of-range index falls back to the first theme
            theme = themes[themeIndex < 0 || themeIndex >= themes.length ? 0 : themeIndex];
        } else theme = LibSettings.AppWidgets.getTheme(getContext(), getAppWidgetId());
        final AppWidgetTheme.ThemeData themeData = theme.parseThemeData(getContext());

        // With zero or one font there is nothing to choose, so the group is hidden and any pending
        // index is left as it is.
        if (themeData.fonts.size() > 1) {
            int normalFontIndex = settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX)
                    ? settings.getInt(SETTING_KEY__NORMAL_FONT_INDEX)
                    : LibSettings.AppWidgets.getNormalFontIndex(getContext(), appWidgetId, themeData.defaultFontIndex);
            mSpinnerNormalFonts.setAdapter(Spinners.newSimpleArrayAdapter(getContext(),
                    themeData.fonts, AppWidgetTheme.Font.class));
            // An index beyond this theme's fonts, kept from another theme, falls back to the
            // first font, as the widget does.
            mSpinnerNormalFonts.setSelection(normalFontIndex < themeData.fonts.size() ? normalFontIndex : 0);
            mSpinnerNormalFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
            getView().findViewById(R.id.nw__weather_app_widget__view_group__normal_fonts).setVisibility(View.VISIBLE);
        } else getView().findViewById(R.id.nw__weather_app_widget__view_group__normal_fonts).setVisibility(View.GONE);

        if (themeData.temperatureFonts.size() > 1) {
            // Temperature fonts follow the same rules as normal fonts: pending index first, then
            // the stored index with the theme's default, and 0 when the index is out of range.
            int temperatureFontIndex = settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX)
                    ? settings.getInt(SETTING_KEY__TEMPERATURE_FONT_INDEX)
                    : LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), appWidgetId, themeData.defaultTemperatureFontIndex);
            mSpinnerTemperatureFonts.setAdapter(Spinners.newSimpleArrayAdapter(getContext(),
                    themeData.temperatureFonts, AppWidgetTheme.Font.class));
            mSpinnerTemperatureFonts.setSelection(temperatureFontIndex < themeData.temperatureFonts.size() ? temperatureFontIndex : 0);
            mSpinnerTemperatureFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
            getView().findViewById(R.id.nw__weather_app_widget__view_group__temperature_fonts).setVisibility(View.VISIBLE);
        } else getView().findViewById(R.id.nw__weather_app_widget__view_group__temperature_fonts).setVisibility(View.GONE);
    }

    /**
     * If the argument is missing, INVALID_APPWIDGET_ID is returned and the LibSettings lookups use
     * that id.
     */
    private int getAppWidgetId() {
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
