/*
 * Keeps per-provider tables of launcher activities in step with the installed packages, running as
 * a dispatcher job. The two static schedule methods store an action string and its argument in the
 * job extras. onStartJob reads the action back, builds a PackageUpdater or DatabaseCleaner, and
 * runs it on a worker thread kept in mWorker so onStopJob can interrupt it. PackageUpdater reads
 * this app's own declared providers and keeps those whose class extends LauncherActivityProvider.
 * For each non-empty one it deletes the package's rows, then inserts one row per enabled launcher
 * activity it collected beforehand.
 */
package com.pririrex.libs.app_db.services;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.JobUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Update info of launcher activities of the specified package.
 */
public class LauncherActivitiesUpdaterService extends JobService {

    /**
     * Used as a prefix for every action, extra key and thread name here, which keeps these keys
     * apart from other keys in the job extras.
     */
    private static final String CLASSNAME = LauncherActivitiesUpdaterService.class.getName();
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();
    /**
     * Key of the extra whose value is one of the two action strings below; onStartJob picks the
     * work from it.
     */
    public static final String ACTION = CLASSNAME + ".ACTION";
    public static final String ACTION_UPDATE_PACKAGE = CLASSNAME + ".UPDATE_PACKAGE";
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";
    public static final String ACTION_CLEAR_DATABASE = CLASSNAME + ".CLEAR_DATABASE";
    public static final String EXTRA_LAUNCHER_ACTIVITY_PROVIDER = CLASSNAME + ".LAUNCHER_ACTIVITY_PROVIDER";

