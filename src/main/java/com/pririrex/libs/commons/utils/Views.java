package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Views {

  private Views() {
  }

  /**
   * Asks the input method to show the keyboard for the given view; the view should be focused for
   * this to take effect.
   */
  public static final void showSoftInputFromView(@NonNull Context context, @NonNull View view) {
    InputMethodManager imm = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, 0);
  }

  public static final void hideSoftInputFromView(@NonNull Context context, @NonNull View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // Uses the view's window token, so a view not attached to a window yields a null token and
    // nothing is hidden.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Applies DIP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   * <p/>
   * <p>Same as {@link #applyDimensionDip(Resources, float)} except it uses {@link
   * Context#getResources()}.</p>
   *
   * @param context the context, never {@code null}.
   * @param value   the value to apply.
   * @return value converted to DP units.
   */
  public static float applyDimensionDip(@NonNull Context context, float value) {
    return applyDimensionDip(context.getResources(), value);
  }

  /**
   * Applies DIP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   *
   * @param resources the resources, never {@code null}.
   * @param value     the value to apply.
   * @return value converted to DP units.
   */
  public static float applyDimensionDip(@NonNull Resources resources, float value) {
    return applyDimensionDip(resources.getDisplayMetrics(), value);
  }

  /**
   * Applies DIP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   *
   * @param displayMetrics the display metrics, never {@code null}.
   * @param value          the value to apply.
   * @return value converted to DP units.
   */
  public static float applyDimensionDip(@NonNull DisplayMetrics displayMetrics, float value) {
    // Result is value times the display density, e.g. 5 at density 2.0 gives 10 pixels.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
  }

  /**
   * Applies SP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   * <p/>
   * <p>Same as {@link #applyDimensionSp(Resources, float)} except it uses {@link
   * Context#getResources()}.</p>
   *
   * @param context the context, never {@code null}.
   * @param value   the value to apply.
   * @return value converted to SP units.
   */
  public static float applyDimensionSp(@NonNull Context context, float value) {
    return applyDimensionSp(context.getResources(), value);
  }

  /**
   * Applies SP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   *
   * @param resources the resources, never {@code null}.
   * @param value     the value to apply.
   * @return value converted to SP units.
   */
  public static float applyDimensionSp(@NonNull Resources resources, float value) {
    return applyDimensionSp(resources.getDisplayMetrics(), value);
  }

  /**
   * Applies SP units from the current display metrics.
   * <p>See {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}.</p>
   *
   * @param displayMetrics the display metrics, never {@code null}.
   * @param value          the value to apply.
   * @return value converted to SP units.
   */
  public static float applyDimensionSp(@NonNull DisplayMetrics displayMetrics, float value) {
    // Uses the scaled density, so the result also follows the user's font size setting; e.g. 12 at
    // scaled density 3.0 gives 36 pixels.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics);
  }

  /**
   * Fixed 100 millisecond vibration; needs the vibrate permission like vibrate.
   */
  public static void shortVibrate(@NonNull Context context) {
    vibrate(context, 100);
  }

  public static void vibrate(@NonNull Context context, long milliseconds) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(milliseconds);
  }
}
