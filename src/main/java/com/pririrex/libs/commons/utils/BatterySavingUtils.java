package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 * Battery-saving settings of some devices that stop apps (and their widgets' updates) unless the
 * user protects them.
 */
public class BatterySavingUtils {

    private static final ComponentName HUAWEI_PROTECTED_APPS = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * @return whether the device has Huawei's "protected apps" settings screen
     */
    public static boolean hasHuaweiProtectedAppsSetting(@NonNull Context context) {
        // Flags 0 because only whether the activity exists matters; a missing package or activity
        // throws NameNotFoundException.
        try {
            context.getPackageManager().getActivityInfo(HUAWEI_PROTECTED_APPS, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens Huawei's "protected apps" settings screen.
     */
    public static void showHuaweiProtectedApps(@NonNull Context context) {
        Intent intent = new Intent().setComponent(HUAWEI_PROTECTED_APPS);
        // Starting an activity from a non-Activity context without a new task throws. Check
        // hasHuaweiProtectedAppsSetting first, or a missing screen throws
        // ActivityNotFoundException.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
