/*
 * Settings screen for one digital-clock app widget, whose id arrives in the fragment arguments
 * under EXTRA_APP_WIDGET_ID. Edits are staged in the Bundle from getSettings(), keyed by the KEY_
 * constants, and each change is followed by saveSettings(). LibSettings is written only when OK is
 * pressed. reloadSettings() fills the controls from the staged value or, if none is staged, the
 * stored one, and runs again whenever the theme changes because fonts, formats and backgrounds
 * come from the selected theme. Color and launch-activity choices come back asynchronously through
 * the Messenger returned by getMessenger() and are told apart by task id.
 */
package com.pririrex.libs.app_widgets.digital_clock.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import java.util.Calendar;

/**
 * ColorPickerDialog gets this instance through addMessengerProviders and FragmentActivityPicker
 * through its constructor, and their replies are handled by the Messenger that getMessenger()
 * returns.
 */
public class FragmentActivityAppWidgetSettings extends Fad7 implements MessengerProvider<Fad7> {

    private static final String CLASSNAME = FragmentActivityAppWidgetSettings.class.getName();

    /**
     * Task ids set on the two pickers and read back in mFad7Messenger to tell which picker
     * replied.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_COLOR = 1;

    /**
     * Key in the color dialog's own arguments that holds the id of the view that opened it, so the
     * reply knows whether to set the background or the text color.
     */
    private static final String EXTRA_COLOR_ACTION_ID = CLASSNAME + ".COLOR_ACTION_ID";

    /**
     * Fragment argument key carrying the widget id; getAppWidgetId() reads it with 0 as the
     * default.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Keys of values staged in the getSettings() Bundle until OK copies them to LibSettings. Theme
     * and font indexes are always present after reloadSettings(), while the others may be absent,
     * and their readers then fall back to the stored value.
     */
    private static final String KEY_THEME_INDEX = "theme_index";
    private static final String KEY_FONT_INDEX = "font_index";
    private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
    private static final String KEY_DATE_FONT_INDEX = "date_font_index";
    private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
    private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
    private static final String KEY_SHOW_DATE = "show_date";
    private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
    private static final String KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_APP_SHORTCUT = "app_shortcut";
    private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
    private static final String KEY_BACKGROUND_INDEX = "background_index";

    /* *************** *
     * PRIVATE MEMBERS *
     * *************** */

    private Spinner mSpinnerThemes;
    private Spinner mSpinnerFonts;
    private Spinner mSpinnerTimeFormats;
    private Spinner mSpinnerDateFormats;
    private Spinner mSpinnerAmpmFonts;
    private Spinner mSpinnerDateFonts;
    private Spinner mSpinnerBackgrounds;
    private CompoundButton mSwitchShowDate;
    private CompoundButton mSwitchHighlightDay;
    private CompoundButton mSwitchShowButtonSettings;
    /**
     * Its title shows the chosen launch shortcut, and its menu picks or clears that shortcut.
     */
    private Toolbar mToolbarShortcut;
    private ImageView mImageBgrColor;
    private ImageView mImageTextColor;
    private View mViewGroupBgrColor;
    private View mViewGroupThemes;

    /**
     * The theme list for this widget's kind and the entry at the staged theme index; both are
     * rebuilt by each reloadSettings(), and mTheme also seeds the background color picker.
     */
    private LibSettings.AppWidgets.Theme[] mThemes;
    private LibSettings.AppWidgets.Theme mTheme;

