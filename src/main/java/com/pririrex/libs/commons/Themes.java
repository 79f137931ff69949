/*
 * Reads theme settings from style resources through the Nw_Commons__Theme styleable. getThemeId
 * returns an integer id attribute. getColorScheme maps a color-scheme reference to one of four
 * preset ColorScheme constants, or else builds a custom scheme from the style's color and title
 * attributes. ColorScheme keeps its channels, a packed color computed from them and a title string
 * resource, and can travel through a Parcel. Both readers recycle their TypedArray in a finally
 * block.
 */
package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

public class Themes {

  /**
   * Created once when the class loads and shared by every caller.
   */
  public static final Typeface TYPEFACE_MONOSPACE = Typeface.create("monospace",
      Typeface.NORMAL);

  private Themes() {
  }

  public static int getThemeId(@NonNull Context context, @StyleRes int themeResId) {
    TypedArray a = null;
    try {
      a = context.obtainStyledAttributes(themeResId, R.styleable.Nw_Commons__Theme);
      // Falls back to -1 when the style does not set the id attribute.
      return a.getInteger(R.styleable.Nw_Commons__Theme_nw_commons__id, -1);
    } finally {
      // The null check covers obtainStyledAttributes throwing before the array is assigned.
      if (a != null) a.recycle();
    }
  }

  /**
   * Color scheme.
   */
  public static class ColorScheme implements Parcelable {

    /**
     * Arguments go in alpha, red, green, blue order, and every preset uses alpha 0xFF.
     */
    public static final ColorScheme AMBER = new ColorScheme(0xFF, 0xFF, 0xCE, 0x53,
        R.string.nw_commons__amber);

    public static final ColorScheme BLUE = new ColorScheme(0xFF, 0x03, 0xE7, 0xFF,
        R.string.nw_commons__blue);

    public static final ColorScheme GREEN_FO4 = new ColorScheme(0xFF, 0x16, 0xFF, 0x42,
        R.string.nw_commons__text__green_fo4);

    public static final ColorScheme GREEN_FO3 = new ColorScheme(0xFF, 0x1A, 0xFF, 0x7E,
        R.string.nw_commons__text__green_fo3);

    public final int color;

    public final int alpha, red, green, blue;

    /**
     * Cannot check this with {@link Nullable} or {@link NonNull} because it might be zero.
     */
    @StringRes
    public final int resTitle;

    protected ColorScheme(int alpha, int red, int green, int blue, @StringRes int resTitle) {
      this.alpha = alpha;
      this.red = red;
      this.green = green;
      this.blue = blue;
      // Packed once here, for example AMBER gives 0xFFFFCE53, so readers of color never recompute
      // it.
      this.color = Color.argb(alpha, red, green, blue);
      this.resTitle = resTitle;
    }

    /**
     * @see Color#argb(int, int, int, int)
     */
    public final int alpha(int alpha) {
      // Keeps this scheme's RGB but swaps in the given alpha, so BLUE.alpha(0x80) gives
      // 0x8003E7FF.
      return Color.argb(alpha, red, green, blue);
    }

    @NonNull
    public CharSequence getTitle(@NonNull Context context) {
      return context.getText(resTitle);
    }

    // ================================================================================
    // region PARCELABLE
    // ================================================================================

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order must match the read order in the Parcel constructor, and color is not
      // written.
      dest.writeInt(alpha);
      dest.writeInt(red);
      dest.writeInt(green);
      dest.writeInt(blue);
      dest.writeInt(resTitle);
    }

    private ColorScheme(@NonNull Parcel in) {
      alpha = in.readInt();
      red = in.readInt();
      green = in.readInt();
      blue = in.readInt();
      // Rebuilt from the channels read above, because the parcel does not carry it.
      color = Color.argb(alpha, red, green, blue);
      resTitle = in.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<ColorScheme> CREATOR = new Creator<ColorScheme>() {

      @Override
      public ColorScheme createFromParcel(Parcel in) {
        return new ColorScheme(in);
      }

      @Override
      public ColorScheme[] newArray(int size) {
        return new ColorScheme[size];
      }
    };

    // endregion PARCELABLE

    /**
     * Gets {@link ColorScheme} from a style resource.
     *
     * @param context  {@link Context}. Cannot be {@code null}.
     * @param resStyle resource ID of the style. This style must have attribute {@link
     *                 R.styleable#Nw_Commons__Theme_nw_commons__color_scheme}.
     * @return the {@link ColorScheme}.
     */
    @NonNull
    public static ColorScheme getColorScheme(@NonNull Context context, @StyleRes int resStyle) {
      TypedArray a = null;
      try {
        a = context.obtainStyledAttributes(resStyle, R.styleable.Nw_Commons__Theme);
        // A missing attribute yields 0, which matches none of the preset ids and so leads to a
        // custom scheme.
        int colorScheme = a.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__color_scheme,
            0);
        // The checks run in order and the first matching id returns its shared constant.
        if (colorScheme == R.id.nw_commons__color_scheme__amber) return AMBER;
        if (colorScheme == R.id.nw_commons__color_scheme__blue) return BLUE;
        if (colorScheme == R.id.nw_commons__color_scheme__green_fo3) return GREEN_FO3;
        if (colorScheme == R.id.nw_commons__color_scheme__green_fo4) return GREEN_FO4;

        //noinspection ResourceType
        int color = a.getColor(R.styleable.Nw_Commons__Theme_nw_commons__color, 0);
        // If the color attribute is missing, all four channels are 0, and a missing title resource
        // becomes 0.
        return new ColorScheme(Color.alpha(color),
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            a.getResourceId(R.styleable.Nw_Commons__Theme_nw_commons__title, 0));
      } finally {
        // Runs on every return path, including the early preset returns above.
        if (a != null) a.recycle();
      }
    }
  }
}
