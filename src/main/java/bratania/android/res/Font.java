package bratania.android.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import bratania.android.underdogs.ArrayRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StyleRes;

import java.io.Serializable;

/**
 * A font.
 *
 * @param  <Data> Type of additional data of this font.
 */
@SuppressWarnings("unused")
public class Font<Data> implements Parcelable {
    /**
     * Supported font style: normal.
     */
    public static final int STYLE_NORMAL = 0x0;

    /**
     * Supported font style: bold.
     */
    public static final int STYLE_BOLD = 0x1;

    /**
     * Supported font style: italic.
     */
    public static final int STYLE_ITALIC = 0x2;

    @NonNull
    public final Uri uri;

    @Nullable
    public final String displayName;

    public final float dx, dy;

    public final float paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * Bitwise-OR-ed {@link #STYLE_NORMAL}, {@link #STYLE_BOLD},
     * {@link #STYLE_ITALIC}.
     */
    public final int style;

    /**
     * Custom data.
     */
    @Nullable
    public final Data data;

    @Nullable
    private Typeface typeface;

    /**
     * Gets font from a style.
     *
     * @param context       the context.
     * @param styleResId    the style resource ID contains
     *                      {@code R.styleable.Res_f869b0ab_Font}.
     * @param parser        (optional) additional parser for more specific data.
     * @param <Data>        type of the additional data.
     * @return a new font object.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static <Data> Font<Data> fromStyle(@NonNull Context context, @StyleRes int styleResId,
                                              @Nullable DataParser<Data> parser) {
        // The styleable indices come from R.styleable.Res_f869b0ab_Font, so attributes are read by
        // position in that array, not by attribute ID; adding an attribute means adding both the
        // array entry and its index constant.
        final TypedArray a = context.obtainStyledAttributes(styleResId, R.styleable.Res_f869b0ab_Font);
        try {
            //noinspection ConstantConditions
            return new Font(Uri.parse(a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)),
                    a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0),
                    a.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, 0),
                    parser != null ? parser.parseStyle(context, styleResId) : null);
        } finally {
            // TypedArray instances are pooled, so recycling in finally returns this one even when
            // parsing or the DataParser throws.
            a.recycle();
        }
    }

    /**
     * Gets font from a style.
     *
     * @param context    the context.
     * @param styleResId the style resource ID contains
     *                   {@code R.styleable.Res_f869b0ab_Font}.
     * @param <Data>     type of the additional data.
     * @return a new font object.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static <Data> Font<Data> fromStyle(@NonNull Context context, @StyleRes int styleResId) {
        return fromStyle(context, styleResId, null);
    }

    /**
     * Gets array of fonts.
     *
     * @param context       the context.
     * @param arrayResId    the array resource ID.
     * @param parser        (optional) parser for additional data.
     * @param <Data>        type of the additional data.
     * @return an array of fonts.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static <Data> Font<Data>[] fromArray(@NonNull Context context, @ArrayRes int arrayResId,
                                                @Nullable DataParser<Data> parser) {
        final TypedArray a = context.getResources().obtainTypedArray(arrayResId);
        try {
            // One font per array entry; an empty array resource yields a zero-length array, not
            // null.
            final Font<Data>[] ret = new Font[a.length()];
            // Each entry must be a style resource; a non-reference entry gives ID 0, which makes
            // fromStyle fail to find the style.
            for (int i = 0; i < ret.length; i++)
                ret[i] = fromStyle(context, a.getResourceId(i, 0), parser);
            return ret;
        } finally {
            a.recycle();
        }
    }

    /**
     * Gets array of fonts.
     *
     * @param context    the context.
     * @param arrayResId the array resource ID.
     * @param <Data>     type of the additional data.
     * @return an array of fonts.
     * @throws Resources.NotFoundException if something wrong.
     */
    @NonNull
    public static <Data> Font<Data>[] fromArray(@NonNull Context context, @ArrayRes int arrayResId) {
        return fromArray(context, arrayResId, null);
    }

    /**
     * Creates an instance.
     */
    public Font(@NonNull Uri uri, @Nullable String displayName,
                float dx, float dy,
                float paddingLeft, float paddingTop, float paddingRight, float paddingBottom,
                int style,
                @Nullable Data data) {
        this.uri = uri;
        this.displayName = displayName;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.style = style;
        this.data = data;
    }

    @Override
    public String toString() {
        // Returns null when there is no display name, so callers that print or concatenate fonts
        // may see "null".
        return displayName;
    }

    /**
     * Two instances are the same if the URI's are identical.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the URI takes part in equality, so two fonts with different padding or style but
        // the same URI compare equal.
        return obj instanceof Font ? uri.equals(((Font) obj).uri) : false;
    }

    /**
     * Equal fonts have equal URIs, so they hash alike.
     */
    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    /**
     * Gets {@link android.graphics.Typeface} object of this font.
     *
     * @param context the context.
     * @return a non-{@code null} instance.
     */
    @NonNull
    @SuppressWarnings("ConstantConditions")
    public Typeface getTypeface(@NonNull Context context) {
        // The typeface is loaded once and cached; the context from the first call decides which
        // assets are used, and concurrent first calls may each load it.
        if (typeface == null) {
            // A "file" URI is read from its path on disk; any other URI is used whole as an asset
            // path, so it must be relative to the assets root.
            if ("file".equals(uri.getScheme()))
                typeface = Typeface.createFromFile(uri.getPath());
            else
                typeface = Typeface.createFromAsset(context.getAssets(), uri.toString());
        }
        return typeface;
    }

    /**
     * Gets typeface style. Returns one of these values:
     * <ul>
     * <li>{@link android.graphics.Typeface#NORMAL}</li>
     * <li>{@link android.graphics.Typeface#BOLD}</li>
     * <li>{@link android.graphics.Typeface#ITALIC}</li>
     * <li>{@link android.graphics.Typeface#BOLD_ITALIC}</li>
     * </ul>
     *
     * @return a valid typeface style.
     */
    public int toTypefaceStyle() {
        // Bits other than STYLE_BOLD and STYLE_ITALIC are ignored, so style 0x7 maps like 0x3 to
        // BOLD_ITALIC.
        final boolean isBold = (style & STYLE_BOLD) == STYLE_BOLD;
        final boolean isItalic = (style & STYLE_ITALIC) == STYLE_ITALIC;

        if (isBold && isItalic)
            return Typeface.BOLD_ITALIC;
        else if (isBold)
            return Typeface.BOLD;
        else if (isItalic)
            return Typeface.ITALIC;
        else
            return Typeface.NORMAL;
    }

    /**
     * Parse additional data from style.
     *
     * @param <Data> type of {@link Font#data}.
     */
    public interface DataParser<Data> {
        /**
         * Unknown type, client code needs to promise to have correct type
         * explicitly.
         */
        public static final int TYPE_UNKNOWN = 0x0;

        /**
         * {@link android.os.Parcelable}.
         */
        public static final int TYPE_PARCELABLE = 0x1;

        /**
         * {@link java.io.Serializable}.
         */
        public static final int TYPE_SERIALIZABLE = 0x2;

        /**
         * Reads additional data from the style.
         *
         * @param context       the context.
         * @param fontStyleId   resource ID of the style.
         * @return the custom data. Return {@code null} if nothing to parse or
         * something wrong.
         */
        @Nullable
        Data parseStyle(@NonNull Context context, @StyleRes int fontStyleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the reading order in Font(Parcel) exactly.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(paddingLeft);
        dest.writeFloat(paddingTop);
        dest.writeFloat(paddingRight);
        dest.writeFloat(paddingBottom);
        dest.writeInt(style);
        // Parcelable is checked before Serializable, so data that implements both is written as
        // Parcelable; the leading type tag tells the reader which form follows.
        if (data instanceof Parcelable) {
            dest.writeInt(DataParser.TYPE_PARCELABLE);
            dest.writeParcelable((Parcelable) data, flags);
        } else if (data instanceof Serializable) {
            dest.writeInt(DataParser.TYPE_SERIALIZABLE);
            dest.writeSerializable((Serializable) data);
        } else
            dest.writeInt(DataParser.TYPE_UNKNOWN);
    }

    public static final Parcelable.Creator<Font> CREATOR = new Parcelable.Creator<Font>() {
        @Override
        public Font createFromParcel(Parcel source) {
            return new Font(source);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };

    @SuppressWarnings("unchecked")
    protected Font(Parcel in) {
        // The URI is read with the Uri class loader so the framework Uri type can be created.
        uri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();
        dx = in.readFloat();
        dy = in.readFloat();
        paddingLeft = in.readFloat();
        paddingTop = in.readFloat();
        paddingRight = in.readFloat();
        paddingBottom = in.readFloat();
        style = in.readInt();
        // Any tag other than the two known types, including TYPE_UNKNOWN, restores data as null,
        // so data of other types is lost across a parcel.
        switch (in.readInt()) {
            case DataParser.TYPE_PARCELABLE:
                // Read with this class's loader, which knows app-defined Parcelable data.
                data = (Data) in.readParcelable(Font.class.getClassLoader());
                break;
            case DataParser.TYPE_SERIALIZABLE:
                data = (Data) in.readSerializable();
                break;
            default:
                data = null;
        }
    }
}
