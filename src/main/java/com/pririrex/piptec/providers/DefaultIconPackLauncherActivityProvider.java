/*
 * Resolves launcher activity icons from the app's appfilter XML resource, and falls back to the
 * parent provider when no entry matches. generateActivityIcon checks the package, activity and
 * output values, then looks up "package/activity" in a map built lazily from the XML. It then
 * returns the mapped drawable URI, copies that icon into a requested output URI, or re-wraps the
 * parent's file result. The lookup map is shared by the synchronized loader and clearDatabase, so
 * clearing the database makes the next lookup parse the XML again. deleteIconUri keeps resource
 * icons and deletes only files resolved through LauncherIconFileProvider.
 */
package com.pririrex.piptec.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.dashboard.R;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;

import bratania.android.simpleprovider.HellFileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 * Override default
 * {@link LauncherActivityProvider} to support finding launcher activity icons from the appfilter .xml file.
 * </p>
 *
 */
public class DefaultIconPackLauncherActivityProvider extends LauncherActivityProvider {

    private static final String CLASSNAME = DefaultIconPackLauncherActivityProvider.class.getName();

    /**
     * Maps "package/activity class" keys to android.resource drawable URIs; it is null until the
     * first lookup and again after clearDatabase.
     */
    private Map<String, Uri> mMapAppsIcons;

    @Override
    protected Uri generateActivityIcon(@NonNull Uri contentUri, @Nullable ContentValues values) {
        if (values == null)
            return null;

        String packageName = values.getAsString(PARAM_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName))
            return null;

        String activityClassName = values.getAsString(PARAM_ACTIVITY_CLASS_NAME);
        if (TextUtils.isEmpty(activityClassName))
            return null;


        String outputUriString = values.getAsString(PARAM_OUTPUT_URI);
        Uri outputUri;
        if (TextUtils.isEmpty(outputUriString)) {
            outputUri = null;
        } else {
            outputUri = Uri.parse(outputUriString);
            // An output URI that isInIconDir rejects yields no icon at all, so nothing is written
            // outside the icon directory.
            if (!isInIconDir(outputUri))
                return null;
        }

