package com.pririrex.libs.commons;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app's explicit broadcasts to a widget provider reach that provider alone, as on a device
 * (Robolectric would also hand them to every receiver whose filter matches, the other widgets'
 * providers among them).
 */
@Implements(className = "android.app.ContextImpl")
public class WidgetBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        final Class<?> receiver;
        try {
            // Broadcasts with no component, or with a class not on the classpath, go the usual
            // way.
            receiver = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            super.sendBroadcast(intent);
            return;
        }
        // Only explicit broadcasts to a widget provider are diverted.
        if (receiver == null || !AppWidgetProvider.class.isAssignableFrom(receiver)) {
            super.sendBroadcast(intent);
            return;
        }
        // Posted rather than run at once, so like a real broadcast it runs when the main looper
        // idles, never inside sendBroadcast.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((AppWidgetProvider) receiver.getDeclaredConstructor().newInstance())
                        .onReceive(RuntimeEnvironment.getApplication(), intent);
            } catch (ReflectiveOperationException e) {
                // A provider without a no-argument constructor fails on the main looper.
                throw new IllegalStateException(e);
            }
        });
    }
}
