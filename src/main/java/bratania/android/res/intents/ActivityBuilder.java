/*
 * Adds activity launching to the generic intent builder, plus extras that a receiving activity can
 * read for a title, a theme and style overlays. Every setter writes straight into the Intent held
 * by the superclass and returns this, cast to whatever builder subtype the caller asks for, so
 * chains keep subclass methods. Style and attribute-style IDs are stored as Integer ArrayList
 * extras; null or empty input removes the extra instead of storing an empty list. The add and
 * insert methods read the stored list, change it and write it back through the matching set
 * method. Launch methods pass build() to a Context, Activity or Fragment, or wrap it in a
 * PendingIntent.
 */
package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.StyleRes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper for {@link Activity}.
 * <p>
 * No task flags are set by default. You can call {@code makeNewTask()} if you want a new task.
 * </p>
 */
public class ActivityBuilder extends IntentBuilder {

    /**
     * Fully qualified class name used as the prefix of each extra key below, which keeps these
     * keys apart from keys that other classes build the same way.
     */
    private static final String CLASSNAME = ActivityBuilder.class.getName();

    /**
     * A user-friendly {@code CharSequence}, which will be shown somewhere in the screen (e.g. Title Bar)
     */
    public static final String EXTRA_TITLE = CLASSNAME + ".TITLE";

