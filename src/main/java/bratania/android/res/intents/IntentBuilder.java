/*
 * Wraps one Intent and one Context and offers chainable setters, launch helpers and PendingIntent
 * factories, all acting on that same Intent instance. Static helpers manage two list extras on any
 * Intent: a list of Messengers with duplicates removed, and a list of PendingIntents that a
 * receiver can fire with sendPostPendingIntents. The instance setters delegate to these helpers or
 * to Intent methods, and return this cast to whatever subtype the caller names. build() returns
 * the held Intent itself, so later builder calls also change Intents already built. The
 * autoBuildUriForPendingIntent flag is read by the three protected PendingIntent factories, which
 * pass the Intent to Intents.buildUri first when it is set.
 */
package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Intent builder, working with {@code Intent}s.
 * 
 * <h2>Properties</h2>
 * <p>
 * Those properties are separated into two groups: functional properties, and extra {@code Intent} values.
 * </p>
 * <h3>Functional properties</h3>
 * <ul>
 * <li>{@link IntentBuilder#setAutoBuildUriForPendingIntent(boolean) autoBuildUriForPendingIntent}</li>
 * </ul>
 * 
 * <h3>Common extra {@code Intent} values</h3>
 * <p>
 * Those properties will be put inside the {@code Intent}.
 * </p>
 * <ul>
 * <li>{@link #EXTRA_CALLER_ATTACHMENT} (see {@link #setCallerAttachment(Object)})</li>
 * <li>{@link #EXTRA_POST_PENDING_INTENTS} (see {@link #addPostPendingIntents(PendingIntent...)})</li>
 * <li>{@link #EXTRA_MESSENGERS} (see {@link #addMessengers(Messenger...)})</li>
 * </ul>
 * 
 */
public class IntentBuilder {

    /**
     * Fully qualified class name, used as the prefix of the extra keys declared here.
     */
    private static final String CLASSNAME = IntentBuilder.class.getName();

    /**
     * Object attached by the caller.
     * 
     * @see #setCallerAttachment(Object)
     */
    @Param(dataTypes = {
            java.lang.Byte.class, byte.class, byte[].class, java.lang.Short.class, short.class, short[].class,
            java.lang.Integer.class, int.class, int[].class, java.lang.Long.class, long.class, long[].class,
            java.lang.Float.class, float.class, float[].class, java.lang.Double.class, double.class,
            double[].class, java.lang.Character.class, char[].class, java.lang.String.class, java.lang.String[].class,
            java.lang.CharSequence.class, java.lang.CharSequence[].class, java.lang.Boolean.class,
            boolean[].class, java.io.Serializable.class, android.os.Bundle.class, android.os.Parcelable.class,
            android.os.Parcelable[].class
    },
            type = Param.Type.IN_OUT)
    public static final String EXTRA_CALLER_ATTACHMENT = CLASSNAME + ".CALLER_ATTACHMENT";

    /**
     * Collection of {@link android.os.Messenger}s.
     * 
     * @see #getMessengers(Intent)
     * @see #addMessengers(Intent, Messenger...)
     * @see #removeMessengers(Intent, Messenger...)
     * @see #clearMessengers(Intent)
     */
    @Param(dataTypes = java.util.ArrayList.class,
            itemDataTypes = android.os.Messenger.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";

    /**
     * Key for the list of PendingIntents that sendPostPendingIntents fires; addPostPendingIntents
     * fills it and removePostPendingIntents trims it.
     */
    @Param(dataTypes = java.util.ArrayList.class,
            itemDataTypes = android.app.PendingIntent.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    /**
     * {@code Intent} instance to work with.
     * 
     * @see #getIntent()
     */
    @NonNull
    private final Intent intent;

    /**
     * Context used for every launch and PendingIntent call; the builder holds it for its whole
     * lifetime.
     */
    @NonNull
    private final Context context;

    /**
     * Off by default; setAutoBuildUriForPendingIntent turns it on.
     */
    private boolean autoBuildUriForPendingIntent = false;

    /**
     * Returns null when the extra is absent.
     */
    public static @Nullable ArrayList<Messenger> getMessengers(@NonNull Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }// getMessengers()

    /**
     * Merges through a HashSet, so a Messenger equal to one already stored, or repeated among the
     * arguments, is kept only once. The stored order follows HashSet iteration, not insertion
     * order. The list is always written back, so even a call with no messengers creates an empty
     * extra.
     */
    public static void addMessengers(@NonNull Intent intent, @NonNull Messenger... messengers) {
        ArrayList<Messenger> list = getMessengers(intent);
        if (list == null)
            list = new ArrayList<Messenger>();

        HashSet<Messenger> set = new HashSet<Messenger>(list);
        for (Messenger val : messengers)
            set.add(val);

        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(set));
    }// addMessengers()

    /**
     * Returns early when nothing is stored. Otherwise each argument removes its first equal entry
     * and the list is written back, so an emptied list stays as an empty extra.
     */
    public static void removeMessengers(@NonNull Intent intent, @NonNull Messenger... messengers) {
        ArrayList<Messenger> list = getMessengers(intent);
        if (list == null || list.isEmpty())
            return;

        for (Messenger val : messengers)
            list.remove(val);

        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, list);
    }// removeMessengers()

    /**
     * Removes the whole extra, after which getMessengers returns null.
     */
    public static void clearMessengers(@NonNull Intent intent) {
        intent.removeExtra(EXTRA_MESSENGERS);
    }// clearMessengers()

    public static @Nullable ArrayList<PendingIntent> getPostPendingIntents(@NonNull Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }// getPostPendingIntents()

    /**
     * Unlike messengers, duplicates are kept and order follows the calls, so adding p1 and then
     * p1, p2 stores [p1, p1, p2].
     */
    public static void addPostPendingIntents(@NonNull Intent intent, @NonNull PendingIntent... pendingIntents) {
        ArrayList<PendingIntent> list = getPostPendingIntents(intent);
        if (list == null)
            list = new ArrayList<PendingIntent>();
        for (PendingIntent val : pendingIntents)
            list.add(val);
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, list);
    }// addPostPendingIntents()

    /**
     * Each argument removes only its first equal entry, so [p1, p1, p2] minus p1 leaves [p1, p2];
     * the list is written back even when empty.
     */
    public static void removePostPendingIntents(@NonNull Intent intent, @NonNull PendingIntent... pendingIntents) {
        ArrayList<PendingIntent> list = getPostPendingIntents(intent);
        if (list == null || list.isEmpty())
            return;
        for (PendingIntent val : pendingIntents)
            list.remove(val);
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, list);
    }// removePostPendingIntents()

    /**
     * Removes the extra, after which sendPostPendingIntents returns false.
     */
    public static void clearPostPendingIntents(@NonNull Intent intent) {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }// clearPostPendingIntents()

    /**
     * @return {@code true} means there's no error; {@code false} if there is nothing to send
     * @throws RuntimeException
     *             if {@code ignoreErrors} is {@code false} and some error occurs
     */
    public static boolean sendPostPendingIntents(@NonNull Intent intent, boolean ignoreErrors)
            throws RuntimeException {
        ArrayList<PendingIntent> list = getPostPendingIntents(intent);
        if (list == null || list.isEmpty())
            return false;

        int errors = 0;
        // Sends in stored order. With ignoreErrors false, the first failing send is wrapped in a
        // RuntimeException and the rest are not sent. With true, every one is tried: for three
        // intents where the second throws, all three are attempted, errors ends at 1, and the
        // method returns false.
        for (PendingIntent val : list)
            try {
                val.send();
            } catch (Throwable t) {
                // Throwable is caught, so Errors as well as exceptions from send are either
                // rethrown wrapped or logged and counted.
                if (!ignoreErrors)
                    throw new RuntimeException(t);
                Log.e("RES_F869B0AB_9.6.0", t.getMessage(), t);
                ++errors;
            }

        return errors == 0;
    }// sendPostPendingIntents()

    /**
     * Passes ignoreErrors as true, so failed sends are logged and counted rather than thrown.
     */
    public static boolean sendPostPendingIntents(@NonNull Intent intent) {
        return sendPostPendingIntents(intent, true);
    }// sendPostPendingIntents()

    /**
     * Creates new {@code IntentBuilder}.
     * 
     * @param context
     *              the context to work with. It cannot be {@code null}.
     * @param intent
     *              the intent. It cannot be {@code null}.
     */
    public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
        // Neither argument is checked or copied; the builder keeps these exact instances.
        this.context = context;
        this.intent = intent;
    }

    /**
     * Creates new {@code IntentBuilder}.
     * 
     * @param context
     *              the context to work with. It cannot be {@code null}.
     */
    public IntentBuilder(@NonNull Context context) {
        // Starts from an empty Intent with no action, data or component; the setters fill these
        // in.
        this(context, new Intent());
    }// IntentBuilder()

    @NonNull
    public Context getContext() {
        return context;
    }// getContext()

    /**
     * The same instance build() returns; changing it changes the builder's state.
     */
    @NonNull
    public Intent getIntent() {
        return intent;
    }// getIntent()

    /**
     * Declared final, so subclasses cannot change how the flag is stored.
     */
    final public void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
    }// setAutoBuildUriForPendingIntent()

    final public boolean isAutoBuildUriForPendingIntent() {
        return autoBuildUriForPendingIntent;
    }// isAutoBuildUriForPendingIntent()

    /**
     * Returns the held Intent itself, not a copy, so changes made after build() show up in Intents
     * already handed out. Each launch and PendingIntent method here gets its Intent through this
     * call.
     */
    @NonNull
    public Intent build() {
        return intent;
    }// build()

    /**
     * requestCode and flags go straight to PendingIntent.getActivity, and below API 16 options are
     * dropped. Intents.buildUri runs on the held Intent before build() is called.
     */
    @NonNull
    protected PendingIntent buildActivityPendingIntent(int requestCode, int flags,
            @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false)
            @Nullable Bundle options) {
        if (isAutoBuildUriForPendingIntent())
            Intents.buildUri(context, intent, "res");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return PendingIntent.getActivity(context, requestCode, build(), flags, options);
        return PendingIntent.getActivity(context, requestCode, build(), flags);
    }// buildActivityPendingIntent()

    /**
     * Same as the three-argument form with null options.
     */
    @NonNull
    protected PendingIntent buildActivityPendingIntent(int requestCode, int flags) {
        return buildActivityPendingIntent(requestCode, flags, null);
    }// buildActivityPendingIntent()

    /**
     * Same flow for a service target, with no options parameter.
     */
    @NonNull
    protected PendingIntent buildServicePendingIntent(int requestCode, int flags) {
        if (isAutoBuildUriForPendingIntent())
            Intents.buildUri(context, intent, "res");

        return PendingIntent.getService(context, requestCode, build(), flags);
    }// buildServicePendingIntent()

    /**
     * Same flow for a broadcast target.
     */
    @NonNull
    protected PendingIntent buildBroadcastPendingIntent(int requestCode, int flags) {
        if (isAutoBuildUriForPendingIntent())
            Intents.buildUri(context, intent, "res");

        return PendingIntent.getBroadcast(context, requestCode, build(), flags);
    }// buildBroadcastPendingIntent()

    /**
     * Picks the typed putExtra overload from the runtime type and unboxes wrappers, so Integer 5
     * is stored as int 5 and read with getIntExtra. Anything that matches no branch, null
     * included, throws IllegalArgumentException. Every branch uses the one key, so a new
     * attachment replaces the old one.
     */
    @SuppressWarnings({
        "hiding", "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T setCallerAttachment(Object attachment) {
        // The order of the checks matters. String is tested before CharSequence, and each wrapper
        // and array type before Serializable, because they are CharSequences or Serializable too
        // and would otherwise take the wider overload. An Integer[] matches none of the specific
        // branches and is stored as Serializable.
        if (attachment instanceof Character)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Character) attachment).charValue());
        else if (attachment instanceof char[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) attachment);
        else if (attachment instanceof String)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) attachment);
        else if (attachment instanceof String[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) attachment);
        else if (attachment instanceof CharSequence)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) attachment);
        else if (attachment instanceof CharSequence[]) {
            // Below API 8 (FROYO) a CharSequence[] is rejected with IllegalArgumentException
            // instead of being stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                throw new IllegalArgumentException("CharSequence[] is not supported for current API level: "
                        + Build.VERSION.SDK_INT);
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) attachment);
        } else if (attachment instanceof Boolean)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Boolean) attachment).booleanValue());
        else if (attachment instanceof boolean[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) attachment);
        else if (attachment instanceof Byte)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Byte) attachment).byteValue());
        else if (attachment instanceof byte[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) attachment);
        else if (attachment instanceof Short)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Short) attachment).shortValue());
        else if (attachment instanceof short[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) attachment);
        else if (attachment instanceof Integer)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Integer) attachment).intValue());
        else if (attachment instanceof int[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) attachment);
        else if (attachment instanceof Long)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Long) attachment).longValue());
        else if (attachment instanceof long[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) attachment);
        else if (attachment instanceof Float)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Float) attachment).floatValue());
        else if (attachment instanceof float[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) attachment);
        else if (attachment instanceof Double)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((java.lang.Double) attachment).doubleValue());
        else if (attachment instanceof double[])
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) attachment);
        else if (attachment instanceof Parcelable[])
            // Before Serializable, which every array is.
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (android.os.Parcelable[]) attachment);
        else if (attachment instanceof Serializable)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (java.io.Serializable) attachment);
        else if (attachment instanceof Bundle)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (android.os.Bundle) attachment);
        else if (attachment instanceof Parcelable)
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (android.os.Parcelable) attachment);
        else
            throw new IllegalArgumentException("Unsupported attachment: " + attachment);

        return (T) this;
    }// setCallerAttachment()

    /**
     * The Intent keeps categories as a set, so adding one twice has no extra effect.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T addCategories(@NonNull String... categories) {
        for (String category : categories)
            intent.addCategory(category);
        return (T) this;
    }// addCategories()

    /**
     * Removing a category that is not present does nothing.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T removeCategories(@NonNull String... categories) {
        for (String category : categories)
            intent.removeCategory(category);
        return (T) this;
    }// removeCategories()

    /**
     * Replaces the action; null clears it.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T setAction(@Nullable String action) {
        intent.setAction(action);
        return (T) this;
    }// setAction()

    /**
     * Replaces the data URI; null clears it.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T setData(@Nullable Uri uri) {
        intent.setData(uri);
        return (T) this;
    }// setData()

    /**
     * ORs flags into those already set; nothing in this class clears a flag.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);
        return (T) this;
    }// addFlags()

    /**
     * Instance form of the static helper acting on the held Intent, with the same duplicate and
     * ordering rules; returns this for chaining.
     */
    @SuppressWarnings({
            "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T addMessengers(@NonNull Messenger... messengers) {
        addMessengers(intent, messengers);
        return (T) this;
    }// addMessengers()

    @SuppressWarnings({
            "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T removeMessengers(@NonNull Messenger... messengers) {
        removeMessengers(intent, messengers);
        return (T) this;
    }// removeMessengers()

    @SuppressWarnings({
            "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T clearMessengers() {
        clearMessengers(intent);
        return (T) this;
    }// clearMessengers()

    /**
     * Appends in order and keeps duplicates, as the static form does.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents) {
        addPostPendingIntents(intent, pendingIntents);
        return (T) this;
    }// addPostPendingIntents()

    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T removePostPendingIntents(@NonNull PendingIntent... pendingIntents) {
        removePostPendingIntents(intent, pendingIntents);
        return (T) this;
    }// removePostPendingIntents()

    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends IntentBuilder> T clearPostPendingIntents() {
        clearPostPendingIntents(intent);
        return (T) this;
    }// clearPostPendingIntents()

    /**
     * Delegates to Intents.cloneMessage with the held Intent and key.
     */
    @Nullable
    public Message cloneMessage(@NonNull String key) {
        return Intents.cloneMessage(intent, key);
    }// cloneMessage()

    /** Simply calls {@link android.content.Context#startActivity(Intent)}. */
    public void startActivity() {
        context.startActivity(build());
    }// startActivity()

    /**
     * Returns the ComponentName the system reports, or null when no matching service exists.
     */
    @Nullable
    public ComponentName startService() {
        return context.startService(build());
    }// startService()

    /**
     * Context.startForegroundService exists only from API 26, and nothing here checks the SDK, so
     * callers must.
     */
    @Api(level = Build.VERSION_CODES.O)
    @Nullable
    public ComponentName startForegroundService() {
        return context.startForegroundService(build());
    }// startForegroundService()
}
