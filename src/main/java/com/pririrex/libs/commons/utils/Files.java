package com.pririrex.libs.commons.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class Files {

    private Files() {
    }

    /**
     * Returns the free space on partition {@code f}.
     *
     * @param f any file.
     * @return the free space on partition {@code f}.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFreeSpace(File f) {
        // From API 9 File gives the space directly; before that, StatFs block counts are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            //noinspection NewApi
            return f.getFreeSpace();
        StatFs stat = new StatFs(f.getAbsolutePath());
        // Widened to long before multiplying so large partitions do not overflow int.
        return stat.getFreeBlocks() * (long) stat.getBlockSize();
    }

    /**
     * Returns the total size of the partition {@code f}.
     *
     * @param f any file.
     * @return the total size of the partition {@code f}.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getTotalSpace(File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            //noinspection NewApi
            return f.getTotalSpace();
        StatFs stat = new StatFs(f.getAbsolutePath());
        return stat.getBlockCount() * (long) stat.getBlockSize();
    }

    /**
     * Sets read-permission of the file {@code file}.
     *
     * @param file   any file.
     * @param read   set {@code true} to indicate the file is readable, {@code false} otherwise.
     * @param ownerOnly Only read-permission for owner if {@code true}, or for everybody if {@code false}.
     * @return {@code true} if succeeded, {@code false} otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean setReadable(File file, boolean read, boolean ownerOnly) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            //noinspection NewApi
            return file.setReadable(read, ownerOnly);
        // Before API 9 the method is reached by reflection; it is cast to Boolean and unboxed.
        return (Boolean) Reflection.callDeclaredMethod("setReadable", File.class, file,
                new Class[]{boolean.class, boolean.class}, read, ownerOnly);
    }

    /**
     * Checks and creates, if need, directory {@code [subPath]} inside the application's internal cache directory.
     *
     * @param context any context.
     * @param subPath subdirectory (or subdirectories) under the internal cache directory.
     * @return the cache directory, or {@code null} if not existed and cannot be created.
     */
    public static final File getCacheDir(@NonNull Context context, @NonNull String subPath) {
        File result = new File(context.getCacheDir(), subPath);
        if (result.isDirectory())
            return result;
        else if (result.isFile()) {
            // A file in the way is deleted and replaced by the directory; if either step fails,
            // null is returned.
            if (result.delete() && result.mkdirs())
                return result;
        } else if (result.mkdirs())
            return result;

        return null;
    }

    /**
     * Checks and creates, if need, directory {@code /Android/data/[package_name]/cache/[subPath]} on the first usable
     * external storage.
     *
     * @param context any context.
     * @param subPath subdirectory (or subdirectories) under {@code /Android/data/[package_name]/cache}.
     * @return the cache directory, or {@code null} if not existed and cannot be created.
     */
    public static final File getExternalCacheDir(@NonNull Context context, @NonNull String subPath) {
        File result = null;

        File[] extDirs = ContextCompat.getExternalCacheDirs(context);
        if (extDirs == null || extDirs.length == 0)
            return null;

        // Null entries are skipped; they stand for storage that is not available.
        for (File d : extDirs) {
            if (d == null)
                continue;

            result = new File(d, subPath);
            if (result.isDirectory())
                return result;
            else if (result.isFile()) {
                if (result.delete() && result.mkdirs())
                    return result;
            } else if (result.mkdirs())
                return result;
        }

        return null;
    }
}