    /**
     * {@link android.app.Activity}'s theme ID.
     * <p>
     * <b>Note:</b> See {@link Activity#setTheme(int)} for how this work.
     * </p>
     */
    @Param(dataTypes = int.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_THEME = CLASSNAME + ".THEME";

    /**
     * {@link android.content.res.Resources.Theme}s which will be applied to {@link Activity}.
     * 
     * @see android.content.res.Resources.Theme#applyStyle(int, boolean)
     */
    @Param(dataTypes = java.util.ArrayList.class,
            itemDataTypes = java.lang.Integer.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_STYLES = CLASSNAME + ".STYLES";

    /**
     * Attributes pointing to styles which will be applied to {@link Activity}.
     * 
     * @see android.content.res.Resources.Theme#applyStyle(int, boolean)
     */
    @Param(dataTypes = java.util.ArrayList.class,
            itemDataTypes = java.lang.Integer.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";

    /**
     * Wraps the given Intent itself rather than a copy, so every setter below changes the caller's
     * Intent too.
     */
    public ActivityBuilder(@NonNull Context context, @NonNull Intent intent) {
        super(context, intent);
    }

    /**
     * Creates new {@code ActivityBuilder} with {@link Activity} class.
     */
    public ActivityBuilder(@NonNull Context context, @NonNull Class<? extends Activity> cls) {
        // The Intent names cls as its component, so it resolves to that one activity.
        this(context, new Intent(context, cls));
    }

    /**
     * Delegates to the superclass factory, which drops options below API 16 and first passes the
     * Intent to Intents.buildUri when autoBuildUriForPendingIntent is on.
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags,
            @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false)
            @Nullable Bundle options) {
        return buildActivityPendingIntent(requestCode, flags, options);
    }

    /**
     * Same as the three-argument form with null options.
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        return buildPendingIntent(requestCode, flags, null);
    }

    /**
     * Goes through Context.startActivity; when the context is not an Activity, Android requires
     * FLAG_ACTIVITY_NEW_TASK, which makeNewTask adds.
     */
    public void start() {
        startActivity();
    }

    /**
     * Below API 16 the options bundle is silently dropped and the two-argument Activity call is
     * used instead.
     */
    public void startForResult(@NonNull Activity activity, int requestCode,
            @Api(level = Build.VERSION_CODES.JELLY_BEAN, required = false) @Nullable Bundle options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.startActivityForResult(build(), requestCode, options);
        else
            activity.startActivityForResult(build(), requestCode);
    }// startForResult()

    /**
     * Same as the three-argument form with null options.
     */
    public void startForResult(@NonNull Activity activity, int requestCode) {
        startForResult(activity, requestCode, null);
    }

    /**
     * The result is delivered to the fragment's onActivityResult rather than its host activity's.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startForResult(@NonNull Fragment fragment, int requestCode) {
        fragment.startActivityForResult(build(), requestCode);
    }

    /**
     * Unlike the Activity overload there is no SDK check here, so callers must be on API 16 or
     * higher.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForResult(@NonNull Fragment fragment, int requestCode, @Nullable Bundle options) {
        fragment.startActivityForResult(build(), requestCode, options);
    }

    /**
     * A null title is stored as a null value under the key instead of removing it, unlike the int
     * overload. The cast to T is unchecked, so if T is not a type this builder really is, the
     * caller gets a ClassCastException.
     */
    @SuppressWarnings({
        "unchecked", "hiding"
    })
    @NonNull
    public <T extends ActivityBuilder> T setTitle(@Nullable CharSequence title) {
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    /**
     * Stores the resource ID as an int under the same key the CharSequence overload uses, so a
     * reader of EXTRA_TITLE must accept either type; an ID of 0 removes the extra.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setTitle(@StringRes int title) {
        if (title != 0)
            getIntent().putExtra(EXTRA_TITLE, title);
        else
            getIntent().removeExtra(EXTRA_TITLE);
        return (T) this;
    }

    /**
     * A theme of 0 removes the extra, so a reader that finds no EXTRA_THEME can keep its own
     * theme.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setTheme(@StyleRes int theme) {
        if (theme != 0)
            getIntent().putExtra(EXTRA_THEME, theme);
        else
            getIntent().removeExtra(EXTRA_THEME);
        return (T) this;
    }

    /**
     * A non-empty list is stored as given; null or empty removes the extra, so this setter never
     * leaves an empty list behind.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes ArrayList<Integer> resources) {
        if (resources != null && resources.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_STYLES, resources);
        else
            getIntent().removeExtra(EXTRA_STYLES);
        return (T) this;
    }

    /**
     * Boxes the IDs in argument order, so setStyles(a, b) stores [a, b]; null or no arguments
     * leave list null, which removes the extra.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes int... resources) {
        ArrayList<Integer> list = null;
        if (resources != null && resources.length > 0) {
            list = new ArrayList<Integer>();
            for (int elem : resources)
                list.add(elem);
        }
        return setStyles(list);
    }

    /**
     * Any ArrayList, even an empty one, is passed on as is and the ArrayList overload decides;
     * other non-empty collections are copied in iteration order, and null or empty ones become
     * null.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes Collection<Integer> resources) {
        return setStyles(
                resources instanceof ArrayList ? (ArrayList<Integer>) resources : (resources != null
                        && resources.size() > 0 ? new ArrayList<Integer>(resources) : null));
    }

    /**
     * Appends to the stored list, so stored [s1] plus addStyles(s2, s3) gives [s1, s2, s3]. With
     * nothing stored and no arguments, the empty list makes setStyles remove the extra.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T addStyles(@NonNull @StyleRes int... styles) {
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (list == null)
            list = new ArrayList<Integer>();
        for (int elem : styles)
            list.add(elem);
        return setStyles(list);
    }

    /**
     * index rises after each element so the new IDs keep their argument order: stored [a, b] with
     * insertStyles(1, x, y) puts x at 1 and then y at 2, giving [a, x, y, b]. index must lie
     * between 0 and the current size or ArrayList.add throws IndexOutOfBoundsException; with
     * nothing stored only 0 works.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T insertStyles(int index, @NonNull @StyleRes int... styles) {
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (list == null)
            list = new ArrayList<Integer>();
        for (int elem : styles)
            list.add(index++, elem);
        return setStyles(list);
    }

    /**
     * Same rules as setStyles, applied to EXTRA_ATTR_STYLES: a non-empty list is stored as given,
     * and null or empty removes the extra.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable ArrayList<Integer> attrStyles) {
        if (attrStyles != null && attrStyles.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_ATTR_STYLES, attrStyles);
        else
            getIntent().removeExtra(EXTRA_ATTR_STYLES);
        return (T) this;
    }

    /**
     * Boxes the attribute IDs in argument order; null or no arguments lead to removal.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable int... attrStyles) {
        ArrayList<Integer> list = null;
        if (attrStyles != null && attrStyles.length > 0) {
            list = new ArrayList<Integer>();
            for (int elem : attrStyles)
                list.add(elem);
        }
        return setAttrStyles(list);
    }

    /**
     * ArrayList inputs pass through unchanged; other non-empty collections are copied, and null or
     * empty ones become null.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable Collection<Integer> attrStyles) {
        return setAttrStyles(
                attrStyles instanceof ArrayList ? (ArrayList<Integer>) attrStyles : (attrStyles != null
                        && attrStyles.size() > 0 ? new ArrayList<Integer>(attrStyles) : null));
    }

    /**
     * Appends to the stored attribute-style list in argument order, as addStyles does for
     * EXTRA_STYLES.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T addAttrStyles(@NonNull @StyleRes int... styles) {
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (list == null)
            list = new ArrayList<Integer>();
        for (int elem : styles)
            list.add(elem);
        return setAttrStyles(list);
    }

    /**
     * Inserts at index in argument order, as insertStyles does, with the same bounds on index.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T insertAttrStyles(int index, @NonNull @StyleRes int... attrStyles) {
        ArrayList<Integer> list = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (list == null)
            list = new ArrayList<Integer>();
        for (int elem : attrStyles)
            list.add(index++, elem);
        return setAttrStyles(list);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the flags already set, because addFlags ORs flags in rather
     * than replacing them.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T makeNewTask() {
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so both are
     * added along with FLAG_ACTIVITY_CLEAR_TOP; any flags already set are kept.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T makeRestartTask() {
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Short-cut for setting the {@link android.content.Intent#ACTION_MAIN} action and
     * {@link android.content.Intent#CATEGORY_LAUNCHER} category.
     */
    @SuppressWarnings({
        "unchecked"
    })
    @NonNull
    public <T extends ActivityBuilder> T makeLauncher() {
        // Replaces any action already set, but adds the launcher category to the existing
        // categories instead of replacing them.
        return (T) setAction(Intent.ACTION_MAIN).addCategories(Intent.CATEGORY_LAUNCHER);
    }
}
