/*
 * Renders each digital clock app widget into a bitmap and pushes it with RemoteViews, running as a
 * WakeLockService that reacts to update and launch intents. Static factory methods build those
 * intents. onStartCommand hands update requests to an AppWidgetsUpdater through executeCommand,
 * and handles launch requests itself by starting the configured shortcut or the system date
 * settings. The updater walks its widget IDs, reads each widget's theme and options from
 * LibSettings, draws time and date with drawDateTime, and points the widget's taps back at this
 * service. After every run it schedules an update-all intent for the start of the next minute
 * while any widget exists. drawDateTime grows and then shrinks the time text against a budget
 * taken from the four-cell minimum width, shrinks the date to fit below it, and then paints the
 * background, time, am/pm and date.
 */
package com.pririrex.libs.app_widgets.digital_clock.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.Bitmaps;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Three actions are handled in onStartCommand; a null intent and any other action go to the
 * WakeLockService base.
 */
public class DigitalClockAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = DigitalClockAppWidgetsUpdaterService.class.getName();
    /**
     * A URI with only an authority, the class name; newIntentToUpdateAllAppWidgets appends the
     * action as a path to give the update-all intent fixed data.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    //==============================================================================================

    /**
     * Intent to update some app widgets.
     * <ul>
     *     <li>{@link #EXTRA_APP_WIDGET_IDS}: array of app widgets IDs to update. Default will be all app widgets.</li>
     * </ul>
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Intent to update all app widgets.
     */
    public static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";

    /** Please read {@link #ACTION_UPDATE_APP_WIDGETS}. */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * A null appWidgetIds is stored as a null extra, so getIntArrayExtra in onStartCommand yields
     * null and the updater falls back to every widget of the provider classes.
     */
    public static final Intent newIntentToUpdateAppWidgets(Context context, int[] appWidgetIds) {
        Intent result = new Intent(ACTION_UPDATE_APP_WIDGETS, null, context,
                DigitalClockAppWidgetsUpdaterService.class);
        result.putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        // Intent.filterEquals ignores extras, so the intent's own URI form, which encodes the
        // extras, is set as its data; intents with different ID arrays then stay distinct when
        // turned into PendingIntents.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
        return result;
    }

    /**
     * Creates intent to {@code #ACTION_UPDATE_ALL_APP_WIDGETS}.
     *
     * @param context context for creating the intent.
     * @return intent to {@code #ACTION_UPDATE_ALL_APP_WIDGETS}.
     */
    public static final Intent newIntentToUpdateAllAppWidgets(Context context) {
        // Unlike the other factories, the data here is a fixed URI made from DUMMY_URI plus the
        // action, so every call yields an equal intent and run() gets the same PendingIntent back
        // each minute, which FLAG_UPDATE_CURRENT refreshes in place.
        return new Intent(ACTION_UPDATE_ALL_APP_WIDGETS,
                DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_ALL_APP_WIDGETS).build(),
                context, DigitalClockAppWidgetsUpdaterService.class);
    }

    /**
     * Please read the description of {@link #newIntentToUpdateAppWidgets(Context, int[])}.
     *
     * @param context          context.
     * @param appWidgetIds     the array of app widget IDs. Leave {@code null} to update all
     *                         digital clock app widgets.
     */
    public static final void startToUpdateAppWidgets(Context context, int[] appWidgetIds) {
        // Only starts the service with ACTION_UPDATE_APP_WIDGETS; the drawing happens later, when
        // onStartCommand passes an AppWidgetsUpdater to executeCommand.
        context.startService(newIntentToUpdateAppWidgets(context, appWidgetIds));
    }

    //==============================================================================================

    /** Launches app shortcut. */
    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";

    /** Used by {@link #newIntentToLaunchAppShortcut(Context, int, ComponentName)}. */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * App shortcut represented by a component. Leave {@code null} to launch {@code "Date & Time"}
     * screen from system settings.
     */
    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    /**
     * Creates intent to {@code #ACTION_LAUNCH_APP_SHORTCUT}.
     *
     * @param context       context.
     * @param appWidgetId   app widget ID.
     * @param appShortcut   represented by a component, launchable. If {@code null} is passed,
     *                      {@code "Date & Time"} screen of system settings will be launched.
     * @return intent to {@code #ACTION_LAUNCH_APP_SHORTCUT}.
     */
    public static final Intent newIntentToLaunchAppShortcut(Context context, int appWidgetId,
                                                            ComponentName appShortcut) {
        Intent intent = new Intent(ACTION_LAUNCH_APP_SHORTCUT, null, context,
                DigitalClockAppWidgetsUpdaterService.class);
        // onStartCommand reads only the shortcut extra; the widget ID still goes into the data URI
        // below, which makes each widget's intent distinct.
        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_APP_SHORTCUT, appShortcut);
        // The data encodes the widget ID and shortcut, so updateAppWidget can create one
        // PendingIntent per widget with request code 0 without them collapsing into a single one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    //==============================================================================================

    /**
     * Deletes app widget settings.
     *
     * @param context       context.
     * @param appWidgetIds  app widgets to delete settings.
     */
    public static final void deleteAppWidgetSettings(Context context, int[] appWidgetIds) {
        // One delete operation per widget ID; an empty array gives an empty batch, and a null
        // array throws NullPointerException in the for-each.
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (int appWidgetId : appWidgetIds)
            operations.add(LibSettings.DigitalClockAppWidgets.INSTANCE.getCpoToDeleteSettings(context, appWidgetId));
        // All deletes go in one CPOExecutor batch addressed to the authorities registered for the
        // LibSettings provider.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(operations)
                .start();
    }

    //==============================================================================================

    protected class AppWidgetsUpdater implements Runnable {

        /**
         * Fixed at construction; widgets added after that are picked up by the update-all run that
         * run() schedules for the next minute.
         */
        private final int[] mAppWidgetIds;
        /**
         * Kept for the getAppWidgetInfo and updateAppWidget calls made for each ID.
         */
        private final AppWidgetManager mAppWidgetManager;

        /**
         * Constructor.
         *
         * @param appWidgetIds app widget IDs to update. Can be {@code null}. In which case,
         *                     all app widgets will be updated.
         */
        public AppWidgetsUpdater(int[] appWidgetIds) {
            // null means every widget of all provider classes, queried now rather than when run()
            // executes.
            mAppWidgetIds = appWidgetIds != null ? appWidgetIds : AppWidgetUtils.getAppWidgetIdsAsArray(
                    getContext(), DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
        }

        //==========================================================================================

        @Override
        public void run() {
            // The finally block reschedules even when a widget update throws, so one failing
            // widget does not end the per-minute chain.
            try {
                updateAllAppWidgets();
            } finally {
                // IDs are queried afresh instead of reusing mAppWidgetIds, so the next update
                // covers every current widget and the chain stops once the last one is removed.
                int[] appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(getContext(),
                        DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // Schedule the next update at the start of the next minute
                    Calendar calendar = Calendar.getInstance();
                    // Moves to the next whole minute: at 10:15:42 the second field is 42, so 18
                    // seconds are added, giving 10:16:00 with the current milliseconds kept.
                    calendar.add(Calendar.SECOND, 60 - calendar.get(Calendar.SECOND));
                    // The update-all intent has fixed data, so request code 0 with
                    // FLAG_UPDATE_CURRENT yields the same PendingIntent each time; its data URI
                    // and trigger time are handed to CommandReceiver.scheduleCommand.
                    Intent i = newIntentToUpdateAllAppWidgets(getContext());
                    CommandReceiver.scheduleCommand(getContext(),
                            PendingIntent.getService(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT),
                            i.getData(), calendar.getTimeInMillis(), -1L);
                }
            }
        }

        //==========================================================================================

        /** Updates each app widget, stopping early if the thread is interrupted. */
        protected void updateAllAppWidgets() {
            for (int appWidgetId : mAppWidgetIds) {
                // Interruption is checked only between widgets; a widget being drawn finishes, and
                // the ones after it keep their previous views.
                if (Thread.currentThread().isInterrupted())
                    break;

                updateAppWidget(appWidgetId);
            }
        }

        /** Renders and pushes the views of a single app widget. */
        protected void updateAppWidget(int appWidgetId) {
            // getAppWidgetInfo returns null for an ID with no bound provider, such as a deleted
            // widget; such IDs are skipped with nothing drawn.
            AppWidgetProviderInfo awpi = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

            if (awpi != null) {
                // The theme list depends on CommonSettings.isAppWidgetAlternate for this ID; a
                // stored index outside that list falls back to the first theme instead of
                // throwing.
                LibSettings.AppWidgets.Theme[] appWidgetThemes = LibSettings.AppWidgets.getThemes(getContext(), CommonSettings.isAppWidgetAlternate(appWidgetId));
                int appWidgetThemeIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getThemeIndex(getContext(), appWidgetId);
                if (appWidgetThemeIndex < 0 || appWidgetThemeIndex >= appWidgetThemes.length)
                    appWidgetThemeIndex = 0;

                LibSettings.AppWidgets.Theme appWidgetTheme = appWidgetThemes[appWidgetThemeIndex];
                // The views start from the provider's initialLayout, which must contain every view
                // ID set below.
                RemoteViews remoteViews = new RemoteViews(getPackageName(), awpi.initialLayout);

                // Wall-clock time around drawDateTime, used only for the debug log.
                long tick = System.currentTimeMillis();
                Bitmap bitmap = drawDateTime(awpi, appWidgetId, appWidgetTheme);
                Log.d("DCAW_05EE8FE9", "drawDateTime() >> rendered bitmap in "
                        + (System.currentTimeMillis() - tick) + "ms");

                remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image, View.VISIBLE);
                remoteViews.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image, bitmap);

                // A null shortcut is passed through unchanged; onStartCommand then opens the
                // system date settings when the widget is tapped.
                ComponentName appShortcut = LibSettings.DigitalClockAppWidgets.INSTANCE.getAppShortcut(
                        getContext(), appWidgetId);
                // A tap on the root comes back to this service as ACTION_LAUNCH_APP_SHORTCUT;
                // FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same data, so the
                // current shortcut setting is the one sent.
                remoteViews.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__root,
                        PendingIntent.getService(
                                getContext(), 0,
                                newIntentToLaunchAppShortcut(getContext(), appWidgetId, appShortcut),
                                PendingIntent.FLAG_CANCEL_CURRENT));

                // When the settings button is off it is set GONE rather than left without a click
                // intent, so it neither shows nor takes space.
                if (LibSettings.DigitalClockAppWidgets.INSTANCE.isButtonSettingsShown(getContext(), appWidgetId)) {
                    remoteViews.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__image_settings,
                            PendingIntent.getActivity(
                                    getContext(), 0,
                                    ActivityAppWidgetSettings.newIntentToUpdateAppWidget(
                                            getContext(), appWidgetId),
                                    PendingIntent.FLAG_CANCEL_CURRENT));
                    remoteViews.setImageViewResource(R.id.nw__digital_clock_app_widget__image_settings,
                            appWidgetTheme.resIcAppWidgetSettings);

                    // setImageAlpha exists from API 16; older releases get setAlpha instead. Both
                    // are called by method name through RemoteViews.setInt with the theme's fixed
                    // alpha.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                                AppWidgetUtils.METHOD_NAME_setImageAlpha, LibSettings.AppWidgets.Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
                    else//noinspection deprecation
                        remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                                AppWidgetUtils.METHOD_NAME_setAlpha, LibSettings.AppWidgets.Theme.IC_APP_WIDGET_SETTINGS_ALPHA);

                    remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings,
                            View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings,
                            View.GONE);
                }

                // The progress bar from the initial layout is hidden once a rendered image is in
                // place.
                remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__progress_bar,
                        View.GONE);

                // This hook runs before the views are sent, so a subclass can still change
                // remoteViews; the after-hook only sees views that were already pushed.
                onUpdateAppWidget(appWidgetId, appWidgetTheme, remoteViews);

                mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                onAfterUpdatingAppWidget(appWidgetId, remoteViews);

                // The bitmap is recycled only after updateAppWidget and the after-hook have run;
                // System.gc then asks the runtime to reclaim memory before the next widget is
                // drawn.
                bitmap.recycle();
                System.gc();
            }
        }

        //==========================================================================================

        /** Called before the app widget is updated. Does nothing by default. */
        protected void onUpdateAppWidget(int appWidgetId, LibSettings.AppWidgets.Theme appWidgetTheme, RemoteViews remoteViews) {
        }

        /** Called after the app widget is updated. Does nothing by default. */
        protected void onAfterUpdatingAppWidget(int appWidgetId, RemoteViews remoteViews) {
        }

        //==========================================================================================

        /**
         * Draws time and date into a bitmap.
         *
         * @param awpi app widget provider info.
         * @param appWidgetId the app widget ID.
         * @param theme how to draw.
         * @return the result bitmap.
         */
        protected Bitmap drawDateTime(AppWidgetProviderInfo awpi, int appWidgetId, LibSettings.AppWidgets.Theme theme) {
            // The four-cell minimum width is the budget in both directions, a square. With a
            // background the text must fit 75% of the width and 50% of the height, leaving room
            // for the margins added when the final size is computed.
            float minWidth = getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_4_cells);
            float minHeight = minWidth;

            Rect backgroundPadding = new Rect();
            Drawable backgroundDrawable = null;
            int backgroundColor = 0;

            // A theme has either drawable backgrounds or a color. A color of 0 from the settings
            // means no background at all.
            if (theme.backgroundDrawableResIds == null)//no background drawable is defined?
                backgroundColor = LibSettings.DigitalClockAppWidgets.INSTANCE.getBackgroundColor(getContext(), appWidgetId, theme.backgroundColor);
            else {
                // A stored index outside the theme's drawables falls back to the first one.
                int backgroundDrawableIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getBackgroundIndex(getContext(), appWidgetId);
                if (backgroundDrawableIndex < 0 || backgroundDrawableIndex >= theme.backgroundDrawableResIds.length)
                    backgroundDrawableIndex = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    backgroundDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[backgroundDrawableIndex], getContext().getTheme());
                else//noinspection deprecation
                    backgroundDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[backgroundDrawableIndex]);

                // The drawable's padding is added on each side in the size budgets below.
                backgroundDrawable.getPadding(backgroundPadding);
            }

            // Switches both the fit budgets and the final scaling between a background layout and
            // bare text.
            boolean hasBackground = backgroundDrawable != null || backgroundColor != 0;

            Font<?> regularFont = theme.fonts[LibSettings.DigitalClockAppWidgets.INSTANCE.getFontIndex(getContext(), appWidgetId)];
            Font<?> ampmFont = theme.fonts[LibSettings.DigitalClockAppWidgets.INSTANCE.getAmpmFontIndex(getContext(), appWidgetId)];
            //[ highlight fonts may be fewer than fonts
            int dateFontIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getDateFontIndex(getContext(), appWidgetId);
            Font<?> dateFont = theme.fonts[dateFontIndex];
            // The highlight font shares the date font's index. When the theme has no highlight
            // fonts, or fewer than that index, it is null and a bold form of the date typeface is
            // used instead.
            Font<?> dateHighlightFont =
                    theme.highlightFonts != null && dateFontIndex < theme.highlightFonts.length
                            ? theme.highlightFonts[dateFontIndex]
                            : null;
            //]
            Typeface regularTypeface = regularFont.getTypeface(getContext());
            // Typefaces are reused when two roles use equal Font objects, so each distinct font is
            // loaded once; the date and highlight typefaces below are matched the same way.
            Typeface ampmTypeface = regularFont.equals(ampmFont)
                    ? regularTypeface
                    : ampmFont.getTypeface(getContext());
            final Typeface dateTypeface;
            {
                // Regular is checked before am/pm; the first equal font supplies its typeface,
                // otherwise the date font is loaded itself.
                Typeface[] typefaces = new Typeface[]{regularTypeface, ampmTypeface};
                Font[] fonts = new Font[]{regularFont, ampmFont};

                Typeface typeToFind = null;
                for (int i = 0; i < fonts.length; i++) {
                    if (dateFont.equals(fonts[i])) {
                        typeToFind = typefaces[i];
                        break;
                    }
                }

                dateTypeface = typeToFind != null ? typeToFind : dateFont.getTypeface(getContext());
            }
            final Typeface dateHighlightTypeface;
            // The search also includes the date font, so a highlight font equal to it reuses
            // dateTypeface.
            if (dateHighlightFont != null) {
                Typeface[] typefaces = new Typeface[]{regularTypeface, ampmTypeface, dateTypeface};
                Font[] fonts = new Font[]{regularFont, ampmFont, dateFont};

                Typeface typeToFind = null;
                for (int i = 0; i < fonts.length; i++) {
                    if (dateHighlightFont.equals(fonts[i])) {
                        typeToFind = typefaces[i];
                        break;
                    }
                }

                dateHighlightTypeface = typeToFind != null ? typeToFind : dateHighlightFont.getTypeface(getContext());
            } else {
                // Without a highlight font, the day number gets a bold form of the date typeface.
                dateHighlightTypeface = Typeface.create(dateTypeface, Typeface.BOLD);
            }

            // One paint serves every measurement and the background fill, so typeface, size and
            // color are set again before each use.
            Paint dummyPaint = new TextPaint();
            dummyPaint.setAntiAlias(true);
            dummyPaint.setStyle(Paint.Style.FILL);
            dummyPaint.setTypeface(regularTypeface);

            // One timestamp feeds both time and date, so both are formatted from the same instant
            // even at a minute boundary.
            long timeInMillis = System.currentTimeMillis();
            Date date = new Date(timeInMillis);
            Rect dummyRect;

            // Content padding in dp converted to pixels; it is applied on both sides of the text
            // in every budget.
            final float dateTimePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LibSettings.AppWidgets.Theme.CONTENT_PADDING_DP, getResources().getDisplayMetrics());
            Bitmap timeElement = null;
            Bitmap ampmElement = null;

            dummyRect = new Rect();

            //# Time text size.
            float timeTextSize;
            float availableWidth, availableHeight;

            // The time format index is read with only the context, so it is shared by all widgets;
            // an index outside the theme's formats falls back to the first.
            int timeFormatIndex = LibSettings.DigitalClockAppWidgets.INSTANCE.getTimeFormatIndex(getContext());
            if (timeFormatIndex < 0 || timeFormatIndex >= theme.timeFormats.length)
                timeFormatIndex = 0;

            final String[] timeTextPortions;

            // Splits at the first run of whitespace into at most two parts: "10:15 AM" gives
            // "10:15" and "AM", while "22:15" gives a single part and no am/pm bitmap.
            timeTextPortions = (theme.timeFormats[timeFormatIndex]
                    .format(date)).split("[\\s]+", 2);

            // Sizing starts from the theme's minimum size in SP and only changes through the grow
            // and shrink loops below.
            timeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LibSettings.AppWidgets.Theme.TIME_MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
            {
                dummyPaint.setTextSize(timeTextSize);

                int timeTextColor = LibSettings.DigitalClockAppWidgets.INSTANCE.getTextColor(getContext(), appWidgetId);
                // A stored text color with zero alpha counts as unset, and the theme's color
                // scheme color is used.
                if (Color.alpha(timeTextColor) == 0)
                    timeTextColor = theme.colorScheme.color;
                dummyPaint.setColor(timeTextColor);

                int timeIterations = 0;

                //# grow till it no longer fits
                do {
                    // Each pass renders the time again at the current size, recycling the previous
                    // bitmap first.
                    dummyPaint.setTypeface(regularTypeface);
                    if (timeElement != null)
                        timeElement.recycle();
                    timeElement = Bitmaps.drawText(timeTextPortions[0], regularFont, dummyPaint);

                    if (timeTextPortions.length > 1) {
                        dummyPaint.setTypeface(ampmTypeface);
                        // The am/pm size follows the time size through getTextSizeForDate. This
                        // leaves the paint at that smaller size, so the loop sets the time size
                        // again before the next render.
                        dummyPaint.setTextSize(LibSettings.AppWidgets.Theme.getTextSizeForDate(timeTextSize));
                        if (ampmElement != null)
                            ampmElement.recycle();
                        ampmElement = Bitmaps.drawText(timeTextPortions[1], ampmFont, dummyPaint);
                    }

                    float timeElementWidth = timeElement.getWidth();

                    // Width budget: time width, am/pm width widened by 1.3 for a gap, text padding
                    // on both sides, background padding, and the corner size once. The height
                    // counts the time bitmap twice.
                    float bitmapWidth =
                            timeElementWidth +
                                    (ampmElement != null ? (ampmElement.getWidth() * 1.3f) : 0) +//add ampm width to bitmapWidth
                                    (2 * dateTimePadding) +//add text padding
                                    backgroundPadding.left + backgroundPadding.right +//# add background padding
                                    theme.backgroundThemecraftShapeCornerRadius;
                    float bitmapHeight =
                            (timeElement.getHeight() * 2f) +
                                    (2 * dateTimePadding) +
                                    backgroundPadding.top + backgroundPadding.bottom +
                                    theme.backgroundThemecraftShapeCornerRadius;

                    // A ratio below 1 means that direction is inside its budget.
                    float ratioWidth = bitmapWidth / (hasBackground ? minWidth * .75f : minWidth);
                    float ratioHeight = bitmapHeight / (hasBackground ? minHeight * .5f : minHeight);

                    // Grows by 20% while both fit. The first size that overflows ends the loop, so
                    // the size left is one step too big and the shrink loop corrects it. For
                    // example, ratios 0.9 and 0.95 grow once; if that gives 1.08 and 1.14, the
                    // loop breaks.
                    if (ratioWidth < 1f && ratioHeight < 1f) {
                        timeTextSize *= 1.2f;
                        dummyPaint.setTextSize(timeTextSize);
                    } else break;

                    ++timeIterations;
                } while (true);

                // Needed because the last pass may have left the paint at the am/pm size.
                dummyPaint.setTextSize(timeTextSize);

                //# shrink till fit
                do {
                    // Same render and budget as the grow loop, but stepping down until the text
                    // fits.
                    dummyPaint.setTypeface(regularTypeface);
                    if (timeElement != null)
                        timeElement.recycle();
                    timeElement = Bitmaps.drawText(timeTextPortions[0], regularFont, dummyPaint);
                    if (timeTextPortions.length > 1){
                        dummyPaint.setTypeface(ampmTypeface);
                        dummyPaint.setTextSize(LibSettings.AppWidgets.Theme.getTextSizeForDate(timeTextSize));
                        if (ampmElement != null)
                            ampmElement.recycle();
                        ampmElement = Bitmaps.drawText(timeTextPortions[1], ampmFont, dummyPaint);
                    }

                    float timeElementWidth = timeElement.getWidth();

                    float bitmapWidth =
                            timeElementWidth +
                                    (ampmElement != null ? (ampmElement.getWidth() * 1.3f) : 0) +//add ampm width to bitmapWidth
                                    (2 * dateTimePadding) +//add text padding
                                    backgroundPadding.left + backgroundPadding.right +//# add background padding
                                    theme.backgroundThemecraftShapeCornerRadius;
                    float bitmapHeight =
                            (timeElement.getHeight() * 2f) +
                                    (2 * dateTimePadding) +
                                    backgroundPadding.top + backgroundPadding.bottom +
                                    theme.backgroundThemecraftShapeCornerRadius;

                    boolean fit = !((bitmapWidth > (hasBackground ? minWidth * .75f : minWidth))
                            || bitmapHeight > (hasBackground ? minHeight * .5f : minHeight));

                    // Shrinks by about 5% per step until both directions fit. The floor of size 1
                    // ends the loop even if nothing fits, leaving whatever size was reached.
                    if (!fit && timeTextSize > 1) {
                        timeTextSize /= 1.05f;
                        dummyPaint.setTextSize(timeTextSize);
                    } else break;

                    ++timeIterations;
                } while (true);

                // The final time row sets the width the date must fit into and the starting
                // height; neither value includes background padding or the corner size.
                availableWidth = (2 * dateTimePadding) + (ampmElement != null ? (ampmElement.getWidth() * 1.3f) : 0) + timeElement.getWidth();
                availableHeight = (2 * dateTimePadding) + timeElement.getHeight();

                final Bitmap[] dateElements;

                // The date starts at the size getTextSizeForDate derives from the final time size,
                // the same size the am/pm uses.
                float dateTextSize = LibSettings.AppWidgets.Theme.getTextSizeForDate(timeTextSize);
                int dateIterations = 0;

                boolean highlightDay =
                        LibSettings.DigitalClockAppWidgets.INSTANCE.isHighlightDay(getContext(), appWidgetId);

                //# Date text size.
                if (!LibSettings.DigitalClockAppWidgets.INSTANCE.isDateShown(getContext(), appWidgetId)) {
                    // With the date hidden, only the time rows are sized and drawn.
                    dateElements = null;
                } else {
                    // Like the time format, the date format index is shared by all widgets, and an
                    // index out of range falls back to the first format.
                    int dateFormatIndex = LibSettings.DigitalClockAppWidgets.INSTANCE
                            .getDateFormatIndex(getContext());
                    if (dateFormatIndex < 0 || dateFormatIndex >= theme.dateFormats.length)
                        dateFormatIndex = 0;

                    LibSettings.DateFormat dateFormat = theme.dateFormats[dateFormatIndex];

                    // One string per pattern part, each formatted on its own and upper-cased with
                    // the default locale, so the parts can be drawn in different fonts.
                    final String datePortions[] = new String[dateFormat.patternParts.length];
                    for (int i = 0; i < dateFormat.patternParts.length; i++)
                        datePortions[i] = new SimpleDateFormat(dateFormat.patternParts[i])
                                .format(date).toUpperCase();

                    //# Text size and measurements.
                    dateElements = new Bitmap[datePortions.length];

                    // The date loop starts at dateTextSize, with the time color.
                    dummyPaint.setTextSize(dateTextSize);
                    dummyPaint.setColor(timeTextColor);
                    do {//till fit
                        float fullWidth = 0;
                        float dateElementHeight = 0;

                        dummyPaint.setTypeface(dateTypeface);
                        // The width of one space at the current date size stands in for each blank
                        // portion.
                        float spaceSize = dummyPaint.measureText(" ");
                        for (int i = 0; i < datePortions.length; i++) {

                            if (dateElements[i] != null)
                                dateElements[i].recycle();
                            // patternFields runs parallel to patternParts. A day-of-month part is
                            // drawn with the highlight typeface, styled by the highlight font or
                            // bold when there is none.
                            if (highlightDay && dateFormat.patternFields[i] == Calendar.DAY_OF_MONTH) {//# Text[i] is a date number...
                                dummyPaint.setTypeface(
                                        Typeface.create(
                                                dateHighlightTypeface,
                                                dateHighlightFont != null
                                                        ? dateHighlightFont.toTypefaceStyle()
                                                        : Typeface.BOLD));
                                dateElements[i] =
                                        Bitmaps.drawText(
                                                datePortions[i],
                                                dateHighlightFont != null
                                                        ? dateHighlightFont
                                                        : dateFont,
                                                dummyPaint);
                            } else if (TextUtils.isEmpty(datePortions[i].trim())) {
                                // A portion that is blank after trimming gets no bitmap and later
                                // counts as one space width.
                                dateElements[i] = null;
                            } else {
                                dummyPaint.setTypeface(dateTypeface);
                                dateElements[i] = Bitmaps.drawText(datePortions[i], dateFont, dummyPaint);
                            }

                            if (dateElements[i] != null) {
                                fullWidth += dateElements[i].getWidth();
                                dateElementHeight = Math.max(dateElementHeight, dateElements[i].getHeight());
                            } else fullWidth += spaceSize;
                        }

                        // Width budget for the date row: its parts plus text padding, background
                        // padding and the corner size.
                        float bitmapWidth =
                                (2 * dateTimePadding) +
                                        fullWidth +
                                        backgroundPadding.left + backgroundPadding.right +//# add background padding
                                        theme.backgroundThemecraftShapeCornerRadius;
                        // The height stacks twice the tallest date part on the time rows, plus
                        // background padding and the corner size.
                        float bitmapHeight =
                                dateElementHeight * 2 +
                                        availableHeight +
                                        backgroundPadding.top + backgroundPadding.bottom +
                                        theme.backgroundThemecraftShapeCornerRadius;

                        // The date fits when its row is no wider than the time row and the whole
                        // stack stays within minHeight; otherwise the size is divided by 1.1 each
                        // step, down to 1.
                        boolean fit = !((bitmapWidth > availableWidth)
                                || bitmapHeight > minHeight);

                        if (!fit && dateTextSize > 1) {
                            dateTextSize /= 1.1f;
                            dummyPaint.setTextSize(dateTextSize);
                        } else {
                            // The space reserved below the time is twice the tallest date part.
                            availableHeight += dateElementHeight * 2;
                            break;
                        }

                        ++dateIterations;
                    } while (true);
                }

                //# Measurements and drawings.
                float bitmapWidth = availableWidth;
                float bitmapHeight = availableHeight;
                final float backgroundHorzPadding;
                final float backgroundVertPadding;

                // Scaling up the text area makes text take 75% of the width and 50% of the height.
                // For example, 150 by 100 becomes 200 by 200, with 25 px of margin left and right
                // and 50 px top and bottom.
                if (hasBackground) {
                    bitmapWidth /= .75f;
                    bitmapHeight /= .5f;

                    backgroundHorzPadding = bitmapWidth * .25f / 2;
                    backgroundVertPadding = bitmapHeight * .5f / 2;
                }
                else {
                    backgroundHorzPadding = 0;
                    backgroundVertPadding = 0;
                }

                Log.d("DCAW_05EE8FE9", "Measure text size for time: " + timeIterations + " (" + timeTextSize + "), for date: " + dateIterations + " (" + dateTextSize + ')');

                // Sizes are rounded up so the float layout fits inside the bitmap.
                Bitmap result = Bitmap.createBitmap((int) Math.ceil(bitmapWidth),
                        (int) Math.ceil(bitmapHeight), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                if (hasBackground) {
                    if (backgroundDrawable == null) {
                        if (backgroundColor != 0) {
                            dummyPaint.setColor(backgroundColor);
                            dummyPaint.setStyle(Paint.Style.FILL);

                            Path bitmapBackgroundPath = new Path();
                            RectF bitmapBackgroundRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
                            // The corner radius scales with the width: 3.53% of a 200 px width is
                            // about 7.06 px.
                            float backgroundRectCornerRadius = bitmapWidth * .0353f;

                            // Traces a rectangle with an r by r square cut from each corner. With
                            // width 200, height 100 and r 10, the points run (0,10), (10,10),
                            // (10,0), (190,0), (190,10), (200,10), (200,90), (190,90), (190,100),
                            // (10,100), (10,90), (0,90).
                            if (theme.backgroundThemecraftShape) {
                                //# Rectangle with square notches cut out of the corners.
                                bitmapBackgroundPath.moveTo(
                                        0,
                                        theme.backgroundThemecraftShapeCornerRadius);
                                bitmapBackgroundPath.lineTo(//right
                                        theme.backgroundThemecraftShapeCornerRadius,
                                        theme.backgroundThemecraftShapeCornerRadius);
                                bitmapBackgroundPath.lineTo(//and up to the top
                                        theme.backgroundThemecraftShapeCornerRadius,
                                        0);
                                bitmapBackgroundPath.lineTo(//right along the top
                                        bitmapWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        0);
                                bitmapBackgroundPath.lineTo(//down a little
                                        bitmapWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        theme.backgroundThemecraftShapeCornerRadius);
                                bitmapBackgroundPath.lineTo(//out to right end
                                        bitmapWidth,
                                        theme.backgroundThemecraftShapeCornerRadius);

                                bitmapBackgroundPath.lineTo(//and down
                                        bitmapWidth,
                                        bitmapHeight
                                                - theme.backgroundThemecraftShapeCornerRadius);
                                bitmapBackgroundPath.lineTo(//and left a little
                                        bitmapWidth
                                                - theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapHeight
                                                - theme.backgroundThemecraftShapeCornerRadius);
                                bitmapBackgroundPath.lineTo(// and then down to bottom
                                        bitmapWidth
                                                - theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapHeight);
                                bitmapBackgroundPath.lineTo(//and then left again
                                        theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapHeight);
                                bitmapBackgroundPath.lineTo(//and then up
                                        theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                                //and then left a little
                                bitmapBackgroundPath.lineTo(
                                        0, bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                                //and then close the path
                                bitmapBackgroundPath.close();

                            } else {

                                bitmapBackgroundPath.addRoundRect(bitmapBackgroundRect,
                                        backgroundRectCornerRadius, backgroundRectCornerRadius,
                                        Path.Direction.CW);
                            }
                            canvas.drawPath(bitmapBackgroundPath, dummyPaint);

                            // A shadow color of 0 means no shadow; otherwise half of the
                            // background is painted over in that color.
                            if (theme.backgroundShadowColor != 0) {
                                dummyPaint.setStyle(Paint.Style.FILL);
                                dummyPaint.setColor(theme.backgroundShadowColor);

                                //# Background shadow rect: top (0) or bottom (1) half.
                                switch (theme.backgroundShadowColorVerticalGravity) {
                                    // GRAVITY_TOP shades the top half and GRAVITY_BOTTOM the
                                    // bottom half; any other value leaves the rect at the full
                                    // bitmap, so the whole background is shaded.
                                    case LibSettings.AppWidgets.Theme.GRAVITY_TOP:
                                        bitmapBackgroundRect.set(0, 0, bitmapWidth, bitmapHeight / 2f);
                                        break;
                                    case LibSettings.AppWidgets.Theme.GRAVITY_BOTTOM:
                                        bitmapBackgroundRect.set(0, bitmapHeight / 2f, bitmapWidth, bitmapHeight);
                                        break;
                                }
                                if (theme.backgroundThemecraftShape) {
                                    //# Fill the shadow half, clipped to the background shape.
                                    canvas.save();

                                    // The clip is the shape intersected with the chosen half, so
                                    // drawColor fills only that part of the notched shape.
                                    canvas.clipPath(bitmapBackgroundPath);
                                    canvas.clipRect(bitmapBackgroundRect);

                                    canvas.drawColor(theme.backgroundShadowColor);

                                    canvas.restore();
                                } else {
                                    // The path is reused for a rounded rect covering just the
                                    // shaded half.
                                    bitmapBackgroundPath.reset();
                                    bitmapBackgroundPath.addRoundRect(bitmapBackgroundRect,
                                            backgroundRectCornerRadius, backgroundRectCornerRadius,
                                            Path.Direction.CW);
                                    canvas.drawPath(bitmapBackgroundPath, dummyPaint);
                                }
                            }
                        }
                    } else {
                        // The drawable gets integer bounds cut from the float size, then fills the
                        // whole bitmap.
                        backgroundDrawable.setBounds(0, 0, (int) bitmapWidth, (int) bitmapHeight);
                        backgroundDrawable.draw(canvas);
                    }
                }
                float x, y;

                // The time starts at the top-left of the text area, inside both the background
                // margin and the content padding.
                x = backgroundHorzPadding + dateTimePadding;
                y = dateTimePadding + backgroundVertPadding;

                canvas.drawBitmap(timeElement, x, y, null);
                // The am/pm is aligned to the right edge of the text area, and its bottom lines up
                // with the bottom of the time bitmap.
                if (ampmElement != null)
                    canvas.drawBitmap(ampmElement, bitmapWidth - backgroundHorzPadding - dateTimePadding - ampmElement.getWidth(),
                            timeElement.getHeight() + y - ampmElement.getHeight(), null);
                // The time bitmaps are no longer needed once copied onto the canvas.
                timeElement.recycle();
                if (ampmElement != null)
                    ampmElement.recycle();

                if (dateElements != null) {
                    dummyPaint.setTypeface(dateTypeface);
                    dummyPaint.setTextSize(dateTextSize);

                    // The space width is measured again at the final date size and typeface,
                    // matching the advance used while sizing.
                    float spaceSize = dummyPaint.measureText(" ");
                    float fullWidth = 0;
                    float maxHeight = 0;
                    for (Bitmap e : dateElements) {
                        if (e != null) {
                            fullWidth += e.getWidth();
                            maxHeight = Math.max(e.getHeight(), maxHeight);
                        } else fullWidth += spaceSize;
                    }

                    // Centers the date row horizontally in the whole bitmap, background margins
                    // included.
                    x = (bitmapWidth - fullWidth) / 2;
                    // y is the centre line of the date row, half the tallest part above the bottom
                    // padding; each part is drawn centred on it.
                    y = bitmapHeight - dateTimePadding - backgroundVertPadding - maxHeight / 2f;
                    for (Bitmap e : dateElements) {
                        if (e != null) {
                            canvas.drawBitmap(e, x, y - (e.getHeight() / 2f), null);
                            x += e.getWidth();
                            e.recycle();
                        } else x += spaceSize;
                    }
                }

                // The caller recycles the result after the widget has been updated.
                return result;
            }
        }

    }

    //==============================================================================================

    @Override
    protected boolean shouldUseWakeLock() {
        // Tells the WakeLockService base that this service's commands run without its wake lock.
        return false;
    }

    //==============================================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a restart without one, is left to the base class.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        String action = intent.getAction();
        // Both update actions take the same path; the update-all intent carries no ID extra, so
        // the updater gets null and covers every widget.
        if (ACTION_UPDATE_APP_WIDGETS.equals(action) || ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            executeCommand(new AppWidgetsUpdater(
                    intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS)));
            // START_REDELIVER_INTENT asks the system to deliver the same intent again if the
            // process is killed before the command finishes.
            return START_REDELIVER_INTENT;
        }

        if (ACTION_LAUNCH_APP_SHORTCUT.equals(action)) {
            // The pending self-stop is cancelled while the activity launches, and rescheduled
            // afterward if the service is idle.
            cancelScheduleToStopSelf();
            // A null shortcut falls back to the system date settings screen.
            ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            Intent appShortcutIntent;

            if (appShortcut == null)
                appShortcutIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            else appShortcutIntent = new Intent().setComponent(appShortcut);

            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a service
            // context.
            appShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any failure to start the activity, such as a shortcut that no longer resolves, is
            // only logged; the code below still runs.
            try {
                //try to launch app shortcut.
                startActivity(appShortcutIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

            // Stopping is rescheduled only when the service is idle, so a running update is not
            // cut short.
            if (getServiceState() == SERVICE_STATE_IDLE)
                scheduleToStopSelf();

            // A launch is a one-off tap, so it is not redelivered after a process kill.
            return START_NOT_STICKY;
        }

        // Any other action is left to the WakeLockService base.
        return super.onStartCommand(intent, flags, startId);
    }
}
