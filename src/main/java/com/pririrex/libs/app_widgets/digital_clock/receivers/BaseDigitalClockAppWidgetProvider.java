/*
 * Draws each digital clock app widget as a single bitmap and pushes it into the widget's
 * RemoteViews, and schedules removal of per-widget settings when widgets are deleted. The provider
 * hands update work to an AppWidgetsUpdater runnable. It walks the widget IDs and, for each,
 * resolves a theme and renders the time, an optional am/pm suffix and an optional date into one
 * bitmap. It then wires the click intents and calls the subclass hooks before and after
 * AppWidgetManager.updateAppWidget. Text sizes come from three loops: the time text grows by 1.2x
 * until it reaches a budget, then shrinks by 1.05x until it fits, then the date shrinks by 1.1x
 * until it fits under the time.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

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
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DateFormat;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.Bitmaps;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base class to update digital clock app widgets.
 */
public abstract class BaseDigitalClockAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Every regular and __Alt provider class; when the updater is built with null IDs it collects
     * the widget IDs of all these classes, so a new provider class must be listed here to be
     * reached by such an update.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            DigitalClockAppWidgetProvider.class,
            DigitalClockAppWidgetProvider_2x2.class,
            DigitalClockAppWidgetProvider_3x3.class,
            DigitalClockAppWidgetProvider_4x4.class,
            DigitalClockAppWidgetProvider__Alt.class,
            DigitalClockAppWidgetProvider_2x2__Alt.class,
            DigitalClockAppWidgetProvider_3x3__Alt.class,
            DigitalClockAppWidgetProvider_4x4__Alt.class,};

    /**
     * Builds one delete operation per widget ID and hands them to CPOExecutor as a single batch
     * against the LibSettings provider authority via schedule(), instead of applying them on the
     * calling thread; an empty array still schedules an empty batch.
     */
    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        List<ContentProviderOperation> cpos = new ArrayList<>();
        for (int wid : appWidgetIds)
            cpos.add(LibSettings.DigitalClockAppWidgets.INSTANCE.getCpoToDeleteSettings(context, wid));
        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(cpos)
                .schedule();
    }

    /**
     * Routes the base provider's update requests through AppWidgetsUpdater below; null IDs mean
     * every widget of ALL_APP_WIDGET_PROVIDER_CLASSES.
     */
    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        return new AppWidgetsUpdater(context, appWidgetIds);
    }

    /**
     * Inner class, so subclasses of the provider can subclass it and override the two hooks; the
     * ID list, context and manager are fixed at construction and each run() renders every listed
     * widget.
     */
    protected class AppWidgetsUpdater implements Runnable {

        private final int[] mAppWidgetIds;

        private final Context mContext;

        private final AppWidgetManager mAppWidgetManager;

        public AppWidgetsUpdater(@NonNull Context context, int[] appWidgetIds) {
            mContext = context;
            // Null IDs are resolved once here, so widgets added after this updater is created are
            // not part of its run.
            mAppWidgetIds = appWidgetIds != null ? appWidgetIds
                    : AppWidgetUtils.getAppWidgetIdsAsArray(mContext,
                    DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        @Override
        public void run() {
            updateAllAppWidgets();
        }

        /**
         * The interrupt flag is checked before each widget, so a cancelled updater stops between
         * widgets and the remaining ones keep their previous content; a widget already being drawn
         * still finishes.
         */
        protected void updateAllAppWidgets() {
            for (int wid : mAppWidgetIds) {
                if (Thread.currentThread().isInterrupted())
                    break;
                updateAppWidget(wid);
            }
        }

        protected void updateAppWidget(int appWidgetId) {
            // getAppWidgetInfo returns null for an ID that is no longer bound to a provider;
            // returning early avoids dereferencing initialLayout for a deleted widget.
            final AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (info == null)
                return;

            // The theme list depends on the widget's alternate flag. A stored index outside the
            // list falls back to theme 0; for example index 5 with three themes uses themes[0].
            final Theme[] themes = AppWidgets.getThemes(mContext, CommonSettings.isAppWidgetAlternate(appWidgetId));
            int themeIndex = DigitalClockAppWidgets.INSTANCE.getThemeIndex(mContext, appWidgetId);
            if (themeIndex < 0 || themeIndex >= themes.length)
                themeIndex = 0;
            final Theme theme = themes[themeIndex];

            // Each provider class's own initial layout is used, so every layout must contain the
            // root, image, settings image and progress bar IDs set below.
            final RemoteViews views = new RemoteViews(mContext.getPackageName(), info.initialLayout);
            // The start time is only used for the debug timing log.
            final long renderStartTime = System.currentTimeMillis();
            final Bitmap bitmap = drawDateTime(info, appWidgetId, theme);
            Log.d("DCAW_05EE8FE9",
                    "drawDateTime() >> rendered bitmap in " + (System.currentTimeMillis() - renderStartTime) + "ms");
            views.setViewVisibility(R.id.nw__digital_clock_app_widget__image,
                    View.VISIBLE);
            views.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image,
                    bitmap);

            final PendingIntent pi;
            // A stored shortcut component is launched on click; with none stored the click opens
            // date settings instead, both through AppShortcutService.
            final ComponentName appShortcut = DigitalClockAppWidgets.INSTANCE.getAppShortcut(mContext,
                    appWidgetId);
            {/* build pending intent */
                final Intent intent = appShortcut != null
                        ? AppShortcutService.newIntentToLaunchAppShortcut(mContext, appShortcut)
                        : AppShortcutService.newIntentToLaunchDateSettings(mContext);
                // From Android O a service started from a PendingIntent while the app is in the
                // background must be a foreground service, so getForegroundService is used there
                // and getService below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Request code 0 with FLAG_UPDATE_CURRENT makes an equal intent reuse the
                    // existing PendingIntent, with its extras replaced by this intent's extras.
                    pi = PendingIntent.getForegroundService(mContext, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getService(mContext, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
            views.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__root,
                    pi);

            /* settings button */
            if (DigitalClockAppWidgets.INSTANCE.isButtonSettingsShown(mContext, appWidgetId)) {
                // FLAG_CANCEL_CURRENT drops any earlier equal PendingIntent and creates a fresh
                // one carrying this widget's ID.
                views.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__image_settings,
                        PendingIntent.getActivity(mContext, 0,
                                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext, appWidgetId),
                                PendingIntent.FLAG_CANCEL_CURRENT));
                views.setImageViewResource(R.id.nw__digital_clock_app_widget__image_settings,
                        theme.resIcAppWidgetSettings);
                // ImageView.setImageAlpha exists from API 16, so older devices get the alpha
                // through setAlpha instead, both called by method name through RemoteViews.setInt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    views.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                            AppWidgetUtils.METHOD_NAME_setImageAlpha,
                            Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
                else
                    views.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                            AppWidgetUtils.METHOD_NAME_setAlpha,
                            Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
                views.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings,
                        View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
                views.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings,
                        View.GONE);
            }

            // The progress bar is hidden only once a rendered bitmap is in place.
            views.setViewVisibility(R.id.nw__digital_clock_app_widget__progress_bar,
                    View.GONE);

            // Runs before the push so whatever the subclass changes in views is part of this
            // update.
            onUpdateAppWidget(appWidgetId, theme, views);

            // Sends the views, including the bitmap, to the widget host.
            mAppWidgetManager.updateAppWidget(appWidgetId, views);

            // Runs after the push; changes made to views here do not reach the widget unless they
            // are pushed again.
            onAfterUpdatingAppWidget(appWidgetId, views);

            // Recycled only after both hooks have run, so they still see a usable bitmap in views.
            bitmap.recycle();
            System.gc();
        }

        /**
         * Specialised subclasses are coded to be able to change specific views' <strong>layout</strong>
         * or anything else in the returned {@link RemoteViews} object which could improve the
         * appearance of the app widget.
         *
         * @param appWidgetId widget ID
         * @param views       the initial output {@link RemoteViews} which is ready to be updated to
         *                    {@link AppWidgetManager}
         */
        protected void onUpdateAppWidget(int appWidgetId, Theme theme, RemoteViews views) {
        }

        /**
         * Empty hook called after AppWidgetManager has received views, for work that must follow
         * the update.
         */
        protected void onAfterUpdatingAppWidget(int appWidgetId, RemoteViews views) {
        }

        /**
         * Returns a new ARGB_8888 bitmap that the caller owns and recycles; every intermediate
         * time, am/pm and date bitmap is recycled inside this method.
         */
        protected Bitmap drawDateTime(AppWidgetProviderInfo info, int appWidgetId, Theme theme) {
            {/* estimate min dimensions. these values are used to scale text size */
                // The 4-cell minimum width is the single reference for both the width and the
                // height budgets of the text.
                final float minWidth = mContext.getResources().getDimension(
                        R.dimen.nw_commons__app_widget_min_width_4_cells);

                // With a background the text gets 75% of the reference width and 50% of it as
                // height, leaving margin; the bitmap is later enlarged by the same ratios.
                // Example: minWidth 250px gives budgets 187.5 by 125.
                final float DEFAULT_RECTANGULAR_TO_SQUARE_RATIO = 0.75f;

                /* available width/height when a background is drawn */
                final float min_available_width = minWidth * DEFAULT_RECTANGULAR_TO_SQUARE_RATIO;
                final float min_available_height = minWidth * 0.5f;

                /* background */
                final Drawable backgroundDrawable;
                final int backgroundColor;
                final Rect backgroundDrawablePadding = new Rect();
                // Themes without drawable resources use a solid color from the widget's settings,
                // defaulting to the theme color; a color value of 0 counts as no background.
                if (theme.backgroundDrawableResIds == null) {
                    backgroundDrawable = null;
                    backgroundColor = DigitalClockAppWidgets.INSTANCE.getBackgroundColor(mContext,
                            appWidgetId, theme.backgroundColor);
                } else {
                    // With a drawable the color is forced to 0 so only the drawable is painted
                    // later.
                    backgroundColor = 0;
                    int backgroundIndex = DigitalClockAppWidgets.INSTANCE.getBackgroundIndex(mContext,
                            appWidgetId);
                    // An out-of-range stored background index falls back to the first drawable.
                    if (backgroundIndex < 0 || backgroundIndex >= theme.backgroundDrawableResIds.length)
                        backgroundIndex = 0;
                    backgroundDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                            ? mContext.getResources().getDrawable(theme.backgroundDrawableResIds[backgroundIndex],
                            mContext.getTheme())
                            : mContext.getResources().getDrawable(theme.backgroundDrawableResIds[backgroundIndex]);
                    // The drawable's padding is added to the width and height budgets below so the
                    // text stays inside its content area.
                    backgroundDrawable.getPadding(backgroundDrawablePadding);
                }

                /* has background? - do not take air around text into accounted */
                boolean hasBackground = backgroundDrawable != null || backgroundColor != 0;
                /* end of #background */

                /* fonts, typefaces */
                final Font timeFont = theme.fonts[DigitalClockAppWidgets.INSTANCE.getFontIndex(mContext, appWidgetId)];
                final Font ampmFont = theme.fonts[DigitalClockAppWidgets.INSTANCE.getAmpmFontIndex(mContext,
                        appWidgetId)];
                final int dateFontIndex = DigitalClockAppWidgets.INSTANCE.getDateFontIndex(mContext, appWidgetId);
                final Font dateFont = theme.fonts[dateFontIndex];
                // A highlight font applies only when highlightFonts has an entry at the date font
                // index; otherwise the bold date typeface from below is used.
                final Font highlightFont = theme.highlightFonts != null
                        && dateFontIndex < theme.highlightFonts.length
                        ? theme.highlightFonts[dateFontIndex]
                        : null;
                final Typeface timeTypeface = timeFont.getTypeface(mContext);
                // Typefaces are reused whenever two Font values are equal, so the same font is not
                // loaded twice for time, am/pm, date and highlight.
                final Typeface ampmTypeface = timeFont.equals(ampmFont)
                        ? timeTypeface : ampmFont.getTypeface(mContext);
                final Typeface dateTypeface;
                {/* optimise typefaces processes */
                    final Font[] fonts = new Font[]{timeFont, ampmFont};
                    final Typeface[] typefaces = new Typeface[]{timeTypeface, ampmTypeface};
                    Typeface tmp = null;
                    for (int i = 0; i < fonts.length; i++) {
                        if (dateFont.equals(fonts[i])) {
                            tmp = typefaces[i];
                            break;
                        }
                    }
                    dateTypeface = tmp != null ? tmp : dateFont.getTypeface(mContext);
                }

                final Typeface highlightTypeface;
                if (highlightFont != null) {
                    /* reuse an already loaded typeface if possible */
                    final Font[] fonts = new Font[]{timeFont, ampmFont, dateFont};
                    final Typeface[] typefaces = new Typeface[]{timeTypeface, ampmTypeface, dateTypeface};
                    Typeface tmp = null;
                    for (int i = 0; i < fonts.length; i++) {
                        if (highlightFont.equals(fonts[i])) {
                            tmp = typefaces[i];
                            break;
                        }
                    }
                    highlightTypeface = tmp != null ? tmp : highlightFont.getTypeface(mContext);
                } else {
                    // Fallback highlight: the date typeface in bold.
                    highlightTypeface = Typeface.create(dateTypeface, Typeface.BOLD);
                }

                final Paint paint;
                {
                    // One paint is shared by every drawing step, and its typeface, size, color and
                    // style change as steps run, so each step sets what it needs before drawing.
                    paint = new TextPaint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTypeface(timeTypeface);
                }

                final Date now = new Date();
                // The content padding in pixels; doubleGap covers both sides of the content.
                final float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Theme.CONTENT_PADDING_DP,
                        mContext.getResources().getDisplayMetrics());
                final float doubleGap = 2 * gap;

                Bitmap timeBitmap = null, ampmBitmap = null;
                {
                    /* Calculate time text size */
                    final Rect bounds = new Rect();
                    int timeFormatIndex = DigitalClockAppWidgets.INSTANCE.getTimeFormatIndex(mContext);
                    // An out-of-range time format index falls back to the first format.
                    if (timeFormatIndex < 0 || timeFormatIndex >= theme.timeFormats.length)
                        timeFormatIndex = 0;
                    // Splits the formatted time at its first whitespace run into at most two
                    // parts; "10:45 PM" gives "10:45" and "PM", while "22:45" gives one part and
                    // no am/pm bitmap.
                    final String[] timeParts
                            = theme.timeFormats[timeFormatIndex]
                            .format(now)
                            .split("[\\s]+", 2);

                    // Sizing starts from the theme's minimum time size, converted from sp to
                    // pixels.
                    float timeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Theme.TIME_MIN_TEXT_SIZE_SP,
                            mContext.getResources().getDisplayMetrics());
                    paint.setTextSize(timeTextSize);
                    int timeTextColor = DigitalClockAppWidgets.INSTANCE.getTextColor(mContext, appWidgetId);
                    // A stored text color with zero alpha is treated as unset and replaced by the
                    // theme color.
                    if (Color.alpha(timeTextColor) == 0)
                        timeTextColor = theme.colorScheme.color;
                    paint.setColor(timeTextColor);

                    // Counts grow and shrink steps together, for the log only.
                    int stepsCount = 0;
                    float curAvailableWidth = -1, curAvailableHeight = -1;
                    // Grow loop: each pass redraws both bitmaps at the current size. It measures
                    // width as time plus 1.3x am/pm plus gaps, padding and corner radius, and
                    // height as twice the time height, leaving room for the date, divided by the
                    // height budget. Example: a width budget of 187.5 and a width of 100 grow
                    // through 120, 144 and 172.8 to 207.4, where the loop stops.
                    do {
                        paint.setTypeface(timeTypeface);
                        if (timeBitmap != null)
                            timeBitmap.recycle();
                        timeBitmap = Bitmaps.drawText(timeParts[0], timeFont, paint);
                        if (timeParts.length > 1) {
                            paint.setTypeface(ampmTypeface);
                            // The am/pm text uses the date size derived from the time size, so the
                            // paint size must be reset to the time size before the next pass.
                            paint.setTextSize(Theme.getTextSizeForDate(timeTextSize));
                            if (ampmBitmap != null)
                                ampmBitmap.recycle();
                            ampmBitmap = Bitmaps.drawText(timeParts[1], ampmFont, paint);
                        }

                        curAvailableWidth = timeBitmap.getWidth()
                                + (ampmBitmap != null ? 1.3f * ampmBitmap.getWidth() : 0)
                                + doubleGap /* space */
                                + backgroundDrawablePadding.left + backgroundDrawablePadding.right
                                + theme.backgroundThemecraftShapeCornerRadius;
                        curAvailableHeight = (2 * timeBitmap.getHeight() + doubleGap
                                + backgroundDrawablePadding.top + backgroundDrawablePadding.bottom
                                + theme.backgroundThemecraftShapeCornerRadius)
                                / (hasBackground ? min_available_height : minWidth);
                        // Grows by 1.2x only while both the width and the height ratios are below
                        // 1, so the loop ends on the first size that reaches or overshoots a
                        // budget.
                        if (curAvailableWidth / (hasBackground ? min_available_width : minWidth) < 1
                                && curAvailableHeight < 1)
                            timeTextSize *= 1.2f;
                        else
                            break;

                        paint.setTextSize(timeTextSize);
                        ++stepsCount;
                    } while (true);

                    // The break skips the reset inside the loop, so the paint may still hold the
                    // am/pm size here.
                    paint.setTextSize(timeTextSize);
                    // Shrink loop: it starts by redrawing at the overshooting size and divides the
                    // size by 1.05 while either dimension exceeds its budget, here compared in
                    // pixels rather than as ratios. The size > 1 test keeps it from looping
                    // forever when nothing fits.
                    do {
                        paint.setTypeface(timeTypeface);
                        if (timeBitmap != null)
                            timeBitmap.recycle();
                        timeBitmap = Bitmaps.drawText(timeParts[0], timeFont, paint);
                        if (timeParts.length > 1) {
                            paint.setTypeface(ampmTypeface);
                            paint.setTextSize(Theme.getTextSizeForDate(timeTextSize));
                            if (ampmBitmap != null)
                                ampmBitmap.recycle();
                            ampmBitmap = Bitmaps.drawText(timeParts[1], ampmFont, paint);
                        }

                        curAvailableWidth = timeBitmap.getWidth()
                                + (ampmBitmap != null ? 1.3f * ampmBitmap.getWidth() : 0)
                                + doubleGap /* space */
                                + backgroundDrawablePadding.left + backgroundDrawablePadding.right
                                + theme.backgroundThemecraftShapeCornerRadius;
                        curAvailableHeight = 2 * timeBitmap.getHeight() + doubleGap
                                + backgroundDrawablePadding.top + backgroundDrawablePadding.bottom
                                + theme.backgroundThemecraftShapeCornerRadius;

                        if ((curAvailableWidth > (hasBackground ? min_available_width : minWidth)
                                || curAvailableHeight > (hasBackground ? min_available_height : minWidth))
                                && timeTextSize > 1)
                            timeTextSize /= 1.05f;
                        else
                            break;

                        paint.setTextSize(timeTextSize);
                        ++stepsCount;
                    } while (true);

                    /* measure date size */
                    curAvailableWidth = timeBitmap.getWidth()
                            + (ampmBitmap != null ? 1.3f * ampmBitmap.getWidth() : 0)
                            + doubleGap /* space */;
                    curAvailableHeight = timeBitmap.getHeight() + doubleGap
                            /* space */;
                    // Height of the time row plus its gaps; the date loop adds twice the date
                    // height to it.
                    final float timeAreaHeight = curAvailableHeight;
                    float dateTextSize = Theme.getTextSizeForDate(timeTextSize);

                    /* build date parts */
                    Bitmap[] dateBitmaps = null;
                    String[] dateParts = null;
                    // Read even when the date is hidden; it only matters inside the date loop.
                    boolean drawHighlightDate = DigitalClockAppWidgets.INSTANCE.isHighlightDay(mContext, appWidgetId);
                    int dateStepsCount = 0;
                    if (DigitalClockAppWidgets.INSTANCE.isDateShown(mContext, appWidgetId)) {
                        int dateFormatIndex = DigitalClockAppWidgets.INSTANCE.getDateFormatIndex(mContext);
                        // An out-of-range date format index falls back to the first format.
                        if (dateFormatIndex < 0
                                || dateFormatIndex >= theme.dateFormats.length)
                            dateFormatIndex = 0;
                        final DateFormat dateFormat = theme.dateFormats[dateFormatIndex];
                        dateParts = new String[dateFormat.patternParts.length];
                        // Each pattern part is formatted and uppercased separately so each can
                        // become its own bitmap; this is what lets a day-of-month part be drawn in
                        // the highlight font.
                        for (int i = 0; i < dateParts.length; i++)
                            dateParts[i] = new SimpleDateFormat(
                                    dateFormat.patternParts[i])
                                    .format(now)
                                    .toUpperCase();
                        dateBitmaps = new Bitmap[dateParts.length];

                        paint.setTextSize(dateTextSize);
                        paint.setColor(timeTextColor);
                        // Date loop: each part is drawn, its width summed and its height kept as
                        // the maximum; whitespace-only parts become null and count as one space.
                        // It divides the size by 1.1 while the padded width exceeds the time area
                        // width or the padded height exceeds minWidth, stopping at size 1 or
                        // below.
                        do {
                            /* re-calculate date text size */
                            float dateWidth = 0;
                            float dateHeight = 0;

                            paint.setTypeface(dateTypeface);
                            // Set to the date typeface first so the space width matches the date
                            // font at the current size, even after a highlighted part changed the
                            // typeface in the previous pass.
                            final float txtSpaceWidth = paint.measureText(" ");
                            for (int i = 0; i < dateParts.length; ++i) {
                                if (dateBitmaps[i] != null)
                                    dateBitmaps[i].recycle();
                                // Only the part whose pattern field is Calendar.DATE is
                                // highlighted, using the highlight font's style or bold when there
                                // is no highlight font.
                                if (drawHighlightDate && dateFormat.patternFields[i] == Calendar.DATE) {
                                    paint.setTypeface(Typeface.create(highlightTypeface,
                                            highlightFont != null
                                                    ? highlightFont.toTypefaceStyle()
                                                    : Typeface.BOLD));
                                    dateBitmaps[i] = Bitmaps.drawText(dateParts[i],
                                            highlightFont != null ? highlightFont : dateFont,
                                            paint);
                                } else if (TextUtils.isEmpty(dateParts[i].trim())) {
                                    dateBitmaps[i] = null;
                                } else {
                                    paint.setTypeface(dateTypeface);
                                    dateBitmaps[i] = Bitmaps.drawText(dateParts[i], dateFont, paint);
                                }

                                if (dateBitmaps[i] != null) {
                                    dateWidth += dateBitmaps[i].getWidth();
                                    dateHeight = Math.max(dateHeight, dateBitmaps[i].getHeight());
                                } else
                                    dateWidth += txtSpaceWidth;
                            }

                            final float requiredWidth = dateWidth + doubleGap
                                    + backgroundDrawablePadding.left + backgroundDrawablePadding.right
                                    + theme.backgroundThemecraftShapeCornerRadius;
                            // This also becomes the final bitmap content height; with the date
                            // hidden the time area height from above is kept.
                            curAvailableHeight = timeAreaHeight + 2 * dateHeight;
                            final float requiredHeight = backgroundDrawablePadding.top + curAvailableHeight
                                    + backgroundDrawablePadding.bottom
                                    + theme.backgroundThemecraftShapeCornerRadius;

                            if ((requiredWidth > curAvailableWidth || requiredHeight > minWidth)
                                    && dateTextSize > 1)
                                dateTextSize /= 1.1f;
                            else
                                break;

                            paint.setTextSize(dateTextSize);
                            ++dateStepsCount;
                        } while (true);
                    }

                    Log.d("DCAW_05EE8FE9",
                            "Measure text size for time: " + stepsCount + " (" + timeTextSize + "), for date: "
                                    + dateStepsCount + " (" + dateTextSize + ")");

                    // With a background the content is centered in a bitmap enlarged by the budget
                    // ratios: a 150 by 100 content area gives a 200 by 200 bitmap with x = 25 and
                    // y = 50.
                    float bitmapAvailableWidth = curAvailableWidth;
                    float bitmapAvailableHeight = curAvailableHeight;
                    float x = 0, y = 0;
                    if (hasBackground) {
                        bitmapAvailableWidth = curAvailableWidth / DEFAULT_RECTANGULAR_TO_SQUARE_RATIO;
                        bitmapAvailableHeight = curAvailableHeight / 0.5f;
                        x = 0.25f * bitmapAvailableWidth / 2;
                        y = 0.5f * bitmapAvailableHeight / 2;
                    }

                    // Rounded up so no content pixel is cut off by truncation.
                    final Bitmap bitmap = Bitmap.createBitmap(
                            (int) Math.ceil(bitmapAvailableWidth),
                            (int) Math.ceil(bitmapAvailableHeight),
                            Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);

                    float totalDateWidth;

                    if (hasBackground) {
                        if (backgroundDrawable != null) {
                            // The drawable is stretched over the whole bitmap.
                            backgroundDrawable.setBounds(0, 0,
                                    (int) bitmapAvailableWidth, (int) bitmapAvailableHeight);
                            backgroundDrawable.draw(canvas);
                        } else if (backgroundColor != 0) {
                            paint.setColor(backgroundColor);
                            paint.setStyle(Paint.Style.FILL);
                            final Path rectPath = new Path();
                            final RectF rectF = new RectF(0, 0, bitmapAvailableWidth, bitmapAvailableHeight);
                            float cornerRadius = bitmapAvailableWidth * 0.0353f; // 9 / 255
                            // The themecraft outline traces twelve points that cut an r by r
                            // square notch out of each corner, where r is
                            // backgroundThemecraftShapeCornerRadius; other themes get a rounded
                            // rectangle whose radius scales with the width.
                            if (theme.backgroundThemecraftShape) {
                                rectPath.moveTo(0, theme.backgroundThemecraftShapeCornerRadius);/* 0 */
                                rectPath.lineTo(theme.backgroundThemecraftShapeCornerRadius,
                                        theme.backgroundThemecraftShapeCornerRadius);/* 1 */
                                rectPath.lineTo(theme.backgroundThemecraftShapeCornerRadius,
                                        0);/* 2 */
                                rectPath.lineTo(bitmapAvailableWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        0);/* 3 */
                                rectPath.lineTo(bitmapAvailableWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        theme.backgroundThemecraftShapeCornerRadius);/* 4 */
                                rectPath.lineTo(bitmapAvailableWidth,
                                        theme.backgroundThemecraftShapeCornerRadius);/* 5 */
                                rectPath.lineTo(bitmapAvailableWidth,
                                        bitmapAvailableHeight - theme.backgroundThemecraftShapeCornerRadius);/* 6 */
                                rectPath.lineTo(bitmapAvailableWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapAvailableHeight - theme.backgroundThemecraftShapeCornerRadius);/* 7 */
                                rectPath.lineTo(bitmapAvailableWidth - theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapAvailableHeight);/* 8 */
                                rectPath.lineTo(theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapAvailableHeight);/* 9 */
                                rectPath.lineTo(theme.backgroundThemecraftShapeCornerRadius,
                                        bitmapAvailableHeight - theme.backgroundThemecraftShapeCornerRadius);/* 10 */
                                rectPath.lineTo(0,
                                        bitmapAvailableHeight - theme.backgroundThemecraftShapeCornerRadius);/* 11 */

                                rectPath.close();
                            } else {
                                rectPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
                            }
                            canvas.drawPath(rectPath, paint);

                            /* draw background shadow */
                            if (theme.backgroundShadowColor != Color.TRANSPARENT) {
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(theme.backgroundShadowColor);
                                switch (theme.backgroundShadowColorVerticalGravity) {
                                    case Theme.GRAVITY_TOP: /* upper half */
                                        rectF.set(0, 0, bitmapAvailableWidth,
                                                bitmapAvailableHeight / 2);
                                        break;
                                    case Theme.GRAVITY_BOTTOM: /* lower half */
                                        rectF.set(0, bitmapAvailableHeight / 2,
                                                bitmapAvailableWidth, bitmapAvailableHeight);
                                        break;
                                }
                                if (theme.backgroundThemecraftShape) {
                                    // Clipping to both the notched outline and the half rectangle
                                    // keeps the tint inside the shape; the rounded-rectangle
                                    // branch instead rounds the half rectangle's own corners.
                                    canvas.save();
                                    canvas.clipPath(rectPath);
                                    canvas.clipRect(rectF);
                                    canvas.drawColor(theme.backgroundShadowColor);
                                    canvas.restore();
                                } else {
                                    rectPath.reset();
                                    rectPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
                                    canvas.drawPath(rectPath, paint);
                                }
                            }
                        }
                    }/* end of hasBackground */

                    // The time sits at the top-left of the content area inset by the gap; am/pm is
                    // right-aligned to the content's right edge with its bottom level with the
                    // time bitmap's bottom.
                    canvas.drawBitmap(timeBitmap,
                            x + gap,
                            y + gap,
                            null);
                    if (ampmBitmap != null)
                        canvas.drawBitmap(ampmBitmap,
                                bitmapAvailableWidth - x - gap - ampmBitmap.getWidth(),
                                y + gap + timeBitmap.getHeight() - ampmBitmap.getHeight(),
                                null);
                    // The pixels are already copied onto the canvas, so the source bitmaps can be
                    // recycled.
                    timeBitmap.recycle();
                    if (ampmBitmap != null)
                        ampmBitmap.recycle();

                    if (dateBitmaps != null) {
                        // Typeface and size are set again because the paint may still hold the
                        // highlight typeface or the background color from earlier steps.
                        paint.setTypeface(dateTypeface);
                        paint.setTextSize(dateTextSize);
                        final float txtSpaceWidth = paint.measureText(" ");
                        totalDateWidth = 0;
                        float totalDateHeight = 0;
                        for (Bitmap b : dateBitmaps)
                            if (b != null) {
                                totalDateWidth += b.getWidth();
                                totalDateHeight = Math.max(b.getHeight(), totalDateHeight);
                            } else totalDateWidth += txtSpaceWidth;
                        // The date row is centered horizontally, and y becomes its vertical center
                        // line: the bitmap height less the gap, the top offset and half the
                        // tallest part.
                        x = (bitmapAvailableWidth - totalDateWidth) / 2;
                        y = bitmapAvailableHeight - gap - y - totalDateHeight / 2;
                        for (Bitmap b : dateBitmaps)
                            if (b != null) {
                                // Each part is vertically centered on that line, then recycled
                                // once drawn.
                                canvas.drawBitmap(b,
                                        x,
                                        y - b.getHeight() / 2f,
                                        null);
                                x += b.getWidth();
                                b.recycle();
                            } else x += txtSpaceWidth;
                    }

                    return bitmap;
                }
            }
        }

    }/* end of AppWidgetsUpdater class */

}
