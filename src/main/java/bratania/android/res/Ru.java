package bratania.android.res;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import bratania.android.underdogs.AnyRes;
import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.BoolRes;
import bratania.android.underdogs.ColorInt;
import bratania.android.underdogs.ColorRes;
import bratania.android.underdogs.DrawableRes;
import bratania.android.underdogs.IntegerRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.RawRes;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.XmlRes;

/**
 * Resource utilities.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Ru {

    /**
     * Asset path separator.
     */
    public static final char ASSET_PATH_SEPARATOR = '/';

    /**
     * URI path separator.
     */
    public static final char URI_PATH_SEPARATOR = '/';

    /**
     * {@code anim} directory.
     */
    public static final String DIR_ANIM = "anim";

    /**
     * {@code animator} directory.
     */
    public static final String DIR_ANIMATOR = "animator";

    /**
     * {@code android_asset} name.
     */
    public static final String ANDROID_ASSET = "android_asset";

    /**
     * {@code color} directory.
     */
    public static final String DIR_COLOR = "color";

    /**
     * {@code drawable} directory.
     */
    public static final String DIR_DRAWABLE = "drawable";

    /**
     * {@code interpolator} directory.
     */
    public static final String DIR_INTERPOLATOR = "interpolator";

    /**
     * {@code layout} directory.
     */
    public static final String DIR_LAYOUT = "layout";

    /**
     * {@code menu} directory.
     */
    public static final String DIR_MENU = "menu";

    /**
     * {@code mipmap} directory.
     */
    public static final String DIR_MIPMAP = "mipmap";

    /**
     * {@code raw} directory.
     */
    public static final String DIR_RAW = "raw";

    /**
     * {@code transition} directory.
     */
    public static final String DIR_TRANSITION = "transition";

    /**
     * {@code values} directory.
     */
    public static final String DIR_VALUES = "values";

    /**
     * {@code xml} directory.
     */
    public static final String DIR_XML = "xml";

    /**
     * Tries to get resource ID from an attribute resource ID.
     *
     * @param context       the context.
     * @param attr          the attribute resource ID.
     * @param defaultValue  default value.
     * @return resource ID, or value of {@code defaultValue} if not found.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @AnyRes
    public static int resolveResourceId(@NonNull Context context, @AttrRes int attr,
                                        @AnyRes int defaultValue) throws Resources.NotFoundException {
        final TypedValue v = new TypedValue();
        // With resolveRefs true, the attribute is followed through references to its final value;
        // a false result means the theme does not define it.
        if (context.getTheme().resolveAttribute(attr, v, true) == false)
            return defaultValue;
        // resourceId is 0 when the attribute resolves to a literal value such as an inline color
        // rather than a resource reference.
        return v.resourceId;
    }

    /**
     * {@link #resolveResourceId(Context, int, int)} with {@code defaultValue}
     * = 0.
     *
     * @param context the context.
     * @param attr    the attribute resource ID.
     * @return resource ID, or 0 if not found.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @AnyRes
    public static int resolveResourceId(@NonNull Context context, @AttrRes int attr) throws Resources.NotFoundException {
        return resolveResourceId(context, attr, 0);
    }

    /**
     * Resolves color for an index in a {@link TypedArray}.
     *
     * @param context      the context.
     * @param a            the typed array.
     * @param index        index of the color you want to get.
     * @param defaultColor a value to return if no color point to this index.
     * @return the resolved color or {@code defaultColor} if not a color.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @ColorInt
    @SuppressWarnings("ResourceType")
    public static int resolveColor(@NonNull Context context, @NonNull TypedArray a,
                                   int index, @ColorInt int defaultColor) throws Resources.NotFoundException {
        final TypedValue v = a.peekValue(index);
        if (v == null)
            return defaultColor;
        // Non-attribute values, including literal colors and color resource references, are read
        // directly by the typed array.
        if (v.type != TypedValue.TYPE_ATTRIBUTE)
            return a.getColor(index, defaultColor);
        final TypedValue v2 = new TypedValue();
        // A theme attribute reference is resolved against the context theme; v2.data holds the
        // final value only if it resolves to a literal color.
        return context.getTheme().resolveAttribute(v.data, v2, true) ? v2.data : defaultColor;
    }

    /**
     * Gets a color.
     * <p></p>
     * This method is needed because older Android versions do not have {@link
     * android.content.Context#getColor(int)}.
     *
     * @param context  the context.
     * @param colorRes the color resource ID.
     * @return the color.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @ColorInt
    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull Context context, @ColorRes int colorRes) throws Resources.NotFoundException {
        // API 23 added Context.getColor, which applies the context theme; older versions use the
        // deprecated Resources method without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(colorRes);
        else
            return context.getResources().getColor(colorRes);
    }

    /**
     * Gets color from an attribute.
     *
     * @param context      the context.
     * @param attr         the attribute resource ID.
     * @param defaultColor the default color will return if fail.
     * @return the color.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @ColorInt
    public static int getAttrColor(@NonNull Context context, @AttrRes int attr,
                                   @ColorInt int defaultColor) throws Resources.NotFoundException {
        final int colorId = resolveResourceId(context, attr);
        // An attribute that holds a literal color has no resource ID, so it falls back to
        // defaultColor rather than returning that literal.
        return colorId != 0 ? getColor(context, colorId) : defaultColor;
    }

    /**
     * Gets a drawable.
     * <p></p>
     * This method is needed because older Android versions do not have {@link
     * android.content.Context#getDrawable(int)}.
     *
     * @param context      the context.
     * @param drawableRes  the drawable resource ID.
     * @return the drawable.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawableRes) throws Resources.NotFoundException {
        // API 21 added Context.getDrawable; older versions use the deprecated Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getDrawable(drawableRes);
        else
            return context.getResources().getDrawable(drawableRes);
    }

    /**
     * Gets drawable from an attribute.
     *
     * @param context         the context.
     * @param attr            the attribute resource ID.
     * @param defaultDrawable the default drawable will return if fail.
     * @return the drawable.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @Nullable
    public static Drawable getAttrDrawable(@NonNull Context context, @AttrRes int attr,
                                           @DrawableRes int defaultDrawable) throws Resources.NotFoundException {
        // The default is passed in as a resource ID, so an unresolved attribute loads that
        // drawable; 0 means none and yields null.
        final int drawableId = resolveResourceId(context, attr, defaultDrawable);
        return drawableId == 0 ? null : getDrawable(context, drawableId);
    }

    /**
     * {@link #getAttrDrawable(Context, int, int)} with {@code defaultDrawable}
     * = 0.
     *
     * @param context         the context.
     * @param attr            the attribute resource ID.
     * @return the drawable.
     * @throws Resources.NotFoundException if some resources were not found.
     */
    @Nullable
    public static Drawable getAttrDrawable(@NonNull Context context, @AttrRes int attr) throws Resources.NotFoundException {
        return getAttrDrawable(context, attr, /* defaultDrawable */ 0);
    }

    /**
     * Gets URI for a resource ID.
     *
     * @param context     the context.
     * @param drawableRes the drawable resource ID.
     * @return an {@code android.resource} URI.
     */
    @NonNull
    public static Uri getResIdUri(@NonNull Context context, @DrawableRes @RawRes @XmlRes int drawableRes) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(drawableRes)).build();
    }

    /**
     * Gets URI for a resource name.
     *
     * @param context     the context.
     * @param drawableRes the drawable resource ID.
     * @return an {@code android.resource} URI.
     */
    @NonNull
    public static Uri getResNameUri(@NonNull Context context, @DrawableRes @RawRes @XmlRes int drawableRes) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getResources().getResourceName(drawableRes).replace(':', URI_PATH_SEPARATOR));
    }

    /**
     * Gets an URI to read asset.
     *
     * @param context   the context.
     * @param assetPath asset path.
     * @return an URI.
     */
    @NonNull
    public static Uri getAssetUri(@NonNull Context context, @NonNull String assetPath) {
        return Uri.parse(ContentResolver.SCHEME_FILE
                + "://" + URI_PATH_SEPARATOR + ANDROID_ASSET + URI_PATH_SEPARATOR + assetPath);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_DIP}.
     *
     * @param context   the context.
     * @param dip       dip.
     * @return pixel size.
     */
    public static float applyDimensionDip(@NonNull Context context, float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_DIP}.
     *
     * @param r   the resources.
     * @param dip dip.
     * @return pixel size.
     */
    public static float applyDimensionDip(@NonNull Resources r, float dip) {
        return applyDimensionDip(r.getDisplayMetrics(), dip);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_DIP}.
     *
     * @param metrics   the display metrics.
     * @param dip       dip.
     * @return pixel size.
     */
    public static float applyDimensionDip(@NonNull DisplayMetrics metrics, float dip) {
        // DIP scales by display density, for example 16 dip at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_SP}.
     *
     * @param context   the context.
     * @param sp        sp.
     * @return pixel size.
     */
    public static float applyDimensionSp(@NonNull Context context, float sp) {
        return applyDimensionSp(context.getResources(), sp);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_SP}.
     *
     * @param r   the resources.
     * @param sp  sp.
     * @return pixel size.
     */
    public static float applyDimensionSp(@NonNull Resources r, float sp) {
        return applyDimensionSp(r.getDisplayMetrics(), sp);
    }

    /**
     * {@link android.util.TypedValue#COMPLEX_UNIT_SP}.
     *
     * @param metrics   the display metrics.
     * @param sp        sp.
     * @return pixel size.
     */
    public static float applyDimensionSp(@NonNull DisplayMetrics metrics, float sp) {
        // SP also scales by the user font scale, so it can differ from the DIP result for the same
        // value.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Parses HTML text.
     *
     * @param html  the HTML text.
     * @return a {@link android.text.Spanned}.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(@NonNull String html) {
        // FROM_HTML_MODE_LEGACY on API 24+ keeps the parsing behavior of the older single-argument
        // method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }

    /**
     * {@link #fromHtml(String)} but retrieves HTML text first from {@code
     * resId}.
     *
     * @param context  the context.
     * @param resId    string resource ID.
     * @return a {@link android.text.Spanned}.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull Context context, @StringRes int resId) throws Resources.NotFoundException {
        return fromHtml(context.getString(resId));
    }

    /**
     * {@link #fromHtml(String)} but retrieves HTML text first from {@code
     * resId}.
     *
     * @param context  the context.
     * @param resId    string resource ID.
     * @param formatArgs args for the format.
     * @return a {@link android.text.Spanned}.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull Context context, @StringRes int resId, @NonNull Object... formatArgs)
            throws Resources.NotFoundException {
        return fromHtml(context.getString(resId, formatArgs));
    }

    /**
     * Checks whether the calling package has given permissions.
     *
     * @param context     the context.
     * @param permissions permissions to check.
     * @return {@code true} if the calling package has all specified
     * permissions.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // An empty permission list returns true. Any single denied permission returns false at
        // once.
        for (final String permission : permissions)
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                return false;

        return true;
    }

    /**
     * Checks two {@code IntegerRes} resources to see if they are both the same.
     *
     * @param res   the {@link Resources} to get the values.
     * @param res1  IntegerRes #1.
     * @param res2  IntegerRes #2.
     * @return {@code true} if they are the same.
     */
    public static boolean sameInt(@NonNull Resources res, @IntegerRes int res1, @IntegerRes int res2)
            throws Resources.NotFoundException {
        // Both values are read from the same Resources, so they reflect its current configuration.
        return res.getInteger(res1) == res.getInteger(res2);
    }

    /**
     * Gets {@link Resources} from {@code context}. Then calls {@link #sameInt(Resources, int, int)}.
     *
     * @param context   the context to get resources.
     * @return {@code true} if they are the same.
     */
    public static boolean sameInt(@NonNull Context context, @IntegerRes int res1, @IntegerRes int res2)
            throws Resources.NotFoundException {
        return sameInt(context.getResources(), res1, res2);
    }

    /**
     * Checks two {@code BoolRes} resources to see if they are both the same.
     *
     * @param res   the {@link Resources} to get the values.
     * @param res1  BoolRes #1.
     * @param res2  BoolRes #2.
     * @return {@code true} if they are the same.
     */
    public static boolean sameBool(@NonNull Resources res, @BoolRes int res1, @BoolRes int res2)
            throws Resources.NotFoundException {
        // Useful with the API-level bool resources, whose values depend on the running
        // configuration.
        return res.getBoolean(res1) == res.getBoolean(res2);
    }

    /**
     * Gets {@link Resources} from {@code context}. Then calls {@link #sameBool(Resources, int, int)}.
     *
     * @param context   the context to get resources.
     * @return {@code true} if they are the same.
     */
    public static boolean sameBool(@NonNull Context context, @BoolRes int res1, @BoolRes int res2)
            throws Resources.NotFoundException {
        return sameBool(context.getResources(), res1, res2);
    }

    private Ru() {
    }
}
