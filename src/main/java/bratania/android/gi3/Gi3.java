/*
 * Confines broadcasts to the calling app. Every send helper pins the intent to the app's own
 * package and attaches a permission named after that package, and both registerReceiver helpers
 * require senders to hold the same permission. The helpers keep no state and need no call order.
 * They share only getInternalBroadcastPermission, so senders and receivers in one app agree on the
 * permission name. Each send helper changes the package of the Intent it is given before sending
 * it.
 */
package bratania.android.gi3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class Gi3 {

    /** Prohibits constructor. */
    private Gi3() {}

    @NonNull
    public static final String LIB_NAME = "Gi3";

    @NonNull
    public static final String LIB_VERSION_NAME = "1.0.1";

    @NonNull
    public static final String TAG = "GI3_E97F0800" + "_" + LIB_VERSION_NAME;

    @NonNull
    public static final String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b";

    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.JULY, 13);

    @NonNull
    public static final String getInternalBroadcastPermission(@NonNull final Context context) {
        // The name is the package name plus a fixed suffix, so two apps using this class get
        // different permission names.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    @Nullable
    public static Intent registerReceiver(
            @NonNull final Context context,
            @NonNull final BroadcastReceiver receiver,
            @NonNull final IntentFilter filter,
            @Nullable final Handler scheduler) {
        // Passing the permission means only broadcasters holding it can reach this receiver. A
        // null scheduler runs onReceive on the main thread. The result is the current sticky
        // intent matching the filter, or null.
        return context.registerReceiver(receiver, filter, getInternalBroadcastPermission(context), scheduler);
    }

    @Nullable
    public static Intent registerReceiver(
            @NonNull final Context context,
            @NonNull final BroadcastReceiver receiver,
            @NonNull final IntentFilter filter) {
        // Delegates with no handler, so onReceive runs on the main thread.
        return registerReceiver(context, receiver, filter, null);
    }

    @NonNull
    public static IntentFilter newIntentFilter(@Nullable final String[] categories, @NonNull final String... actions) {
        final IntentFilter result = new IntentFilter();
        // A null categories array adds no categories. With no actions given, the filter has no
        // actions.
        if (categories != null) for (final String category : categories) result.addCategory(category);
        for (final String action : actions) result.addAction(action);
        return result;
    }

    public static void sendBroadcast(@NonNull final Context context, @NonNull final Intent intent) {
        // setPackage changes the caller's intent and returns it, so the intent stays pinned to
        // this package after the call. The permission limits delivery to receivers that hold it.
        context.sendBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));
    }

    /**
     * Context.sendBroadcastAsUser exists only from API 17, so callers must check the SDK level
     * before calling this on older devices.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Api(level = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void sendBroadcastAsUser(
            @NonNull final Context context,
            @NonNull final Intent intent,
            @NonNull final UserHandle userHandle) {
        context.sendBroadcastAsUser(
                intent.setPackage(context.getPackageName()),
                userHandle,
                getInternalBroadcastPermission(context));
    }

    public static void sendOrderedBroadcast(@NonNull final Context context, @NonNull final Intent intent) {
        // Ordered delivery hands the intent to one receiver at a time by priority, and each
        // receiver can pass a result on to the next.
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
                                     getInternalBroadcastPermission(context));
    }

    public static void sendOrderedBroadcast(
            @NonNull final Context context,
            @NonNull final Intent intent,
            @Nullable final BroadcastReceiver resultReceiver,
            @Nullable final Handler scheduler,
            int initialCode,
            @Nullable final String initialData,
            @Nullable final Bundle initialExtras) {
        // resultReceiver runs last with the final code, data and extras, which start as
        // initialCode, initialData and initialExtras. A null scheduler runs it on the main thread.
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()),
                                     getInternalBroadcastPermission(context),
                                     resultReceiver,
                                     scheduler,
                                     initialCode,
                                     initialData,
                                     initialExtras);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Api(level = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void sendOrderedBroadcastAsUser(
            @NonNull final Context context,
            @NonNull final Intent intent,
            @NonNull final UserHandle userHandle,
            @Nullable final BroadcastReceiver resultReceiver,
            @Nullable final Handler scheduler,
            int initialCode,
            @Nullable final String initialData,
            @Nullable final Bundle initialExtras) {
        // Works like the ordered send above, but delivers to the given user, and like
        // sendBroadcastAsUser it needs API 17.
        context.sendOrderedBroadcastAsUser(intent.setPackage(context.getPackageName()),
                                           userHandle,
                                           getInternalBroadcastPermission(context),
                                           resultReceiver,
                                           scheduler,
                                           initialCode,
                                           initialData,
                                           initialExtras);
    }

}
