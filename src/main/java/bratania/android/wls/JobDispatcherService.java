package bratania.android.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * {@link JobService} that dispatches {@link PendingIntent}s for Android API 26
 * and later. If Android API level is earlier than 26, {@link #dispatchJob(Context, PendingIntent)}
 * will directly {@link PendingIntent#send() send} the pending intent instead.
 *
 * <em>NOTE:</em> This service requires permission
 * {@link android.Manifest.permission#BIND_JOB_SERVICE}.
 * <p>e.g.</p>
 * <pre>{@code <?xml version="1.0" encoding="utf-8"?>
 *<manifest xmlns:android="http://schemas.android.com/apk/res/android"
 *xmlns:tools="http://schemas.android.com/tools" package="com.example.app">
 *    <application>
 *        <service android:name="bratania.android.wls.JobDispatcherService"
 *                 android:permission="android.permission.BIND_JOB_SERVICE" />
 *        <!-- Other components of your app go here. -->
 *    </application>
 *</manifest>
 *}</pre>
 */
@Api(level = Build.VERSION_CODES.O)
public final class JobDispatcherService extends JobService {
    
    /**
     * Prefix for the action and extra names of this service.
     */
    private static final String ID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e.JobDispatcherService";
    
    /**
     * Action to dispatch job.
     */
    public static final String ACTION_DISPATCH_JOB = ID + ".DISPATCH_JOB";
    
    /**
     * The {@link PendingIntent} to dispatch.
     */
    @Param(required = true, type = Param.Type.INPUT, dataTypes = PendingIntent.class)
    public static final String EXTRA_PENDING_INTENT = ID + ".PENDING_INTENT";
    
    /**
     * Job ID.
     */
    public static final int JOB_ID = 38254664;
    
    /**
     * Creates and returns a builder to build a job. After building it, pass to
     * {@link #enqueueJob(Context, PendingIntent, JobInfo)}.
     *
     * @param context a {@link Context}.
     * @return the builder with the settings required for {@link #ACTION_DISPATCH_JOB}.
     */
    @NonNull
    public static JobInfo.Builder newJobInfoBuilder(@NonNull final Context context) {
        // Every job uses the same JOB_ID, and onStartJob rejects any other ID.
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDispatcherService.class));
    }
    
    /**
     * Enqueue a job. If Android API level is earlier than 26, this method just returns 0.
     *
     * @param context     a {@link Context}.
     * @param item        the {@link PendingIntent} to send.
     * @param builtFromNewJobInfoBuilder the {@link JobInfo} to enqueue.
     * @return result code from {@link JobScheduler#enqueue(JobInfo, JobWorkItem)}.
     */
    public static int enqueueJob(@NonNull final Context context,
                                 @NonNull final PendingIntent item,
                                 @NonNull final JobInfo builtFromNewJobInfoBuilder) {
        // JobWorkItem and enqueue need API 26. Below that, this returns 0 and does nothing, so
        // callers there should use dispatchJob.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return 0;
        // enqueue adds a work item to any job already pending with the same ID, so several pending
        // intents can queue under JOB_ID. The pending intent travels as a parcelable extra of the
        // work intent.
        final int result =
                context.getSystemService(JobScheduler.class).enqueue(builtFromNewJobInfoBuilder,
                                                                     new JobWorkItem(new Intent(ACTION_DISPATCH_JOB)
                                                                                             .putExtra(
                                                                                                     EXTRA_PENDING_INTENT,
                                                                                                     item)))
                ;

        // Only the failure is logged; the caller still gets the raw result code.
        if (result == JobScheduler.RESULT_FAILURE)
            Log.e("WLS::AA65E7A2::12.13.0", ID + "#enqueueJob() failed for: " + item);
        
        return result;
    }
    
    /**
     * Dispatches the specified pending intent.
     *
     * @param context a {@link Context}.
     * @param item    pending intent to dispatch.
     * @return on Android API 26 and later, the result of
     * {@link #enqueueJob(Context, PendingIntent, JobInfo)}; otherwise
     * {@link JobScheduler#RESULT_SUCCESS} for success, or {@link JobScheduler#RESULT_FAILURE} if
     * the pending intent was cancelled.
     */
    public static int dispatchJob(@NonNull final Context context,
                                  @NonNull final PendingIntent item) {
        // setOverrideDeadline(0) asks the scheduler to run the job right away instead of waiting
        // for other constraints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return enqueueJob(context, item, newJobInfoBuilder(context)
                    .setOverrideDeadline(0)
                    .build());
        
        // Below API 26 the pending intent is sent at once, on the calling thread.
        try {
            item.send();
            return JobScheduler.RESULT_SUCCESS;
        } catch (PendingIntent.CanceledException e) {
            Log.e("WLS::AA65E7A2::12.13.0", ID + ": pending intent was cancelled: " + item);
        }
        
        return JobScheduler.RESULT_FAILURE;
    }
    
    private JobRunner jobRunner;
    
    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler that no work is in progress for this call.
        if (params.getJobId() != JOB_ID) {
            Log.e("WLS::AA65E7A2::12.13.0", ID + ": Job ID not supported: " + params.getJobId());
            return false;
        }
        
        jobRunner = new JobRunner(params);
        // onStartJob runs on the main thread, so the items are sent on the thread pool. Returning
        // true keeps the job alive while they are drained.
        jobRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        // Interrupts the runner. Returning true asks the scheduler to reschedule the work that is
        // left.
        jobRunner.cancel(true);
        return true;
    }
    
    private final class JobRunner extends AsyncTask<Void, Void, Void> {
        
        private final JobParameters jobParams;
        
        public JobRunner(@NonNull final JobParameters jobParams) {
            this.jobParams = jobParams;
        }
        
        @Override
        protected Void doInBackground(final Void... params) {
            // Drains the queue until dequeueWork returns null or the task is cancelled.
            while (!isCancelled()) {
                final JobWorkItem item = jobParams.dequeueWork();
                if (item == null)
                    break;
                
                //noinspection ConstantConditions
                String action = item.getIntent() != null ? item.getIntent().getAction() : null;
                // An item with no intent, no action or an unknown action is skipped, but it is
                // still completed below.
                if (action != null) {
                    switch (action) {
                        case ACTION_DISPATCH_JOB:
                            final PendingIntent pendingIntent = //
                                    item.getIntent().getParcelableExtra(EXTRA_PENDING_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled pending intent is only logged, so one dead item
                                    // does not stop the rest of the queue.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    Log.e("WLS::AA65E7A2::12.13.0", ID + ": pending intent was cancelled: "
                                            + pendingIntent);
                                }
                            }
                            break;
                    }
                }
                
                // Every dequeued item is completed, even when sending failed, so the scheduler
                // does not deliver it again. The job ends once the last item is completed.
                jobParams.completeWork(item);
            }
            return null;
        }
        
    }
    
}
