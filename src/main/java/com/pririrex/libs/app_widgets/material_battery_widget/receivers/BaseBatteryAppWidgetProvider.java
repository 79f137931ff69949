/*
 * Draws a battery-level picture for each home-screen widget instance and sends it to the launcher
 * through RemoteViews. The provider refreshes every widget when the battery low or okay broadcast
 * arrives, removes per-widget settings in one batch of content provider operations, and gives its
 * base class an AppWidgetsUpdater runnable for the actual redraw. The updater reads the sticky
 * battery-changed intent once, then for each usable widget id loads that widget's theme, works out
 * a square pixel size from the widget's options, and picks one of four drawing routines by theme
 * style. It then wires the click actions and pushes the views. Every canvas bitmap it creates goes
 * into a list that is recycled when the run ends.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.CommonRes;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBatteryAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Six provider classes, one plain and one __Alt for each of circle, flat rectangle and
     * rectangle. The array is public and static so other code can walk every provider class;
     * nothing inside this class reads it.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            CircleBatteryAppWidgetProvider.class,
            CircleBatteryAppWidgetProvider__Alt.class,
            FlatRectangleBatteryAppWidgetProvider.class,
            FlatRectangleBatteryAppWidgetProvider__Alt.class,
            RectangleBatteryAppWidgetProvider.class,
            RectangleBatteryAppWidgetProvider__Alt.class
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Battery low and okay broadcasts are handled here and the method returns early, so
        // super.onReceive never sees these two actions.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())
                || Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            // updateAndScheduleAll comes from the base class and covers every widget, not only ids
            // carried by the intent, since these broadcasts carry none.
            updateAndScheduleAll(context);
            return;
        }

        // Every other action falls through to the base class unchanged.
        super.onReceive(context, intent);
    }

    /**
     * Builds the configure intent for ActivityAppWidgetSettings that carries the widget id. The
     * settings button uses it, and so can outside callers, because it is public and static.
     */
    public static Intent newIntentToUpdateAppWidget(@NonNull Context context, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                null, context, ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data is set to the intent's own URI form, which includes the widget id extra.
        // PendingIntent matching ignores extras but compares data, so each widget id gets its own
        // pending intent and one widget's settings button does not reopen another widget's
        // settings.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        return intent;
    }

    @Override
    protected void deleteAppWidgetsSettings(@NonNull Context context, int[] appWidgetIds) {
        // The content URI is built only to take its authority, which the executor needs so it can
        // target the settings provider.
        Uri uri = SimpleContract.getContentUri(context, AppWidgetsSettings.class,
                SimpleSettingsProvider.SimpleSettings.class);
        List<ContentProviderOperation> cpoList = new ArrayList<>();
        // One delete operation per widget id. An empty array gives an empty list, which is still
        // handed on.
        for (int id : appWidgetIds)
            cpoList.add(AppWidgetsSettings.getDeleteCpo(context, id));
        // The operations are handed to CPOExecutor as one batch for that authority; schedule()
        // decides when they run, so the settings may still exist just after this method returns.
        new CPOExecutor.Builder(context)
                .authority(uri.getAuthority())
                .addOperations(cpoList)
                .schedule();
    }

    @Override
    protected Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // A new updater is made for every request, so its paint, theme and bitmap list never carry
        // over from an earlier run.
        return new AppWidgetsUpdater(context, appWidgetIds);
    }

    /**
     * Redraws a fixed set of widget ids in one pass. It is an inner class so it can reach the
     * provider. Its fields hold state for a single run: the battery ratio, the theme of the widget
     * being drawn, a lazily made paint and the bitmaps to recycle at the end.
     */
    private class AppWidgetsUpdater implements Runnable {

        /**
         * Used for resources, settings lookups, pending intents and the sticky battery broadcast.
         */
        private final Context mContext;
        private AppWidgetManager mAppWidgetManager;
        private int[] mAppWidgetIds;
        /**
         * Battery level as a ratio. It is clamped to 0 or above, and every colour blend, arc sweep
         * and fill height is scaled by it.
         */
        private float mBatteryPercent;
        /**
         * Whole-number percent shown as text. The cast truncates, so a ratio of 0.5 shows 50.
         */
        private int mBatteryPercentInt;
        /**
         * Reassigned for each widget inside run() before that widget is drawn; every draw method
         * and getPaint read it.
         */
        private AppWidgetTheme mAppWidgetTheme;
        /**
         * Made once per run by getPaint and then shared by all draw methods, which keep changing
         * its style, colour, size and stroke without resetting them.
         */
        private Paint mPaint;
        /**
         * Stays null until the first bitmap is added, which is why the recycling step checks for
         * null.
         */
        private List<Bitmap> mBitmapCache;

        /**
         * Keeps only the context and the ids. The battery values, manager and theme are filled in
         * by run(), so the draw methods are only valid while run() is active.
         */
        public AppWidgetsUpdater(@NonNull Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            try {
                // A null or empty id list ends the run at once; the finally block still runs and
                // finds nothing to recycle.
                if (mAppWidgetIds == null || mAppWidgetIds.length == 0)
                    return;

                // Registering a null receiver registers nothing and returns the last sticky
                // ACTION_BATTERY_CHANGED intent, which gives the current level without waiting for
                // a broadcast.
                Intent batteryChangedIntent = mContext.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Level and scale default to -1 when the extras are absent.
                int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 57 with scale 100 gives 0.57. A negative quotient, such as
                // level -1 with scale 100, is clamped to 0.
                mBatteryPercent = Math.max(0, (float) level / scale);
                mBatteryPercentInt = (int) (mBatteryPercent * 100);

                // One manager for the whole run; updateAppWidget also uses it for options and the
                // final push.
                mAppWidgetManager = AppWidgetManager.getInstance(mContext);
                for (int appWidgetId : mAppWidgetIds) {
                    // Invalid ids are skipped instead of being queried.
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                        continue;

                    // A null provider info means the id has no bound widget at the moment, so
                    // nothing is drawn for it.
                    AppWidgetProviderInfo appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    if (appWidgetProviderInfo == null)
                        continue;

                    // The theme is looked up from the widget's provider component. It has to be
                    // set before updateAppWidget, because the draw methods and the first getPaint
                    // call read this field.
                    mAppWidgetTheme = AppWidgetTheme.getInstance(mContext, appWidgetProviderInfo.provider);
                    updateAppWidget(appWidgetId, appWidgetProviderInfo);
                }

            } finally {
                // Runs whether the loop finished or threw, so every bitmap drawn so far is
                // recycled in both cases.
                recycleBitmapCache();
            }
        }

        /**
         * Accepts any number of bitmaps. A null array or null elements are skipped, so callers can
         * pass results without checking them.
         */
        private void addBitmapsToCache(@Nullable Bitmap... bmps) {
            if (bmps == null) return;

            for (Bitmap bmp : bmps) {
                if (bmp == null) continue;
                if (mBitmapCache == null)
                    mBitmapCache = new ArrayList<>();
                mBitmapCache.add(bmp);
            }
        }

        /**
         * Recycles each collected bitmap and then asks for a garbage collection. Calling it before
         * any bitmap was added does nothing.
         */
        private void recycleBitmapCache() {
            if (mBitmapCache == null) return;
            for (Bitmap bmp : mBitmapCache)
                bmp.recycle();
            System.gc();
        }

        /**
         * Creates the shared text paint on first use, with anti-aliasing, the theme's base colour
         * and a typeface. An empty theme font falls back to the Roboto bold asset from the common
         * resources; otherwise the named asset is loaded. The theme in effect at that first call
         * decides colour and font for the whole run, because later calls return the same object.
         */
        private Paint getPaint() {
            if (mPaint == null) {
                mPaint = new TextPaint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(mAppWidgetTheme.baseColor);
                mPaint.setTypeface(TextUtils.isEmpty(mAppWidgetTheme.assetFont)
                        ? CommonRes.loadTypeface(mContext, R.string.nw_commons__asset_path__font__roboto_bold)
                        : Typeface.createFromAsset(mContext.getAssets(), mAppWidgetTheme.assetFont));

            }
            return mPaint;
        }

        private void updateAppWidget(int appWidgetId, @NonNull AppWidgetProviderInfo appWidgetProviderInfo) {
            // Starts from the provider's initial layout, so the view ids set below must exist in
            // every provider's layout.
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), appWidgetProviderInfo.initialLayout);

            // The drawing is a square whose side is the smaller of the widget's minimum width and
            // height, converted from dp to pixels and rounded down. For example, 110 by 40 dp at
            // density 2.0 gives 80 px.
            int sizePx;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = mAppWidgetManager.getAppWidgetOptions(appWidgetId);
                if (options != null) {
                    sizePx = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)),
                            mContext.getResources().getDisplayMetrics()));
                    // A size smaller than the one-cell minimum width is replaced by the two-cell
                    // width. Missing options, or an API level before Jelly Bean where options do
                    // not exist, also use the two-cell width.
                    if (sizePx < mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_1_cell))
                        sizePx = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                } else sizePx = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
            } else sizePx = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);

            // The rectangle, lines and themecraft styles all share drawRectangleBattery, which
            // branches on the style inside. A style outside these six cases draws no bitmap, so
            // the image view keeps what the initial layout gives it.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_CIRCLE:
                    drawCircleBattery(appWidgetId, sizePx, rv);
                    break;

                case AppWidgetTheme.STYLE_RECTANGLE:
                    drawRectangleBattery(appWidgetId, sizePx, rv);
                    break;

                case AppWidgetTheme.STYLE_LINES:
                    drawRectangleBattery(appWidgetId, sizePx, rv);
                    break;

                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    drawRectangleBattery(appWidgetId, sizePx, rv);
                    break;

                case AppWidgetTheme.STYLE_CIRCLE_CUSTOM:
                    drawCircleCustomBattery(appWidgetId, sizePx, rv);
                    break;

                case AppWidgetTheme.STYLE_RECTANGLE_CUSTOM:
                    drawRectangleCustomBattery(appWidgetId, sizePx, rv);
                    break;
            }

            // A stored app shortcut takes over the root click. Otherwise the root opens the
            // settings activity's updater intent.
            ComponentName appShortcutComp = AppWidgetsSettings.getAppShortcut(mContext, appWidgetId);
            if (appShortcutComp != null) {
                Intent appShortcutLauncher = AppShortcutService.newIntentToLaunchAppShortcut(mContext, appShortcutComp);
                // On Android O and later the shortcut service is started as a foreground service,
                // and before that as a plain service. FLAG_UPDATE_CURRENT with request code 0
                // reuses a matching pending intent and refreshes its extras.
                PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(mContext, 0, appShortcutLauncher, PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(mContext, 0, appShortcutLauncher, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.mbw_31f102d8__root, pi);

            } else {
                rv.setOnClickPendingIntent(R.id.mbw_31f102d8__root,
                        ActivityAppWidgetSettings.IntentBuilder.newAppWidgetUpdater(mContext, appWidgetId)
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // The settings button appears only when the per-widget setting asks for it; otherwise
            // it is removed from the layout with GONE.
            if (AppWidgetsSettings.isButtonSettingsShown(mContext, appWidgetId)) {
                // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent. The per-widget
                // data URI from newIntentToUpdateAppWidget keeps different widgets from matching
                // each other.
                PendingIntent launchSettingsPi = PendingIntent.getActivity(mContext, 0,
                        BaseBatteryAppWidgetProvider.newIntentToUpdateAppWidget(mContext, appWidgetId),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                rv.setOnClickPendingIntent(R.id.mbw_31f102d8__image_settings, launchSettingsPi);
                rv.setImageViewResource(R.id.mbw_31f102d8__image_settings, mAppWidgetTheme.resIcAppWidgetSettings);
                // RemoteViews calls a view method by its name, so the alpha method is chosen by
                // API level: setImageAlpha from Jelly Bean on, setAlpha before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rv.setInt(R.id.mbw_31f102d8__image_settings, AppWidgetUtils.METHOD_NAME_setImageAlpha, AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                else rv.setInt(R.id.mbw_31f102d8__image_settings, AppWidgetUtils.METHOD_NAME_setAlpha, AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                rv.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.VISIBLE);

            } else rv.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.GONE);

            // Each update hides the progress bar and shows the drawn image.
            rv.setViewVisibility(R.id.mbw_31f102d8__progress_bar, View.GONE);
            rv.setViewVisibility(R.id.mbw_31f102d8__image, View.VISIBLE);

            // Sends the finished views for this one widget id. The bitmap attached to them is
            // recycled later, when run() ends.
            mAppWidgetManager.updateAppWidget(appWidgetId, rv);
        }

        /** @return {@code true} if everything is fine. */
        private boolean drawCircleBattery(int appWidgetId,
                                          int sizePx,
                                          @NonNull RemoteViews appWidgetRemoteViews) {
            // Draws the standard circle style on a square bitmap of sizePx: optional background
            // disc with a shadow half, optional border ring, a progress arc, and optional percent
            // text. The bitmap goes into the run's recycle list right away. The method always
            // returns true, and updateAppWidget ignores the result.
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            Canvas canvas = new Canvas(bitmap);

            // Ratios are fractions of sizePx, read per widget, so each instance can have its own
            // thickness and text scale.
            float progressSizeRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            // The shared paint keeps whatever style, colour and stroke an earlier widget left on
            // it; each step below sets the fields it needs first.
            Paint paint = getPaint();

            float progressStroke;
            RectF rect = new RectF();

            /* Draw background at first. */
            if (mAppWidgetTheme.hasBackground) {
                /* Draw background */
                paint.setStyle(Paint.Style.FILL);
                // The background uses only the low background colour; this style does not blend it
                // with battery level.
                paint.setColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));
                // The background disc fills the whole square.
                rect.set(0, 0, sizePx, sizePx);
                canvas.drawOval(rect, paint);
                /* Draw background's shadow. */
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                // Angles are in degrees clockwise from three o'clock, so a 180 degree wedge
                // starting at -45 shades the lower-right half of the disc.
                canvas.drawArc(rect, -45f, 180f, true, paint);
            }

            // The rings are pushed inward by the theme's background padding only when a background
            // is drawn.
            float backgroundOffsetPx = (mAppWidgetTheme.hasBackground
                    ? sizePx * mAppWidgetTheme.backgroundPaddingRatio
                    : 0f);
            // The inset is half of the larger of the two stroke ratios, so a stroke centred on the
            // oval stays inside the bitmap. For example, size 200, progress 0.1 and border 0.05
            // give an inset of 0.1 × 200 / 2 = 10 px, so the oval runs from 10 to 190.
            progressStroke = Math.max(progressSizeRatio, borderSizeRatio);
            progressStroke = progressStroke * sizePx / 2;
            rect.set(progressStroke + backgroundOffsetPx, progressStroke + backgroundOffsetPx,
                    sizePx - progressStroke - backgroundOffsetPx, sizePx - progressStroke - backgroundOffsetPx);

            /* Draw border. */
            if (mAppWidgetTheme.hasBorder) {
                // Border colour moves from the low colour to the full colour as the battery level
                // rises.
                paint.setColor(averageColor(
                        AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId),
                        mBatteryPercent));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderSizeRatio * sizePx);
                // The border is a full ring on the same oval the progress arc uses, so the arc
                // sits on top of it.
                canvas.drawOval(rect, paint);
            }

            /* Draw progress. */
            progressStroke = progressSizeRatio * sizePx;
            // Progress colour is blended the same way. The stroke width set next is the full
            // progress ratio times the size.
            paint.setColor(averageColor(
                    AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId),
                    mBatteryPercent));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressStroke);
            // Starts at twelve o'clock (-90) and sweeps clockwise by the ratio times 360; 0.25
            // ends at three o'clock. useCenter is false, so only the stroke is drawn.
            canvas.drawArc(rect, -90, mBatteryPercent * 360, false, paint);

            /* Draw text. */
            if (mAppWidgetTheme.hasText) {
                // The number and a separate '%' are drawn as two strings so the sign can be half
                // size and placed on its own.
                String percentStringLarge = Integer.toString(mBatteryPercentInt);
                String percentStringSmall = Character.toString('%');
                // A 10 sp size is only a measuring base for the scaling below.
                float percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        10, mContext.getResources().getDisplayMetrics());
                int percentTextColor;
                float largePercentTextWidth, smallPercentTextWidth;
                Rect largeBounds = new Rect();
                Rect smallBounds = new Rect();
                float x, y;

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                percentTextColor = averageColor(
                        AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId),
                        mBatteryPercent);
                paint.setColor(percentTextColor);
                Paint percentPaint = new TextPaint(paint);
                percentPaint.setTextAlign(Paint.Align.LEFT);
                /* Measure text */
                paint.setTextSize(percentTextSize);
                // Text width grows in proportion to text size, so this size makes the number
                // exactly sizePx wide. For example, if "57" measures 34 px at 30 px text on a 200
                // px square, the size becomes 30 × 200 / 34 ≈ 176 px, and a ratio of 0.5 then
                // halves it. Three digits give a smaller size than two.
                percentTextSize = paint.getTextSize() * sizePx / paint.measureText(percentStringLarge);
                percentTextSize *= textSizeRatio;
                paint.setTextSize(percentTextSize);
                largePercentTextWidth = paint.measureText(percentStringLarge);
                paint.getTextBounds(percentStringLarge, 0, percentStringLarge.length(), largeBounds);
                // The percent sign is half the number's size and uses a copy of the paint, so its
                // size changes do not touch the number's paint.
                percentPaint.setTextSize(paint.getTextSize() * 0.5f);
                smallPercentTextWidth = percentPaint.measureText(percentStringSmall);
                percentPaint.getTextBounds(percentStringSmall, 0, percentStringSmall.length(), smallBounds);

                // Centres the number, a gap of one twentieth of the sign width, and the sign
                // across the square. The theme's fontDx and fontDy then shift the result in units
                // of the text size.
                x = (sizePx - largePercentTextWidth - smallPercentTextWidth - smallPercentTextWidth / 20) / 2 + mAppWidgetTheme.fontDx * paint.getTextSize();
                y = sizePx / 2.0f + mAppWidgetTheme.fontDy * paint.getTextSize();

                canvas.drawText(percentStringLarge, x, y, paint);
                // Moves x past the number and the gap to where the sign starts.
                x = x + (largePercentTextWidth + smallPercentTextWidth / 20);
                // For top gravity the sign's baseline is raised by the difference in glyph
                // heights, so its top lines up with the digits' top. For centre gravity the
                // baseline is worked out again from the middle using the sign's own size. Any
                // other value leaves the sign on the number's baseline.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        y = y - largeBounds.height() + smallBounds.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        y = sizePx / 2.0f + mAppWidgetTheme.fontDy * percentPaint.getTextSize();
                        break;
                }
                canvas.drawText(percentStringSmall, x, y, percentPaint);
            }

            // Attached to the RemoteViews here. The bitmap is still in the recycle list and is
            // freed when run() ends.
            appWidgetRemoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /** Draws flat rectangle battery.
         *
         * @return {@code true} if everything is fine. */
        private boolean drawRectangleBattery(int appWidgetId,
                                             int sizePx,
                                             @NonNull RemoteViews appWidgetRemoteViews) {
            // Draws the rectangle, themecraft and lines styles on a bitmap that is sizePx tall and
            // narrower than it is wide. The steps run in a fixed order: outline path, background
            // inside the outline, fill height, border ring, fill, right-half shadow, then text.
            // Later steps paint over earlier ones, so reordering them changes what shows. The
            // method always returns true.
            Paint paint;

            float progressSizeRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            // Padding between border and fill exists only when there is a border.
            float borderAndProgressPaddingPx;
            if (mAppWidgetTheme.hasBorder)
                borderAndProgressPaddingPx = sizePx * mAppWidgetTheme.borderAndProgressPaddingRatio;
            else borderAndProgressPaddingPx = 0;
            /* Normally, canvas has these sizes. */
            int canvasWidth = (int) (sizePx * (progressSizeRatio + borderSizeRatio * 2) + 2 * borderAndProgressPaddingPx);
            // The width comes from the ratios: size × (progress + 2 × border) + 2 × padding. For
            // example, size 200, progress 0.3, border 0.05 and no padding give an 80 px wide, 200
            // px tall bitmap.
            int canvasHeight = sizePx;
            float borderStroke;
            // With no border the stroke is 0, so every inset below collapses to the outer edge.
            if (mAppWidgetTheme.hasBorder)
                borderStroke = borderSizeRatio * sizePx;
            else borderStroke = 0;

            Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            Canvas canvas = new Canvas(bitmap);
            paint = getPaint();
            Path path;

            // Both offsets stay 0; every coordinate still adds them, so the whole drawing can be
            // moved by changing them here.
            float topCapOffsetXPx = 0;
            float topCapOffsetYPx = 0;
            // The cap is sized from the canvas and centred. For example, a width ratio of 0.4 on
            // an 80 px canvas gives a 32 px cap from x 24 to 56.
            float batteryCapWidthPx = mAppWidgetTheme.topCapWidthRatio * canvasWidth;
            float batteryCapHeightPx = mAppWidgetTheme.topCapHeightRatio * canvasHeight;

            float borderRectThickness;
            // Only themecraft with a border notches its corners, using half the border stroke as
            // the step size.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT
                    && mAppWidgetTheme.hasBorder)
                borderRectThickness = borderStroke / 2;
            else borderRectThickness = 0;

            /* Outline of the battery, cap included. */
            path = new Path();
            // The outline starts at the cap's top-left, runs across and down the cap, then goes
            // clockwise around the body and closes back at the cap. It is used as the clip for
            // background, border, fill and shadow.
            path.moveTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2,
                    topCapOffsetYPx + 0);
            path.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + batteryCapWidthPx,
                    topCapOffsetYPx + 0);
            path.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + batteryCapWidthPx,
                    topCapOffsetYPx + batteryCapHeightPx);
            // Themecraft replaces each body corner with a square step of borderRectThickness,
            // giving a stepped outline. A 10 px stroke makes 5 px steps.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT
                    && mAppWidgetTheme.hasBorder) {
                path.lineTo(topCapOffsetXPx + canvasWidth - borderRectThickness,
                        topCapOffsetYPx + batteryCapHeightPx);
                path.lineTo(topCapOffsetXPx + canvasWidth - borderRectThickness,
                        topCapOffsetYPx + batteryCapHeightPx + borderRectThickness);
                path.lineTo(topCapOffsetXPx + canvasWidth,
                        topCapOffsetYPx + batteryCapHeightPx + borderRectThickness);
                path.lineTo(topCapOffsetXPx + canvasWidth,
                        topCapOffsetYPx + sizePx - borderRectThickness);
                path.lineTo(topCapOffsetXPx + canvasWidth - borderRectThickness,
                        topCapOffsetYPx + sizePx - borderRectThickness);
                path.lineTo(topCapOffsetXPx + canvasWidth - borderRectThickness,
                        topCapOffsetYPx + sizePx);
                path.lineTo(topCapOffsetXPx + borderRectThickness,
                        topCapOffsetYPx + sizePx);
                path.lineTo(topCapOffsetXPx + borderRectThickness,
                        topCapOffsetYPx + sizePx - borderRectThickness);
                path.lineTo(topCapOffsetXPx + 0,
                        topCapOffsetYPx + sizePx - borderRectThickness);
                path.lineTo(topCapOffsetXPx + 0,
                        topCapOffsetYPx + batteryCapHeightPx + borderRectThickness);
                path.lineTo(topCapOffsetXPx + borderRectThickness,
                        topCapOffsetYPx + batteryCapHeightPx + borderRectThickness);
                path.lineTo(topCapOffsetXPx + borderRectThickness,
                        topCapOffsetYPx + batteryCapHeightPx);
                path.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2,
                        topCapOffsetYPx + batteryCapHeightPx);
            } else {
                // Other styles use a plain rectangular body under the cap.
                path.lineTo(topCapOffsetXPx + canvasWidth,
                        topCapOffsetYPx + batteryCapHeightPx);
                path.lineTo(topCapOffsetXPx + canvasWidth,
                        topCapOffsetYPx + sizePx);
                path.lineTo(topCapOffsetXPx + 0,
                        topCapOffsetYPx + sizePx);
                path.lineTo(topCapOffsetXPx + 0,
                        topCapOffsetYPx + batteryCapHeightPx);
                path.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2,
                        topCapOffsetYPx + batteryCapHeightPx);
            }
            path.close();

            /* ! Draw background ! */
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                // Clipping to the outline makes drawColor fill only the battery shape. save and
                // restore drop the clip again for the next step.
                canvas.save();
                canvas.clipPath(path);

                // Some themes blend the background from the low to the full colour by level;
                // others always use the low colour.
                if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                    canvas.drawColor(averageColor(
                            AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId),
                            AppWidgetsSettings.getBackgroundColorFull(mContext, appWidgetId),
                            mBatteryPercent));
                else canvas.drawColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));

                canvas.restore();
            }

            /*
             * Progress height
             */
            float progressHeight;
            // Fill height is the inner height times the ratio. For rectangle and themecraft the
            // cap is left out of the subtraction only when there is a background and no border, so
            // the fill can then reach the cap. For example, size 200, cap 20, stroke 10, no
            // padding and ratio 0.5 give (200 − 20 − 20) × 0.5 = 80. Any other style gets 0.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    progressHeight = (sizePx
                            - (mAppWidgetTheme.hasBackground && !mAppWidgetTheme.hasBorder ? 0 : batteryCapHeightPx)
                            - borderStroke * 2 - 2 * borderAndProgressPaddingPx) * mBatteryPercent;
                    break;

                case AppWidgetTheme.STYLE_LINES:
                    // The lines style always subtracts the cap.
                    progressHeight = (canvasHeight - batteryCapHeightPx - borderStroke * 2 - 2 * borderAndProgressPaddingPx) * mBatteryPercent;
                    break;

                default:
                    progressHeight = 0;
                    break;
            }

            /*
             * Border color
             */
            if (mAppWidgetTheme.hasBorder) {
                // Border colour follows the level like the other colours.
                int borderColor = averageColor(
                        AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId),
                        mBatteryPercent);

                // The gap path is the inside area that must stay free of border colour. Clipping
                // it away from the outline leaves a ring of stroke width.
                Path insideGapPath = new Path();
                switch (mAppWidgetTheme.appWidgetStyle) {
                    case AppWidgetTheme.STYLE_RECTANGLE:
                    case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                        // For rectangle and themecraft the gap is the body rectangle inset by the
                        // stroke below the cap, so the cap itself is solid border colour.
                        insideGapPath.moveTo(borderStroke,
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke,
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke,
                                topCapOffsetYPx + canvasHeight - borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + borderStroke,
                                topCapOffsetYPx + canvasHeight - borderStroke);
                        insideGapPath.close();
                        break;

                    case AppWidgetTheme.STYLE_LINES:
                        // For lines the gap also reaches into the cap, inset by the stroke, so the
                        // cap is drawn as an outline instead of a block.
                        insideGapPath.moveTo(borderStroke,
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + borderStroke,
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + borderStroke,
                                topCapOffsetYPx + 0 + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + borderStroke + (batteryCapWidthPx - borderStroke * 2),
                                topCapOffsetYPx + 0 + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + (canvasWidth - batteryCapWidthPx) / 2 + borderStroke + (batteryCapWidthPx - borderStroke * 2),
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        insideGapPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke,
                                topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                        // For lines with no padding, the gap stops one and a half strokes above
                        // the fill top. For example, height 200, fill 80 and stroke 10 put its
                        // bottom at 105; everything below that is border colour unless removed
                        // again. Otherwise the gap runs to the inner bottom.
                        float gapBottomY;
                        if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES
                                && borderAndProgressPaddingPx == 0) {
                            gapBottomY = topCapOffsetYPx + canvasHeight - progressHeight - borderStroke * 1.5f;
                        } else gapBottomY = topCapOffsetYPx + canvasHeight - borderStroke;
                        insideGapPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke, gapBottomY);
                        insideGapPath.lineTo(topCapOffsetXPx + borderStroke, gapBottomY);

                        insideGapPath.close();

                        break;
                }

                canvas.save();
                canvas.clipPath(path);
                // Region.Op.DIFFERENCE removes the gap from the clip that is already narrowed to
                // the outline.
                canvas.clipPath(insideGapPath, Region.Op.DIFFERENCE);
                if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES
                        && borderAndProgressPaddingPx == 0) {
                    // belowLevelPath removes the interior below the level again, leaving a bar of
                    // about half a stroke at the top of the fill, so the filled area reads as a
                    // border-coloured band rather than a solid block.
                    Path belowLevelPath = new Path();
                    // This cut starts one stroke below the gap's bottom edge. With height 200,
                    // fill 80 and stroke 10 it begins at 115 while the gap ends at 105, so a 10 px
                    // band of border colour remains between them, with only the side lines below.
                    belowLevelPath.moveTo(topCapOffsetXPx + borderStroke + borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - progressHeight - borderStroke * 1.5f + borderStroke);
                    belowLevelPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke - borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - progressHeight - borderStroke * 1.5f + borderStroke);
                    belowLevelPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke - borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke);
                    belowLevelPath.lineTo(topCapOffsetXPx + borderStroke + borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke);
                    belowLevelPath.close();
                    canvas.clipPath(belowLevelPath, Region.Op.DIFFERENCE);
                }

                // Fills whatever the clips left with the border colour in one call, then restore
                // removes all three clips.
                canvas.drawColor(borderColor);
                canvas.restore();
            }

            /*
             * Draw progress.
             */
            int progressColor = averageColor(AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId), mBatteryPercent);
            // The fill colour is kept in a local variable because the text outline reuses it.
            paint.setColor(progressColor);
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    paint.setStyle(Paint.Style.FILL);
                    // The fill rectangle rises from the inner bottom by progressHeight, inset by
                    // stroke plus padding on every side.
                    float paddingPx = borderStroke + borderAndProgressPaddingPx;
                    float startY = topCapOffsetYPx + sizePx - borderStroke - borderAndProgressPaddingPx - progressHeight;
                    float endY = topCapOffsetYPx + sizePx - borderStroke - borderAndProgressPaddingPx;
                    // With a background the fill is clipped to the outline, so a fill that reaches
                    // the cap keeps the battery shape.
                    if (mAppWidgetTheme.hasBackground) {
                        canvas.save();
                        canvas.clipPath(path);
                    }
                    canvas.drawRect(topCapOffsetXPx + paddingPx, startY,
                            topCapOffsetXPx + canvasWidth - borderStroke - borderAndProgressPaddingPx, endY, paint);
                    if (mAppWidgetTheme.hasBackground)
                        canvas.restore();
                    break;

                case AppWidgetTheme.STYLE_LINES:
                    // With no padding the lines style has already shown the level as the border
                    // band, so nothing more is drawn.
                    if (borderAndProgressPaddingPx == 0) break;

                    // With padding the fill area is a rectangle. It is stroked at twice the border
                    // width but clipped to itself, so only the inner half shows: a frame one
                    // border stroke thick inside the area.
                    Path progressPath = new Path();
                    progressPath.moveTo(topCapOffsetXPx + borderStroke + borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke - borderAndProgressPaddingPx - progressHeight);
                    progressPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke - borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke - borderAndProgressPaddingPx - progressHeight);
                    progressPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke - borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke - borderAndProgressPaddingPx);
                    progressPath.lineTo(topCapOffsetXPx + borderStroke + borderAndProgressPaddingPx,
                            topCapOffsetYPx + canvasHeight - borderStroke - borderAndProgressPaddingPx);
                    progressPath.close();

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(borderStroke * 2);

                    canvas.save();
                    canvas.clipPath(progressPath);
                    canvas.drawPath(progressPath, paint);
                    canvas.restore();

                    break;
            }

            /*
             * ! Draw background's shadow !
             */
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                // The shadow covers the right half of the canvas, clipped to the outline, and uses
                // the theme's shadow colour over whatever is beneath.
                canvas.save();
                canvas.clipPath(path);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                canvas.drawRect(topCapOffsetXPx + canvasWidth / 2f, topCapOffsetYPx + 0,
                        topCapOffsetXPx + canvasWidth, topCapOffsetYPx + canvasHeight, paint);

                canvas.restore();

                if (mAppWidgetTheme.hasBorder) {
                    // With a border, a second polygon covers the right and bottom border strips
                    // with slanted ends, drawn without a clip. It is still FILL style in the
                    // shadow colour left on the paint above.
                    Path borderShadowPath = new Path();
                    borderShadowPath.moveTo(topCapOffsetXPx + canvasWidth - borderStroke,
                            topCapOffsetYPx + batteryCapHeightPx + borderStroke);
                    borderShadowPath.lineTo(topCapOffsetXPx + canvasWidth,
                            topCapOffsetYPx + batteryCapHeightPx + borderStroke + borderStroke);
                    borderShadowPath.lineTo(topCapOffsetXPx + canvasWidth,
                            topCapOffsetYPx + canvasHeight);
                    borderShadowPath.lineTo(topCapOffsetXPx + borderStroke * 2,
                            topCapOffsetYPx + canvasHeight);
                    borderShadowPath.lineTo(topCapOffsetXPx + borderStroke,
                            topCapOffsetYPx + canvasHeight - borderStroke);
                    borderShadowPath.lineTo(topCapOffsetXPx + canvasWidth - borderStroke,
                            topCapOffsetYPx + canvasHeight - borderStroke);
                    borderShadowPath.close();
                    paint.setShader(null);
                    /* Drawn with the background's shadow color. */
                    canvas.drawPath(borderShadowPath, paint);
                }
            }

            /*
             * Draw text.
             */
            if (mAppWidgetTheme.hasText
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                // Text is drawn only for rectangle and themecraft. Its size follows the same
                // measure-and-scale rule as the circle style and is based on sizePx, while
                // centring uses canvasWidth.
                String percentStringLarge = Integer.toString(mBatteryPercentInt);
                String percentStringSmall = Character.toString('%');
                float percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        10, mContext.getResources().getDisplayMetrics());
                float largePercentTextWidth, smallPercentTextWidth;
                Rect largeBounds = new Rect();
                Rect smallBounds = new Rect();
                float x, y;

                int percentTextColor = averageColor(AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId), mBatteryPercent);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(percentTextColor);
                Paint percentPaint = new TextPaint(paint);
                percentPaint.setTextAlign(Paint.Align.LEFT);
                /* Measure text */
                paint.setTextSize(percentTextSize);
                percentTextSize = paint.getTextSize() * sizePx / paint.measureText(percentStringLarge);
                percentTextSize *= textSizeRatio;
                paint.setTextSize(percentTextSize);
                largePercentTextWidth = paint.measureText(percentStringLarge);
                paint.getTextBounds(percentStringLarge, 0, percentStringLarge.length(), largeBounds);
                percentPaint.setTextSize(paint.getTextSize() * 0.5f);
                smallPercentTextWidth = percentPaint.measureText(percentStringSmall);
                percentPaint.getTextBounds(percentStringSmall, 0, percentStringSmall.length(), smallBounds);

                x = topCapOffsetXPx + (canvasWidth - largePercentTextWidth - smallPercentTextWidth - smallPercentTextWidth / 20) / 2 + mAppWidgetTheme.fontDx * paint.getTextSize();
                y = topCapOffsetYPx + sizePx / 2.0f + mAppWidgetTheme.fontDy * paint.getTextSize();
                /* The text gets an outline only when there is no border. */
                float strokeSize = mAppWidgetTheme.hasBorder ? 0 : paint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                // The text grows by the outline size. For example, 60 px text with a stroke ratio
                // of 0.1 gets a 6 px outline and becomes 66 px, and the outline pass strokes it 12
                // px wide.
                paint.setTextSize(paint.getTextSize() + strokeSize);
                // The outline pass is drawn first in the fill colour; the solid text colour is
                // then drawn over it at the same point. Both passes move left and down by half the
                // outline size.
                if (strokeSize > 0) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeSize * 2);
                    paint.setColor(progressColor);
                    canvas.drawText(percentStringLarge, x - strokeSize / 2, y + strokeSize / 2, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(percentTextColor);
                canvas.drawText(percentStringLarge, x - strokeSize / 2, y + strokeSize / 2, paint);

                // The advance uses the widths measured before the size increase, so the sign's
                // position does not change with the outline.
                x = x + (largePercentTextWidth + smallPercentTextWidth / 20);
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        y = y - largeBounds.height() + smallBounds.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        y = topCapOffsetYPx + sizePx / 2.0f + mAppWidgetTheme.fontDy * percentPaint.getTextSize();
                        break;
                }
                // The sign's outline is worked out from the sign's own size, with the same
                // two-pass drawing as the number.
                strokeSize = mAppWidgetTheme.hasBorder ? 0 : percentPaint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                percentPaint.setTextSize(percentPaint.getTextSize() + strokeSize);
                if (strokeSize > 0) {
                    percentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    percentPaint.setStrokeWidth(strokeSize * 2);
                    percentPaint.setColor(progressColor);
                    canvas.drawText(percentStringSmall, x - strokeSize / 2, y + strokeSize / 2, percentPaint);
                }
                percentPaint.setStyle(Paint.Style.FILL);
                percentPaint.setColor(percentTextColor);
                canvas.drawText(percentStringSmall, x - strokeSize / 2, y + strokeSize / 2, percentPaint);
            }

            appWidgetRemoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /** Draws custom circle battery.
         *
         * @return {@code true} if everything is fine. */
        private boolean drawCircleCustomBattery(int appWidgetId,
                                                int sizePx,
                                                @NonNull RemoteViews appWidgetRemoteViews) {
            // Draws a custom circle from theme images on a square bitmap: a background image, a
            // progress image shown through a pie-shaped clip that grows clockwise from twelve
            // o'clock, optional start and end images for partial levels, and optional text. It
            // always returns true.
            float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = getPaint();
            paint.setAntiAlias(true);

            // Draw background.

            Drawable drawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            // Only BitmapDrawable resources are drawn; any other drawable type skips this layer.
            if (drawable instanceof BitmapDrawable) {
                Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
                int width = mutableBitmap.getWidth();
                int height = mutableBitmap.getHeight();

                // The scale makes the longest side equal sizePx. For example, a 512×400 image on a
                // 200 px square gives scale 2.56, a 200×156 copy, and a vertical offset of 22 from
                // integer division.
                float scale = (float) Math.max(width, height) / Math.max(sizePx, sizePx);
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap,
                        Math.round(width / scale), Math.round(height / scale), true);

                canvas.drawBitmap(mutableBitmap,
                        (sizePx - mutableBitmap.getWidth()) / 2,
                        (sizePx - mutableBitmap.getHeight()) / 2,
                        paint);

                // Only the scaled copy is recycled. The drawable's own bitmap, which scaling gives
                // back when the size is already right, is not touched.
                if (mutableBitmap != ((BitmapDrawable) drawable).getBitmap())
                    mutableBitmap.recycle();
            }

            // Draw progress.

            drawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            if (drawable instanceof BitmapDrawable) {
                Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
                int width = mutableBitmap.getWidth();
                int height = mutableBitmap.getHeight();

                // This factor comes from the progress image and is reused for the start and end
                // images, so all three shrink by the same amount.
                float scale = (float) Math.max(width, height) / Math.max(sizePx, sizePx);

                // If mBatteryPercent >= 0.01 and <= 0.99 then re-draw start and end

                if (0.01f <= mBatteryPercent && mBatteryPercent <= 0.99f) {
                    // Start and end images are drawn only between 0.01 and 0.99. An exception
                    // while loading either one is swallowed and that image is left out. They go
                    // down before the progress image, so it paints over them.
                    Drawable startDrawable = null;
                    try {
                        startDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressStartDrawableId);
                    } catch (Exception ex) {/*ignore*/}
                    if (startDrawable instanceof BitmapDrawable) {
                        Bitmap startCircle = ((BitmapDrawable) startDrawable).getBitmap();
                        width = startCircle.getWidth();
                        height = startCircle.getHeight();

                        startCircle = Bitmap.createScaledBitmap(startCircle,
                                Math.round(width / scale), Math.round(height / scale), true);
                        // The start image is drawn at the canvas origin without rotation.
                        canvas.drawBitmap(startCircle, 0, 0, paint);
                    }

                    Drawable endDrawable = null;
                    try {
                        endDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressEndDrawableId);
                    } catch (Exception ex) {/*ignore*/}
                    if (endDrawable instanceof BitmapDrawable) {
                        Bitmap endCircle = ((BitmapDrawable) endDrawable).getBitmap();
                        width = endCircle.getWidth();
                        height = endCircle.getHeight();

                        endCircle = Bitmap.createScaledBitmap(endCircle,
                                Math.round(width / scale), Math.round(height / scale), true);

                        // The end image is rotated by the ratio times 360 degrees around its own
                        // centre and placed at the origin. For example, 0.25 turns it 90 degrees.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(360f * mBatteryPercent,
                                endCircle.getWidth() / 2f, endCircle.getHeight() / 2f);

                        canvas.drawBitmap(endCircle, matrix, paint);
                    }
                }

                // Scaled from the progress drawable's own size, whatever start or end images were read.
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap,
                        Math.round(mutableBitmap.getWidth() / scale), Math.round(mutableBitmap.getHeight() / scale), true);

                canvas.save();

                Path p = new Path();
                // r is half the side and cX is the centre on both axes, since the canvas is
                // square.
                float r = Math.min(sizePx, sizePx) / 2f;
                float cX = sizePx / 2f;
                // The point on the circle at angle 2πp − π/2 measured clockwise from the top,
                // because screen y grows downward. For example, 0.5 lands at bottom centre.
                float nX = cX + r * ((float) Math.cos(2 * Math.PI * mBatteryPercent - Math.PI / 2));
                float nY = cX + r * ((float) Math.sin(2 * Math.PI * mBatteryPercent - Math.PI / 2));
                p.moveTo(cX, cX);
                p.lineTo(nX, nY);
                // Corners are added as the sweep passes each quarter, so the polygon covers the
                // clockwise sector from the top to that point. For example, 0.5 adds only the
                // bottom-right corner, and the region becomes the right half of the square.
                if (mBatteryPercent > 0.75f)
                    p.lineTo(0, 0);
                if (mBatteryPercent > 0.5f)
                    p.lineTo(0, sizePx);
                if (mBatteryPercent > 0.25f)
                    p.lineTo(sizePx, sizePx);
                p.lineTo(sizePx, 0);
                p.lineTo(cX, 0);
                p.close();

                canvas.clipPath(p);
                // The progress image is drawn centred and shows only inside the sector.
                canvas.drawBitmap(mutableBitmap,
                        (sizePx - mutableBitmap.getWidth()) / 2,
                        (sizePx - mutableBitmap.getHeight()) / 2,
                        paint);

                // The scaled copy is recycled right away; when scaling returned the drawable's own
                // bitmap, that bitmap is left alone.
                if (mutableBitmap != ((BitmapDrawable) drawable).getBitmap())
                    mutableBitmap.recycle();

                canvas.restore();
            }

            // Draw text.

            if (mAppWidgetTheme.hasText) {
                // The text follows the same sizing and placement rules as the standard circle. The
                // number paint carries the blended text colour into the sign's paint copy.
                String percentStringLarge = Integer.toString(mBatteryPercentInt);
                String percentStringSmall = Character.toString('%');
                float percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        10, mContext.getResources().getDisplayMetrics());
                float largePercentTextWidth, smallPercentTextWidth;
                Rect largeBounds = new Rect();
                Rect smallBounds = new Rect();
                float x, y;

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(averageColor(
                        AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId),
                        mBatteryPercent));
                Paint percentPaint = new TextPaint(paint);
                percentPaint.setTextAlign(Paint.Align.LEFT);
                /* Measure text */
                paint.setTextSize(percentTextSize);
                percentTextSize = paint.getTextSize() * sizePx / paint.measureText(percentStringLarge);
                percentTextSize *= textSizeRatio;
                paint.setTextSize(percentTextSize);
                largePercentTextWidth = paint.measureText(percentStringLarge);
                paint.getTextBounds(percentStringLarge, 0, percentStringLarge.length(), largeBounds);
                percentPaint.setTextSize(paint.getTextSize() * 0.5f);
                smallPercentTextWidth = percentPaint.measureText(percentStringSmall);
                percentPaint.getTextBounds(percentStringSmall, 0, percentStringSmall.length(), smallBounds);

                x = (sizePx - largePercentTextWidth - smallPercentTextWidth - smallPercentTextWidth / 20) / 2 + mAppWidgetTheme.fontDx * paint.getTextSize();
                y = sizePx / 2.0f + mAppWidgetTheme.fontDy * paint.getTextSize();
                canvas.drawText(percentStringLarge, x, y, paint);
                x = x + (largePercentTextWidth + smallPercentTextWidth / 20);
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        y = y - largeBounds.height() + smallBounds.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        y = sizePx / 2.0f + mAppWidgetTheme.fontDy * percentPaint.getTextSize();
                        break;
                }
                canvas.drawText(percentStringSmall, x, y, percentPaint);
            }

            appWidgetRemoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /** Draws custom rectangle battery.
         *
         * @return {@code true} if everything is fine. */
        private boolean drawRectangleCustomBattery(int appWidgetId,
                                                   int sizePx,
                                                   @NonNull RemoteViews appWidgetRemoteViews) {
            // Draws a custom rectangle from theme images on a square bitmap: a background image,
            // then the progress image revealed upward from the bottom by the battery level. No
            // text is drawn in this style. It always returns true.
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = getPaint();
            paint.setAntiAlias(true);

            /* Draw background. */

            Drawable drawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            // The background image is scaled to fit the longest side and centred, the same way as
            // in the custom circle.
            if (drawable instanceof BitmapDrawable) {
                Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
                int width = mutableBitmap.getWidth();
                int height = mutableBitmap.getHeight();

                float scale = (float) Math.max(width, height) / Math.max(sizePx, sizePx);
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap,
                        Math.round(width / scale), Math.round(height / scale), true);

                canvas.drawBitmap(mutableBitmap,
                        (sizePx - mutableBitmap.getWidth()) / 2,
                        (sizePx - mutableBitmap.getHeight()) / 2,
                        paint);

                if (mutableBitmap != ((BitmapDrawable) drawable).getBitmap())
                    mutableBitmap.recycle();
            }

            /* Draw progress. */

            drawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            if (drawable instanceof BitmapDrawable) {
                Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
                int width = mutableBitmap.getWidth();
                int height = mutableBitmap.getHeight();

                float scale = (float) Math.max(width, height) / Math.max(sizePx, sizePx);
                // The progress image is scaled the same way and freed right after drawing, unless
                // scaling returned the drawable's own bitmap.
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap,
                        Math.round(width / scale), Math.round(height / scale), true);

                canvas.save();

                Path p = new Path();
                // The clip removes the top part of the square. For example, a ratio of 0.3 on 200
                // px removes the top 140 px, so the image shows in the bottom 60 px.
                p.addRect(0, 0, sizePx, sizePx * (1f - mBatteryPercent), Path.Direction.CW);
                canvas.clipPath(p, Region.Op.DIFFERENCE);
                canvas.drawBitmap(mutableBitmap,
                        (sizePx - mutableBitmap.getWidth()) / 2,
                        (sizePx - mutableBitmap.getHeight()) / 2,
                        paint);

                if (mutableBitmap != ((BitmapDrawable) drawable).getBitmap())
                    mutableBitmap.recycle();

                canvas.restore();
            }

            appWidgetRemoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /**
         * Blends each ARGB channel in a straight line from c1 to c2: p of 0 gives c1 and 1 gives
         * c2. The cast truncates, so halfway between red 255 and 0 gives 127. The callers pass the
         * battery ratio, so colours move from their low setting to their full setting as the
         * charge rises.
         */
        protected int averageColor(int c1, int c2, float p) {
            float c1Factor = 1f - p;
            return Color.argb(
                    (int) (Color.alpha(c1) * c1Factor + Color.alpha(c2) * p),
                    (int) (Color.red(c1) * c1Factor + Color.red(c2) * p),
                    (int) (Color.green(c1) * c1Factor + Color.green(c2) * p),
                    (int) (Color.blue(c1) * c1Factor + Color.blue(c2) * p));
        }
    }

}
