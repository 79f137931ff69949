package bratania.android.fad7.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.res.Ru;
import bratania.android.res.intents.EmailBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fragment with a {@link WebView} in it.
 * <p>
 * Extras:
 * <ul>
 * <li>&quot;{@link #EXTRA_TARGET}&quot;</li>
 * <li>&quot;{@link #EXTRA_COMMAND_URI}&quot;</li>
 * <li>&quot;{@link #EXTRA_COMMAND_URIS}&quot;</li>
 * </ul>
 * </p>
 * <p>
 * If the extra &quot;{@link #EXTRA_TARGET}&quot; has a content which is a {@link Uri} or an
 * {@link CharSequence}, then it will be used as content for {@link WebView}. In case it is a
 * {@link CharSequence}, if this content starts with &quot;http&quot; or &quot;https&quot; then it
 * will use {@link WebView#loadUrl(String)}.
 * </p>
 * <p>
 * How do I know when a command URI is clicked? This extra &quot;{@link #EXTRA_COMMAND_URI}&quot;
 * will have the content.
 * </p>
 * 
 *
 */
public class WebViewFragment extends Fad7 {

    private static final String CLASSNAME = WebViewFragment.class.getName();

    /** When a command URI is clicked, this fragment sends this code to messengers. */
    public static final int MSG_COMMAND_URI_CLICKED = 99;

    /** The first code available for user-defined messages. */
    public static final int MSG_FIRST_USER = 100;

    /** The scheme for email URIs. */
    public static final String SCHEME_MAILTO = "mailto";
    /** The scheme for phone call URIs. */
    public static final String SCHEME_TEL = "tel";

    /**
     * This will show a page in the web view. Possible values:
     * <ul>
     * <li>Target URL.</li>
     * <li>HTML content.</li>
     * </ul>
     */
    @Param(type = Param.Type.INPUT, dataTypes = {
            Uri.class, CharSequence.class
    }, required = true)
    public static final String EXTRA_TARGET = CLASSNAME + ".TARGET";

    /**
     * When a URL loading is overrided, if it belongs to the extra of this key, then the fragment's
     * messengers will receive a message that has {@link #MSG_COMMAND_URI_CLICKED} as
     * <code>what</code>.
     */
    @Param(type = Param.Type.INPUT, dataTypes = ArrayList.class, itemDataTypes = Uri.class)
    public static final String EXTRA_COMMAND_URIS = CLASSNAME + ".COMMAND_URIS";

    /**
     * In case the user triggers a command URI, this fragment sends {@link #MSG_COMMAND_URI_CLICKED}
     * back to the messengers.<br>
     * The message that has this <code>what</code> also has this extra in its data.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = Uri.class)
    public static final String EXTRA_COMMAND_URI = CLASSNAME + ".COMMAND_URI";

    private static final String METHOD_ON_PAUSE = "onPause";
    private static final String METHOD_ON_RESUME = "onResume";

    /** See {@link #getWebView()}. */
    private WebView webView;
    /** See {@link #getProgressBar()}. */
    private ProgressBar progressBar;

    /**
     * Cached reflective lookups of WebView.onPause and onResume, used on versions before
     * Honeycomb.
     */
    private Method onPauseMethod;
    private Method onResumeMethod;

    /**
     * Sets content or target URL for {@link WebView}.
     * 
     * @param target
     *            the target.
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T setTarget(@NonNull Uri target) {
        getArguments().putParcelable(EXTRA_TARGET, target);
        return (T) this;
    }

    /**
     * Sets target URL for {@link WebView}.
     * 
     * @param target
     *            the target URL.
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T setTarget(@NonNull CharSequence target) {
        getArguments().putCharSequence(EXTRA_TARGET, target);
        return (T) this;
    }

    /**
     * Sets command URIs, which if the {@link WebView} should override a URL and it belongs to this
     * collection, we send a message back to messengers.
     * 
     * @param commandUris
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T setCommandUris(@Nullable Collection<Uri> commandUris) {
        // An ArrayList argument is stored as given, not copied, so later changes the caller makes
        // to it show in the arguments. A null argument stores null, which clears the URIs.
        ArrayList<Uri> a = null;
        if (commandUris == null) {//-- Just do nothing.
        } else if (commandUris instanceof ArrayList<?>) {
            a = (ArrayList<Uri>) commandUris;
        } else {
            a = new ArrayList<>();
            a.addAll(commandUris);
        }

        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS, a);

        return (T) this;
    }

    /**
     * Sets command URIs, which if the {@link WebView} should override a URL and it belongs to this
     * collection, we send a message back to messengers.
     * 
     * @param commandUris
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T setCommandUris(@Nullable Uri... commandUris) {
        // A null array clears the command URIs; an empty array stores an empty list.
        ArrayList<Uri> a = null;
        if (commandUris == null) {//-- Just do nothing.
        } else {
            a = new ArrayList<>();
        }
        if (commandUris != null) {
            Collections.addAll(a, commandUris);
        }

        return setCommandUris(a);
    }

    /**
     * Adds a collection of command URIs.
     * 
     * @param commandUris
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T addCommandUris(@Nullable Collection<Uri> commandUris) {
        if (commandUris == null) {//-- Just do nothing.
            return (T) this;
        }

        // Appends to the stored list in place; duplicates are kept. getArguments must be non-null,
        // as it must for every setter here.
        ArrayList<Uri> a = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
        if (a == null) {
            a = new ArrayList<>();
        }

        a.addAll(commandUris);

        return setCommandUris(a);
    }

    /**
     * Adds a collection of command URIs.
     * 
     * @param commandUris
     * @return this fragment.
     */
    @NonNull
    public <T extends WebViewFragment> T addCommandUris(@Nullable Uri... commandUris) {
        if (commandUris == null) {//-- Just do nothing.
            return (T) this;
        }

        ArrayList<Uri> a = new ArrayList<>();
        Collections.addAll(a, commandUris);

        return addCommandUris(a);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__web_view, container, false);

        webView = (WebView) root.findViewById(R.id.fad7_f5f48ccd__web);
        progressBar = (ProgressBar) root.findViewById(R.id.fad7_f5f48ccd__progress_bar);

        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new WebViewClientEx());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Layers are the background, then the secondary progress, then the progress. Both lower
        // layers are fully transparent, so only the progress fill is seen. The ClipDrawable level
        // clips the fill from the start edge.
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] {
                new ColorDrawable(0x00000000), new ClipDrawable(new ColorDrawable(0x00000000),
                        Gravity.START, ClipDrawable.HORIZONTAL), new ClipDrawable(new ColorDrawable(
                        getProgressBarProgressColor()), Gravity.START, ClipDrawable.HORIZONTAL),
        });
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);

        progressBar.setProgressDrawable(progressDrawable);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments must hold a target before the activity is created. Any other type, or a
        // missing target, throws.
        Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri) {
            webView.loadUrl(target.toString());

        } else if (target instanceof CharSequence) {
            String content = target.toString();
            if (content.matches("^https?://.+$")) {
                webView.loadUrl(content);
            } else {
                webView.loadData(content, "text/html", Charset.defaultCharset().toString());
            }

        } else {
            throw new IllegalArgumentException("Unknown target type: "
                    + (target != null ? target.getClass() : null));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before Honeycomb, onPause is not public API, so it is looked up by reflection. A failed
        // lookup leaves the field null, so it is tried again on each pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                if (onPauseMethod == null) {
                    onPauseMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class,
                            METHOD_ON_PAUSE);
                }
                if (onPauseMethod != null) {
                    onPauseMethod.invoke(webView);
                }
            } catch (Throwable t) {
                Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            try {
                if (onResumeMethod == null) {
                    onResumeMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class,
                            METHOD_ON_RESUME);
                }
                if (onResumeMethod != null) {
                    onResumeMethod.invoke(webView);
                }
            } catch (Throwable t) {
                Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
            }
        }
    }

    /**
     * Returns the public no-argument method with this name, or null on any failure.
     */
    @Nullable
    private static Method findEmptyArgumentsMethodAndMakeItAccessible(@NonNull Class<?> clazz,
            @NonNull String name) {
        try {
            Method m = null;
            // Before Gingerbread the public methods are scanned by hand for a match with zero
            // parameters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                for (Method method : clazz.getMethods()) {
                    if (name.equals(method.getName())) {
                        if (method.getParameterTypes().length == 0) {
                            m = method;
                            break;
                        }
                    }
                }
            } else {
                m = clazz.getMethod(name);
            }
            if (m != null) {
                m.setAccessible(true);
            }
            return m;
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
            return null;
        }
    }

    /**
     * @return the {@link WebView} in this fragment.
     */
    @Nullable
    public WebView getWebView() {
        return webView;
    }

    /**
     * @return the progress bar in this fragment.
     */
    @Nullable
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Gets an alternate color that will apply for the progress bar.
     * <p>
     * <b>How would you change?</b>
     * </p>
     * <p>
     * Just override this method and return one that you want. It applies only when the progress is
     * visible (background is transparent).
     * </p>
     * 
     * @return an alternate color.
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    protected int getProgressBarProgressColor() {
        return Ru.getAttrColor(getContext(), R.attr.colorAccent, 0);
    }

    /**
     * Chrome client for {@link WebView}.
     * 
     *
     */
    public class WebChromeClientEx extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The progress runs from 0 to 100, so it is passed to the bar directly.
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Web client for {@link WebView}.
     * 
     * 
     *
     */
    public class WebViewClientEx extends WebViewClient {

        final String CLASSNAME = WebViewClientEx.class.getName();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Command URIs are checked first, so a URL listed as a command never reaches the
            // mailto, tel or browser handlers. The match uses Uri equality, so the strings must
            // agree exactly.
            if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                ArrayList<Uri> commandUris = getArguments().getParcelableArrayList(
                        EXTRA_COMMAND_URIS);
                Uri uri = Uri.parse(url);
                if (commandUris != null && commandUris.contains(uri)) {
                    // The message has a null target. It is handed to the messenger providers, and
                    // the URI goes in its data bundle.
                    Message msg = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                    msg.getData().putParcelable(EXTRA_COMMAND_URI, uri);
                    sendMessageToMessengerProviders(msg);
                    return true;
                }
            }

            if (handleEmailUris(url))
                return true;

            if (handlePhoneNumberUris(url))
                return true;

            // Returning false lets the WebView load any URL not handled above by itself.
            return handleNormalUrls(url);
        }

        /**
         * Handle an email URI (mailto:).
         * 
         * @param url
         *            the URI.
         * @return <code>true</code> if the {@code url} is an email URI and is handled; or return
         *         <code>false</code> otherwise.
         */
        protected boolean handleEmailUris(@Nullable String url) {
            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(SCHEME_MAILTO + ":")) {
                Uri uri = Uri.parse(url);
                if (uri.isOpaque()) {
                    if (url.length() > SCHEME_MAILTO.length() + 1) {
                        new EmailBuilder(getContext())
                                .addRecipients(
                                        url.substring(SCHEME_MAILTO.length() + 1, url.length()))
                                .start();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Handle normal URIs.<br>
         * <br>
         * Currently we handle these kind of URIs:
         * <ul>
         * <li>http:// and https://</li>
         * <li>ftp://</li>
         * <li>smb://</li>
         * </ul>
         * 
         * @param url
         *            the URI.
         * @return <code>true</code> if the {@code url} is a normal URI and is handled; or return
         *         <code>false</code> otherwise.
         */
        protected boolean handleNormalUrls(@Nullable String url) {
            // The match ignores case. Every matching URL is reported as handled, even when no
            // activity opens it, so the WebView never loads it.
            if (!TextUtils.isEmpty(url) && url.matches("(?si)^(https?|ftp|smb)://.+$")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e("FAD7_F5F48CCD_24.1.0", e.getMessage(), e);
                }
                return true;
            }
            return false;
        }

        /**
         * Handles the "tel:" URI.
         * 
         * @param url
         *            the phone number URI.
         * @return <code>true</code> if the {@code url} is valid; or return <code>false</code>
         *         otherwise.
         */
        protected boolean handlePhoneNumberUris(@Nullable String url) {
            // The check is case-sensitive, unlike the mailto one. ACTION_DIAL opens the dialer
            // with the number, so the user confirms the call.
            if (!TextUtils.isEmpty(url) && url.startsWith(SCHEME_TEL + ":")) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e("FAD7_F5F48CCD_24.1.0", e.getMessage(), e);
                }
                return true;
            }
            return false;
        }
    }
}