    /**
     * Updates database for the specified package. Calls this method when the
     * package has been installed, or updated.
     * <p>
     * Please call
     * {@link #scheduleDatabaseCleaner(android.content.Context, android.content.ComponentName)}
     * if the package has been removed.
     *
     * @param context     the context.
     * @param packageName the package's name.
     */
    public static void schedulePackageUpdater(@NonNull Context context, @NonNull String packageName) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        String action = ACTION_UPDATE_PACKAGE;
        Bundle extras = new Bundle();
        extras.putString(ACTION, action);
        extras.putString(EXTRA_PACKAGE_NAME, packageName);
        // The tag is derived from the action plus the package name, and setReplaceCurrent(true)
        // makes a new request under an equal tag replace the current job; different packages get
        // separate jobs. mustSchedule throws instead of returning a result code when scheduling
        // fails.
        dispatcher.mustSchedule(dispatcher
                .newJobBuilder()
                .setService(LauncherActivitiesUpdaterService.class)
                .setTag(JobUtils.createTag(CLASSNAME, action + packageName))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(extras)
                .build());
    }

    /**
     * Clear invalid items in the specified database. Calls this method when a
     * package has been removed.
     *
     * @param context                 the context.
     * @param launcherActivityContent the content of the database.
     */
    public static void scheduleDatabaseCleaner(@NonNull Context context,
                                               @NonNull ComponentName launcherActivityContent) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        String action = ACTION_CLEAR_DATABASE;
        Bundle extras = new Bundle();
        extras.putString(ACTION, action);
        extras.putParcelable(EXTRA_LAUNCHER_ACTIVITY_PROVIDER, launcherActivityContent);
        // The tag uses ComponentName.toString(), so each provider component gets its own job, and
        // a repeat request for the same component replaces the current one.
        dispatcher.mustSchedule(dispatcher
                .newJobBuilder()
                .setService(LauncherActivitiesUpdaterService.class)
                .setTag(JobUtils.createTag(CLASSNAME, action + launcherActivityContent.toString()))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(extras)
                .build());
    }

    /**
     * Holds only the most recently started worker; onStopJob interrupts that one.
     */
    private Thread mWorker;

    @Override
    public boolean onStartJob(final JobParameters job) {
        // A missing or unknown action returns false, telling the dispatcher that no work is
        // running for this job.
        String action = job.getExtras().getString(ACTION);
        final Runnable work;
        if (ACTION_UPDATE_PACKAGE.equals(action)) {
            // May be null if the extra is absent; PackageUpdater.run then returns at its
            // empty-name check without touching any table.
            String packageName = job.getExtras().getString(EXTRA_PACKAGE_NAME);
            work = new PackageUpdater(this, packageName);
        } else if (ACTION_CLEAR_DATABASE.equals(action)) {
            ComponentName launcherActivityProvider = job.getExtras()
                    .getParcelable(EXTRA_LAUNCHER_ACTIVITY_PROVIDER);
            work = new DatabaseCleaner(this, launcherActivityProvider);
        } else
            return false;
        // The dispatcher calls this on the main thread, so the work runs on a thread of its own and
        // reports its end with jobFinished.
        mWorker = new Thread(CLASSNAME) {
            @Override
            public void run() {
                work.run();
                // Runs whether the work completed or returned early on interruption; false asks
                // the dispatcher not to reschedule.
                jobFinished(job, false);
            }
        };
        mWorker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // The worker quits at its next interruption check. Returns true so the dispatcher retries
        // a job that was stopped before it ended.
        if (mWorker != null)
            mWorker.interrupt();
        return true;
    }

    private class DatabaseCleaner implements Runnable {
        @NonNull
        private final Context mContext;
        @NonNull
        private final ComponentName mComponentName;

        /**
         * Clear invalid items in the specified database. Calls this method when
         * a package has been removed.
         *
         * @param context       the context.
         * @param componentName the database.
         */
        public DatabaseCleaner(@NonNull Context context, @NonNull ComponentName componentName) {
            mContext = context;
            mComponentName = componentName;
        }

        @Override
        public void run() {
            // The provider's cleaner runs synchronously here, so jobFinished is only reported
            // after it returns.
            new LauncherActivityProvider.LauncherActivityProviderCleaner(mContext, mComponentName).run();
        }
    }

    /**
     * Updates information of launcher activities of the specified package.
     */
    protected class PackageUpdater implements Runnable {
        @NonNull
        private final Context mContext;
        @NonNull
        private final String mPackageName;

        /**
         * Filled only when the package exists and its application is enabled; otherwise left null,
         * and handleProvider reads it only behind the mPackageExisted check.
         */
        private Map<ResolveInfo, CharSequence> mMapActivityNames;
        /**
         * Set by run before any provider is handled; handleProvider uses it to decide between
         * delete-only and delete-then-insert.
         */
        private boolean mPackageExisted;

        /**
         * Creates the updater.
         *
         * @param context     the context.
         * @param packageName the package's name.
         */
        public PackageUpdater(@NonNull Context context, @NonNull String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        @Override
        public void run() {
            // A null or empty name leaves every table untouched.
            if (TextUtils.isEmpty(mPackageName))
                return;

            mPackageExisted = false;
            try {
                // Flags 0 make this a pure existence check; NameNotFoundException means the
                // package is gone, so its rows will only be deleted.
                getPackageManager().getPackageInfo(mPackageName, 0);
                mPackageExisted = true;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            PackageInfo myPkgInfo = null;
            try {
                // getPackageName() is the service's own package, not mPackageName; GET_PROVIDERS
                // fills providers with this app's declared providers, which are the tables to
                // update.
                myPkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // Without declared providers there is nothing to update.
            if (myPkgInfo == null || myPkgInfo.providers == null)
                return;

            if (mPackageExisted) {
                /*
                 * If the package still exists on the device, collect its
                 * enabled launcher activities and their labels.
                 */

                boolean applicationEnabled = false;
                try {
                    applicationEnabled = getPackageManager().getApplicationInfo(mPackageName, 0).enabled;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A disabled application ends the run before any provider is handled, so its
                // existing rows stay in place.
                if (!applicationEnabled)
                    return;

                Intent launcherActivitiesQuery = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mPackageName);

                // MATCH_ALL returns matches regardless of enabled state, which is why each
                // activity's own enabled flag is tested below. Labels are loaded once here instead
                // of once per provider.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(launcherActivitiesQuery,
                        PackageManager.MATCH_ALL);
                mMapActivityNames = new HashMap<ResolveInfo, CharSequence>();
                for (ResolveInfo activity : activities) {
                    // Checked per activity so an interrupt from onStopJob ends the run early;
                    // returning here leaves every provider untouched.
                    if (Thread.currentThread().isInterrupted())
                        return;

                    if (activity.activityInfo.enabled)
                        mMapActivityNames.put(activity, activity.activityInfo.loadLabel(getPackageManager()));
                }
            }

            for (ProviderInfo provider : myPkgInfo.providers) {
                // Checked between providers, so on interruption the earlier providers are already
                // updated and the later ones are not.
                if (Thread.currentThread().isInterrupted())
                    return;

                handleProvider(provider);
            }
        }

        private void handleProvider(@NonNull ProviderInfo providerInfo) {
            // Disabled providers are skipped.
            if (!providerInfo.enabled)
                return;

            Class<? extends LauncherActivityProvider> providerClass = null;
            try {
                // The declared class name is loaded and kept only if it extends
                // LauncherActivityProvider; any Throwable, such as ClassNotFoundException, skips
                // this provider.
                if (LauncherActivityProvider.class.isAssignableFrom(Class.forName(providerInfo.name)))
                    //noinspection unchecked
                    providerClass
                            = (Class<? extends LauncherActivityProvider>) Class.forName(providerInfo.name);
                else
                    return;

            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            // Content URI of this provider's LauncherActivities table.
            Uri authUri = SimpleContract.getContentUri(mContext, providerClass,
                    LauncherActivityProvider.LauncherActivities.class);

            Cursor cursor = null;
            try {
                // The raw-query parameter and the COUNT(*) projection ask for the row count. A
                // count of 0 returns before the delete and inserts; a null cursor or a cursor with
                // no first row falls through to them.
                cursor = getContentResolver().query(
                        authUri.buildUpon().appendQueryParameter(LauncherActivityProvider.PARAM_RAW_QUERY,
                                Boolean.TRUE.toString()).build(),
                        new String[]{"COUNT(*)"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getInt(0) <= 0) {
                        // The table is empty, nothing to update.
                        return;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                return;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
            // it is read as a string literal. The delete runs whether or not the package still
            // exists, so stale rows go and a repeat run inserts no duplicates.
            getContentResolver().delete(authUri,
                    Strings.join(LauncherActivityProvider.LauncherActivities.COLUMN_PACKAGE, '=', DatabaseUtils.sqlEscapeString(mPackageName)), null);

            /*
             * Also, insert new records if any.
             */
            if (mPackageExisted && !mMapActivityNames.isEmpty()) {
                // All rows go to the same authority in one batch, and schedule() dispatches it.
                CPOExecutor.Builder cpoBuilder = new CPOExecutor.Builder(mContext).authority(authUri.getAuthority());
                // One insert per collected activity; the map has no duplicate ResolveInfo keys.
                for (ResolveInfo resolveInfo : mMapActivityNames.keySet()) {
                    if (!resolveInfo.activityInfo.enabled)
                        continue;

                    // An empty label is stored as null in the display-name column.
                    CharSequence displayName = mMapActivityNames.get(resolveInfo);

                    // The icon is generated per provider class, so each provider gets its own icon
                    // URI for the same activity.
                    Uri iconUri = LauncherActivityProvider.generateActivityIcon(mContext, providerClass,
                            resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name,
                            null);

                    ContentValues cvs = new ContentValues();
                    cvs.put(LauncherActivityProvider.LauncherActivities.COLUMN_PACKAGE, resolveInfo.activityInfo.packageName);
                    cvs.put(LauncherActivityProvider.LauncherActivities.COLUMN_CLASS, resolveInfo.activityInfo.name);
                    cvs.put(LauncherActivityProvider.LauncherActivities.COLUMN_DISPLAY_NAME,
                            TextUtils.isEmpty(displayName) ? null : displayName.toString());
                    // The icon URI column is left out when no icon could be generated.
                    if (iconUri != null) {
                        cvs.put(LauncherActivityProvider.LauncherActivities.COLUMN_ICON_URI, iconUri.toString());
                    }
                    // The operation is only queued here; nothing reaches the provider until
                    // schedule().
                    cpoBuilder.addOperation(ContentProviderOperation.newInsert(authUri).withValues(cvs).build());
                }


                // Reached only when at least one activity was collected, so the batch dispatched
                // here is never built from an empty map.
                cpoBuilder.schedule();
            }
        }
    }

}
