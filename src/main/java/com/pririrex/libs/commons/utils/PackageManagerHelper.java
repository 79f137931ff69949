package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for {@link PackageManager}.
 *
 */
public class PackageManagerHelper {

    public static final String SCHEME_PACKAGE = "package";

    private PackageManagerHelper() {
    }

    /**
     * Calls {@link PackageManager#queryIntentActivities(Intent, int)}. If that call throws, and the {@code intent} has
     * no package set, each installed (enabled) package is queried one by one instead.
     *
     * @param context       any {@link Context}.
     * @param intent        any {@link Intent}.
     * @param flags         see {@link PackageManager#queryIntentActivities(Intent, int)}.
     * @return the list of {@link ResolveInfo} objects.
     */
    @NonNull
    public static List<ResolveInfo> queryIntentActivities(@NonNull Context context, @NonNull Intent intent, int flags) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            // Any Throwable from the package manager leads to the per-package fallback.
            return packageManager.queryIntentActivities(intent, flags);
        } catch (Throwable t) {
            t.printStackTrace();

            /*
             * Fall back: query each package separately.
             */
            List<ResolveInfo> result = new ArrayList<>();

            // When the intent already names a package, the fallback is not tried and an empty list
            // is returned.
            if (!TextUtils.isEmpty(intent.getPackage()))
                return result;

            for (String packageName : PackageManagerHelper.listPackageNames(false)) {
                // Stops early when the thread is interrupted and returns the results so far.
                if (Thread.currentThread().isInterrupted())
                    break;
                // The caller's intent is changed during the loop and its package is cleared
                // afterwards, so the intent must not be shared with another thread meanwhile.
                intent.setPackage(packageName);
                result.addAll(packageManager.queryIntentActivities(intent, flags));
            }

            intent.setPackage(null);

            return result;
        }
    }

    /**
     * Lists all package names. This method will invoke a command:
     *
     * <pre>
     * $ pm list packages [-e | -d]
     * </pre>
     *
     * @param includesDisabledPackages if {@code true}, includes disabled packages into result, if {@code false},
     *                                 includes only enabled packages.
     * @return list of package names.
     */
    private static List<String> listPackageNames(boolean includesDisabledPackages) {
        List<String> result = new ArrayList<String>();

        final String[] commands = {"-e", "-d"};
        // Without disabled packages the last option, "-d", is left out, so only "-e" runs.
        for (int i = 0; i < commands.length - (includesDisabledPackages ? 0 : 1); i++) {
            Process process = null;
            BufferedReader in = null;
            try {
                String[] cmd;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
                    cmd = new String[]{"pm", "list", "packages"};
                else cmd = new String[]{"pm", "list", "packages", commands[i]};

                process = Runtime.getRuntime().exec(cmd);
                try {
                    String line;
                    final String fullPackageNamePrefix = "package";
                    in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        // Only lines of the form "package:name" are kept, with the prefix removed.
                        if (line.startsWith(fullPackageNamePrefix + ":"))
                            result.add(line.substring(fullPackageNamePrefix.length() + 1));
                    }
                } finally {
                    if (in != null)
                        in.close();
                    // The process is destroyed even if reading fails.
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O error the names gathered so far are returned.
                return result;
            }

            // Older platforms don't support the filter options, so one run lists everything
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
                break;
        }

        return result;
    }
}
