package bratania.android.wls;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * This is use {@link ClipboardManager} or {@link android.text.ClipboardManager} to set the clipboard content. The
 * {@link IntentBuilder} is a helper to create request. See its doc for more details.
 */
public class AmateurClipboardService extends WakeLockService {

    private static final String CLASSNAME = "bratania.android.wls.AmateurClipboardService";

    /**
     * Copies the given clip data to clipboard of the device. For {@link Build.VERSION#SDK_INT API < 11}, {@link
     * android.text.ClipboardManager} is used. Otherwise, {@link ClipboardManager}. You should specify content before
     * {@code start()}.
     */
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

    /**
     * Label for {@link ClipData}. You should specify this extra with content (by {@link #EXTRA_TEXT text} or {@link
     * ClipData clip data} or {@link Uri}). If {@link Build.VERSION#SDK_INT API < 11}, the label is ignored.
     *
     * @see ClipData#newPlainText(CharSequence, CharSequence)
     * @see ClipData#newUri(ContentResolver, CharSequence, Uri)
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";

    /**
     * A {@link CharSequence} as clip data's text.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

    /**
     * @see ClipData#ClipData(ClipDescription, ClipData.Item)
     */
    @Param(dataTypes = ClipData.class, type = Param.Type.INPUT)
    public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";

    /**
     * @see #EXTRA_LABEL
     * @see ClipData#newUri(ContentResolver, CharSequence, Uri)
     */
    @Param(dataTypes = Uri.class, type = Param.Type.INPUT)
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    /**
     * Runs on the UI thread and sets the clipboard from the intent's extras.
     */
    protected class ClipboardSetter implements Runnable {

        private final @NonNull Intent intent;

        public ClipboardSetter(@NonNull Intent intent) {
            this.intent = intent;
        }// ClipboardSetter()

        @Override
        public void run() {
            // From Honeycomb on, the content clipboard is used; before it, the text-only
            // android.text.ClipboardManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // When several contents are set, the order of precedence is clip data, then URI,
                // then text. If none is present, nothing is copied, but the post pending intents
                // are still sent.
                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    cm.setPrimaryClip(intent.<ClipData> getParcelableExtra(EXTRA_CLIP_DATA));
                } else if (intent.hasExtra(EXTRA_URI)) {
                    cm.setPrimaryClip(ClipData.newUri(getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.<Uri> getParcelableExtra(EXTRA_URI)));
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    cm.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT)));
                }
            } else {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The legacy clipboard holds only text, so clip data is ignored and a URI is
                // copied as its string form.
                if (intent.hasExtra(EXTRA_URI)) {
                    cm.setText(intent.getParcelableExtra(EXTRA_URI).toString());
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    cm.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
                }
            }// else

            // Sent after the copy, whichever branch ran.
            sendPostPendingIntents(intent);
        }// run()

    }// ClipboardSetter

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is left to the base service.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            // The clipboard is set on the UI thread through postToUiThread. START_NOT_STICKY is
            // returned so that, if the process is killed, the service is not restarted to redo the
            // copy.
            postToUiThread(new ClipboardSetter(intent));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * This is used to build {@link Intent}s to make copy request. You need to specify content by {@link #setText(CharSequence)
     * text} or {@link #setClipData(ClipData) clip data} or {@link #setUri(Uri) uri}. Except those methods, all other
     * methods have default values, which are inherited from {@link IntentBuilder}, except {@link
     * #setAutoBuildUriForPendingIntent(boolean)} is set to {@code true}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates a new builder for {@link #ACTION_COPY_TO_CLIPBOARD}.
         */
        public IntentBuilder(@NonNull Context context) {
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            // Enabled by default for this builder; the base builder leaves it at its own default.
            setAutoBuildUriForPendingIntent(true);
        }// IntentBuilder()

        /**
         * @see #EXTRA_LABEL
         */
        public @NonNull
        <T extends IntentBuilder> T setLabel(@Nullable CharSequence label) {
            // Each setter removes the extra when given null, so a value set earlier can be
            // cleared.
            if (label != null) {
                getIntent().putExtra(EXTRA_LABEL, label);
            } else {
                getIntent().removeExtra(EXTRA_LABEL);
            }
            return (T) this;
        }// setLabel()

        /**
         * @see #EXTRA_TEXT
         */
        public @NonNull
        <T extends IntentBuilder> T setText(@Nullable CharSequence text) {
            if (text != null) {
                getIntent().putExtra(EXTRA_TEXT, text);
            } else {
                getIntent().removeExtra(EXTRA_TEXT);
            }
            return (T) this;
        }// setText()

        /**
         * @see #EXTRA_CLIP_DATA
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public @NonNull
        <T extends IntentBuilder> T setClipData(@Nullable ClipData clipData) {
            if (clipData != null) {
                getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
            } else {
                getIntent().removeExtra(EXTRA_CLIP_DATA);
            }
            return (T) this;
        }// setClipData()

        /**
         * @see #EXTRA_URI
         */
        public @NonNull
        <T extends IntentBuilder> T setUri(@Nullable Uri uri) {
            if (uri != null) {
                getIntent().putExtra(EXTRA_URI, uri);
            } else {
                getIntent().removeExtra(EXTRA_URI);
            }
            return (T) this;
        }// setUri()

    }// IntentBuilder

}