    /* *********** *
     * SETTINGS ID *
     * *********** */

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /* ********* *
     * OVERRIDES *
     * ********* */

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Only looks views up. Values and listeners are set in reloadSettings(), which calls
        // getView() and so has to wait until onViewCreated.
        View rootView = inflater.inflate(R.layout
                .nw__digital_clock_app_widget__fragment__activity_app_widget_settings, container, false);
        //
        mViewGroupThemes = rootView.findViewById(R.id.nw__digital_clock_app_widget__view_group__themes);
        mSpinnerThemes = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__themes);
        mSpinnerFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__fonts);
        mSpinnerTimeFormats = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats);
        mSpinnerDateFormats = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_formats);
        mSpinnerAmpmFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts);
        mSpinnerDateFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_fonts);
        mSpinnerBackgrounds = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__backgrounds);
        mSwitchShowDate = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__date);
        mSwitchHighlightDay = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__highlight_day);
        mToolbarShortcut = (Toolbar) rootView.findViewById(R.id.nw__digital_clock_app_widget__toolbar__shortcut);
        mSwitchShowButtonSettings = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings);
        mImageBgrColor = (ImageView) rootView.findViewById(R.id.nw__digital_clock_app_widget__image__bgr_color);
        mImageTextColor = (ImageView) rootView.findViewById(R.id.nw__digital_clock_app_widget__image__text_color);
        //
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so getView() inside reloadSettings() is non-null.
        reloadSettings();
    }

    /* ******* *
     * METHODS *
     * ******* */

    private void reloadSettings() {
        final int appWidgetId = getAppWidgetId();
        // Theme and font indexes are copied into the staged Bundle when absent, because the lines
        // below read them with getInt directly; the other settings are read with a fallback and
        // stay unstaged until the user changes them.
        final Bundle settings = getSettings();
        //
        if (!settings.containsKey(KEY_THEME_INDEX))
            settings.putInt(KEY_THEME_INDEX, LibSettings.DigitalClockAppWidgets.INSTANCE.getThemeIndex(getContext(), appWidgetId));
        if (!settings.containsKey(KEY_FONT_INDEX))
            settings.putInt(KEY_FONT_INDEX, LibSettings.DigitalClockAppWidgets.INSTANCE.getFontIndex(getContext(), appWidgetId));
        if (!settings.containsKey(KEY_AM_PM_FONT_INDEX))
            settings.putInt(KEY_AM_PM_FONT_INDEX, LibSettings.DigitalClockAppWidgets.INSTANCE.getAmpmFontIndex(getContext(), appWidgetId));
        if (!settings.containsKey(KEY_DATE_FONT_INDEX))
            settings.putInt(KEY_DATE_FONT_INDEX, LibSettings.DigitalClockAppWidgets.INSTANCE.getDateFontIndex(getContext(), appWidgetId));
        //
        mThemes = LibSettings.AppWidgets.getThemes(getContext(), CommonSettings.isAppWidgetAlternate(appWidgetId));
        // CommonSettings.isAppWidgetAlternate picks which theme list is loaded, and the staged
        // theme index has to be within that list.
        mTheme = mThemes[settings.getInt(KEY_THEME_INDEX)];
        // Font indexes staged under another theme fall back to the first font where this theme has
        // fewer, so the spinners and OK get one of its fonts.
        for (String key : new String[]{KEY_FONT_INDEX, KEY_AM_PM_FONT_INDEX, KEY_DATE_FONT_INDEX})
            if (settings.getInt(key) >= mTheme.fonts.length) settings.putInt(key, 0);
        //
        ArrayAdapter adapter = Spinners.newSimpleArrayAdapter(getContext(), mTheme.fonts);
        //
        mSpinnerFonts.setOnItemSelectedListener(null);
        // The three font spinners share one adapter built from the current theme's fonts.
        mSpinnerFonts.setAdapter(adapter);
        mSpinnerFonts.setSelection(settings.getInt(KEY_FONT_INDEX), false);
        // Reattached only after the selection is set, so loading values here does not trigger the
        // listener that stages them. The controls below follow the same detach, set, reattach
        // order.
        mSpinnerFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //
        mSpinnerAmpmFonts.setOnItemSelectedListener(null);
        mSpinnerAmpmFonts.setAdapter(adapter);
        mSpinnerAmpmFonts.setSelection(settings.getInt(KEY_AM_PM_FONT_INDEX), false);
        mSpinnerAmpmFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //
        mSpinnerDateFonts.setOnItemSelectedListener(null);
        mSpinnerDateFonts.setAdapter(adapter);
        mSpinnerDateFonts.setSelection(settings.getInt(KEY_DATE_FONT_INDEX), false);
        mSpinnerDateFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //
        if (mThemes.length > 1) {
            mSpinnerThemes.setOnItemSelectedListener(null);
            CharSequence[] themeTitles = new CharSequence[mThemes.length];
            for (int i = 0; i < mThemes.length; i++) {
                // Spinner titles come from each theme's color scheme.
                themeTitles[i] = mThemes[i].colorScheme.getTitle(getContext());
            }
            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeTitles));
            mSpinnerThemes.setSelection(settings.getInt(KEY_THEME_INDEX), false);
            // The theme listener is reattached from a posted Runnable instead of directly. If it
            // saw the selection made here, it would overwrite the staged colors with the theme
            // defaults and call reloadSettings() again.
            mSpinnerThemes.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }
            });
            //
            mViewGroupThemes.setVisibility(View.VISIBLE);
        } else {
            mViewGroupThemes.setVisibility(View.GONE);
        }
        //
        mSpinnerTimeFormats.setOnItemSelectedListener(null);
        // Time previews use a fixed time, today at 23:59:00.000, rather than now, so the sample
        // text stays the same between reloads and shows an hour past noon.
        Calendar cal = Calendar.getInstance();
        for (int i : new int[]{Calendar.MILLISECOND, Calendar.SECOND})
            cal.set(i, 0);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        CharSequence[] timeFormats = new CharSequence[mTheme.timeFormats.length];
        for (int i = 0; i < timeFormats.length; i++) {
            timeFormats[i] = mTheme.timeFormats[i].format(cal.getTimeInMillis());
        }
        mSpinnerTimeFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), timeFormats));
        // Time and date format indexes are read without the widget id, so they are shared by all
        // widgets; the OK handler refreshes every widget when either one changes.
        mSpinnerTimeFormats.setSelection(settings.containsKey(KEY_TIME_FORMAT_INDEX) ? settings.getInt(KEY_TIME_FORMAT_INDEX) : LibSettings.DigitalClockAppWidgets.INSTANCE.getTimeFormatIndex(getContext()), false);
        mSpinnerTimeFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //
        mSwitchShowDate.setOnCheckedChangeListener(null);
        mSwitchShowDate.setChecked(settings.containsKey(KEY_SHOW_DATE) ? settings.getBoolean(KEY_SHOW_DATE) : LibSettings.DigitalClockAppWidgets.INSTANCE.isDateShown(getContext(), appWidgetId));
        mSwitchShowDate.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        //
        mSwitchHighlightDay.setOnCheckedChangeListener(null);
        mSwitchHighlightDay.setChecked(settings.containsKey(KEY_HIGHLIGHT_DAY) ? settings.getBoolean(KEY_HIGHLIGHT_DAY) : LibSettings.DigitalClockAppWidgets.INSTANCE.isHighlightDay(getContext(), appWidgetId));
        mSwitchHighlightDay.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        //
        mSpinnerDateFormats.setOnItemSelectedListener(null);
        // Date previews use the current time, unlike the fixed time used for the time formats.
        final long now = System.currentTimeMillis();
        CharSequence[] dateFormats = new CharSequence[mTheme.dateFormats.length];
        for (int i = 0; i < dateFormats.length; i++) {
            dateFormats[i] = mTheme.dateFormats[i].format(now);
        }
        mSpinnerDateFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), dateFormats));
        mSpinnerDateFormats.setSelection(settings.containsKey(KEY_DATE_FORMAT_INDEX) ? settings.getInt(KEY_DATE_FORMAT_INDEX) : LibSettings.DigitalClockAppWidgets.INSTANCE.getDateFormatIndex(getContext()), false);
        mSpinnerDateFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //
        // reloadSettings() runs again on theme change, so drop the previously inflated items first
        mToolbarShortcut.getMenu().clear();
        mToolbarShortcut.inflateMenu(R.menu.nw__digital_clock_app_widget__fragment_activity_app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);
        // Has to follow inflateMenu, since it looks up the date/time item in the freshly inflated
        // menu.
        updateAppShortcutDisplayName();
        //
        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        mSwitchShowButtonSettings.setChecked(settings.containsKey(KEY_SHOW_BUTTON_SETTINGS) ? settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS) : LibSettings.DigitalClockAppWidgets.INSTANCE.isButtonSettingsShown(getContext(), appWidgetId));
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        //
        mImageBgrColor.setVisibility(mTheme.backgroundDrawableResIds != null ? View.GONE : View.VISIBLE);
        // Themes with backgroundDrawableResIds choose from a list of drawables, and the others use
        // a free background color, so only one of the spinner and the color swatch is visible.
        mSpinnerBackgrounds.setVisibility(mTheme.backgroundDrawableResIds != null ? View.VISIBLE : View.GONE);
        //
        if (mTheme.backgroundDrawableResIds != null) {
            mSpinnerBackgrounds.setOnItemSelectedListener(null);
            CharSequence[] backgrounds = new CharSequence[mTheme.backgroundDisplayNameResIds.length];
            for (int i = 0; i < mTheme.backgroundDisplayNameResIds.length; i++) {
                backgrounds[i] = getString(mTheme.backgroundDisplayNameResIds[i]);
            }
            mSpinnerBackgrounds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), backgrounds));
            // Clamps a stored background index that is out of range for this theme back to 0, and
            // one staged under another theme as well.
            int selectedBgrIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getBackgroundIndex(getContext(), appWidgetId);
            if (selectedBgrIndex < 0 || selectedBgrIndex >= mTheme.backgroundDrawableResIds.length)
                selectedBgrIndex = 0;
            if (settings.getInt(KEY_BACKGROUND_INDEX) >= mTheme.backgroundDrawableResIds.length)
                settings.putInt(KEY_BACKGROUND_INDEX, 0);
            // A staged index takes precedence over the stored one. For example, with 3 backgrounds
            // a stored 5 becomes 0, while a staged 1 is selected as is.
            mSpinnerBackgrounds.setSelection(settings.containsKey(KEY_BACKGROUND_INDEX) ? settings.getInt(KEY_BACKGROUND_INDEX) : selectedBgrIndex, false);
            mSpinnerBackgrounds.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        } else {
            // With drawable-free themes, the swatch shows the staged background color, or else the
            // stored one read with the theme's backgroundColor passed along.
            int bgColor = settings.containsKey(KEY_BACKGROUND_COLOR) ? settings.getInt(KEY_BACKGROUND_COLOR) : LibSettings.DigitalClockAppWidgets.INSTANCE.getBackgroundColor(getContext(), appWidgetId, mTheme.backgroundColor);
            mImageBgrColor.setImageDrawable(new ColorDrawable(bgColor));
        }
        int textColor = settings.containsKey(KEY_TEXT_COLOR) ? settings.getInt(KEY_TEXT_COLOR) : LibSettings.DigitalClockAppWidgets.INSTANCE.getTextColor(getContext(), appWidgetId);
        // A text color of 0 is displayed as the theme's colorScheme.color; the staged or stored
        // value itself is not changed.
        if (textColor == 0) textColor = mTheme.colorScheme.color;
        mImageTextColor.setImageDrawable(new ColorDrawable(textColor));
        //
        for (View v : new View[]{
                mImageBgrColor,
                mImageTextColor
        })
            v.setOnClickListener(mButtonsOnClickListener);
        // The labels open the same color picker as their swatches. Listeners are reassigned on
        // every reload, so a theme change also toggles the background label.
        for (int viewId : new int[]{
                R.id.nw__digital_clock_app_widget__text__text_color,
                R.id.nw__digital_clock_app_widget__text__bgr,
                R.id.nw__digital_clock_app_widget__button__cancel,
                R.id.nw__digital_clock_app_widget__button__ok
        }) {
            // These views are not held in fields, so they are looked up on the root view each
            // time.
            final View v = getView().findViewById(viewId);
            if (viewId == R.id.nw__digital_clock_app_widget__text__bgr)
                v.setOnClickListener(mTheme.backgroundDrawableResIds != null ? null : mButtonsOnClickListener);
            else v.setOnClickListener(mButtonsOnClickListener);
        }
        // Protected Apps
        boolean shouldDisplayProtectedAppsButton = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());
        // The button's click listener is set only when BatterySavingUtils reports the
        // protected-apps setting; otherwise the text and card are hidden.
        if (shouldDisplayProtectedAppsButton)
            getView().findViewById(R.id.nw__digital_clock_app_widget__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        getView().findViewById(R.id.nw__digital_clock_app_widget__text__protected_apps).setVisibility(shouldDisplayProtectedAppsButton ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.nw__digital_clock_app_widget__card__protected_apps).setVisibility(shouldDisplayProtectedAppsButton ? View.VISIBLE : View.GONE);
    }

    private int getAppWidgetId() {
        // Returns 0 when the argument is missing.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, 0);
    }

    /**
     * Refreshes the toolbar title and the visibility of the date/time item from the staged
     * shortcut or, when none is staged, the stored one.
     */
    private void updateAppShortcutDisplayName() {
        MenuItem menuItem = mToolbarShortcut.getMenu()
                .findItem(R.id.nw__digital_clock_app_widget__action__date_time);
        final Bundle settings = getSettings();
        ComponentName appShortcut;
        // A staged shortcut wins even when it is null. The date/time action stores null under
        // KEY_APP_SHORTCUT, so containsKey is true and the stored shortcut is ignored.
        if (settings.containsKey(KEY_APP_SHORTCUT)) {
            appShortcut = settings.getParcelable(KEY_APP_SHORTCUT);
        } else appShortcut = LibSettings.DigitalClockAppWidgets.INSTANCE
                .getAppShortcut(getContext(), getAppWidgetId());
        // With no shortcut, the title names the date and time settings, and the date/time item,
        // which clears the shortcut, is hidden.
        if (appShortcut == null) {
            mToolbarShortcut.setTitle(R.string.nw__digital_clock_app_widget__text__date_time_settings);
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
            CharSequence title;
            // The title is the activity's label. If the component cannot be found, an
            // app-not-found HTML string is shown instead.
            try {
                title = getContext().getPackageManager()
                        .getActivityInfo(appShortcut, 0)
                        .loadLabel(getContext().getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                title = Html.fromHtml(getString(R.string.nw__digital_clock_app_widget__html__app_not_found));
            }
            mToolbarShortcut.setTitle(title);
        }
    }

    /* ******** *
     * MESSAGES *
     * ******** */

    private final Messenger mFad7Messenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the dialog that sent the message, and its task id says whether it
            // was the activity picker or the color dialog.
            final Fad7 task = (Fad7) msg.obj;
            final int taskId = task.getTaskId();
            final Bundle settings = getSettings();
            switch (taskId) {

                case TASK_ID_PICK_ACTIVITY: {
                    // The activity picker reports a successful pick with its MSG_OK.
                    if (msg.what == FragmentActivityPicker.MSG_OK) {
                        // The picked component is read from the picker's own arguments and staged,
                        // and the toolbar title is refreshed at once.
                        getSettings().putParcelable(KEY_APP_SHORTCUT, task.getArguments()
                                .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                        updateAppShortcutDisplayName();
                    }
                    break;
                }

                case TASK_ID_PICK_COLOR: {
                    // The color dialog reports a confirmed color with Fad7.MSG_OK. Other codes,
                    // such as cancel, leave the staged colors unchanged.
                    if (msg.what == Fad7.MSG_OK) {
                        final int selectedColor = task.getIntValue(ColorPickerDialog.ID_COLOR);
                        // The view id stored by the click listener decides the target: either
                        // background view sets KEY_BACKGROUND_COLOR, and either text color view
                        // sets KEY_TEXT_COLOR.
                        final int distColorActionId = task.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                        if (distColorActionId == R.id.nw__digital_clock_app_widget__image__bgr_color
                                || distColorActionId == R.id.nw__digital_clock_app_widget__text__bgr) {
                            settings.putInt(KEY_BACKGROUND_COLOR, selectedColor);
                            mImageBgrColor.setImageDrawable(new ColorDrawable(selectedColor));
                        } else if (distColorActionId == R.id.nw__digital_clock_app_widget__image__text_color
                                || distColorActionId == R.id.nw__digital_clock_app_widget__text__text_color) {
                            settings.putInt(KEY_TEXT_COLOR, selectedColor);
                            mImageTextColor.setImageDrawable(new ColorDrawable(selectedColor));
                        }
                    }
                    break;
                }
            }
            // Runs for every message, including replies that staged nothing.
            saveSettings(settings);
        }

    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // The same Messenger serves every dialog; replies are told apart only by task id.
        return mFad7Messenger;
    }

    /* ********* *
     * LISTENERS *
     * ********* */

    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                                   final int position, final long id) {
            Log.d(CLASSNAME, "mSpinnersOnItemSelectedListener.onItemSelected() >> " + parent);
            final Bundle settings = getSettings();
            final int parentId = parent.getId();
            // A theme change also sets the staged background and text colors to the new theme's
            // backgroundColor and colorScheme.color, replacing custom colors, and then rebuilds
            // the controls for the new theme.
            if (parentId == R.id.nw__digital_clock_app_widget__spinner__themes) {
                settings.putInt(KEY_THEME_INDEX, position);
                LibSettings.AppWidgets.Theme theme = mThemes[position];
                settings.putInt(KEY_BACKGROUND_COLOR, theme.backgroundColor);
                settings.putInt(KEY_TEXT_COLOR, theme.colorScheme.color);
                //
                reloadSettings();
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__fonts) {
                // Font, format and background spinners only stage the selected position; it is
                // checked against the theme again only by the clamps in reloadSettings().
                settings.putInt(KEY_FONT_INDEX, position);
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts) {
                settings.putInt(KEY_AM_PM_FONT_INDEX, position);
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__date_fonts) {
                settings.putInt(KEY_DATE_FONT_INDEX, position);
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__date_formats) {
                settings.putInt(KEY_DATE_FORMAT_INDEX, position);
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__time_formats) {
                settings.putInt(KEY_TIME_FORMAT_INDEX, position);
            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__backgrounds) {
                settings.putInt(KEY_BACKGROUND_INDEX, position);
            }
            saveSettings(settings);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * Stages the show-date, highlight-day and settings-button switches; like every staged value,
     * they reach LibSettings only on OK.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    final Bundle settings = getSettings();
                    final int buttonId = buttonView.getId();
                    if (buttonId == R.id.nw__digital_clock_app_widget__switch__date) {
                        settings.putBoolean(KEY_SHOW_DATE, isChecked);
                    } else if (buttonId == R.id.nw__digital_clock_app_widget__switch__highlight_day) {
                        settings.putBoolean(KEY_HIGHLIGHT_DAY, isChecked);
                    } else if (buttonId == R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings) {
                        settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
                    }
                    saveSettings(settings);
                }
            };

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Bundle settings = getSettings();
            final int appWidgetId = getAppWidgetId();
            final int viewId = v.getId();
            //
            if (viewId == R.id.nw__digital_clock_app_widget__image__bgr_color
                    || viewId == R.id.nw__digital_clock_app_widget__image__text_color
                    || viewId == R.id.nw__digital_clock_app_widget__text__text_color
                    || viewId == R.id.nw__digital_clock_app_widget__text__bgr) {
                // The swatch and the label of a color open the same picker, seeded with the staged
                // color or else the stored one. The view id goes into the dialog's arguments after
                // show(), and mFad7Messenger reads it back to choose the target key.
                int color;
                if (viewId == R.id.nw__digital_clock_app_widget__image__bgr_color || viewId == R.id.nw__digital_clock_app_widget__text__bgr) {
                    color = settings.containsKey(KEY_BACKGROUND_COLOR) ? settings.getInt(KEY_BACKGROUND_COLOR) : LibSettings.DigitalClockAppWidgets.INSTANCE.getBackgroundColor(getContext(), appWidgetId, mTheme.backgroundColor);
                } else {
                    color = settings.containsKey(KEY_TEXT_COLOR) ? settings.getInt(KEY_TEXT_COLOR) : LibSettings.DigitalClockAppWidgets.INSTANCE.getTextColor(getContext(), appWidgetId);
                }
                //
                new ColorPickerDialog()
                        .setInitialColor(color)
                        .setTaskId(TASK_ID_PICK_COLOR)
                        .addMessengerProviders(FragmentActivityAppWidgetSettings.this)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager())
                        .getArguments()
                        .putInt(EXTRA_COLOR_ACTION_ID, viewId);
            } else if (viewId == R.id.nw__digital_clock_app_widget__button__cancel) {
                // Cancel finishes without writing any staged value to LibSettings.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else if (viewId == R.id.nw__digital_clock_app_widget__button__ok) {
                // Only staged keys are written, so settings the user never touched keep their
                // stored values. Theme and font indexes are always staged by reloadSettings(), so
                // they are always written.
                if (settings.containsKey(KEY_THEME_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setThemeIndex(getContext(), appWidgetId, settings.getInt(KEY_THEME_INDEX));
                if (settings.containsKey(KEY_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setFontIndex(getContext(), appWidgetId, settings.getInt(KEY_FONT_INDEX));
                if (settings.containsKey(KEY_AM_PM_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setAmpmFontIndex(getContext(), appWidgetId, settings.getInt(KEY_AM_PM_FONT_INDEX));
                if (settings.containsKey(KEY_DATE_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setDateFontIndex(getContext(), appWidgetId, settings.getInt(KEY_DATE_FONT_INDEX));
                //
                int oldTimeFormatIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getTimeFormatIndex(getContext());
                if (settings.containsKey(KEY_TIME_FORMAT_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setTimeFormatIndex(getContext(), settings.getInt(KEY_TIME_FORMAT_INDEX));
                int oldDateFormatIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getDateFormatIndex(getContext());
                if (settings.containsKey(KEY_SHOW_DATE))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setDateShown(getContext(), appWidgetId, settings.getBoolean(KEY_SHOW_DATE));
                if (settings.containsKey(KEY_HIGHLIGHT_DAY))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setHighlightDay(getContext(), appWidgetId, settings.getBoolean(KEY_HIGHLIGHT_DAY));
                if (settings.containsKey(KEY_DATE_FORMAT_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setDateFormatIndex(getContext(), settings.getInt(KEY_DATE_FORMAT_INDEX));
                if (settings.containsKey(KEY_APP_SHORTCUT))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setAppShortcut(getContext(), appWidgetId, settings.getParcelable(KEY_APP_SHORTCUT));
                if (settings.containsKey(KEY_SHOW_BUTTON_SETTINGS))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setButtonSettingsShown(getContext(), appWidgetId, settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS));
                if (settings.containsKey(KEY_BACKGROUND_COLOR))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setBackgroundColor(getContext(), appWidgetId, settings.getInt(KEY_BACKGROUND_COLOR));
                if (settings.containsKey(KEY_TEXT_COLOR))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setTextColor(getContext(), appWidgetId, settings.getInt(KEY_TEXT_COLOR));
                if (settings.containsKey(KEY_BACKGROUND_INDEX))
                    LibSettings.DigitalClockAppWidgets.INSTANCE.setBackgroundIndex(getContext(), appWidgetId, settings.getInt(KEY_BACKGROUND_INDEX));
                int[] appWidgetIds;
                // If neither shared format changed, only this widget is refreshed; otherwise every
                // widget of the listed provider classes is refreshed, since they all use those
                // formats. getInt returns 0 for an absent key, so a stored date format 2 with none
                // staged counts as changed.
                if (oldDateFormatIndex == settings.getInt(KEY_DATE_FORMAT_INDEX)
                        && oldTimeFormatIndex == settings.getInt(KEY_TIME_FORMAT_INDEX))
                    appWidgetIds = new int[]{appWidgetId};
                else
                    appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(getContext(), DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
                AppWidgetUtils.updateAppWidgets(getContext(), DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetIds);
                // The OK result carries the widget id under AppWidgetManager.EXTRA_APPWIDGET_ID.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                getActivity().finish();
            }
        }

    };

    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Opens FragmentActivityPicker, whose result arrives in mFad7Messenger under
                    // TASK_ID_PICK_ACTIVITY.
                    if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__pick_activity) {
                        new FragmentActivityPicker(FragmentActivityAppWidgetSettings.this,
                                TASK_ID_PICK_ACTIVITY)
                                .show(getFragmentManager());
                        return true;
                    }

                    if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__date_time) {
                        // Stages a null shortcut, which updateAppShortcutDisplayName() shows as
                        // the date and time settings title while hiding this item.
                        getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                        updateAppShortcutDisplayName();
                        return true;
                    }

                    // Other menu items are reported as not handled.
                    return false;
                }

            };

}
