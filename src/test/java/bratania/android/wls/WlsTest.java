/*
 * Tests each WakeLockService subclass and the command-scheduling receiver under Robolectric. Each
 * service test builds a command intent with that service's own builder and passes it to
 * WakeLockServices.run, which creates and starts the service and idles the main looper until the
 * service reports idle. The test then checks the effect through Robolectric's shadows of the
 * system services. The last test takes the alarm path instead: it schedules a broadcast
 * PendingIntent, fires the recorded alarm by hand, and checks that a job was queued.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void intentExecutorStartsTheIntentItCarries() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        // The view intent travels inside the command. IntentType.ACTIVITY selects starting it as
        // an activity, so the application's shadow records it as the next started activity.
        Intent command = new IntentExecutorService.IntentBuilder(context, "signature")
                .setTargetIntent(view).setIntentType(IntentExecutorService.IntentType.ACTIVITY).build();
        WakeLockServices.run(IntentExecutorService.class, command);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(view.getData(), started.getData());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as a service, so the service must have added it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notifServicePostsAndCancelsNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context).setContentTitle("title")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // The notifier and the canceller share notification id 5; only that id links the post to
        // the later cancel.
        WakeLockServices.run(NotifService.class, NotifService.IntentBuilder.newNotifier(context, notification, 5).build());
        assertNotNull(shadowOf(manager).getNotification(5));

        WakeLockServices.run(NotifService.class, NotifService.IntentBuilder.newCanceller(context, 5).build());
        assertNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void clipboardServiceCopiesText() throws Exception {
        WakeLockServices.run(AmateurClipboardService.class,
                new AmateurClipboardService.IntentBuilder(context).setText("copied").build());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void toastsServiceShowsAToast() throws Exception {
        WakeLockServices.run(ToastsService.class, new ToastsService.IntentBuilder(context).setMessage("hello").build());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScheduledCommandIsDispatchedWhenItsAlarmFires() throws Exception {
        // setPackage limits the broadcast to this app; the same PendingIntent object is later
        // passed to the cancel call.
        PendingIntent command = PendingIntent.getBroadcast(context, 0, new Intent("test.COMMAND").setPackage(context.getPackageName()), 0);
        // One minute ahead keeps the alarm in the future, so it is recorded and not fired.
        long at = System.currentTimeMillis() + 60000;
        CommandReceiver.scheduleCommand(context, command, "tag", at, -1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        // RTC is wall-clock time that does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());

        // Sending the operation delivers the broadcast as if the alarm had fired; the receiver
        // only runs once the main looper is idled.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The fired command ends as a pending job under JobDispatcherService.JOB_ID, not as an
        // immediate service start.
        assertNotNull(shadowOf((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(JobDispatcherService.JOB_ID));

        // Cancelling with the same command and tag removes the alarm, leaving no scheduled alarm
        // at all.
        CommandReceiver.cancelScheduleForCommand(context, command, "tag");
        assertNull(alarms.getNextScheduledAlarm());
    }
}
