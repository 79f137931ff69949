/*
 * Shows and edits the look of one battery app widget. Each change is staged in a settings Bundle
 * from the base fragment and saved right after the edit, while the static commitSettings writes
 * the staged keys into AppWidgetsSettings for a given widget ID. onCreate resolves the widget's
 * AppWidgetTheme, onCreateView binds the seek bars, labels and preview boxes, and onViewCreated
 * seeds the bundle from stored values, hides sections the theme lacks and attaches the listeners.
 * Color and activity picks go through ColorPickerDialog and FragmentActivityPicker, which report
 * back as Fad7 messages to one Handler-backed Messenger that dispatches on task ID and on the view
 * ID carried in the dialog arguments. The restore menu item resets sizes and colors to the theme
 * defaults.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Fragment to show widget settings.
 */
@SuppressWarnings("WeakerAccess")
public class AppWidgetSettingsFragment extends BaseAppWidgetSettingsFragment implements MessengerProvider<Fad7> {

    /**
     * Returned by getSettingsId and passed by commitSettings to the base class, so the instance
     * and the static method name the staged settings by the same ID; it also prefixes the argument
     * key below.
     */
    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.material_battery_widget.fragments.AppWidgetSettingsFragment";
    /**
     * Argument key under which each color picker dialog carries the ID of the view that opened it;
     * the Messenger handler reads it back to choose which color key and preview box receive the
     * picked color.
     */
    private static final String EXTRA_COLOR_ACTION_ID = CLASSNAME + ".COLOR_ACTION_ID";
    /**
     * Mapping from "view IDs" to "keys".
     */
    private static final SparseArray<String> MAP_COLOR_VIEW_IDS_KEYS = new SparseArray<>();
    /**
     * Keys of the staged settings bundle. commitSettings copies a key only when the bundle
     * contains it, so an option that was never staged keeps its stored widget value.
     */
    private static final String KEY_APP_SHORTCUT = "APP_SHORTCUT";
    private static final String KEY_BORDER_COLOR_FULL = "BORDER_COLOR_FULL";
    private static final String KEY_BORDER_COLOR_LOW = "BORDER_COLOR_LOW";
    /**
     * The size ratio keys hold floats equal to the seek bar percentage divided by 100, so progress
     * 50 is stored as 0.5f.
     */
    private static final String KEY_BORDER_SIZE_RATIO = "BORDER_SIZE_RATIO";
    private static final String KEY_PROGRESS_COLOR_FULL = "PROGRESS_COLOR_FULL";
    private static final String KEY_PROGRESS_COLOR_LOW = "PROGRESS_COLOR_LOW";
    private static final String KEY_PROGRESS_SIZE_RATIO = "PROGRESS_SIZE_RATIO";
    private static final String KEY_SHOW_BUTTON_SETTINGS = "SHOW_BUTTON_SETTINGS";
    private static final String KEY_BACKGROUND_COLOR_FULL = "BACKGROUND_COLOR_FULL";
    private static final String KEY_BACKGROUND_COLOR_LOW = "BACKGROUND_COLOR_LOW";
    private static final String KEY_TEXT_COLOR_FULL = "TEXT_COLOR_FULL";
    private static final String KEY_TEXT_COLOR_LOW = "TEXT_COLOR_LOW";
    private static final String KEY_TEXT_SIZE_RATIO = "TEXT_SIZE_RATIO";
    /**
     * Task IDs given to the pickers and read back through Fad7.getTaskId in the Messenger handler;
     * the background picker has its own ID because background view IDs are not in the color map.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_BACKGROUND_COLOR = 1;
    private static final int TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR = 2;

    static {
        // Each text, border and progress color pair can be reached from a link action, a command
        // view per end and a preview box per end. The link action maps to the LOW key, and the
        // handler also writes the FULL key for it, so one pick sets both ends. Background views
        // are not in this map and go through their own listener and task ID.
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__text_colors, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__low, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__low__preview_box, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__full, KEY_TEXT_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__full__preview_box, KEY_TEXT_COLOR_FULL);

        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__border_colors, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__low, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__low__preview_box, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__full, KEY_BORDER_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__full__preview_box, KEY_BORDER_COLOR_FULL);

        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__progress_colors, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__low, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__low__preview_box, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__full, KEY_PROGRESS_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__full__preview_box, KEY_PROGRESS_COLOR_FULL);
    }

    /**
     * Resolved in onCreate from the widget's provider info; onViewCreated and the restore action
     * read it to decide which sections exist and which maxima and defaults apply.
     */
    private AppWidgetTheme mAppWidgetTheme;

    /**
     * Progress on each bar is a percentage of a widget size ratio; the shared listener tells the
     * three bars apart by view ID.
     */
    private SeekBar mSeekBarBorderSize;
    private SeekBar mSeekBarProgressSize;
    private SeekBar mSeekBarTextSize;

