/*
 * Static helpers that read the running app's own icon through the package manager and rasterise it
 * to a bitmap, and that decide whether a component is enabled. getAppIconBitmap draws the drawable
 * returned by getAppIconDrawable onto a new canvas. isComponentEnabled settles explicit enable and
 * disable settings directly. For the default state it loads the component's class to see which
 * framework base type it extends, fetches the matching component info, and returns that info's
 * declared enabled flag.
 */
package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import bratania.android.simpleprovider.SimpleProvider;

public class ResUtils {

  /**
   * Log tag for the warnings below; it is the fully qualified class name.
   */
  private static final String CLASSNAME = ResUtils.class.getName();

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private ResUtils() {
  }

  /**
   * Gets app icon bitmap.
   *
   * @param context the context.
   * @return app icon bitmap.
   */
  public static Bitmap getAppIconBitmap(Context context) {
    Drawable appIconDrawable = getAppIconDrawable(context);

    // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1, and
    // createBitmap rejects non-positive sizes.
    Bitmap bmp = Bitmap.createBitmap(appIconDrawable.getIntrinsicWidth(),
        appIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    // Bounds must be set before drawing, since a drawable's default bounds are empty and nothing
    // would be painted.
    appIconDrawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
    appIconDrawable.draw(canvas);

    return bmp;
  }

  /**
   * Gets app icon drawable.
   *
   * @param context the context.
   * @return app icon drawable (never null).
   */
  public static Drawable getAppIconDrawable(Context context) {
    ApplicationInfo ai;
    // The lookup is for the calling app's own package; a failure is rethrown unchecked, so the
    // method either returns an icon or throws.
    try {
      ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
    return ai.loadIcon(context.getPackageManager());
  }

  /**
   * An explicit ENABLED state wins outright, and the disabled states lose outright. DEFAULT means
   * no runtime override, so the answer falls back to the flag declared for the component.
   */
  public static boolean isComponentEnabled(Context context, ComponentName componentName) {
    int state = context.getPackageManager().getComponentEnabledSetting(componentName);
    switch (state) {
      case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
        return true;
      case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
        Class<?> theClass;
        try {
          // The class is loaded in this process only to learn its base type; if it cannot be
          // loaded, the method logs and returns false.
          theClass = Class.forName(componentName.getClassName());
        } catch (ClassNotFoundException e) {
          Log.w(CLASSNAME,
              String.format("Get component class failed for: %s", componentName.getClassName()),
              e);
          return false;
        }

        // This stays null when the class extends none of the four component types, which yields
        // false below.
        ComponentInfo componentInfo = null;
        try {
          if (Activity.class.isAssignableFrom(theClass)) {
            componentInfo = context.getPackageManager().getActivityInfo(componentName, 0);
          } else if (BroadcastReceiver.class.isAssignableFrom(theClass)) {
            componentInfo = context.getPackageManager().getReceiverInfo(componentName, 0);
          } else if (ContentProvider.class.isAssignableFrom(theClass)) {
            // Providers are looked up through SimpleProvider rather than the package manager.
            componentInfo = SimpleProvider.getProviderInfo(context, componentName, 0);
          } else if (Service.class.isAssignableFrom(theClass)) {
            componentInfo = context.getPackageManager().getServiceInfo(componentName, 0);
          }
        } catch (PackageManager.NameNotFoundException e) {
          Log.w(CLASSNAME,
              String.format("Get component info failed for: %s", componentName.getClassName()),
              e);
          return false;
        }
        // For example, an activity declared with android:enabled="false" and left in the DEFAULT
        // state gives false.
        return componentInfo != null && componentInfo.enabled;
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
      // Unknown state values are treated as not enabled.
      default:
        return false;
    }
  }
}
