package com.pririrex.libs.commons;

import android.appwidget.AppWidgetManager;
import android.os.Parcel;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget host gets a copy of the views, as across processes, so a provider may recycle its
 * bitmaps once it has pushed them.
 */
@Implements(AppWidgetManager.class)
public class ParcellingAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // The host keeps a copy, so what it draws stays unchanged when the provider recycles its
        // bitmaps after pushing them.
        super.updateAppWidget(appWidgetId, copy(views));
    }

    /** The views as the host process gets them. */
    public static RemoteViews copy(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        try {
            views.writeToParcel(parcel, 0);
            // Rewinds to read back what was just written.
            parcel.setDataPosition(0);
            return RemoteViews.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
