package com.pririrex.libs.commons;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViewsService;

import com.pririrex.libs.commons.utils.CommonSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/**
 * The home screen's widget host: places widgets with the provider info that the manifest names,
 * sends them the broadcasts the host sends, and draws them.
 */
public final class HomeScreen {

    /**
     * Namespace of the android: attributes in the widget's provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private HomeScreen() {
    }

    public static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places a widget of the provider, as the host does before it sends the first update. */
    public static int place(Class<? extends AppWidgetProvider> providerClass) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(context, providerClass);
        // Without GET_META_DATA the receiver's metaData would be null.
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.providerInfo = receiver;
        // A receiver without meta-data gives a null bundle and a NullPointerException here.
        try (XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (xml.next() != XmlPullParser.START_TAG) ;
            // 0 when the XML names no initial layout.
            info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
            // minWidth and minHeight must be present; a missing one gives null and fails in dp.
            info.minWidth = dp(context, xml.getAttributeValue(ANDROID, "minWidth"));
            info.minHeight = dp(context, xml.getAttributeValue(ANDROID, "minHeight"));
            String configure = xml.getAttributeValue(ANDROID, "configure");
            if (configure != null) info.configure = new ComponentName(context, configure);
        }
        int id = widgets().createWidget(providerClass, info.initialLayout);
        widgets().putWidgetInfo(id, info);
        // Ids start again in every test, and the flag lives in static memory.
        CommonSettings.setAppWidgetAlternate(id, false);
        return id;
    }

    /**
     * "110dip" or "110dp" becomes 110, and at density 1.5 gives 165 pixels; fractions are cut off.
     */
    private static int dp(Context context, String value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(value.replace("dip", "").replace("dp", "")), context.getResources().getDisplayMetrics());
    }

    /**
     * Delivers a broadcast to the provider alone, as the system does (Robolectric would hand an
     * explicit broadcast to every receiver whose filter matches).
     */
    public static void send(Class<? extends AppWidgetProvider> providerClass, Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new provider for every broadcast, as the system does; setClass makes the caller's
        // intent explicit too.
        providerClass.getDeclaredConstructor().newInstance().onReceive(context, intent.setClass(context, providerClass));
        // Runs what the provider posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Sends an update to the provider for the widgets, or for all of its widgets without ids. */
    public static void update(Class<? extends AppWidgetProvider> providerClass, int... ids) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Without ids the intent carries no id extra at all.
        if (ids.length > 0) update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        send(providerClass, update);
    }

    /**
     * Draws the rows that a collection widget's RemoteViewsService gives for the widget, one under
     * the other, as the host's list shows them.
     */
    public static Bitmap drawRows(Class<? extends RemoteViewsService> serviceClass, int id, int width) {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(serviceClass).create().get()
                .onGetViewFactory(new Intent(context, serviceClass).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate comes before the first onDataSetChanged, as in the host.
        factory.onCreate();
        return drawRows(factory, width);
    }

    /** Draws the rows that the factory gives once its data set has changed, as the host does. */
    public static Bitmap drawRows(RemoteViewsService.RemoteViewsFactory factory, int width) {
        Context context = RuntimeEnvironment.getApplication();
        factory.onDataSetChanged();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Each row goes through a parcel, as the host gets it, so bitmaps the factory recycles
        // later are not drawn from.
        for (int i = 0; i < factory.getCount(); i++) list.addView(ParcellingAppWidgetManager.copy(factory.getViewAt(i)).apply(context, list));
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // At least 1 pixel high, since a factory with no rows measures 0 and a bitmap of height 0
        // cannot be created.
        list.layout(0, 0, width, Math.max(1, list.getMeasuredHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, list.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        // Filled first, so pixels the rows leave transparent show this colour instead of 0.
        bitmap.eraseColor(0xFF37474F);
        list.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** @return how many pixels of the bitmap have the colour */
    public static int countColor(Bitmap bitmap, int color) {
        int count = 0;
        // Exact ARGB match, alpha included.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    /** Draws the widget's views at the given size. */
    public static Bitmap draw(int id, int width, int height) {
        View view = widgets().getViewFor(id);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF37474F);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
