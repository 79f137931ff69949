package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import com.pririrex.libs.commons.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Common resources.
 *
 */
public class CommonRes {

    /**
     * Prefix for custom actions.
     */
    public static final String CUSTOM_ACTION_PREFIX = "e57845fe_6435_4bfd_a975_2101df47b204";

    /**
     * Prefix for custom extras.
     */
    public static final String CUSTOM_EXTRA_PREFIX = "3f40cc5f-a2ce-49e7-9c1f-e7474e6584d7";

    /**
     * Action to install an embedded APK file.
     */
    public static final String ACTION_INSTALL_EMBEDDED_APK_FILE = CUSTOM_ACTION_PREFIX + ".INSTALL_EMBEDDED_APK_FILE";

    /**
     * Extra holding a package name.
     */
    public static final String EXTRA_PACKAGE_NAME = CUSTOM_EXTRA_PREFIX + ".PACKAGE_NAME";

    /**
     * Converts an application ID to an asset path root, by replacing dots with the file separator.
     *
     */
    @NonNull
    public static final String applicationIdToAssetPathRoot(@NonNull final String applicationId) {
        // For example "com.a.b" becomes "com/a/b" where the separator is '/'.
        return applicationId.replace('.', File.separatorChar);
    }

    /**
     * Joins {@code paths} with file separator.
     *
     * @param paths paths.
     * @return the joined path.
     */
    public static final String joinPaths(@NonNull String... paths) {
        // Empty strings still add separators once the builder is non-empty, but a leading empty
        // string adds none, so ("", "x") gives "x".
        StringBuilder result = new StringBuilder();
        for (String p : paths) {
            if (result.length() > 0)
                result.append(java.io.File.separatorChar);
            result.append(p);
        }
        return result.toString();
    }

    /**
     * Resource path root in assets.
     */
    public static final String ASSET_PATH_ROOT = applicationIdToAssetPathRoot("com.pririrex.libs.commons");

    /**
     * Resource path for fonts in assets.
     */
    public static final String ASSET_PATH_FONTS = joinPaths(ASSET_PATH_ROOT, "fonts");

    /**
     * Asset path of <i>Monofonto</i> font.
     */
    public static final String ASSET_PATH_FONT_MONOFONTO = joinPaths(ASSET_PATH_FONTS, "monofonto.ttf");

    /**
     * Asset path of <i>Roboto Regular</i> font.
     */
    public static final String ASSET_PATH_FONT_ROBOTO_REGULAR = joinPaths(ASSET_PATH_FONTS, "roboto-regular.ttf");

    /**
     * Created lazily and keyed by the string resource ID; entries are never removed.
     */
    private static SparseArray<Typeface> mMapResIdsTypefaces;

    /**
     * Loads a {@link Typeface} from a asset.
     *
     * @param context    application context.
     * @param resPathRes the resource ID whose value is the asset path.
     */
    public static synchronized Typeface loadTypeface(@NonNull Context context, @StringRes int resPathRes) {
        // Synchronized, so only one Typeface is created and cached per resource ID.
        if (mMapResIdsTypefaces == null)
            mMapResIdsTypefaces = new SparseArray<>();

        Typeface result = mMapResIdsTypefaces.get(resPathRes);

        if (result == null) {
            result = Typeface.createFromAsset(context.getAssets(), context.getString(resPathRes));
            mMapResIdsTypefaces.put(resPathRes, result);
        }

        return result;
    }

    /**
     * Common screen sizes.
     *
     */
    public enum ScreenSize {
        /**
         * Unknown screen size.
         */
        UNKNOWN(R.integer.nw_commons__screen_size__unknown, 1),

        /**
         * The mdpi screen size.
         */
        MDPI(R.integer.nw_commons__screen_size__mdpi, 2),

        /**
         * The hdpi screen size.
         */
        HDPI(R.integer.nw_commons__screen_size__hdpi, 3),

        /**
         * The xhdpi screen size.
         */
        XHDPI(R.integer.nw_commons__screen_size__xhdpi, 4),

        /**
         * The xxhdpi screen size.
         */
        XXHDPI(R.integer.nw_commons__screen_size__xxhdpi, 6),

        /**
         * The xxxhdpi screen size.
         */
        XXXHDPI(R.integer.nw_commons__screen_size__xxxhdpi, 8)
        ;

        /**
         * See {@code values-xxx/integers.xml}.
         */
        public final int resScreenSize;
        /**
         * The drawable scale ratio (let's call S):
         * <ul>
         * <li>Ldpi: S = 1</li>
         * <li>Mdpi: S = 2</li>
         * <li>Hdpi: S = 3</li>
         * <li>Xhdpi: S = 4</li>
         * <li>Xxhdpi: S = 6</li>
         * <li>Xxxhdpi: S = 8</li>
         * </ul>
         */
        public final int drawableScaleRatio;

        ScreenSize(int resScreenSize, int drawableScaleRatio) {
            this.resScreenSize = resScreenSize;
            this.drawableScaleRatio = drawableScaleRatio;
        }

        /**
         * Gets the current screen size. This method checks against all {@link ScreenSize}s, and returns {@link #UNKNOWN}
         * if there's no matched {@link ScreenSize}.
         *
         * @param context any context.
         * @return the current {@link ScreenSize}.
         */
        @NonNull
        public static final ScreenSize getCurrentScreenSize(@NonNull Context context) {
            // Both resource values depend on the device configuration; the first enum constant
            // whose value matches wins, so equal values resolve to the earlier constant.
            final int mainScreenSize = context.getResources().getInteger(R.integer.nw_commons__screen_size);
            for (ScreenSize s : values()) {
                if (context.getResources().getInteger(s.resScreenSize) == mainScreenSize)
                    return s;
            }
            return UNKNOWN;
        }
    }

