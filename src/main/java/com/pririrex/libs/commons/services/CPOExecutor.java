/*
 * Runs content-provider writes as a one-off background job through Firebase JobDispatcher. Builder
 * collects an authority with a batch of ContentProviderOperations, optional bulk-insert values
 * with their target Uri, and an optional PendingIntent. It packs them into the job's extras bundle
 * and schedules an immediate job. onStartJob unpacks the same keys, applies the batch, then the
 * bulk insert, then sends the pending intent. Each step is skipped when its inputs are absent, and
 * a failure in one is logged without stopping the next.
 */
package com.pririrex.libs.commons.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.commons.utils.JobUtils;

import java.util.ArrayList;
import java.util.List;

public class CPOExecutor extends JobService {

    private static final String CLASSNAME = "com.pririrex.libs.commons.services.CPOExecutor";
    private static final String TAG = "CPOExecutor";

    /**
     * These keys are written by Builder.schedule and read back by onStartJob, so both sides must
     * use the same constants.
     */
    public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";
    public static final String EXTRA_URI = CLASSNAME + ".URI";
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";
    public static final String EXTRA_BULK_INSERT_VALUES = CLASSNAME + ".BULK_INSERT_VALUES";
    public static final String EXTRA_PENDING_INTENT = CLASSNAME + ".PENDING_INTENT";

    public static class Builder {

        @NonNull
        private final Context mContext;

        /**
         * When null, schedule derives the tag from CLASSNAME and the authority via
         * JobUtils.createTag. Because of setReplaceCurrent(true), a new job with an equal tag
         * replaces one still pending.
         */
        private String mTag;
        private String mAuthority;
        /**
         * Target of the bulk insert only; the batch is addressed by authority instead.
         */
        private Uri mUri;

        @NonNull
        private final ArrayList<ContentProviderOperation> mOperations;

        @NonNull
        private final ArrayList<ContentValues> mBulkInsertValues;

        private PendingIntent mPendingIntent;

        public Builder(@NonNull Context context) {
            mContext = context;
            mOperations = new ArrayList<>();
            mBulkInsertValues = new ArrayList<>();
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder authority(String authority) {
            mAuthority = authority;
            return this;
        }

        public Builder uri(Uri uri) {
            mUri = uri;
            return this;
        }

        public Builder addOperation(ContentProviderOperation operation) {
            mOperations.add(operation);
            return this;
        }

        public Builder addOperations(List<ContentProviderOperation> operations) {
            mOperations.addAll(operations);
            return this;
        }

        public Builder addBulkInsertValue(ContentValues bulkInsertValue) {
            mBulkInsertValues.add(bulkInsertValue);
            return this;
        }

        public Builder pendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        public void schedule() {
            // Scheduling needs at least one operation and an authority. Bulk-insert values with no
            // operations schedule nothing.
            if (mOperations.size() == 0) {
                return;
            }

            if (mAuthority == null) {
                return;
            }

            final FirebaseJobDispatcher firebaseJobDispatcher =
                    new FirebaseJobDispatcher(new GooglePlayDriver(mContext));

            final Bundle bundle = new Bundle();
            bundle.putString(EXTRA_AUTHORITY, mAuthority);
            // mUri may be null, in which case onStartJob skips the bulk insert.
            bundle.putParcelable(EXTRA_URI, mUri);
            bundle.putParcelableArrayList(EXTRA_OPERATIONS, mOperations);
            bundle.putParcelableArrayList(EXTRA_BULK_INSERT_VALUES, mBulkInsertValues);
            // When no pending intent is set, its key is left out and onStartJob reads null.
            if (mPendingIntent != null) {
                bundle.putParcelable(EXTRA_PENDING_INTENT, mPendingIntent);
            }

            final Job jobToSchedule = firebaseJobDispatcher.newJobBuilder()
                    .setService(CPOExecutor.class)
                    .setTag(mTag != null
                            ? mTag
                            : JobUtils.createTag(CLASSNAME, mAuthority))
                    .setTrigger(Trigger.NOW)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                    .setExtras(bundle)
                    .build();

            // mustSchedule throws if the dispatcher cannot schedule the job, rather than returning
            // a result code.
            firebaseJobDispatcher.mustSchedule(jobToSchedule);
        }
    }

    @Override
    public boolean onStartJob(JobParameters job) {

        final Bundle bundle = job.getExtras();
        // Without extras there is nothing to apply; false marks the job finished.
        if (bundle == null) {
            return false;
        }

        final String authority = bundle.getString(EXTRA_AUTHORITY);
        final Uri uri = bundle.getParcelable(EXTRA_URI);
        final ArrayList<ContentProviderOperation> operations =
                bundle.getParcelableArrayList(EXTRA_OPERATIONS);
        final ArrayList<ContentValues> bulkInsertValues =
                bundle.getParcelableArrayList(EXTRA_BULK_INSERT_VALUES);
        final PendingIntent pendingIntent =
                bundle.getParcelable(EXTRA_PENDING_INTENT);

        if (authority != null
                && operations != null
                && operations.size() > 0) {
            try {
                // The batch goes to the provider named by the authority. If it throws, the error
                // is logged and the bulk insert is still attempted.
                getContentResolver().applyBatch(authority, operations);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }

        if (uri != null
                && bulkInsertValues != null
                && bulkInsertValues.size() > 0) {
            try {
                // The list is copied into an array of exactly its size, as bulkInsert expects.
                getContentResolver().bulkInsert(uri, bulkInsertValues.toArray(new ContentValues[bulkInsertValues.size()]));
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }

        if (pendingIntent != null) {
            try {
                // Sent last, so the receiver runs after both writes have been attempted, whether
                // they succeeded or not.
                pendingIntent.send();
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }

        // All work above ran synchronously, so false tells the dispatcher the job is done.
        // Failures logged above are therefore not retried.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // True asks the dispatcher to reschedule the job if it is stopped before finishing.
        return true;
    }
}
