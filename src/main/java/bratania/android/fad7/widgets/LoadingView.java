package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * This view includes a {@link ProgressBar} and a {@link TextView}. You can choose one to use by calling one of methods
 * listed below:
 * <ul>
 * <li>{@link #showProgressBar()}: shows {@link #progressBar} only.</li>
 * <li>{@link #showProgressBar(boolean)}: shows {@link #progressBar} only.</li>
 * <li>{@link #showProgressBar(int, int)}: shows {@link #progressBar} only.</li>
 * <li>{@link #showTextView(int)}: shows {@link #textInfo} only.</li>
 * <li>{@link #showTextView(CharSequence)}: shows {@link #textInfo} only.</li>
 * <li>{@link #showProgressBarAndTextView(int)}: shows both.</li>
 * <li>{@link #showProgressBarAndTextView(boolean, CharSequence)}: shows both.</li>
 * <li>{@link #showProgressBarAndTextView(int, int, CharSequence)}: shows both.</li>
 * </ul>
 * Those methods will make current view <strong>visible</strong>, which means you don't need to call {@link
 * #setVisibility(int)}.
 */
public class LoadingView extends LinearLayout
{
    /**
     * Both children come from the inflated layout in init and are assumed present by every show
     * method.
     */
    private ProgressBar progressBar;
    private TextView    textInfo;
    /**
     * As the {@code partnerView} XML attribute can only store ID, so we need to find the actual partner view.
     */
    private View partnerView;
    /**
     * -1 means no partner; it is the default used when the XML attribute is absent and when a null
     * view is set.
     */
    private int  partnerViewId = -1;

    public LoadingView(Context context)
    {
        super(context);
        init(null);
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private final void init(@Nullable AttributeSet attrs)
    {
        /* First, get data from XML attributes. */
        if (attrs != null)
        {
            // Only the partner ID can be read here; the partner view itself is looked up lazily
            // because siblings may not exist yet during inflation.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try
            {
                partnerViewId = ta.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView, -1);
            }
            finally
            {
                ta.recycle();
            }
        }

        /* Then, init view. */
        if (getId() == View.NO_ID) setId(R.id.fad7_f5f48ccd__widget__loading_view);
        setOrientation(VERTICAL);

        final int padding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        setPadding(padding, padding, padding, padding);

        // Attaching to this view means the layout's root merges into this LinearLayout, and must
        // come before the findViewById calls below.
        LayoutInflater.from(getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);

        progressBar = ((ProgressBar) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__progress_bar));
        textInfo = ((TextView) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__text__info));
    }

    @NonNull
    public ProgressBar getProgressBar()
    {
        return progressBar;
    }

    @NonNull
    public TextView getTextView()
    {
        return textInfo;
    }

    @Nullable
    public View getPartnerView()
    {
        // The lookup is cached after the first success; a failed lookup leaves the field null and
        // is retried on the next call.
        if (partnerView == null && partnerViewId != -1)
        {
            /* The partner view must be in the same parent. */
            ViewParent parentView = getParent();
            // A parent that is not a View, or no parent yet, leaves the partner unresolved.
            if (parentView instanceof View)
                partnerView = ((View) parentView).findViewById(partnerViewId);
        }

        return partnerView;
    }

    protected void setPartnerViewVisibility(int visibility)
    {
        // A missing partner is silently skipped so show and hide work with or without one.
        View partnerView = getPartnerView();
        if (partnerView != null) partnerView.setVisibility(visibility);
    }

    public void setPartnerView(@IdRes int partnerViewId)
    {
        this.partnerViewId = partnerViewId;
        // Clearing the cached view forces getPartnerView to look up the new ID.
        this.partnerView = null;
    }

    public void setPartnerView(@Nullable View partnerView)
    {
        this.partnerView = partnerView;
        // A partner without an ID gets View.NO_ID, which is also -1, so it is kept only through
        // the cached reference.
        this.partnerViewId = partnerView != null ? partnerView.getId() : -1;
    }

    /////////////////////////////////////////////////////
    //                                                 //
    // P R O G R E S S   B A R                         //
    //                                                 //
    // S H O W   U P   M E T H O D S                   //
    //                                                 //
    /////////////////////////////////////////////////////

    /**
     * Shows only {@link #progressBar} with indeterminate state.
     */
    public void showProgressBar()
    {
        showProgressBar(true);
    }

    /**
     * Shows only {@link #progressBar}.
     *
     * @param indeterminate if {@code true}, the progress bar in indeterminate mode.
     */
    public void showProgressBar(boolean indeterminate)
    {
        textInfo.setVisibility(View.GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);

        /* We don't need partner view anymore */
        setPartnerViewVisibility(View.GONE);

        // Each show method hides the partner and makes this view visible itself, so callers need
        // not set visibility.
        setVisibility(VISIBLE);
    }

    public void showProgressBar(int max, int progress)
    {
        textInfo.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(View.GONE);

        setVisibility(VISIBLE);
    }

    /////////////////////////////////////////////////////
    //                                                 //
    // T E X T   V I E W                               //
    //                                                 //
    // S H O W   U P   M E T H O D S                   //
    //                                                 //
    /////////////////////////////////////////////////////

    /**
     * Shows only {@link #textInfo} with the given resource string.
     *
     * @param textId resource string ID.
     */
    public void showTextView(@StringRes int textId)
    {
        // getText keeps styled spans from the resource, unlike getString.
        showTextView(getResources().getText(textId));
    }

    /**
     * Shows only {@link #textInfo} with the given string.
     *
     * @param text the string.
     */
    public void showTextView(@Nullable CharSequence text)
    {
        textInfo.setText(text);
        showTextView();
    }

    /**
     * Shows only {@link #textInfo}.
     */
    public void showTextView()
    {
        progressBar.setVisibility(View.GONE);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(View.GONE);

        setVisibility(VISIBLE);
    }

    /////////////////////////////////////////////////////
    //                                                 //
    // P R O G R E S S   B A R   +   T E X T   V I E W //
    //                                                 //
    // S H O W   U P   M E T H O D S                   //
    //                                                 //
    /////////////////////////////////////////////////////

    /**
     * Shows both {@link #progressBar} with indeterminate state, and {@link #textInfo} with the given resource string.
     *
     * @param textId resource string ID.
     */
    public void showProgressBarAndTextView(@StringRes int textId)
    {
        showProgressBarAndTextView(getResources().getText(textId));
    }

    /**
     * Shows both {@link #progressBar} with indeterminate state, and {@link #textInfo}.
     *
     * @param text the string.
     */
    public void showProgressBarAndTextView(@Nullable CharSequence text)
    {
        showProgressBarAndTextView(true, text);
    }

    /**
     * Shows both {@link #progressBar} and {@link #textInfo}.
     *
     * @param indeterminate true for indeterminate progress bar.
     * @param text          the string.
     */
    public void showProgressBarAndTextView(boolean indeterminate, @Nullable CharSequence text)
    {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);

        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows both {@link #progressBar}, and {@link #textInfo} with the given resource string.
     *
     * @param max      max progress.
     * @param progress current progress.
     * @param textId   resource string ID.
     */
    public void showProgressBarAndTextView(int max, int progress, @StringRes int textId)
    {
        showProgressBarAndTextView(max, progress, getResources().getText(textId));
    }

    /**
     * Shows both {@link #progressBar}, and {@link #textInfo}.
     *
     * @param max      max progress.
     * @param progress current progress.
     * @param text     the string.
     */
    public void showProgressBarAndTextView(int max, int progress, @Nullable CharSequence text)
    {
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);

        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(VISIBLE);
    }

    /////////////////////////////////////////////////////
    //                                                 //
    // O T H E R S                                     //
    //                                                 //
    /////////////////////////////////////////////////////

    /**
     * Just hide this {@link LoadingView}.
     */
    public void hide()
    {
        // The partner is shown again here, reversing what every show method did.
        setVisibility(GONE);
        setPartnerViewVisibility(View.VISIBLE);
    }
}