    private CommonRes() {
    }

    /**
     * Useful constants for date/time formats. Implemented by {@link TimeFormat} and {@link DateFormat}.
     *
     */
    public interface DateTimeFormat {
        /** Year. */
        int YEAR = 7;
        /** Month. */
        int MONTH = 6;
        /** Day. Example of this part looks like {@code "01"}. */
        int DAY = 5;
        /** Day of week name. Example of this part looks like {@code "Sunday"}. */
        int DAY_NAME = 4;
        /** Hour. */
        int HOUR = 2;
        /** Minute. */
        int MINUTE = 1;
        /** Second. */
        int SECOND = 0;
        /** The am-pm part: {@code AM} or {@code PM}. */
        int AMPM = 3;
        /** A separator between parts. For example: {@code '-'}, {@code '.'}, {@code '/'}... */
        int SEPARATOR = 8;

        /** A sample date: 2099 DEC 31st, 23:59:00. */
        Date SAMPLE_DATE = new GregorianCalendar(2099, GregorianCalendar.DECEMBER, 31, 23, 59, 0).getTime();
    }

    /**
     * Common time formats.
     *
     */
    public enum TimeFormat implements DateTimeFormat {
        /** Format: {@code HH12:MM}. */
        HH12_MM("hh:mm"),
        /** Format: {@code HH12:MM am} with lower-case {@code AM}. */
        HH12_MM_AM_LOWER("hh:mm a"),
        /** Format: {@code HH12:MM AM} with upper-case {@code AM}. */
        HH12_MM_AM_UPPER("hh:mm a"),
        /** Format: {@code HH24:MM} */
        HH24_MM("HH:mm");

        /** Pattern (joining all parts with some separator) for {@link SimpleDateFormat}. */
        public final String pattern;

        TimeFormat(@NonNull String pattern) {
            this.pattern = pattern;
        }

        /**
         * Gets the sample {@link String} of current format.
         *
         * @return a sample date in current format.
         * @see DateTimeFormat#SAMPLE_DATE
         */
        @NonNull
        public final String getSample() {
            return format(SAMPLE_DATE);
        }

        /**
         * Formats the {@link Date} into a {@link String}.
         *
         * @param date any {@link Date}.
         * @return the formatted {@link String}.
         */
        @NonNull
        public final String format(@NonNull Date date) {
            // A new SimpleDateFormat is made per call because it is not thread-safe; it uses the
            // default locale and time zone.
            String result = new SimpleDateFormat(pattern).format(date);
            switch (this) {
                case HH12_MM_AM_LOWER:
                    // Case is changed on the whole string, which also affects any letters a locale
                    // places in the hour or minute.
                    result = result.toLowerCase();
                    break;
                case HH12_MM_AM_UPPER:
                    result = result.toUpperCase();
                    break;
            }
            return result;
        }

        /**
         * Formats the {@link Date} (after transforming to long) into a {@link String}. Calling necessary methods:
         *
         * <pre>
         *      Date dt = new Date(millis);
         *      return format(dt);
         * </pre>
         *
         * @param millis the millis.
         * @return the formatted {@link String}.
         */
        @NonNull
        public final String format(long millis) {
            return format(new Date(millis));
        }
    }

    /**
     * Common date formats.
     *
     */
    public enum DateFormat implements DateTimeFormat {
        /** Format: {@code MM.dd}. */
        MM_DD("MM'.'dd"),
        /** Format: {@code EEE MM.dd}. */
        EEE_MM_DD("EEE MM'.'dd"),
        /** Format: {@code MM.dd.yy}. */
        MM_DD_YY("MM'.'dd'.'yy"),
        /** Format: {@code EEE MM.dd.yy}. */
        EEE_MM_DD_YY("EEE MM'.'dd'.'yy"),
        /** Format: {@code dd.MM}. */
        DD_MM("dd'.'MM"),
        /** Format: {@code EEE dd.MM}. */
        EEE_DD_MM("EEE dd'.'MM"),
        /** Format: {@code dd.MM.yy}. */
        DD_MM_YY("dd'.'MM'.'yy"),
        /** Format: {@code EEE dd.MM.yy}. */
        EEE_DD_MM_YY("EEE dd'.'MM'.'yy");

        /** Pattern (joining all parts with some separator) for {@link SimpleDateFormat}. */
        public final String pattern;

        DateFormat(@NonNull String pattern) {
            this.pattern = pattern;
        }

        /**
         * Gets the sample {@link String} of current format.
         *
         * @return a sample date in current format.
         * @see DateTimeFormat#SAMPLE_DATE
         */
        @NonNull
        public final String getSample() {
            return format(SAMPLE_DATE);
        }

        /**
         * Formats the {@link Date} into a {@link String}.
         *
         * @param date any {@link Date}.
         * @return the formatted {@link String}.
         */
        @NonNull
        public final String format(@NonNull Date date) {
            return new SimpleDateFormat(pattern).format(date);
        }

        /**
         * Formats the {@link Date} (after transforming to long) into a {@link String}. Calling necessary methods:
         *
         * <pre>
         *      Date dt = new Date(millis);
         *      return format(dt);
         * </pre>
         *
         * @param millis the millis.
         * @return the formatted {@link String}.
         */
        @NonNull
        public final String format(long millis) {
            return format(new Date(millis));
        }
    }
}
