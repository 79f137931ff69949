package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;

/**
 * Theming utilities.
 */
public final class Themes
{
    private Themes()
    {}

    /**
     * Inflates a {@link Toolbar} with the specified style.
     *
     * @param context   the context.
     * @param layoutId  the inflated {@link View} <em>must contain</em> a {@link Toolbar} whose ID is {@code
     *                  toolbarId} parameter.
     * @param toolbarId {@link Toolbar} ID in the {@code layoutId} parameter.
     * @param forTheme  true to inflate with {@code actionBarTheme} attribute.
     * @return the inflated {@link View} itself, and the inflated {@link Toolbar}
     * @throws IllegalArgumentException if cannot find the {@link Toolbar} with ID {@code toolbarId} in the {@code
     *                                  layoutId} parameter.
     * @see R.styleable#AppCompatTheme
     * @see R.styleable#ActionBar
     */
    @NonNull
    public static View[] inflateToolbar(@NonNull Context context, @LayoutRes int layoutId, @IdRes int toolbarId, boolean
            forTheme)
    {
        // Index 0 holds the inflated root and index 1 the toolbar found inside it, so callers must
        // keep this order when reading the result.
        View[] result = new View[2];

        if (forTheme) /* Get action bar theme. */
        {
            // Reads from the context's own theme with no attribute set; a theme that does not
            // define actionBarTheme yields 0 below, and the original context is kept.
            TypedArray a = context.obtainStyledAttributes(null, R.styleable.AppCompatTheme, R.attr.theme,
                                                          0);
            try
            {
                int actionBarThemeId =
                        a.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                // Wrapping the context before inflating makes the toolbar and its children pick up
                // the action bar theme, and the same wrapped context is then used to style it.
                if (actionBarThemeId != 0) context = new ContextThemeWrapper(context, actionBarThemeId);
            }
            finally
            {
                // The typed array must be recycled even if a lookup throws, since it is a shared
                // resource.
                a.recycle();
            }
        }

        // A null root means the layout's own root layout params are not resolved against any
        // parent.
        result[0] = LayoutInflater.from(context).inflate(layoutId, null);
        result[1] = ((Toolbar) result[0].findViewById(toolbarId));
        // The toolbar ID is resolved to its resource name only for the message; an ID that is not
        // a resource would make getResourceName throw instead.
        if (result[1] == null)
            throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout",
                                                             context.getResources().getResourceName(toolbarId)));

        if (forTheme) applyActionBarTheme(context, (Toolbar) result[1]);

        return result;
    }

    /**
     * Applies {@link R.styleable#ActionBar} style to a {@link Toolbar}.
     *
     * @param context the context.
     * @param toolbar the target.
     * @return the same {@code toolbar}.
     * @see R.styleable#ActionBar
     */
    @NonNull
    public static Toolbar applyActionBarTheme(@NonNull Context context, @NonNull Toolbar toolbar)
    {
        // Each ActionBar attribute is applied only when the theme sets it (non-zero), so unset
        // attributes leave the toolbar's current values alone.
        TypedArray ta = context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        try
        {
            final int background_id = ta.getResourceId(R.styleable.ActionBar_background, 0);
            if (background_id != 0) /* Apply background. */ toolbar.setBackgroundResource(background_id);

            final int title_style_id = ta.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (title_style_id != 0) /* Apply title text style. */ toolbar.setTitleTextAppearance(context,
                                                                                                  title_style_id);

            final int subtitle_style_id = ta.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (subtitle_style_id != 0) /* Apply subtitle text style. */
                toolbar.setSubtitleTextAppearance(context, subtitle_style_id);

            final int popup_theme_id = ta.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (popup_theme_id != 0) /* Apply popup theme. */ toolbar.setPopupTheme(popup_theme_id);
        }
        finally
        {
            ta.recycle();
        }

        return toolbar;
    }
}