    /**
     * Labels showing the current percentage of the matching bar, written by the seek bar listener.
     */
    private TextView mTextBorderSize;
    private TextView mTextProgressSize;
    private TextView mTextTextSize;

    /**
     * Preview boxes mirror the staged colors; their backgrounds change whenever a color is seeded,
     * picked or restored.
     */
    private View mTextColorLowPreviewBox;
    private View mTextColorFullPreviewBox;

    private View mBorderColorLowPreviewBox;
    private View mBorderColorFullPreviewBox;

    private View mProgressColorLowPreviewBox, mProgressColorFullPreviewBox;

    /**
     * Unlike the other preview boxes, these are looked up in onViewCreated and only when the theme
     * has a background.
     */
    private View mBgrColorLowPreviewBox, mBgrColorFullPreviewBox;

    /**
     * Toolbar whose title names the shortcut target, kept current by updateAppShortcutDisplayName.
     */
    private Toolbar mToolbarShortcut;
    private CompoundButton mSwitchShowButtonSettings;

    /**
     * Handles the shortcut toolbar menu, returning true for the two items it knows and false for
     * any other.
     */
    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The chosen activity arrives later in the Messenger handler under
            // TASK_ID_PICK_ACTIVITY.
            if (item.getItemId() == R.id.mbw_31f102d8__action__pick_activity) {
                new FragmentActivityPicker(AppWidgetSettingsFragment.this, TASK_ID_PICK_ACTIVITY)
                        .show(getFragmentManager());
                return true;

            }

            // Stages an explicit null instead of removing the key. Because the key is then
            // present, updateAppShortcutDisplayName and commitSettings use the null rather than
            // the stored shortcut, and the item that triggered this is hidden.
            if (item.getItemId() == R.id.mbw_31f102d8__action__widget_settings) {
                getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                updateAppShortcutDisplayName();

                return true;

            }

