/*
 * Runs the settings screen for one weather app widget. Each option is read from a draft settings
 * Bundle, or from the LibSettings.AppWidgets value for the widget ID when the draft lacks the key.
 * The option is shown in a spinner, switch, city toolbar or color swatch, and every change is
 * written back to the draft with saveSettings. The static commitSettings later copies the keys
 * present in that draft into LibSettings, and canCommitSettings tells the host whether a city has
 * been chosen. The city comes either from search suggestions or from AutoCityFinder, which waits
 * for a location fix and looks up the nearest city. Views are bound in onCreateView and filled in
 * onViewCreated; content observers are registered in onActivityCreated, and onDestroy unregisters
 * them and cancels the finder.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesSearchSuggestionProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.ToastsService;

import java.util.regex.Pattern;

/**
 * Extends Fad7 and acts as a MessengerProvider so that the ColorPickerDialog it opens can send its
 * result back through getMessenger to fad7Messenger.
 */
@SuppressLint("ValidFragment")
public class AppWidgetSettingsFragment
        extends Fad7
        implements MessengerProvider<Fad7> {
    /**
     * Serves both as the prefix of the argument key and as the settings ID; commitSettings reads
     * the stored bundle under this same value.
     */
    private static final String CLASSNAME = AppWidgetSettingsFragment.class.getName();

    /**
     * {@code int}: app widget ID. If this is not set, {@link
     * android.appwidget.AppWidgetManager#INVALID_APPWIDGET_ID} is used.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /*
     * Settings keys.
     */
    private static final String SETTING_KEY__THEME_INDEX = "theme_index";
    /**
     * Draft keys. A missing key means "not changed here": the screen falls back to LibSettings for
     * display, and commitSettings leaves that setting alone. The city ID is stored as a long by
     * setCity and removed when the city becomes null.
     */
    private static final String SETTING_KEY__CITY_ID = "city_id";
    private static final String SETTING_KEY__AUTO_FIND_CITY = "auto_find_city";
    private static final String SETTING_KEY__SHOW_HEADER = "show_header";
    private static final String SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";
    private static final String SETTING_KEY__SHOW_FORECAST = "show_forecast";
    private static final String SETTING_KEY__SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
    /**
     * Measurement system and wind speed are stored as Serializable enum values, and commitSettings
     * writes them without the widget ID.
     */
    private static final String SETTING_KEY__MEASUREMENT_SYSTEM = "measurement_system";
    private static final String SETTING_KEY__WIND_SPEED = "wind_speed";
    private static final String SETTING_KEY__OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";
    /**
     * Int color. When absent, the stored widget color or the current theme's default icon color is
     * shown instead.
     */
    private static final String SETTING_KEY__WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

    /** Common task ID for color picker. */
    private static final int TASK_ID_ICON_FILTER_COLOR_SELECTION = 0;

    /** The UI handler. */
    private final Handler mUiHandler = new Handler();

    /**
     * This messenger is for other {@link Fad7} instances. When one of them
     * finishes, it will send message here.
     */
    private final Messenger fad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The sending task travels in msg.obj. Its task ID selects the branch, and IDs not
            // listed in the switch are ignored.
            Fad7 task = (Fad7) msg.obj;
            switch (task.getTaskId()) {
                case TASK_ID_ICON_FILTER_COLOR_SELECTION:
                    // Only Fad7.MSG_OK stores the picked color. Any other result, such as a
                    // cancel, leaves the settings and the preview as they were.
                    if (msg.what == Fad7.MSG_OK) {
                        // Saves the color into the draft first, then repaints the swatch so the
                        // preview matches what commitSettings will write.
                        int color = task.getIntValue(ColorPickerDialog.ID_COLOR);
                        Bundle settings = getSettings();
                        settings.putInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR, color);
                        saveSettings(settings);
                        imageWeatherIconFilterColor.setImageDrawable(new ColorDrawable(color));
                    }
                    break;
            }
        }
    });
    /**
     * Opening the city search turns auto-city off. That fires
     * mCompoundButtonsOnCheckedChangeListener, which cancels any running finder and stores false
     * in the draft.
     */
    private final MenuItemCompat.OnActionExpandListener
            mMenuItemSearchCityOnActionExpandListener =
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (mSwitchAutoCity.isChecked())
                        mSwitchAutoCity.setChecked(false);

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Hides the bar that mSearchSuggestionQueryStartListener may have shown while
                    // a suggestion query was running.
                    mProgressBar.setVisibility(View.GONE);
                    return true;
                }
            };

    @SuppressWarnings("ConstantConditions")
    private final SearchView.OnSuggestionListener mSearchViewCityOnSuggestionListener =
            new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false leaves highlighting a suggestion to the SearchView's default
                    // handling; only a click picks a city.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    Cursor c;
                    CursorAdapter suggestionsAdapter = mSearchViewCity.getSuggestionsAdapter();
                    // If there is no adapter, no cursor, or the position cannot be reached, the
                    // click is consumed and nothing changes.
                    if (suggestionsAdapter == null || (c = suggestionsAdapter.getCursor()) == null
                            || !c.moveToPosition(position))
                        return true;

                    // The extra data column is split on a literal comma. For an extra of "A,B", A
                    // is parsed as a long and decoded by Geohash12 into the two coordinates, and B
                    // is parsed as the last City argument. Either part failing to parse throws
                    // NumberFormatException.
                    String extraData = c.getString(c.getColumnIndex(
                            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));

                    // Extra data is "<geohash>,<population>"-like: geohash first, then a long value
                    double[] coordinates =
                            Geohash12.decode(Long.parseLong(extraData.split(Pattern.quote(","))[0]));
                    // Builds the City from the suggestion row's _ID, TEXT_1 and TEXT_2 columns
                    // plus the decoded coordinates, so the row must carry all of these columns.
                    OpenWeatherMapCitiesProvider.City city = new OpenWeatherMapCitiesProvider.City(
                            c.getLong(c.getColumnIndex(BaseColumns._ID)),
                            c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                            c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                            coordinates[0], coordinates[1],
                            Long.parseLong(extraData.split(Pattern.quote(","))[1]));

                    // setCity updates the toolbar and writes the city ID into the draft.
                    setCity(city);

                    MenuItemCompat.collapseActionView(mMenuItemSearchCity);

                    // Switch off Auto-City
                    mSwitchAutoCity.setChecked(false);

                    return true;
                }
            };

    /**
     * One listener serves all three spinners, dispatching on the view ID; every branch ends in the
     * single saveSettings call below.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Bundle settings = getSettings();

                    //noinspection ConstantConditions
                    int parentId = parent.getId();
                    if (parentId == R.id.nw__weather_app_widget__spinner__temperatures) {
                        // A new measurement system rebuilds the wind speed spinner from that
                        // system's list of speeds; false marks this as a user change rather than
                        // setup.
                        updateMeasurementSystemsAndWindSpeeds(false);
                    } else if (parentId == R.id.nw__weather_app_widget__spinner__wind_speeds) {
                        // The wind speed adapter is built in updateMeasurementSystemsAndWindSpeeds
                        // from measurementSystem.windSpeeds, so its items are WindSpeed values.
                        ArrayAdapter<LibSettings.AppWidgets.WindSpeed> adapter = (ArrayAdapter<LibSettings.AppWidgets.WindSpeed>)
                                parent.getAdapter();
                        settings.putSerializable(SETTING_KEY__WIND_SPEED,
                                                 adapter.getItem(position));
                    } else if (parentId == R.id.nw__weather_app_widget__spinner__themes) {
                        // The spinner position is used directly as the theme index. This only
                        // holds because onViewCreated builds the spinner titles in the same order
                        // as the themes array fetched here.
                        settings.putInt(SETTING_KEY__THEME_INDEX, position);
                        AppWidgetTheme[] themes = AppWidgetTheme.getThemes(
                                getContext(),
                                CommonSettings.isAppWidgetAlternate(getAppWidgetId()));
                        AppWidgetTheme theme = themes[position];
                        updateWeatherIconFilterColor(theme);
                        // Also hands the index to AppWidgetExtraSettingsFragment, so that screen
                        // follows the theme picked here.
                        AppWidgetExtraSettingsFragment.setThemeIndex(getActivity(), position);
                    }

                    saveSettings(settings);
                } // onItemSelected()

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            }; // mSpinnersOnItemSelectedListener

    /**
     * Attached only to the color swatch, in updateWeatherIconFilterColor, and only for themes that
     * support an icon filter color.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //noinspection ConstantConditions
            if (v.getId() == R.id.nw__weather_app_widget__image__weather_icon_color) {
                Bundle settings = getSettings();

                // The starting color is resolved in this order: the draft color; otherwise the
                // widget's stored color, falling back to the default icon color of the current
                // theme. The theme index comes from the draft or LibSettings and is clamped, so an
                // index of 5 with 3 themes becomes 0.
                int color;
                //noinspection ConstantConditions
                if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
                    color = settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR);
                else {
                    int appWidgetId = getAppWidgetId();

                    AppWidgetTheme[] themes = AppWidgetTheme.getThemes(
                            getContext(),
                            CommonSettings.isAppWidgetAlternate(appWidgetId));
                    int themeIndex;
                    //noinspection ConstantConditions
                    if (settings.containsKey(SETTING_KEY__THEME_INDEX))
                        themeIndex = settings.getInt(SETTING_KEY__THEME_INDEX);
                    else
                        themeIndex = LibSettings.AppWidgets.getThemeIndex(getActivity(),
                                                                          appWidgetId);

                    if (themeIndex < 0 || themeIndex >= themes.length)
                        themeIndex = 0;

                    AppWidgetTheme.ThemeData themeData = themes[themeIndex].parseThemeData(
                            getContext());

                    color = LibSettings.AppWidgets.getWeatherIconFilterColor(
                            getContext(),
                            appWidgetId,
                            themeData.defaultIconColor);
                }

                // The dialog carries the task ID and this fragment as messenger provider, so OK or
                // cancel comes back to fad7Messenger, which stores the color only on OK.
                new ColorPickerDialog()
                        .setInitialColor(color)
                        .setTaskId(TASK_ID_ICON_FILTER_COLOR_SELECTION)
                        .addMessengerProviders(AppWidgetSettingsFragment.this)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager());
            }
        }
    };

    /**
     * Shared by the auto-city switch and the five display switches, dispatching on the button ID.
     */
    private final CompoundButton.OnCheckedChangeListener
            mCompoundButtonsOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Bundle settings = getSettings();

                    //noinspection ConstantConditions
                    int buttonId = buttonView.getId();
                    if (buttonId == R.id.nw__weather_app_widget__switch__auto_city) {
                        // Search stays hidden while auto-city is on, so both sources of a city
                        // cannot be active at the same time.
                        mMenuItemSearchCity.setVisible(!isChecked);
                        if (isChecked) {
                            // Collapses any open search before starting the finder;
                            // startAutoCityFinder does nothing if a finder is already running.
                            MenuItemCompat.collapseActionView(mMenuItemSearchCity);
                            startAutoCityFinder();
                        } else {
                            cancelAutoCityFinder();
                            // Force choosing a city.
                            if (getCity() == null && isResumed())
                                onSearchRequested();
                        }
                        settings.putBoolean(SETTING_KEY__AUTO_FIND_CITY, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__header) {
                        settings.putBoolean(SETTING_KEY__SHOW_HEADER, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__pressure_humidity_wind) {
                        settings.putBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND,
                                            isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__5_day_forecast) {
                        settings.putBoolean(SETTING_KEY__SHOW_FORECAST, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__sunrise_sunset) {
                        settings.putBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__open_settings_on_tap) {
                        settings.putBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP, isChecked);
                    }

                    saveSettings(settings);

                    // At least one of the four content switches must stay on; the open-settings
                    // switch does not count. Example: only the forecast is on and the user turns
                    // it off; all four are now off, so the header is checked again. That re-enters
                    // this listener, which saves show_header as true.
                    if (!(mSwitchShowHeader.isChecked() || mSwitchShow5dayForecast.isChecked()
                          || mSwitchShowPressureHumidityWind.isChecked()
                          || mSwitchShowSunriseSunset.isChecked()))
                        // Don't allow to uncheck all switches!
                        mSwitchShowHeader.setChecked(true);
                } // onCheckedChanged()
            };
    /**
     * Registered in onActivityCreated on URIs from the suggestion provider. Both observers react
     * only while the search view is expanded, so a query finishing after collapse leaves the bar
     * alone.
     */
    private final ContentObserver mSearchSuggestionQueryStartListener = new ContentObserver(
            mUiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.VISIBLE);
        }
    };
    private final ContentObserver mSearchSuggestionQueryEndListener = new ContentObserver(
            mUiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * View references are assigned in onCreateView and stay null until then.
     */
    private ProgressBar mProgressBar;
    private MenuItem mMenuItemSearchCity;
    private Toolbar mToolbarCity;
    private View mViewGroupThemes;
    private Spinner mSpinnerThemes, mSpinnerMeasurementSystems, mSpinnerWindSpeeds;
    private View viewGroupWeatherIconFilterColor;
    private ImageView imageWeatherIconFilterColor;
    private CompoundButton mSwitchAutoCity, mSwitchShowHeader, mSwitchShow5dayForecast, mSwitchShowPressureHumidityWind, mSwitchShowSunriseSunset, switchOpenSettingsOnTap;
    private SearchView mSearchViewCity;
    /**
     * Current city; it changes only through setCity, which keeps the draft city ID in step with
     * it.
     */
    private OpenWeatherMapCitiesProvider.City mCity;

    /** This task is to find city based on user's location. */
    private AutoCityFinder mAutoCityFinder;

    /**
     * This should be called by the hosted activity to commit the settings to {@link
     * LibSettings.AppWidgets}. You should let the app widget hosted-activity call this method when
     * it finishes.
     *
     * @param context     the context.
     * @param appWidgetId app widget ID.
     */
    public static void commitSettings(Activity context, int appWidgetId) {
        // Reads the bundle stored under CLASSNAME. Each key present is pushed to LibSettings, and
        // absent keys leave the stored value untouched. Measurement system and wind speed are
        // written without appWidgetId, unlike the other settings.
        Bundle settings = getSettings(context, CLASSNAME);

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__THEME_INDEX))
            LibSettings.AppWidgets.setThemeIndex(context, appWidgetId,
                                                 settings.getInt(SETTING_KEY__THEME_INDEX));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__CITY_ID))
            LibSettings.AppWidgets.setCityId(context, appWidgetId,
                                             settings.getLong(SETTING_KEY__CITY_ID));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__AUTO_FIND_CITY))
            LibSettings.AppWidgets.setUseAutoFindCity(context, appWidgetId,
                                                      settings.getBoolean(SETTING_KEY__AUTO_FIND_CITY));

        if (settings.containsKey(SETTING_KEY__SHOW_HEADER))
            LibSettings.AppWidgets.setShowHeader(context, appWidgetId,
                                                 settings.getBoolean(SETTING_KEY__SHOW_HEADER));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND))
            LibSettings.AppWidgets.setShowPressureHumidityWind(context, appWidgetId,
                                                               settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__SHOW_FORECAST))
            LibSettings.AppWidgets.setShow5dayForecast(context, appWidgetId,
                                                       settings.getBoolean(SETTING_KEY__SHOW_FORECAST));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET))
            LibSettings.AppWidgets.setShowSunriseSunset(context, appWidgetId,
                                                        settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM))
            LibSettings.AppWidgets.setMeasurementSystem(context, (LibSettings.AppWidgets.MeasurementSystem) settings
                    .getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__WIND_SPEED))
            LibSettings.AppWidgets.setWindSpeed(context, (LibSettings.AppWidgets.WindSpeed) settings
                    .getSerializable(SETTING_KEY__WIND_SPEED));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP))
            LibSettings.AppWidgets.setOpenSettingsOnTap(context, appWidgetId,
                                                        settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP));

        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
            LibSettings.AppWidgets.setWeatherIconFilterColor(
                    context,
                    appWidgetId,
                    settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR));
    }

    /**
     * Returns CLASSNAME, the same value commitSettings passes when it reads the stored bundle.
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates and caches views; values and listeners are set in onViewCreated, after
        // these fields exist.
        View root = inflater.inflate(
                R.layout.nw__weather_app_widget__fragment__app_widget_settings,
                container, false);

        mProgressBar = root.findViewById(R.id.nw__weather_app_widget__progress_bar);

        mToolbarCity = root.findViewById(R.id.nw__weather_app_widget__toolbar__city);

        mViewGroupThemes = root.findViewById(R.id.nw__weather_app_widget__view_group__themes);
        mSpinnerThemes = root.findViewById(R.id.nw__weather_app_widget__spinner__themes);
        mSpinnerMeasurementSystems = root.findViewById(R.id.nw__weather_app_widget__spinner__temperatures);
        mSpinnerWindSpeeds = root.findViewById(R.id.nw__weather_app_widget__spinner__wind_speeds);
        viewGroupWeatherIconFilterColor = root.findViewById(R.id.nw__weather_app_widget__view_group__weather_icon_color);
        imageWeatherIconFilterColor = root
                .findViewById(R.id.nw__weather_app_widget__image__weather_icon_color);

        mSwitchAutoCity = root.findViewById(R.id.nw__weather_app_widget__switch__auto_city);
        mSwitchShow5dayForecast = root.findViewById(R.id.nw__weather_app_widget__switch__5_day_forecast);
        mSwitchShowHeader = root.findViewById(R.id.nw__weather_app_widget__switch__header);
        mSwitchShowPressureHumidityWind = root.findViewById(R.id.nw__weather_app_widget__switch__pressure_humidity_wind);
        mSwitchShowSunriseSunset = root.findViewById(R.id.nw__weather_app_widget__switch__sunrise_sunset);
        switchOpenSettingsOnTap = root.findViewById(R.id.nw__weather_app_widget__switch__open_settings_on_tap);

        return root;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Every value below is taken from the draft first, then from LibSettings for this widget
        // ID, so edits survive a view rebuild before commit.
        final Bundle settings = getSettings();
        //noinspection ConstantConditions
        final int appWidgetId = getAppWidgetId();

        /*
         * Create themes.
         */
        AppWidgetTheme[] themes = AppWidgetTheme.getThemes(
                getContext(), CommonSettings.isAppWidgetAlternate(appWidgetId));

        /*
         * City.
         */
        boolean useAutoFindCity;
        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__AUTO_FIND_CITY))
            useAutoFindCity = settings.getBoolean(SETTING_KEY__AUTO_FIND_CITY);
        else
            useAutoFindCity = LibSettings.AppWidgets.isUsingAutoFindCity(getContext(), appWidgetId);

        // A city ID of -1 means no city. Otherwise the city row is queried through its item URI
        // and, if found, applied with setCity, which also writes the ID into the draft. The cursor
        // is closed in finally even if conversion throws.
        long cityId;
        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__CITY_ID))
            cityId = settings.getLong(SETTING_KEY__CITY_ID);
        else
            cityId = LibSettings.AppWidgets.getCityId(getContext(), appWidgetId);
        if (cityId != -1) {
            //noinspection ConstantConditions
            Uri uri = SimpleContract.getContentItemUri(
                    getContext(), OpenWeatherMapCitiesProvider.class,
                    OpenWeatherMapCitiesProvider.Cities.class, cityId);
            Cursor c = getContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (c != null && c.moveToFirst())
                    setCity(OpenWeatherMapCitiesProvider.cursorToCity(c));
            } finally {
                if (c != null)
                    c.close();
            }
        }

        // The search view gets the searchable info of the host activity's component, so
        // suggestions depend on what that activity declares as searchable.
        mToolbarCity.inflateMenu(R.menu.nw__weather_app_widget__fragment_activity_app_widget_settings__toolbar__city);
        mMenuItemSearchCity = mToolbarCity.getMenu().findItem(R.id.nw__weather_app_widget__action__search);
        MenuItemCompat.setOnActionExpandListener(mMenuItemSearchCity,
                                                 mMenuItemSearchCityOnActionExpandListener);
        mSearchViewCity = (SearchView) MenuItemCompat.getActionView(mMenuItemSearchCity);
        mSearchViewCity.setOnSuggestionListener(mSearchViewCityOnSuggestionListener);
        //noinspection ConstantConditions
        SearchManager searchManager = (SearchManager) getContext().getSystemService(
                Context.SEARCH_SERVICE);
        //noinspection ConstantConditions
        mSearchViewCity.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        // The listener is attached before setChecked(true), so restoring auto-city immediately
        // hides the search item and starts the finder.
        mSwitchAutoCity.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        // Auto-city is turned on only when fine location permission is granted and the setting is
        // on. Otherwise the switch stays off and the search item is shown.
        if (ContextCompat.checkSelfPermission(getContext(), permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && useAutoFindCity) {
            mSwitchAutoCity.setChecked(true);
        } else
            mMenuItemSearchCity.setVisible(true);

        /*
         * ==================== THEMES
         */
        int themeIndex;
        if (themes.length > 1) {
            // The listener is detached while the adapter and selection are set. It is re-attached
            // through post, so it is only in place after this setup pass has returned.
            mSpinnerThemes.setOnItemSelectedListener(null);

            // themeTitles: array of translated title of each theme
            final CharSequence[] themeTitles = new CharSequence[themes.length];
            for (int i = 0; i < themes.length; i++)
                themeTitles[i] = themes[i].colorScheme.getTitle(getContext());

            mSpinnerThemes.setAdapter(
                    Spinners.newSimpleArrayAdapter(getContext(), themeTitles));

            //noinspection ConstantConditions
            if (settings.containsKey(SETTING_KEY__THEME_INDEX))
                themeIndex = settings.getInt(SETTING_KEY__THEME_INDEX);
            else
                themeIndex = LibSettings.AppWidgets.getThemeIndex(getActivity(), appWidgetId);
            // Clamps an index that no longer fits the theme list; for example, 4 with 2 themes
            // becomes 0.
            if (themeIndex < 0 || themeIndex >= themes.length)
                themeIndex = 0;

            mSpinnerThemes.setSelection(themeIndex);
            mSpinnerThemes.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }
            });

            mViewGroupThemes.setVisibility(View.VISIBLE);
        } else {
            mViewGroupThemes.setVisibility(View.GONE);
            // With one theme, the picker is hidden and index 0 is used.
            themeIndex = 0;
        }
        // Shows or hides the swatch depending on whether the chosen theme supports an icon filter
        // color.
        updateWeatherIconFilterColor(themes[themeIndex]);

        /*
         * ==================== MEASUREMENT SYSTEM & WIND SPEED
         */
        LibSettings.AppWidgets.MeasurementSystem measurementSystem;
        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM))
            measurementSystem = (LibSettings.AppWidgets.MeasurementSystem) settings
                    .getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM);
        else
            measurementSystem = LibSettings.AppWidgets.getMeasurementSystem(getContext());

        // The selection is set by enum ordinal, and updateMeasurementSystemsAndWindSpeeds maps the
        // position back through values(), so the spinner entries must follow
        // MeasurementSystem.values() order.
        mSpinnerMeasurementSystems.setSelection(measurementSystem.ordinal());
        updateMeasurementSystemsAndWindSpeeds(true);
        // These spinner listeners are attached only after the wind speed adapter exists.
        for (Spinner v : new Spinner[]{mSpinnerMeasurementSystems, mSpinnerWindSpeeds})
            v.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        /*
         * ==================== HEADER
         */
        //noinspection ConstantConditions
        mSwitchShowHeader.setChecked(settings.containsKey(SETTING_KEY__SHOW_HEADER)
                                     ? settings.getBoolean(SETTING_KEY__SHOW_HEADER)
                                     : LibSettings.AppWidgets.isShowingHeader(getContext(), appWidgetId));

        /*
         * ==================== 5 day FORECAST
         */
        //noinspection ConstantConditions
        mSwitchShow5dayForecast.setChecked(settings.containsKey(SETTING_KEY__SHOW_FORECAST)
                                           ? settings.getBoolean(SETTING_KEY__SHOW_FORECAST)
                                           : LibSettings.AppWidgets.isShowing5dayForecast(getContext(), appWidgetId));

        //noinspection ConstantConditions
        mSwitchShowPressureHumidityWind.setChecked(
                settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                ? settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                : LibSettings.AppWidgets.isShowingPressureHumidityWind(getContext(), appWidgetId));

        //noinspection ConstantConditions
        mSwitchShowSunriseSunset.setChecked(settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                                            ? settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                                            : LibSettings.AppWidgets.isShowingSunriseSunset(getContext(), appWidgetId));

        //noinspection ConstantConditions
        switchOpenSettingsOnTap.setChecked(settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                                           ? settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                                           : LibSettings.AppWidgets.getOpenSettingsOnTap(getContext(), appWidgetId));

        // Attached only after every switch has been set, so restoring values neither rewrites the
        // draft nor triggers the at-least-one rule.
        for (CompoundButton v : new CompoundButton[]{mSwitchShow5dayForecast, mSwitchShowHeader,
                mSwitchShowPressureHumidityWind, mSwitchShowSunriseSunset, switchOpenSettingsOnTap}) {
            v.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        }

        // The protected-apps text and card are shown only when the device has that setting; the
        // button opens it.
        final boolean hasProtectedAppsSetting = BatterySavingUtils.hasHuaweiProtectedAppsSetting(
                getContext());
        if (hasProtectedAppsSetting)
            //noinspection ConstantConditions
            getView().findViewById(R.id.nw__weather_app_widget__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        //noinspection ConstantConditions
        getView().findViewById(R.id.nw__weather_app_widget__text__protected_apps)
                .setVisibility(hasProtectedAppsSetting ? View.VISIBLE : View.GONE);
        //noinspection ConstantConditions
        getView().findViewById(R.id.nw__weather_app_widget__card__protected_apps)
                .setVisibility(hasProtectedAppsSetting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Observed with notifyForDescendants false, so only these exact URIs trigger the
        // observers; they are unregistered in onDestroy.
        super.onActivityCreated(savedInstanceState);

        //noinspection ConstantConditions
        ContentResolver contentResolver = getContext().getContentResolver();
        //noinspection ConstantConditions
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.genUriQueryStart(getContext()),
                false,
                mSearchSuggestionQueryStartListener);
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.genUriQueryEnd(getContext()),
                false,
                mSearchSuggestionQueryEndListener);
    }

    @Override
    public void onDestroy() {
        //noinspection ConstantConditions
        ContentResolver contentResolver = getContext().getContentResolver();
        // Unregisters both observers and cancels the finder, so neither touches this fragment's
        // views after it is destroyed.
        for (ContentObserver v : new ContentObserver[]{mSearchSuggestionQueryStartListener,
                mSearchSuggestionQueryEndListener})
            contentResolver.unregisterContentObserver(v);

        cancelAutoCityFinder();

        super.onDestroy();
    }

    /**
     * Every task gets the same messenger regardless of the argument; fad7Messenger tells tasks
     * apart by task ID.
     */
    @Override
    public Messenger getMessenger(@NonNull Fad7 task) {
        return fad7Messenger;
    }

    private int getAppWidgetId() {
        // Arguments must have been set; a missing extra yields INVALID_APPWIDGET_ID.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Called on setup and on every theme change. The swatch color comes from the draft, else the
     * widget's stored color with this theme's default as fallback.
     */
    private void updateWeatherIconFilterColor(@NonNull AppWidgetTheme theme) {
        AppWidgetTheme.ThemeData data = theme.parseThemeData(getContext());
        if (data.supportChangingIconFilterColor) {
            viewGroupWeatherIconFilterColor.setVisibility(View.VISIBLE);
            Bundle settings = getSettings();
            int iconFilterColor;
            //noinspection ConstantConditions
            if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
                iconFilterColor = settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR);
            else {
                iconFilterColor = LibSettings.AppWidgets.getWeatherIconFilterColor(
                        getContext(),
                        getAppWidgetId(),
                        data.defaultIconColor);
            }
            imageWeatherIconFilterColor.setImageDrawable(new ColorDrawable(iconFilterColor));
            imageWeatherIconFilterColor.setOnClickListener(commandViewsOnClickListener);
        } else
            viewGroupWeatherIconFilterColor.setVisibility(View.GONE);
    }

    /**
     * Does nothing until onViewCreated has inflated the toolbar menu.
     */
    public void onSearchRequested() {
        if (mMenuItemSearchCity != null)
            MenuItemCompat.expandActionView(mMenuItemSearchCity);
    }

    /**
     * Check if we can commit the settings. In this class, the city should not be {@code null}.
     *
     * @param isShowToast whether to show a message asking the user to choose a city.
     * @return {@code true} if a city has been chosen.
     */
    public boolean canCommitSettings(boolean isShowToast) {
        // The only rule checked is that a city is set; the host should call this before
        // commitSettings.
        boolean ret = getCity() != null;
        if (!ret && isShowToast)
            //noinspection ConstantConditions
            ToastsService.toastShort(getContext(), R.string.nw__weather_app_widget__msg__choose_a_city);

        return ret;
    }

    /**
     * Guarantees at most one finder at a time; a second start while one runs is ignored.
     */
    private synchronized void startAutoCityFinder() {
        if (mAutoCityFinder != null)
            return;

        mAutoCityFinder = new AutoCityFinder();
        mAutoCityFinder.execute();
    }

    private synchronized void cancelAutoCityFinder() {
        if (mAutoCityFinder == null)
            return;

        // cancel(true) interrupts the background thread, so its sleep throws and the loop ends.
        // onCancelled then runs instead of onPostExecute, and clearing the field lets a later
        // start create a new finder.
        mAutoCityFinder.cancel(true);
        mAutoCityFinder = null;
    }

    private void setCity(OpenWeatherMapCitiesProvider.City city) {
        // Compares by reference: the same instance is a no-op, while a different instance with the
        // same ID still rewrites the toolbar and the draft.
        if (mCity == city)
            return;

        mCity = city;
        // A null city clears the title and subtitle and removes the draft key, which makes
        // canCommitSettings return false.
        mToolbarCity.setTitle(mCity != null ? city.name : null);
        mToolbarCity.setSubtitle(mCity != null ? city.country : null);

        Bundle settings = getSettings();
        if (city != null)
            settings.putLong(SETTING_KEY__CITY_ID, city.id);
        else
            settings.remove(SETTING_KEY__CITY_ID);
        saveSettings(settings);
    }

    private OpenWeatherMapCitiesProvider.City getCity() {
        return mCity;
    }

    /**
     * Update {@link #mSpinnerMeasurementSystems} and {@link #mSpinnerWindSpeeds}.
     *
     * @param initializing {@code true} if it's initializing. This is to differ from the case when
     *                     user selects an item on {@link #mSpinnerMeasurementSystems}
     */
    private void updateMeasurementSystemsAndWindSpeeds(boolean initializing) {
        // A position of -1 means the spinner has no selection yet, so nothing is stored or
        // rebuilt.
        int measurementSystemIndex = mSpinnerMeasurementSystems.getSelectedItemPosition();
        if (measurementSystemIndex == -1)
            return;

        Bundle settings = getSettings();
        // Maps the position back to the enum; for example, position 1 becomes values()[1].
        LibSettings.AppWidgets.MeasurementSystem measurementSystem = LibSettings.AppWidgets.MeasurementSystem.values()[measurementSystemIndex];
        settings.putSerializable(SETTING_KEY__MEASUREMENT_SYSTEM, measurementSystem);
        // The wind speed comes from the draft, else from LibSettings. It is written back, so after
        // this call the draft always holds both keys.
        LibSettings.AppWidgets.WindSpeed windSpeed;
        //noinspection ConstantConditions
        if (settings.containsKey(SETTING_KEY__WIND_SPEED))
            windSpeed = (LibSettings.AppWidgets.WindSpeed) settings
                    .getSerializable(SETTING_KEY__WIND_SPEED);
        else {
            windSpeed = LibSettings.AppWidgets.getWindSpeed(getContext());
            settings.putSerializable(SETTING_KEY__WIND_SPEED, windSpeed);
        }
        saveSettings(settings);

        // Rebuilds the wind speed list for the chosen system and selects the current speed. If
        // that speed is not in the new list, the loop never matches and index 0 is selected.
        mSpinnerWindSpeeds.setAdapter(
                Spinners.newSimpleArrayAdapter(getContext(), measurementSystem.windSpeeds));
        int selectionIndex = 0;
        for (int i = 0; i < measurementSystem.windSpeeds.length; i++)
            if (measurementSystem.windSpeeds[i] == windSpeed) {
                selectionIndex = i;
                break;
            }
        mSpinnerWindSpeeds.setSelection(selectionIndex);
    } // updateMeasurementSystemsAndWindSpeeds()

    /**
     * Locate city based on user's location.
     */
    @SuppressLint("StaticFieldLeak")
    private class AutoCityFinder
            extends AsyncTask<Void, Void, OpenWeatherMapCitiesProvider.City>
            implements LocationListener {
        /**
         * Written by onLocationChanged on the main looper and polled by doInBackground; the first
         * fix to arrive ends the wait.
         */
        private Location mLocation = null;
        private LocationManager mLocationManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mLocationManager = (LocationManager) getContext().getSystemService(
                    Context.LOCATION_SERVICE);

            // TODO: This might cause exception if permission is denied
            for (String provider : mLocationManager.getAllProviders())
                mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }

        @Override
        protected OpenWeatherMapCitiesProvider.City doInBackground(Void... params) {
            // Wait or exit if task is cancelled.
            while (mLocation == null) {
                if (isCancelled())
                    return null;

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // The nearest-city lookup runs on the background thread, using the fragment's context.
            if (mLocation != null)
                return OpenWeatherMapCitiesProvider.findNearestCity(getContext(), mLocation);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Runs instead of onPostExecute after cancel, so location updates are removed on this
            // path as well.
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(OpenWeatherMapCitiesProvider.City city) {
            super.onPostExecute(city);

            // A null result, for example after an interrupt, leaves the current city unchanged.
            if (city != null && !isCancelled())
                setCity(city);

            // Removes the listener from every provider it registered with, including those that
            // never delivered a fix.
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        private void removeLocationUpdates() {
            // TODO: This might cause exception if permission is denied
            mLocationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    } // class AutoCityFinder
} // class AppWidgetSettingsFragment
