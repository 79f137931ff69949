/*
 * Redraws battery home-screen widgets as bitmaps and also opens a widget's shortcut target when
 * the widget is tapped. An update request comes in as an ACTION_UPDATE_APP_WIDGETS intent, built
 * by IntentBuilder with the widget ids. onStartCommand wraps it in an AppWidgetsUpdater and passes
 * it to executeCommand. The updater's run reads the battery level once, then for each widget loads
 * its theme, draws a circle or rectangle battery, wires click targets and pushes RemoteViews. In a
 * finally block it recycles the bitmaps it created and calls sendPostPendingIntents. An
 * ACTION_LAUNCH_APP_SHORTCUT intent instead starts the stored component, or the date settings
 * screen when none is stored.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.CommonRes;

import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.List;

public class MaterialBatteryAppWidgetsUpdaterService extends WakeLockService {
    private static final String CLASSNAME = MaterialBatteryAppWidgetsUpdaterService.class
            .getName();

    /**
     * Action that makes onStartCommand run an AppWidgetsUpdater over the ids in
     * EXTRA_APP_WIDGET_IDS.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    /**
     * Reuses the platform's widget-id key, so the settings activity started from a widget gets the
     * id under the standard extra name.
     */
    public static final String EXTRA_APP_WIDGET_ID = AppWidgetManager.EXTRA_APPWIDGET_ID;
    /**
     * Carries an int array of widget ids; IntentBuilder.setAppWidgetIds removes it for a null or
     * empty array, and run then returns without drawing.
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Action used by the widget's root click PendingIntent when a shortcut component is stored for
     * that widget.
     */
    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";
    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";
    public static final String EXTRA_FORCE_UPDATE = CLASSNAME + ".FORCE_UPDATE";

    /**
     * An updater that will update the app widgets whose IDs are passed via {@link #EXTRA_APP_WIDGET_IDS}
     * in the {@code android.content.Intent}.
     */
    private class AppWidgetsUpdater implements Runnable {
        /**
         * The update request; run reads its id array, and the finally block passes it to
         * sendPostPendingIntents.
         */
        private final Intent mIntent;

        /**
         * Set at the start of run and used by updateAppWidget for options and the final push.
         */
        private AppWidgetManager mAppWidgetManager;
        /**
         * Replaced for each widget in run before drawing, so every draw method sees the theme of
         * the widget's own provider.
         */
        private AppWidgetTheme mAppWidgetTheme;
        /**
         * Created lazily by getPaint and then reused by every widget in this run; callers reset
         * style, color and text settings before each use.
         */
        private Paint mPaint;
        /**
         * Charge as a fraction from 0 to 1; it drives arc sweep, bar height and every low/full
         * color blend.
         */
        private float mBatteryPercent;
        /**
         * Whole percent shown as text, taken from the fraction by truncation, e.g. 0.456 becomes
         * 45.
         */
        private int mBatteryPercentInt;
        /**
         * Every bitmap created in this run, held until the finally block recycles it; stays null
         * when nothing was drawn.
         */
        private List<Bitmap> mBitmapCache;

        public AppWidgetsUpdater(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            try {
                // An absent or empty array ends the run at once, but the finally block still
                // recycles the cache and sends the post intents.
                final int[] appWidgetIds = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                if (appWidgetIds == null || appWidgetIds.length == 0)
                    return;

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for ACTION_BATTERY_CHANGED only returns the last
                // sticky battery broadcast, so no receiver is left registered.
                Intent batteryStatus = registerReceiver(null, intentFilter);

                // Both extras default to -1 when missing.
                final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Clamped below at 0, so a level of -1 over a scale of 100 gives 0 rather than a
                // negative fraction; level 45 over scale 100 gives 0.45.
                mBatteryPercent = Math.max(0, (float) level / (float) scale);
                mBatteryPercentInt = (int) (mBatteryPercent * 100.0f);

                mAppWidgetManager = AppWidgetManager.getInstance(getContext());
                for (final int appWidgetId : appWidgetIds) {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                        continue;

                    // Ids with no provider info are skipped silently, as are INVALID_APPWIDGET_ID
                    // entries above.
                    final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    if (appWidgetInfo != null) {
                        mAppWidgetTheme = AppWidgetTheme.getInstance(getContext(), appWidgetInfo.provider);
                        updateAppWidget(appWidgetId, appWidgetInfo);
                    }
                }
            } finally {
                // Runs even when drawing throws, so bitmaps are always recycled and the post
                // intents are always sent for this request.
                recycleBitmapCache();
                MaterialBatteryAppWidgetsUpdaterService.this.sendPostPendingIntents(mIntent);
            }
        }

        /**
         * Null arguments and null entries are ignored; the list is created only when the first
         * real bitmap arrives.
         */
        private void addBitmapsToCache(@Nullable Bitmap... bitmaps) {
            if (bitmaps != null) {
                for (Bitmap b : bitmaps) {
                    if (b != null) {
                        if (mBitmapCache == null)
                            mBitmapCache = new ArrayList<>();
                        mBitmapCache.add(b);
                    }
                }
            }
        }

        /**
         * Recycles every cached bitmap, then asks the VM for a collection; it does nothing when no
         * bitmap was cached.
         */
        private void recycleBitmapCache() {
            if (mBitmapCache != null) {
                for (Bitmap b : mBitmapCache)
                    b.recycle();

                System.gc();
            }
        }

        @NonNull
        private Paint getPaint() {
            // Built on first use with the theme current at that moment, so the typeface comes from
            // the first widget drawn in this run. An empty assetFont falls back to the typeface
            // named by a library string resource through CommonRes.
            if (mPaint == null) {
                mPaint = new TextPaint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(mAppWidgetTheme.baseColor);
                mPaint.setTypeface(TextUtils.isEmpty(mAppWidgetTheme.assetFont)
                        ? CommonRes.loadTypeface(getContext(), R.string.nw_commons__asset_path__font__roboto_bold)
                        : Typeface.createFromAsset(getAssets(), mAppWidgetTheme.assetFont));
            }
            return mPaint;
        }

        @SuppressWarnings("deprecation")
        private void updateAppWidget(final int appWidgetId,
                                     @NonNull final AppWidgetProviderInfo appWidgetInfo) {
            // Inflates the provider's initial layout each time, so every view property this method
            // relies on is set again here.
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetInfo.initialLayout);
            final int appWidgetMinWidth;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final Bundle appWidgetOptions = mAppWidgetManager.getAppWidgetOptions(appWidgetId);
                if (appWidgetOptions != null) {
                    // Takes the smaller of the reported minimum width and height in dp and
                    // converts it to whole pixels, giving the side of a square drawing area. For
                    // example, 110 by 40 dp at density 2 gives 80 px.
                    int tmp = (int) Math.floor(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                                    appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)),
                            getResources().getDisplayMetrics()));
                    final int minWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_1_cell);
                    // A side below the one-cell dimension is replaced by the two-cell dimension.
                    // That dimension is also used when no options bundle exists or on API levels
                    // before JELLY_BEAN.
                    if (tmp >= minWidth) {
                        appWidgetMinWidth = tmp;
                    } else {
                        appWidgetMinWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                    }
                } else {
                    appWidgetMinWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                }
            } else {
                appWidgetMinWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
            }

            // A style that matches none of these cases draws no bitmap, but the rest of the views
            // are still configured and pushed.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_CIRCLE:
                    drawCircleBattery(appWidgetId, appWidgetMinWidth, remoteViews);
                    break;
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_LINES:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    drawRectangleBattery(appWidgetId, appWidgetMinWidth, remoteViews);
                    break;
            }

            final ComponentName appShortcut = AppWidgetsSettings.getAppShortcut(getContext(), appWidgetId);
            if (appShortcut != null) {
                // A tap with a stored shortcut goes back to this service as
                // ACTION_LAUNCH_APP_SHORTCUT. The intent's data is unique per widget and shortcut,
                // so request code 0 with FLAG_CANCEL_CURRENT replaces only this widget's
                // PendingIntent.
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__root, PendingIntent.getService(getContext(), 0,
                        IntentBuilder.newIntentToLaunchAppShortcut(getContext(), appWidgetId, appShortcut),
                        PendingIntent.FLAG_CANCEL_CURRENT));
            } else {
                // Without a shortcut, tapping the widget opens the settings activity for this
                // widget id.
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__root, ActivityAppWidgetSettings
                        .IntentBuilder.newAppWidgetUpdater(getContext(), appWidgetId)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // The settings button gets its own configure intent, icon and alpha when enabled, and
            // is set to GONE otherwise.
            if (AppWidgetsSettings.isButtonSettingsShown(getContext(), appWidgetId)) {
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__image_settings, PendingIntent
                        .getActivity(getContext(), 0,
                                IntentBuilder.newIntentToUpdateAppWidget(getContext(), appWidgetId),
                                PendingIntent.FLAG_CANCEL_CURRENT));
                remoteViews.setImageViewResource(R.id.mbw_31f102d8__image_settings, mAppWidgetTheme.resIcAppWidgetSettings);
                // On JELLY_BEAN and later the alpha goes through the method named by
                // AppWidgetUtils.METHOD_NAME_setImageAlpha; earlier levels use the one named by
                // METHOD_NAME_setAlpha, with the same alpha value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings, AppWidgetUtils.METHOD_NAME_setImageAlpha, AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                else
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings, AppWidgetUtils.METHOD_NAME_setAlpha, AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.GONE);
            }

            // Hides the progress bar and shows the drawn image just before the push, so the widget
            // switches from loading to the finished bitmap in one update.
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__progress_bar, View.GONE);
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__image, View.VISIBLE);
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        private boolean drawCircleBattery(final int appWidgetId, final int appWidgetMinWidth,
                        @NonNull RemoteViews remoteViews) {
            // The bitmap is a square with the side computed in updateAppWidget; it is cached at
            // once so it is recycled even if drawing fails.
            final Bitmap bitmap = Bitmap.createBitmap(appWidgetMinWidth, appWidgetMinWidth, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            final Canvas canvas = new Canvas(bitmap);

            // Per-widget ratios: stroke widths and text size are fractions of the bitmap side.
            final float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            final float progressSizeRatio = AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(getContext(), appWidgetId);

            final Paint paint = getPaint();
            RectF rectOval = new RectF();

            // draw background
            if (mAppWidgetTheme.hasBackground) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
                rectOval.set(0, 0, appWidgetMinWidth, appWidgetMinWidth);
                canvas.drawOval(rectOval, paint);

                // draw background shadow
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                // With useCenter true, the 180 degree sweep from -45 fills a half-disc on the
                // lower-right side of the diagonal, tinting that half with the shadow color.
                canvas.drawArc(rectOval, -45.0f, 180.0f, true, paint);
            }

            // calculate padding
            final float padding = mAppWidgetTheme.hasBackground
                    ? mAppWidgetTheme.backgroundPaddingRatio * appWidgetMinWidth
                    : 0;

            // calculate rectOval
            float rectOvalSize = appWidgetMinWidth * Math.max(progressSizeRatio, borderSizeRatio);
            // Insets the oval by half the wider stroke plus the background padding so the stroke
            // stays inside the bitmap. With side 200, progress ratio 0.1, border ratio 0.05 and no
            // padding, the oval runs from 10 to 190 and a 20 px stroke reaches from 0 to 200.
            rectOval.set(rectOvalSize / 2.0f + padding,
                    rectOvalSize / 2.0f + padding,
                    appWidgetMinWidth - (rectOvalSize / 2.0f) - padding,
                    appWidgetMinWidth - (rectOvalSize / 2.0f) - padding);

            // draw circle border
            if (mAppWidgetTheme.hasBorder) {
                // The border is a full oval drawn with a color blended between the low and full
                // border colors by the charge fraction.
                rectOvalSize = appWidgetMinWidth * borderSizeRatio;
                paint.setColor(averageColor(
                        AppWidgetsSettings.getBorderColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(getContext(), appWidgetId),
                        mBatteryPercent));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(rectOvalSize);
                canvas.drawOval(rectOval, paint);
            }

            // draw circle progress
            rectOvalSize = appWidgetMinWidth * progressSizeRatio;
            paint.setColor(averageColor(
                    AppWidgetsSettings.getProgressColorLow(getContext(), appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(getContext(), appWidgetId),
                    mBatteryPercent));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rectOvalSize);
            // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; at 0.45 charge the arc
            // covers 162 degrees. It is drawn after the border, so it lies on top of it.
            canvas.drawArc(rectOval, -90.0f, mBatteryPercent * 360.0f, false, paint);

            // draw text
            if (mAppWidgetTheme.hasText) {
                final String textNumber = Integer.toString(mBatteryPercentInt);
                final String textPercent = Character.toString('%');

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(averageColor(
                        AppWidgetsSettings.getTextColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings.getTextColorFull(getContext(), appWidgetId),
                        mBatteryPercent));

                final Paint textPercentPaint = new TextPaint(paint);
                textPercentPaint.setTextAlign(Paint.Align.LEFT);

                // Sizes text by proportion: measure the number at 10sp, then scale the size so the
                // number's width becomes the side times textSizeRatio. For example, a 20 px size
                // measuring 22 px wide, with side 200 and ratio 0.5, becomes about 90.9 px, which
                // measures roughly 100 px.
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        10.0f, getResources().getDisplayMetrics()));
                paint.setTextSize(paint.getTextSize()
                        * appWidgetMinWidth / paint.measureText(textNumber)
                        * textSizeRatio);
                float textNumberWidth = paint.measureText(textNumber);
                final Rect textNumberBounds = new Rect();
                paint.getTextBounds(textNumber, 0, textNumber.length(), textNumberBounds);

                // The percent sign uses half the number's text size, with a gap of one twentieth
                // of its width after the number.
                textPercentPaint.setTextSize(paint.getTextSize() * 0.5f);
                float textPercentWidth = textPercentPaint.measureText(textPercent);
                final Rect textPercentBounds = new Rect();
                textPercentPaint.getTextBounds(textPercent, 0, textPercent.length(), textPercentBounds);

                // center horizontally text-number and text-percent
                float spaceWidth = textPercentWidth / 20.0f;
                // Centers number, gap and sign together across the side, then shifts by the
                // theme's fontDx and fontDy scaled by text size. With side 200, number 100, sign
                // 25 and gap 1.25, the number starts at x 36.875.
                float tx = (appWidgetMinWidth - textNumberWidth - textPercentWidth - spaceWidth) / 2.0f
                        + mAppWidgetTheme.fontDx * paint.getTextSize();
                // center vertically text-number
                float ty = (float) appWidgetMinWidth / 2.0f + mAppWidgetTheme.fontDy * paint.getTextSize();
                canvas.drawText(textNumber, tx, ty, paint);

                // The sign starts right after the number's advance width plus the gap.
                tx += textNumberWidth + spaceWidth;

                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        // Raises the sign's baseline by the difference in glyph heights, so the
                        // tops of the sign and the number line up.
                        ty = ty - textNumberBounds.height() + textPercentBounds.height();
                        break;
                    case AppWidgetTheme.GRAVITY_CENTER:
                        // Centered gravity places the sign on its own centered baseline, using the
                        // sign's text size for the fontDy shift.
                        ty = (float) appWidgetMinWidth / 2.0f + mAppWidgetTheme.fontDy * textPercentPaint.getTextSize();
                        break;
                    default:
                        // Any other gravity keeps the number's baseline, so both parts sit on one
                        // line.
                        ty += 0.0f;
                        break;
                }
                canvas.drawText(textPercent, tx, ty, textPercentPaint);
            }

            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        private boolean drawRectangleBattery(final int appWidgetId, final int appWidgetMinWidth,
                                             @NonNull RemoteViews remoteViews) {
            final float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            final float progressSizeRatio = AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(getContext(), appWidgetId);

            // The bar is as tall as the square side from updateAppWidget; only its width comes
            // from the ratios.
            final int bmpHeight = appWidgetMinWidth;
            final float borderAndProgressPadding = mAppWidgetTheme.hasBorder ? bmpHeight * mAppWidgetTheme.borderAndProgressPaddingRatio : 0;
            // Width is two border widths plus the progress width, all as fractions of the height,
            // plus padding on both sides. With height 200, border 0.05, progress 0.4 and padding
            // 4, this gives (int)(200 * 0.5 + 8) = 108.
            final int bmpWidth = (int) (bmpHeight * ((2 * borderSizeRatio) + progressSizeRatio) + 2 * borderAndProgressPadding);
            // Without a border the border width is 0, even though the border ratio still widens
            // the bitmap above.
            final float borderWidth = mAppWidgetTheme.hasBorder ? bmpHeight * borderSizeRatio : 0;

            final Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            final Canvas canvas = new Canvas(bitmap);

            final Paint paint = getPaint();
            final Path backgroundPath = new Path();

            // cap size and position
            final float capWidth = bmpWidth * mAppWidgetTheme.topCapWidthRatio;
            // The cap is a small centered rectangle on top of the body, sized by the theme's
            // ratios of bitmap width and height.
            final float capHeight = bmpHeight * mAppWidgetTheme.topCapHeightRatio;
            final float capBeginX = (bmpWidth - capWidth) / 2.0f;

            // build outside background path
            backgroundPath.moveTo(capBeginX, 0);
            // The outline path traces the cap first and then the body; every background, border
            // and shadow fill below is clipped to it.
            backgroundPath.lineTo(capBeginX + capWidth, 0);
            backgroundPath.lineTo(capBeginX + capWidth, capHeight);

            // With a border, the ThemeCraft outline cuts each body corner with a half-border-width
            // step, giving notched corners instead of square ones.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT && mAppWidgetTheme.hasBorder) {
                backgroundPath.lineTo(bmpWidth - (borderWidth / 2.0f), capHeight);
                backgroundPath.lineTo(bmpWidth - (borderWidth / 2.0f), capHeight + borderWidth / 2.0f);
                backgroundPath.lineTo(bmpWidth, capHeight + borderWidth / 2.0f);
                backgroundPath.lineTo(bmpWidth, bmpHeight - borderWidth / 2.0f);
                backgroundPath.lineTo(bmpWidth - borderWidth / 2.0f, bmpHeight - borderWidth / 2.0f);
                backgroundPath.lineTo(bmpWidth - borderWidth / 2.0f, bmpHeight);
                backgroundPath.lineTo(borderWidth / 2.0f, bmpHeight);
                backgroundPath.lineTo(borderWidth / 2.0f, bmpHeight - borderWidth / 2.0f);
                backgroundPath.lineTo(0, bmpHeight - borderWidth / 2.0f);
                backgroundPath.lineTo(0, capHeight + borderWidth / 2.0f);
                backgroundPath.lineTo(borderWidth / 2.0f, capHeight + borderWidth / 2.0f);
                backgroundPath.lineTo(borderWidth / 2.0f, capHeight);
                backgroundPath.lineTo(capBeginX, capHeight);
            } else {
                // Plain outline: a rectangle body from the cap's bottom edge to the bitmap bottom,
                // joined back to the cap.
                backgroundPath.lineTo(bmpWidth, capHeight);
                backgroundPath.lineTo(bmpWidth, bmpHeight);
                backgroundPath.lineTo(0, bmpHeight);
                backgroundPath.lineTo(0, capHeight);
                backgroundPath.lineTo(capBeginX, capHeight);
            }
            backgroundPath.close();

            // draw background
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                        || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                canvas.save();
                canvas.clipPath(backgroundPath);
                // Blends the low and full background colors by charge when the theme allows a
                // color range; otherwise it uses the low color alone. drawColor inside the clip
                // fills exactly the outline.
                if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                    canvas.drawColor(averageColor(
                            AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId),
                            AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId),
                            mBatteryPercent));
                } else {
                    canvas.drawColor(AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
                }
                canvas.restore();
            }

            // calculate progress height
            final float progressHeight;
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    // For the rectangle styles, the cap height is not subtracted when there is a
                    // background but no border, so a full charge reaches into the cap area, where
                    // the outline clip trims it. The rest subtracts both border widths and
                    // paddings and scales by charge.
                    progressHeight = (bmpHeight
                            - ((mAppWidgetTheme.hasBackground && !mAppWidgetTheme.hasBorder) ? 0 : capHeight)
                            - 2.0f * borderWidth - 2.0f * borderAndProgressPadding)
                            * mBatteryPercent;
                    break;

                case AppWidgetTheme.STYLE_LINES:
                    // The lines style always leaves the cap out of the fillable height.
                    progressHeight = (bmpHeight - capHeight - 2.0f * borderWidth - 2.0f * borderAndProgressPadding)
                            * mBatteryPercent;
                    break;

                // Unknown styles get no progress height.
                default:
                    progressHeight = 0.0f;
            }

            // draw border
            if (mAppWidgetTheme.hasBorder) {
                final int borderColor = averageColor(
                        AppWidgetsSettings.getBorderColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(getContext(), appWidgetId),
                        mBatteryPercent);

                final Path borderPath = new Path();
                switch (mAppWidgetTheme.appWidgetStyle) {
                    case AppWidgetTheme.STYLE_RECTANGLE:
                    case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                        // The inner rectangle inset by one border width inside the body;
                        // subtracting it from the outline leaves a frame of border width.
                        borderPath.moveTo(borderWidth, capHeight + borderWidth);
                        borderPath.lineTo(bmpWidth - borderWidth, capHeight + borderWidth);
                        borderPath.lineTo(bmpWidth - borderWidth, bmpHeight - borderWidth);
                        borderPath.lineTo(borderWidth, bmpHeight - borderWidth);
                        borderPath.close();
                        break;

                    case AppWidgetTheme.STYLE_LINES:
                        // The lines style also runs its inner edge up around the cap, so the frame
                        // follows the cap too.
                        borderPath.moveTo(borderWidth, capHeight + borderWidth);
                        borderPath.lineTo((bmpWidth - capWidth) / 2.0f + borderWidth, capHeight + borderWidth);
                        borderPath.lineTo((bmpWidth - capWidth) / 2.0f + borderWidth, borderWidth);
                        borderPath.lineTo((bmpWidth - capWidth) / 2.0f + borderWidth + capWidth - 2.0f * borderWidth, borderWidth);
                        borderPath.lineTo((bmpWidth - capWidth) / 2.0f + borderWidth + capWidth - 2.0f * borderWidth, borderWidth + capHeight);
                        borderPath.lineTo(bmpWidth - borderWidth, borderWidth + capHeight);
                        borderPath.lineTo(bmpWidth - borderWidth, bmpHeight - borderWidth);
                        borderPath.lineTo(borderWidth, bmpHeight - borderWidth);
                        borderPath.close();
                        break;
                }

                canvas.save();
                canvas.clipPath(backgroundPath);
                // Clip to the outline minus the inner path, so the drawColor below paints only the
                // frame.
                canvas.clipPath(borderPath, Region.Op.DIFFERENCE);

                // make union with a progress path to draw 1-cap-bottom
                if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES
                        && borderAndProgressPadding == 0f) {
                    final Path progressPath = new Path();
                    // A band one border width tall just above the progress level, spanning the
                    // frame's centerline width; adding it to the clip draws a bar under the filled
                    // level in the border color.
                    progressPath.moveTo(borderWidth / 2.0f, bmpHeight - progressHeight - 1.5f * borderWidth);
                    progressPath.lineTo(bmpWidth - borderWidth / 2.0f, bmpHeight - progressHeight - 1.5f * borderWidth);
                    progressPath.lineTo(bmpWidth - borderWidth / 2.0f, bmpHeight - progressHeight - 1.5f * borderWidth + borderWidth);
                    progressPath.lineTo(borderWidth / 2.0f, bmpHeight - progressHeight - 1.5f * borderWidth + borderWidth);
                    progressPath.close();
                    canvas.clipPath(progressPath, Region.Op.UNION);
                }

                // Fills every pixel left in the clip, which is the frame plus any band added
                // above.
                canvas.drawColor(borderColor);
                canvas.restore();
            }

            // draw progress
            final int progressColor = averageColor(
                    AppWidgetsSettings.getProgressColorLow(getContext(), appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(getContext(), appWidgetId),
                    mBatteryPercent);
            paint.setColor(progressColor);
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT: {
                    paint.setStyle(Paint.Style.FILL);
                    // The fill spans the inside of the border and padding, and its top edge rises
                    // with progressHeight from the inner bottom.
                    float progressBeginX = borderWidth + borderAndProgressPadding;
                    float progressBeginY = bmpHeight - borderWidth - borderAndProgressPadding - progressHeight;
                    float progressEndX = bmpWidth - borderWidth - borderAndProgressPadding;
                    float progressEndY = bmpHeight - borderWidth - borderAndProgressPadding;
                    // The outline clip is used only with a background, so in that case the
                    // rectangle cannot spill outside the battery shape, including into the cap.
                    if (mAppWidgetTheme.hasBackground) {
                        canvas.save();
                        canvas.clipPath(backgroundPath);
                    }
                    canvas.drawRect(progressBeginX, progressBeginY, progressEndX, progressEndY, paint);
                    if (mAppWidgetTheme.hasBackground) {
                        canvas.restore();
                    }

                    break;
                }

                case AppWidgetTheme.STYLE_LINES: {
                    // With zero padding, the lines style's progress is the band already drawn with
                    // the border, so nothing more is drawn here.
                    if (borderAndProgressPadding != 0.0f) {
                        final Path progressPath = new Path();
                        progressPath.moveTo(borderWidth + borderAndProgressPadding, bmpHeight - borderWidth - borderAndProgressPadding - progressHeight);
                        progressPath.lineTo(bmpWidth - borderWidth - borderAndProgressPadding, bmpHeight - borderWidth - borderAndProgressPadding - progressHeight);
                        progressPath.lineTo(bmpWidth - borderWidth - borderAndProgressPadding, bmpHeight - borderWidth - borderAndProgressPadding - progressHeight + progressHeight);
                        progressPath.lineTo(borderWidth + borderAndProgressPadding, bmpHeight - borderWidth - borderAndProgressPadding - progressHeight + progressHeight);
                        progressPath.close();
                        paint.setStyle(Paint.Style.STROKE);
                        // Stroking the path at twice the border width and clipping to the same
                        // path keeps only the inner half, leaving an outline one border width
                        // thick around the progress area.
                        paint.setStrokeWidth(2.0f * borderWidth);
                        canvas.save();
                        canvas.clipPath(progressPath);
                        canvas.drawPath(progressPath, paint);
                        canvas.restore();
                    }
                }
            }

            // draw shadow
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                        || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                canvas.save();
                canvas.clipPath(backgroundPath);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                // Shades the right half of the outline with the theme's shadow color, over the
                // background and progress.
                canvas.drawRect(bmpWidth / 2.0f, 0, bmpWidth, bmpHeight, paint);
                canvas.restore();

                if (mAppWidgetTheme.hasBorder) {
                    final Path shadowPath = new Path();
                    // A band along the right and bottom border edges with angled ends, drawn in
                    // the shadow color so the border also looks shaded on those sides.
                    shadowPath.moveTo(bmpWidth - borderWidth, capHeight + borderWidth);
                    shadowPath.lineTo(bmpWidth, capHeight + 2.0f * borderWidth);
                    shadowPath.lineTo(bmpWidth, bmpHeight);
                    shadowPath.lineTo(2.0f * borderWidth, bmpHeight);
                    shadowPath.lineTo(borderWidth, bmpHeight - borderWidth);
                    shadowPath.lineTo(bmpWidth - borderWidth, bmpHeight - borderWidth);
                    shadowPath.close();
                    paint.setShader(null);
                    canvas.drawPath(shadowPath, paint);
                }
            }

            // draw text
            if (mAppWidgetTheme.hasText
                    && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                        || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                final String textNumber = Integer.toString(mBatteryPercentInt);
                final String textPercent = Character.toString('%');
                int textColor = averageColor(
                        AppWidgetsSettings.getTextColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings.getTextColorFull(getContext(), appWidgetId),
                        mBatteryPercent);

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(textColor);

                final Paint textPercentPaint = new TextPaint(paint);
                textPercentPaint.setTextAlign(Paint.Align.LEFT);

                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        10.0f, getResources().getDisplayMetrics()));
                paint.setTextSize(paint.getTextSize()
                        * appWidgetMinWidth / paint.measureText(textNumber)
                        * textSizeRatio);
                float textNumberWidth = paint.measureText(textNumber);
                final Rect textNumberBounds = new Rect();
                paint.getTextBounds(textNumber, 0, textNumber.length(), textNumberBounds);

                textPercentPaint.setTextSize(paint.getTextSize() * 0.5f);
                float textPercentWidth = textPercentPaint.measureText(textPercent);
                final Rect textPercentBounds = new Rect();
                textPercentPaint.getTextBounds(textPercent, 0, textPercent.length(), textPercentBounds);

                // center horizontally text-number and text-percent
                float spaceWidth = textPercentWidth / 20.0f;
                float tx = (bmpWidth - textNumberWidth - textPercentWidth - spaceWidth) / 2.0f
                        + mAppWidgetTheme.fontDx * paint.getTextSize();
                // center vertically text-number
                float ty = (float) bmpHeight / 2.0f + mAppWidgetTheme.fontDy * paint.getTextSize();

                // Without a border, the text gets an outline in the progress color so it stays
                // readable over the fill. The outline is a fraction of text size set by
                // textStrokeRatio.
                final float strokeSize = mAppWidgetTheme.hasBorder ? 0
                        : paint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                // The size grows by the outline width, and both passes are drawn at the same point
                // moved left and down by half of it. The stroke pass draws first with twice the
                // width, so the fill pass covers its inner half.
                paint.setTextSize(paint.getTextSize() + strokeSize);
                if (strokeSize > 0) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeSize * 2);
                    paint.setColor(progressColor);
                    canvas.drawText(textNumber, tx - strokeSize / 2, ty + strokeSize / 2, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawText(textNumber, tx - strokeSize / 2, ty + strokeSize / 2, paint);

                // second part, percent text
                tx += textNumberWidth + spaceWidth;
                // Same sign placement rules as in the circle drawing, measured against the bitmap
                // height.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        ty = ty - textNumberBounds.height() + textPercentBounds.height();
                        break;
                    case AppWidgetTheme.GRAVITY_CENTER:
                        ty = (float) bmpHeight / 2.0f + mAppWidgetTheme.fontDy * textPercentPaint.getTextSize();
                        break;
                    default:
                        ty += 0.0f;
                        break;
                }

                // The sign gets its own outline from its own smaller text size, so sign and number
                // outlines keep their proportions.
                final float textPercentStrokeSize = mAppWidgetTheme.hasBorder ? 0
                        : textPercentPaint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                textPercentPaint.setTextSize(textPercentPaint.getTextSize() + textPercentStrokeSize);
                if (textPercentStrokeSize > 0) {
                    textPercentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    textPercentPaint.setStrokeWidth(textPercentStrokeSize * 2);
                    textPercentPaint.setColor(progressColor);
                    canvas.drawText(textPercent, tx - textPercentStrokeSize / 2, ty + textPercentStrokeSize / 2, textPercentPaint);
                }
                textPercentPaint.setStyle(Paint.Style.FILL);
                textPercentPaint.setColor(textColor);
                canvas.drawText(textPercent, tx - textPercentStrokeSize / 2, ty + textPercentStrokeSize / 2, textPercentPaint);
            }

            // Hands the bitmap to the RemoteViews; the finally block in run recycles it after the
            // widget has been pushed.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }
    }

    /**
     *
     * @param high the scale of {@code color2}. Value range: [0.0f, 1.0f]
     */
    protected static int averageColor(int color1, int color2, float high) {
        // Linear blend per channel, truncated to int: with high 0.25, red 200 blended toward red 0
        // gives 150. At high 0 the result is color1 and at 1 it is color2, alpha included.
        final int r = (int) (Color.red(color1) * (1.0f - high) + Color.red(color2) * high);
        final int g = (int) (Color.green(color1) * (1.0f - high) + Color.green(color2) * high);
        final int b = (int) (Color.blue(color1) * (1.0f - high) + Color.blue(color2) * high);
        final int a = (int) (Color.alpha(color1) * (1.0f - high) + Color.alpha(color2) * high);
        return Color.argb(a, r, g, b);
    }

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is left entirely to the base service.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent));
            // Update requests are redelivered if the service is killed before they finish.
            return START_REDELIVER_INTENT;
        }
        if (ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {
            cancelScheduleToStopSelf();

            // The stored component is read from the tapped widget's intent; when it is null, the
            // date settings screen opens instead.
            final ComponentName cmp = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            Intent launchIntent = null;
            if (cmp == null) {
                launchIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            } else {
                launchIntent = new Intent().setComponent(cmp);
            }
            // NEW_TASK is needed to start an activity from a service context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure to start, such as a missing component, is logged and does not stop the
            // service from handling later intents.
            try {
                startActivity(launchIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

            // The idle state means no command is running, so the stop is scheduled again only
            // then.
            if (getServiceState() == SERVICE_STATE_IDLE)
                scheduleToStopSelf();

            // Shortcut launches are not restarted after the process dies.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * Returns the builder so callers can chain setAppWidgetIds and setForceUpdate before
         * building the intent.
         */
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS);
        }

        public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
            // Targets the settings activity with the standard configure action and the widget id
            // extra.
            final Intent result = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                    null, context, ActivityAppWidgetSettings.class)
                    .putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
            // this will make the result intent unique, by its `data`.
            result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
            return result;
        }

        /**
         * The intent comes back to this service, carrying the widget id and the component to
         * launch, with data made unique in the same way.
         */
        public static Intent newIntentToLaunchAppShortcut(Context context, int appWidgetId, ComponentName appShortcut) {
            final Intent intent = new Intent(ACTION_LAUNCH_APP_SHORTCUT,
                    null, context, MaterialBatteryAppWidgetsUpdaterService.class);
            intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
            intent.putExtra(EXTRA_APP_SHORTCUT, appShortcut);
            // set the intent uniquely
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            return intent;
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action) {
            // The private constructor keeps newAppWidgetsUpdater as the only way to create a
            // builder here; it fixes the target class and action.
            super(context, MaterialBatteryAppWidgetsUpdaterService.class, action, null);
        }

        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable final int... appWidgetIds) {
            // A null or empty array removes any earlier ids rather than storing an empty array.
            // The unchecked cast lets subclasses chain calls with their own type.
            if (appWidgetIds != null && appWidgetIds.length > 0)
                getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            else
                getIntent().removeExtra(EXTRA_APP_WIDGET_IDS);

            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setForceUpdate(final boolean value) {
            // Stores the flag as a boolean extra on the built intent.
            getIntent().putExtra(EXTRA_FORCE_UPDATE, value);

            return (T) this;
        }
    }
}