        // For package "com.x" and activity "com.x.Main" the key is "com.x/com.x.Main", the same
        // form an appfilter component takes once its ComponentInfo{...} wrapper is stripped.
        final String key = packageName + "/" + activityClassName;
        Uri iconUri = checkToLoadMapAppsIcons().get(key);
        if (iconUri == null) {
            // With no appfilter entry, the default icon is used; a file result is re-wrapped as a
            // LauncherIconFileProvider content URI, and any other scheme or no icon gives null.
            Uri result = super.generateActivityIcon(contentUri, values);
            if (result != null && ContentResolver.SCHEME_FILE.equals(result.getScheme())) {
                return new HellFileProvider.UriBuilder(getContext(), new File(result.getPath()))
                        .setClass(LauncherIconFileProvider.class)
                        .build();
            }
            return null;

        } else {
            // With no output URI the caller gets the resource URI itself and no bytes are copied.
            if (outputUri == null)
                return iconUri;

            //-- Copies the icon resource to the requested output URI.
            InputStream in = null;
            OutputStream os = null;
            try {
                in = getContext().getContentResolver().openInputStream(iconUri);
                os = getContext().getContentResolver().openOutputStream(outputUri);

                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 only at the end of the stream, so a zero-length read keeps the
                // loop going. An interrupt ends the copy with null, and the finally block still
                // closes both streams.
                while ((read = in.read(buffer)) >= 0) {
                    os.write(buffer, 0, read);
                    if (Thread.currentThread().isInterrupted())
                        return null;
                }

            } catch (Throwable t) {
                t.printStackTrace();
                return null;

            } finally {
                // The output stream is closed before the input, and each close is tried even if
                // the other failed. Only the last error is printed, and any close failure turns
                // the result into null even after a complete copy.
                Throwable closeError = null;
                try {
                    if (os != null)
                        os.close();

                } catch (Throwable t) {
                    closeError = t;
                }

                try {
                    if (in != null)
                        in.close();

                } catch (Throwable t) {
                    closeError = t;
                }

                if (closeError != null) {
                    closeError.printStackTrace();
                    return null;
                }
            }

            return outputUri;
        }
    }

    @NonNull
    private synchronized Map<String, Uri> checkToLoadMapAppsIcons() {
        if (mMapAppsIcons != null)
            return mMapAppsIcons;

        // The map is assigned before parsing, so a factory or parser failure leaves an empty or
        // partial map. That map stays cached and is not retried until clearDatabase.
        mMapAppsIcons = new HashMap<>();
        XmlPullParserFactory xmlPullParserFactory;
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            return mMapAppsIcons;
        }

        try {
            XmlPullParser xpp = xmlPullParserFactory.newPullParser();
            InputStream in = getContext().getResources().openRawResource(R.raw.appfilter);
            try {
                xpp.setInput(in, null);

                int eventType = xpp.getEventType();
                String componentName, resourceName;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        // Attributes are read on START_TAG events, the only ones that have them.
                        case XmlPullParser.START_TAG:
                            componentName = xpp.getAttributeValue(null, "component");
                            if (componentName != null)
                                componentName = componentName.trim();

                            if (!TextUtils.isEmpty(componentName)) {
                                // For example, "ComponentInfo{com.x/com.x.Main}" becomes
                                // "com.x/com.x.Main"; a bare "com.x/com.x.Main" passes through
                                // unchanged.
                                componentName = componentName.replaceAll(
                                        "(^ComponentInfo\\{)|(\\}$)", "").trim();
                                if (!TextUtils.isEmpty(componentName)) {
                                    resourceName = xpp.getAttributeValue(null, "drawable");
                                    if (resourceName != null)
                                        resourceName = resourceName.trim();

                                    if (!TextUtils.isEmpty(resourceName)) {
                                        mMapAppsIcons.put(componentName, new Uri.Builder()
                                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                                .authority(getContext().getPackageName())
                                                .appendPath("drawable")
                                                .appendPath(resourceName)
                                                .build());
                                    }
                                }
                            }
                    }
                    // The pull parser advances one event at a time, and the loop stops at
                    // END_DOCUMENT.
                    eventType = xpp.next();
                }

            } finally {
                if (in != null)
                    in.close();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return mMapAppsIcons;
    }

    @Override
    protected Uri deleteIconUri(@NonNull Uri contentUri, @Nullable ContentValues values) {
        if (values == null)
            return null;

        String iconUriString = values.getAsString(PARAM_ICON_URI);
        if (TextUtils.isEmpty(iconUriString)) {
            return null;
        }
        Uri iconUri = Uri.parse(iconUriString);
        //-- Resource icons are not deleted.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme()))
            return iconUri;

        File file = LauncherIconFileProvider.getFile(getContext(), LauncherIconFileProvider.class, iconUri);
        if (file != null) {
            // A null result means the file was deleted, and returning the icon URI means it still
            // exists. URIs that LauncherIconFileProvider cannot map to a file go to the parent
            // instead.
            return (file.delete() ? null : iconUri);

        } else {
            return super.deleteIconUri(contentUri, values);
        }
    }

    @Override
    protected synchronized void clearDatabase() {
        super.clearDatabase();
        // Setting the field to null, not just clearing it, makes checkToLoadMapAppsIcons rebuild
        // the map from the XML on the next lookup. Both methods are synchronized on the provider,
        // so the two steps cannot interleave with a load.
        if (mMapAppsIcons != null) {
            mMapAppsIcons.clear();
            mMapAppsIcons = null;
        }
    }

    @Override
    protected String getDatabaseFileName() {
        // The fixed name gives this provider its own database file.
        return "com.example.pastyicons.default-icon-pack-launcher-activities.sqlite";
    }
}