            return false;

        }

    };

    /**
     * One Messenger is handed to every dialog through getMessenger. Its Handler takes each picker
     * result, updates the staged bundle and the previews, and then saves the bundle.
     */
    private final Messenger fad7Messenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj carries the dialog that sent the message; its task ID selects the branch and
            // msg.what tells whether the user confirmed.
            final Fad7 fad7 = (Fad7) msg.obj;
            final int taskId = fad7.getTaskId();
            final Bundle settings = getSettings();

            switch (taskId) {
                case TASK_ID_PICK_ACTIVITY:
                    // The picked component is copied only for the picker's MSG_OK, and it may be
                    // null, which updateAppShortcutDisplayName shows as the plain widget-settings
                    // title.
                    if (msg.what == FragmentActivityPicker.MSG_OK) {
                        final Bundle argsTaskDone = fad7.getArguments();
                        getSettings().putParcelable(KEY_APP_SHORTCUT,
                                argsTaskDone.getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                        updateAppShortcutDisplayName();
                    }
                    break;

                case TASK_ID_PICK_BACKGROUND_COLOR:
                    // Only a confirmed pick changes anything. A cancel reaches the save at the end
                    // with the bundle unchanged.
                    if (msg.what == Fad7.MSG_OK) {
                        final int startedColor = fad7.getIntValue(ColorPickerDialog.ID_COLOR);
                        final int actionId = fad7.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                        // The link action writes the picked color to both ends and both previews.
                        if (actionId == R.id.mbw_31f102d8__simple_action__link__background_colors) {

                            settings.putInt(KEY_BACKGROUND_COLOR_LOW, startedColor);
                            settings.putInt(KEY_BACKGROUND_COLOR_FULL, startedColor);

                            mBgrColorLowPreviewBox.setBackgroundColor(startedColor);
                            mBgrColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__view_group__background
                                || actionId == R.id.mbw_31f102d8__bgr_color__low__preview_box
                                || actionId == R.id.mbw_31f102d8__text__bgr_color__low) {
                            // The background group, the low preview box and the low label all edit
                            // the low end; any other view ID is taken as the full end.
                            settings.putInt(KEY_BACKGROUND_COLOR_LOW, startedColor);
                            mBgrColorLowPreviewBox.setBackgroundColor(startedColor);

                        } else {
                            settings.putInt(KEY_BACKGROUND_COLOR_FULL, startedColor);
                            mBgrColorFullPreviewBox.setBackgroundColor(startedColor);

                        }
                    }
                    break;

                case TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR:
                    // Same confirmation rule as for the background, but the target key comes from
                    // the color map.
                    if (msg.what == Fad7.MSG_OK) {
                        final int startedColor = fad7.getIntValue(ColorPickerDialog.ID_COLOR);
                        final int actionId = fad7.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                        // The map turns the view ID into its key, so this line alone covers a
                        // single-end pick; for a link action it writes the LOW key and the branch
                        // below adds FULL. Example: a tap on the full progress preview box maps to
                        // PROGRESS_COLOR_FULL, and only mProgressColorFullPreviewBox changes
                        // color.
                        settings.putInt(MAP_COLOR_VIEW_IDS_KEYS.get(actionId), startedColor);

                        if (actionId == R.id.mbw_31f102d8__simple_action__link__text_colors) {
                            settings.putInt(KEY_TEXT_COLOR_FULL, startedColor);

                            mTextColorLowPreviewBox.setBackgroundColor(startedColor);
                            mTextColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__text_color__low
                                || actionId == R.id.mbw_31f102d8__text_color__low__preview_box) {
                            // Single-end picks update only the preview of that end; the bundle was
                            // already written above.
                            mTextColorLowPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__text_color__full
                                || actionId == R.id.mbw_31f102d8__text_color__full__preview_box) {
                            mTextColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__simple_action__link__border_colors) {
                            settings.putInt(KEY_BORDER_COLOR_FULL, startedColor);

                            mBorderColorLowPreviewBox.setBackgroundColor(startedColor);
                            mBorderColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__border_color__low
                                || actionId == R.id.mbw_31f102d8__border_color__low__preview_box) {
                            mBorderColorLowPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__border_color__full
                                || actionId == R.id.mbw_31f102d8__border_color__full__preview_box) {
                            mBorderColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__simple_action__link__progress_colors) {
                            settings.putInt(KEY_PROGRESS_COLOR_FULL, startedColor);

                            mProgressColorLowPreviewBox.setBackgroundColor(startedColor);
                            mProgressColorFullPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__progress_color__low
                                || actionId == R.id.mbw_31f102d8__progress_color__low__preview_box) {
                            mProgressColorLowPreviewBox.setBackgroundColor(startedColor);

                        } else if (actionId == R.id.mbw_31f102d8__cmd_view__progress_color__full
                                || actionId == R.id.mbw_31f102d8__progress_color__full__preview_box) {
                            mProgressColorFullPreviewBox.setBackgroundColor(startedColor);

                        }
                    }
                    break;

                default:
                    break;

            }

            // Runs after every message, including cancels and unknown task IDs, so the staged
            // settings are persisted right after each result.
            saveSettings(settings);

        }

    });

    /**
     * Shared by the three size seek bars. On each progress change, from the user or from
     * setProgress in onViewCreated and in the restore action, it updates the matching label and
     * stages and saves the ratio.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(@NonNull final SeekBar seekBar, int progress, boolean fromUser) {
                    // Zero is not allowed. The bar is set back to 1 on a later pass of the UI
                    // thread rather than inside this callback, and nothing is staged for the 0;
                    // that setProgress call brings the listener back with 1, which then stores
                    // 0.01f.
                    if (progress < 1) {
                        seekBar.post(new Runnable() {

                            @Override
                            public void run() {
                                seekBar.setProgress(1);
                            }

                        });

                        return;

                    }

                    // Picks the label and bundle key from the bar's view ID; a bar with any other
                    // ID is ignored.
                    final TextView expectedTextView;
                    final String expectedKey;
                    final int seekBarId = seekBar.getId();

                    if (seekBarId == R.id.mbw_31f102d8__seek_bar__border_size) {
                        expectedTextView = mTextBorderSize;
                        expectedKey = KEY_BORDER_SIZE_RATIO;

                    } else if (seekBarId == R.id.mbw_31f102d8__seek_bar__progress_size) {
                        expectedTextView = mTextProgressSize;
                        expectedKey = KEY_PROGRESS_SIZE_RATIO;

                    } else if (seekBarId == R.id.mbw_31f102d8__seek_bar__text_size) {
                        expectedTextView = mTextTextSize;
                        expectedKey = KEY_TEXT_SIZE_RATIO;

                    } else {
                        return;

                    }

                    expectedTextView.setText(Integer.toString(progress) + "%");
                    final Bundle settings = getSettings();
                    // Example: progress 35 shows "35%" and stages 0.35f under the bar's key.
                    settings.putFloat(expectedKey, progress / 100f);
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
     * Opens the color picker for text, border and progress colors. The tapped view's ID is looked
     * up in the color map to find the key whose staged value starts the picker, so the key must
     * already be in the bundle, or Bundle.getInt would give 0. onViewCreated seeds those keys
     * before attaching this listener.
     */
    private final View.OnClickListener mColorPreviewsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int actionId = v.getId();
            final Bundle settings = getSettings();
            final int startColor = settings.getInt(MAP_COLOR_VIEW_IDS_KEYS.get(actionId));

            final ColorPickerDialog colorPickerDialog = new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(startColor)
                    .setTaskId(TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel);

            // The view ID is added to the arguments returned by show, so the handler can read it
            // from fad7.getArguments() when the result comes back.
            colorPickerDialog.show(getFragmentManager()).getArguments().putInt(EXTRA_COLOR_ACTION_ID, actionId);

        }

    };

    /**
     * Opens the color picker for the background. Unlike the text, border and progress pickers, the
     * start color falls back to the stored widget value when nothing is staged, and the result is
     * routed under TASK_ID_PICK_BACKGROUND_COLOR.
     */
    private final View.OnClickListener mBgrColorsOnClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int actionId = v.getId();
            final int appWidgetId = getAppWidgetId();
            final Bundle settings = getSettings();

            final int startColor;

            // These four IDs start from the low color. This matches the handler, which writes the
            // low end for three of them and both ends for the link action; every other view starts
            // from the full color.
            if (actionId == R.id.mbw_31f102d8__view_group__background
                    || actionId == R.id.mbw_31f102d8__bgr_color__low__preview_box
                    || actionId == R.id.mbw_31f102d8__text__bgr_color__low
                    || actionId == R.id.mbw_31f102d8__simple_action__link__background_colors) {
                if (settings.containsKey(KEY_BACKGROUND_COLOR_LOW)) {
                    startColor = settings.getInt(KEY_BACKGROUND_COLOR_LOW);
                } else {
                    startColor = AppWidgetsSettings.getBackgroundColorLow(getContext(),
                            appWidgetId);
                }
            } else {
                if (settings.containsKey(KEY_BACKGROUND_COLOR_FULL)) {
                    startColor = settings.getInt(KEY_BACKGROUND_COLOR_FULL);

                } else {
                    startColor = AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId);

                }
            }

            final ColorPickerDialog colorPickerDialog = new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(startColor)
                    .setTaskId(TASK_ID_PICK_BACKGROUND_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel);

            // As with the other picker, the tapped view ID travels in the dialog arguments to the
            // handler.
            colorPickerDialog.show(getFragmentManager()).getArguments().putInt(EXTRA_COLOR_ACTION_ID, actionId);

        }

    };

    /**
     * Stages the show-settings-button choice. onViewCreated attaches it only after setting the
     * initial checked state, so showing that state stages nothing.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Bundle settings = getSettings();

            if (buttonView.getId() == R.id.mbw_31f102d8__button_settings) {
                settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
            }

            saveSettings(settings);

        }

    };

    /**
     * Applies the staged settings to the widget with the given ID. Each key present in the bundle
     * goes through its AppWidgetsSettings setter, and absent keys leave the stored values alone.
     */
    public static void commitSettings(@NonNull Activity activity, int appWidgetId) {
        final Bundle settings = getSettings(activity, CLASSNAME);

        // Without a staged bundle nothing is written.
        if (settings == null) {
            return;
        }

        if (settings.containsKey(KEY_BORDER_SIZE_RATIO)) {
            AppWidgetsSettings.setBorderSizeRatio(activity, appWidgetId,
                    settings.getFloat(KEY_BORDER_SIZE_RATIO));
        }

        if (settings.containsKey(KEY_PROGRESS_SIZE_RATIO)) {
            AppWidgetsSettings.setProgressSizeRatio(activity, appWidgetId,
                    settings.getFloat(KEY_PROGRESS_SIZE_RATIO));
        }

        if (settings.containsKey(KEY_TEXT_SIZE_RATIO)) {
            AppWidgetsSettings.setTextSizeRatio(activity, appWidgetId,
                    settings.getFloat(KEY_TEXT_SIZE_RATIO));
        }

        if (settings.containsKey(KEY_TEXT_COLOR_LOW)) {
            AppWidgetsSettings.setTextColorLow(activity, appWidgetId,
                    settings.getInt(KEY_TEXT_COLOR_LOW));
        }

        if (settings.containsKey(KEY_TEXT_COLOR_FULL)) {
            AppWidgetsSettings.setTextColorFull(activity, appWidgetId,
                    settings.getInt(KEY_TEXT_COLOR_FULL));
        }

        if (settings.containsKey(KEY_BORDER_COLOR_LOW)) {
            AppWidgetsSettings.setBorderColorLow(activity, appWidgetId,
                    settings.getInt(KEY_BORDER_COLOR_LOW));
        }

        if (settings.containsKey(KEY_BORDER_COLOR_FULL)) {
            AppWidgetsSettings.setBorderColorFull(activity, appWidgetId,
                    settings.getInt(KEY_BORDER_COLOR_FULL));
        }

        if (settings.containsKey(KEY_PROGRESS_COLOR_LOW)) {
            AppWidgetsSettings.setProgressColorLow(activity, appWidgetId,
                    settings.getInt(KEY_PROGRESS_COLOR_LOW));
        }

        if (settings.containsKey(KEY_PROGRESS_COLOR_FULL)) {
            AppWidgetsSettings.setProgressColorFull(activity, appWidgetId,
                    settings.getInt(KEY_PROGRESS_COLOR_FULL));
        }

        if (settings.containsKey(KEY_BACKGROUND_COLOR_LOW)) {
            AppWidgetsSettings.setBackgroundColorLow(activity, appWidgetId,
                    settings.getInt(KEY_BACKGROUND_COLOR_LOW));
        }

        if (settings.containsKey(KEY_BACKGROUND_COLOR_FULL)) {
            AppWidgetsSettings.setBackgroundColorFull(activity, appWidgetId,
                    settings.getInt(KEY_BACKGROUND_COLOR_FULL));
        }

        // The staged shortcut may be an explicit null from the toolbar's widget settings item, and
        // it is passed on as is.
        if (settings.containsKey(KEY_APP_SHORTCUT)) {
            AppWidgetsSettings.setAppShortcut(activity, appWidgetId,
                    settings.getParcelable(KEY_APP_SHORTCUT));

        }

        if (settings.containsKey(KEY_SHOW_BUTTON_SETTINGS)) {
            AppWidgetsSettings.setButtonSettingsShown(activity, appWidgetId,
                    settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS));

        }

    }

    /**
     * Tells the base fragment under which ID to keep this fragment's staged settings.
     */
    @Override
    @Nullable
    protected Object getSettingsId() {
        return CLASSNAME;

    }

    /**
     * Turns on the options menu for the restore action and resolves the theme once per instance.
     * This runs before onViewCreated in the fragment lifecycle, and onViewCreated reads the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The theme is chosen from the provider info of the widget being configured.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        mAppWidgetTheme = AppWidgetTheme.getInstance(getContext(),
                appWidgetManager.getAppWidgetInfo(getAppWidgetId()));

    }

    /**
     * Inflates the menu that holds the restore action handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mbw_31f102d8__fragment__circle_app_widget_settings, menu);
    }

    /**
     * Resets sizes and colors to the theme defaults. The seek bars are set directly and their
     * listener stages the ratios; the colors are staged here and shown in the previews. Text,
     * border and background sections the theme lacks are skipped, but progress colors are always
     * reset. Example: a borderSizeRatio of 0.5 sets the border bar to 50.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mbw_31f102d8__action__restore) {
            final Bundle settings = getSettings();

            // The cast truncates, and a default ratio under 0.01 gives progress 0, which the seek
            // bar listener moves back to 1.
            mSeekBarBorderSize.setProgress((int) (mAppWidgetTheme.borderSizeRatio * 100));
            mSeekBarProgressSize.setProgress((int) (mAppWidgetTheme.progressSizeRatio * 100));
            mSeekBarTextSize.setProgress((int) (mAppWidgetTheme.textSizeRatio * 100));

            if (mAppWidgetTheme.hasText) {
                for (String key : new String[]{KEY_TEXT_COLOR_LOW, KEY_TEXT_COLOR_FULL}) {
                    settings.putInt(key, mAppWidgetTheme.baseColor);
                }

                mTextColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
                mTextColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
            }

            if (mAppWidgetTheme.hasBorder) {
                for (String key : new String[]{KEY_BORDER_COLOR_LOW, KEY_BORDER_COLOR_FULL}) {
                    settings.putInt(key, mAppWidgetTheme.borderColor);
                }

                mBorderColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
                mBorderColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
            }

            // Progress colors have no theme flag here, unlike the others.
            for (String key : new String[]{KEY_PROGRESS_COLOR_LOW, KEY_PROGRESS_COLOR_FULL}) {
                settings.putInt(key, mAppWidgetTheme.progressColor);
            }

            mProgressColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);
            mProgressColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);

            if (mAppWidgetTheme.hasBackground) {
                for (String key : new String[]{KEY_BACKGROUND_COLOR_LOW, KEY_BACKGROUND_COLOR_FULL}) {
                    settings.putInt(key, mAppWidgetTheme.backgroundColor);
                }

                mBgrColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
                mBgrColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
            }

            // One save covers all color keys; each ratio key was already saved by the seek bar
            // listener when its progress changed.
            saveSettings(settings);

            return true;

        } else {
            return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Inflates the layout and keeps the seek bars, labels and the text, border and progress
     * preview boxes. Listeners and initial values are set in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.mbw_31f102d8__fragment__app_widget_settings, container, false);

        mSeekBarBorderSize = (SeekBar) result.findViewById(R.id.mbw_31f102d8__seek_bar__border_size);
        mSeekBarProgressSize = (SeekBar) result.findViewById(R.id.mbw_31f102d8__seek_bar__progress_size);
        mSeekBarTextSize = (SeekBar) result.findViewById(R.id.mbw_31f102d8__seek_bar__text_size);

        mTextBorderSize = (TextView) result.findViewById(R.id.mbw_31f102d8__text__border_size);
        mTextProgressSize = (TextView) result.findViewById(R.id.mbw_31f102d8__text__progress_size);
        mTextTextSize = (TextView) result.findViewById(R.id.mbw_31f102d8__text__text_size);

        mTextColorLowPreviewBox = result.findViewById(R.id.mbw_31f102d8__text_color__low__preview_box);
        mTextColorFullPreviewBox = result.findViewById(R.id.mbw_31f102d8__text_color__full__preview_box);

        mBorderColorLowPreviewBox = result.findViewById(R.id.mbw_31f102d8__border_color__low__preview_box);
        mBorderColorFullPreviewBox = result.findViewById(R.id.mbw_31f102d8__border_color__full__preview_box);

        mProgressColorLowPreviewBox = result.findViewById(R.id.mbw_31f102d8__progress_color__low__preview_box);
        mProgressColorFullPreviewBox = result.findViewById(R.id.mbw_31f102d8__progress_color__full__preview_box);

        return result;
    }

    /**
     * Sets seek bar limits from the theme, fills each shown section from the staged bundle or the
     * stored widget settings, hides sections the theme lacks and attaches listeners. Sizes prefer
     * a staged ratio over the stored one. Text, border, progress and background colors are always
     * reloaded from AppWidgetsSettings into the bundle, replacing staged colors, before the
     * previews and color listeners use them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Maximum progress is the theme's maximum ratio as a percentage, so a maximum of 1.5
        // allows up to 150. The listener is attached only after this, so setting the maxima stages
        // nothing.
        mSeekBarTextSize.setMax((int) (mAppWidgetTheme.textSizeRatioMax * 100));
        mSeekBarBorderSize.setMax((int) (mAppWidgetTheme.borderSizeRatioMax * 100));
        mSeekBarProgressSize.setMax((int) (mAppWidgetTheme.progressSizeRatioMax * 100));

        for (SeekBar seekBar : new SeekBar[]{mSeekBarBorderSize, mSeekBarProgressSize, mSeekBarTextSize}) {
            seekBar.setOnSeekBarChangeListener(mSeekBarsOnSeekBarChangeListener);

        }

        // The same bundle instance is filled and saved in several steps below.
        final Bundle settings = getSettings();
        final int appWidgetId = getAppWidgetId();

        float progressRatio;

        // Text ratio.
        if (mAppWidgetTheme.hasText) {
            // A ratio already in the bundle is shown instead of the stored one.
            if (settings.containsKey(KEY_TEXT_SIZE_RATIO)) {
                progressRatio = settings.getFloat(KEY_TEXT_SIZE_RATIO);
            } else {
                progressRatio = AppWidgetsSettings.getTextSizeRatio(getContext(), appWidgetId);

            }

            // When this changes the progress, the seek bar listener fills the label and stages and
            // saves the ratio.
            mSeekBarTextSize.setProgress((int) (progressRatio * 100));

            // The stored text colors go into the bundle and are saved before the previews read
            // them, so the color click listener always finds its key.
            settings.putInt(KEY_TEXT_COLOR_LOW, AppWidgetsSettings.getTextColorLow(getContext(), appWidgetId));
            settings.putInt(KEY_TEXT_COLOR_FULL, AppWidgetsSettings.getTextColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mTextColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_TEXT_COLOR_LOW));
            mTextColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_TEXT_COLOR_FULL));

            // The link action and both command views share the listener with the preview boxes,
            // which tells them apart by view ID.
            for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__text_colors,
                    R.id.mbw_31f102d8__cmd_view__text_color__low,
                    R.id.mbw_31f102d8__cmd_view__text_color__full}) {
                view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
            }

            mTextColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mTextColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }

        // The text rows stay visible only when the theme has text; the color keys and listeners
        // above are set only in that case as well.
        for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__text_size,
                R.id.mbw_31f102d8__view_group__text_colors}) {
            view.findViewById(viewId).setVisibility(mAppWidgetTheme.hasText ? View.VISIBLE : View.GONE);
        }

        // Border ratio.
        if (mAppWidgetTheme.hasBorder) {
            // Same order as for text: staged ratio first, then stored colors seeded and saved,
            // then listeners.
            if (settings.containsKey(KEY_BORDER_SIZE_RATIO)) {
                progressRatio = settings.getFloat(KEY_BORDER_SIZE_RATIO);
            } else {
                progressRatio = AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);

            }

            mSeekBarBorderSize.setProgress((int) (progressRatio * 100));

            settings.putInt(KEY_BORDER_COLOR_LOW, AppWidgetsSettings.getBorderColorLow(getContext(), appWidgetId));
            settings.putInt(KEY_BORDER_COLOR_FULL, AppWidgetsSettings.getBorderColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mBorderColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_BORDER_COLOR_LOW));
            mBorderColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_BORDER_COLOR_FULL));

            for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__border_colors,
                    R.id.mbw_31f102d8__cmd_view__border_color__low,
                    R.id.mbw_31f102d8__cmd_view__border_color__full}) {
                view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
            }

            mBorderColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mBorderColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }

        for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__border_size,
                R.id.mbw_31f102d8__view_group__border_colors}) {
            view.findViewById(viewId).setVisibility(mAppWidgetTheme.hasBorder ? View.VISIBLE : View.GONE);
        }

        // Progress size and colors.
        if (settings.containsKey(KEY_PROGRESS_SIZE_RATIO)) {
            // Unlike text and border, the progress ratio is loaded without a theme flag. When the
            // theme has no progress options the bar is hidden below, but its listener still reacts
            // to this setProgress.
            progressRatio = settings.getFloat(KEY_PROGRESS_SIZE_RATIO);
        } else {
            progressRatio = AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);

        }
        mSeekBarProgressSize.setProgress((int) (progressRatio * 100));

        if (mAppWidgetTheme.hasProgressOptions) {
            final View viewGroup = view.findViewById(R.id.mbw_31f102d8__view_group__progress_colors);

            // In the lines style with a border and progress padding ratio of exactly 0, the
            // progress color group is hidden and the progress color keys are neither seeded nor
            // given listeners.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES
                    && mAppWidgetTheme.borderAndProgressPaddingRatio == 0) {
                viewGroup.setVisibility(View.GONE);

            } else {
                viewGroup.setVisibility(View.VISIBLE);
                settings.putInt(KEY_PROGRESS_COLOR_LOW, AppWidgetsSettings.getProgressColorLow(getContext(), appWidgetId));
                settings.putInt(KEY_PROGRESS_COLOR_FULL, AppWidgetsSettings.getProgressColorFull(getContext(), appWidgetId));
                saveSettings(settings);

                mProgressColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_PROGRESS_COLOR_LOW));
                mProgressColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_PROGRESS_COLOR_FULL));

                for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__progress_colors,
                        R.id.mbw_31f102d8__cmd_view__progress_color__low,
                        R.id.mbw_31f102d8__cmd_view__progress_color__full}) {
                    view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
                }

                mProgressColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
                mProgressColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            }
        } else {
            // Without progress options, both the progress size group and the progress color group
            // are hidden.
            for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__progress_size, R.id.mbw_31f102d8__view_group__progress_colors}) {
                view.findViewById(viewId).setVisibility(View.GONE);
            }
        }


        // Background
        if (mAppWidgetTheme.hasBackground) {
            // The background previews are found here rather than in onCreateView, so they stay
            // null when the theme has no background.
            mBgrColorLowPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__low__preview_box);
            mBgrColorFullPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box);

            settings.putInt(KEY_BACKGROUND_COLOR_LOW, AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
            settings.putInt(KEY_BACKGROUND_COLOR_FULL, AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mBgrColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_BACKGROUND_COLOR_LOW));
            mBgrColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_BACKGROUND_COLOR_FULL));

            // With a single background color, the link action, the full preview box and its
            // container, and the separator are hidden. The whole background group then opens the
            // picker, and the handler treats its ID as the low end.
            final View linkedViews = view.findViewById(R.id.mbw_31f102d8__simple_action__link__background_colors);
            linkedViews.setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors ? View.VISIBLE : View.GONE);

            if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                linkedViews.setOnClickListener(mBgrColorsOnClickListener);
            }

            mBgrColorLowPreviewBox.setVisibility(View.VISIBLE);
            mBgrColorLowPreviewBox.setOnClickListener(mBgrColorsOnClickListener);

            mBgrColorFullPreviewBox.setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors
                    ? View.VISIBLE : View.GONE);
            if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                mBgrColorFullPreviewBox.setOnClickListener(mBgrColorsOnClickListener);
            }

            // The labels use INVISIBLE, not GONE, so they keep their space when a single
            // background color is shown.
            for (int viewId : new int[]{R.id.mbw_31f102d8__text__bgr_color__low,
                    R.id.mbw_31f102d8__text__bgr_color__full}) {
                final View v = view.findViewById(viewId);
                if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                    v.setOnClickListener(mBgrColorsOnClickListener);
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);

                }

            }

            if (!mAppWidgetTheme.supportRangeOfBackgroundColors) {
                view.findViewById(R.id.mbw_31f102d8__view_group__background).setOnClickListener(mBgrColorsOnClickListener);

                view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box__container).setVisibility(View.GONE);
            }

            view.findViewById(R.id.mbw_31f102d8__separator__bgr_color__preview_boxes)
                    .setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors
                            ? View.VISIBLE : View.GONE);
        }

        // The background card is hidden when the theme has no background, in which case the block
        // above did not run.
        view.findViewById(R.id.mbw_31f102d8__card__background)
                .setVisibility(mAppWidgetTheme.hasBackground ? View.VISIBLE : View.GONE);

        // Hide the entire "size" card if all options were hidden.
        if (!mAppWidgetTheme.hasText && !mAppWidgetTheme.hasBorder && !mAppWidgetTheme.hasProgressOptions) {
            view.findViewById(R.id.mbw_31f102d8__card__size).setVisibility(View.GONE);
        }

        // Hide the entire "color" card if all options were hidden.
        if (!mAppWidgetTheme.hasText && !mAppWidgetTheme.hasBorder && !mAppWidgetTheme.hasProgressOptions) {
            view.findViewById(R.id.mbw_31f102d8__card__colors).setVisibility(View.GONE);
        }

        // Shortcut.
        mToolbarShortcut = (Toolbar) view.findViewById(R.id.mbw_31f102d8__toolbar__shortcut);
        mSwitchShowButtonSettings = (CompoundButton) view.findViewById(R.id.mbw_31f102d8__button_settings);

        // The menu must be inflated before updateAppShortcutDisplayName, which looks up the widget
        // settings item in it.
        mToolbarShortcut.inflateMenu(R.menu.mbw_31f102d8__fragment__app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);

        updateAppShortcutDisplayName();

        // Settings button.
        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        // The listener is detached while the initial state is set, because setChecked would
        // otherwise call it and stage the shown value as a user choice. A staged value takes
        // priority over the stored one.
        mSwitchShowButtonSettings.setChecked(
                settings.containsKey(KEY_SHOW_BUTTON_SETTINGS)
                        ? settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS)
                        : AppWidgetsSettings.isButtonSettingsShown(getContext(), appWidgetId));
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // Protected apps.
        final boolean hasHuaweiProtectedAppsSetting = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());

        // The protected-apps card is shown, with a button that opens the setting through
        // BatterySavingUtils, only when BatterySavingUtils reports that the setting exists on this
        // device.
        if (hasHuaweiProtectedAppsSetting) {
            view.findViewById(R.id.mbw_31f102d8__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }

                    });
        }

        view.findViewById(R.id.mbw_31f102d8__card__protected_apps)
                .setVisibility(hasHuaweiProtectedAppsSetting ? View.VISIBLE : View.GONE);

    }

    /**
     * Every dialog that lists this fragment as a messenger provider gets the same Messenger,
     * whatever Fad7 is asking.
     */
    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return fad7Messenger;
    }

    /**
     * Titles the shortcut toolbar with the label of the chosen activity and shows the widget
     * settings item, which clears the choice. A key in the bundle, even with a null value, takes
     * priority over the stored shortcut. It relies on mToolbarShortcut and its inflated menu, both
     * set in onViewCreated.
     */
    private void updateAppShortcutDisplayName() {
        final MenuItem itemWidgetSettings = mToolbarShortcut.getMenu()
                .findItem(R.id.mbw_31f102d8__action__widget_settings);
        final Bundle settings = getSettings();

        final ComponentName appShortcutComponentName;
        if (settings.containsKey(KEY_APP_SHORTCUT)) {
            appShortcutComponentName = settings.getParcelable(KEY_APP_SHORTCUT);
        } else {
            appShortcutComponentName = AppWidgetsSettings.getAppShortcut(getContext(), getAppWidgetId());
        }

        // No shortcut: the item that would clear it is hidden, since there is nothing to clear.
        if (appShortcutComponentName == null) {
            mToolbarShortcut.setTitle(R.string.mbw_31f102d8__text__widget_settings);
            itemWidgetSettings.setVisible(false);

            return;

        }

        itemWidgetSettings.setVisible(true);

        CharSequence textTitle;

        // The label comes from the package manager's activity info for the component.
        try {
            textTitle = getContext().getPackageManager()
                    .getActivityInfo(appShortcutComponentName, 0)
                    .loadLabel(getContext().getPackageManager());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the activity is not found, an HTML-formatted not-found text is shown instead,
            // and the item that clears the shortcut stays visible.
            textTitle = Html.fromHtml(getString(R.string.mbw_31f102d8__html__app_not_found));

        }

        mToolbarShortcut.setTitle(textTitle);
    }

}
