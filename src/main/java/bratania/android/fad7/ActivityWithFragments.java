/*
 * Hosts one fragment inside a configurable layout and requests runtime permissions for a handler.
 * Callers put the layout id, the fragment class name and arguments, and a toolbar flag into the
 * intent through IntentBuilder. onCreate reads those extras, along with the theme, styles and
 * title that ActivityBuilder stores, and applies the theme and styles before super.onCreate. It
 * then inflates the layout and adds the fragment only on a fresh start. setPermissionsHandler
 * stores the handler and starts a request under REQUEST_CODE_PERMISSIONS, and
 * onRequestPermissionsResult reports to whichever handler is stored when the result arrives.
 */
package bratania.android.fad7;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import bratania.android.fad7.utils.Themes;
import bratania.android.res.Ru;
import bratania.android.res.intents.ActivityBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * An activity that shows the layout and the fragment its {@link IntentBuilder} names, the
 * fragment in {@code R.id.fad7_f5f48ccd__fragment}, and that asks for the permissions of its
 * {@link PermissionsHandler}.
 */
public class ActivityWithFragments extends AppCompatActivity {

    private static final String CLASSNAME = ActivityWithFragments.class.getName();

    /**
     * Each key is prefixed with the class name, so these extras cannot clash with other keys in
     * the same intent.
     */
    public static final String EXTRA_LAYOUT_ID = CLASSNAME + ".LAYOUT_ID";
    public static final String EXTRA_FRAGMENT_CLASS = CLASSNAME + ".FRAGMENT_CLASS";
    public static final String EXTRA_FRAGMENT_ARGS = CLASSNAME + ".FRAGMENT_ARGS";
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = CLASSNAME + ".USE_TOOLBAR_AS_ACTION_BAR";

    /**
     * Tags requests made by this class; onRequestPermissionsResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x0fad;

    /**
     * Asks for permissions on behalf of an {@link ActivityWithFragments}.
     */
    public interface PermissionsHandler {

        /**
         * Each listed permission is checked, and only the ones not yet granted are requested.
         */
        String[] getPermissions();

        /** Shown before asking, or {@code null}. */
        CharSequence getPermissionsDetailsMessage();

        /** Shown when the user refused, or {@code null}. */
        CharSequence getUserDenialExplainingMessage();

        /**
         * Consulted only after a denial; true makes the activity finish once the denial message is
         * shown.
         */
        boolean shouldFinishWhenRequestingPermissionsNotApproved();

        /**
         * Called directly when nothing is missing, or after a request in which every result came
         * back granted.
         */
        void onPermissionsApproved();
    }

    /**
     * A fragment class with an id of the caller's and its arguments.
     */
    public static class FragmentInfo {

        public final Class<? extends Fragment> fragmentClass;
        public final int id;
        public final Bundle args;

        public FragmentInfo(@NonNull Class<? extends Fragment> fragmentClass, int id, @Nullable Bundle args) {
            this.fragmentClass = fragmentClass;
            this.id = id;
            this.args = args;
        }

        @NonNull
        public Fragment newFragment() throws InstantiationException, IllegalAccessException {
            // Creates the instance by reflection through the public no-argument constructor, so an
            // abstract class or one without such a constructor throws.
            return fragmentClass.newInstance();
        }
    }

    /**
     * Writes the extras that onCreate reads; each setter returns the builder as the caller's type
     * T, so chained calls keep a subclass's own methods.
     */
    public static class IntentBuilder extends ActivityBuilder {

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends ActivityWithFragments> cls) {
            super(context, cls);
        }

        /**
         * Used by assignIntentBuilder to wrap this activity's own intent instead of making a new
         * one.
         */
        IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            super(context, intent);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setLayoutId(int layoutId) {
            getIntent().putExtra(EXTRA_LAYOUT_ID, layoutId);
            // The cast is unchecked: if T is not the builder's real class, the ClassCastException
            // surfaces at the caller's assignment, not here.
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
            // Stores the class name rather than the class, because onCreate creates the fragment
            // by name through Fragment.instantiate; null args reach onCreate as a null bundle.
            getIntent().putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName()).putExtra(EXTRA_FRAGMENT_ARGS, args);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setUseToolbarAsActionBar() {
            // Only true is ever written; an intent without this extra reads as false.
            getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true);
            return (T) this;
        }
    }

    /**
     * Created on first use by assignIntentBuilder and cached, so repeated calls edit the same
     * intent.
     */
    private IntentBuilder mIntentBuilder;
    /**
     * Read by onRequestPermissionsResult; while it is null, permission results are ignored.
     */
    private PermissionsHandler mPermissionsHandler;

    /**
     * Gives the builder over this activity's own intent, so that subclasses can set what
     * {@link #onCreate(Bundle)} shows; call it before {@code super.onCreate()}.
     */
    @NonNull
    protected IntentBuilder assignIntentBuilder() {
        if (mIntentBuilder == null) mIntentBuilder = new IntentBuilder(this, getIntent());
        return mIntentBuilder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The builder's theme, then its styles, apply before any view is made.
        if (intent.hasExtra(ActivityBuilder.EXTRA_THEME))
            setTheme(intent.getIntExtra(ActivityBuilder.EXTRA_THEME, 0));
        // Styles are applied in list order with force set, so a later style overrides attributes
        // set by earlier ones and by the theme.
        List<Integer> styles = intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES);
        if (styles != null)
            for (int style : styles) getTheme().applyStyle(style, true);
        List<Integer> attrStyles = intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_ATTR_STYLES);
        if (attrStyles != null)
            for (int attr : attrStyles) {
                // Each entry is a theme attribute that is resolved to a style resource; a result
                // of 0 means the attribute is unresolved, and that entry is skipped.
                int style = Ru.resolveResourceId(this, attr);
                if (style != 0) getTheme().applyStyle(style, true);
            }

        // Must come after the theme and styles are set, so the views that follow are built with
        // them.
        super.onCreate(savedInstanceState);
        // A custom layout used with a fragment class still needs a view with id
        // fad7_f5f48ccd__fragment, or the fragment transaction fails to find its container.
        setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7_f5f48ccd__activity__with_fragments));

        // The toolbar is optional: it becomes the action bar only if the layout has one and the
        // flag was set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.fad7_f5f48ccd__toolbar);
        if (toolbar != null && intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false))
            setSupportActionBar(Themes.applyActionBarTheme(this, toolbar));

        // The title is a text or a string resource.
        Object title = intent.getExtras() != null ? intent.getExtras().get(ActivityBuilder.EXTRA_TITLE) : null;
        // A title of any other type is ignored, and the default title stays.
        if (title instanceof CharSequence) setTitle((CharSequence) title);
        else if (title instanceof Integer) setTitle((Integer) title);

        String fragmentClass = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would show two copies.
        if (savedInstanceState == null && fragmentClass != null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fad7_f5f48ccd__fragment,
                            Fragment.instantiate(this, fragmentClass, intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)))
                    .commit();
    }

    /**
     * Asks for the handler's permissions that are not granted yet, after showing its details
     * message; calls {@link PermissionsHandler#onPermissionsApproved()} once all are granted.
     */
    public void setPermissionsHandler(@Nullable PermissionsHandler handler) {
        mPermissionsHandler = handler;
        if (handler == null) return;

        final List<String> missing = new ArrayList<>();
        for (String permission : handler.getPermissions())
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        // An empty permission list also lands here, which calls approval at once without showing a
        // dialog or making a request.
        if (missing.isEmpty()) {
            handler.onPermissionsApproved();
            return;
        }

        // Only the missing permissions are requested, so the system does not prompt again for ones
        // already granted.
        final String[] permissions = missing.toArray(new String[0]);
        CharSequence details = handler.getPermissionsDetailsMessage();
        if (details == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
            return;
        }
        // The dialog cannot be cancelled, so the user reaches the request only through OK.
        new AlertDialog.Builder(this)
                .setMessage(details)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityWithFragments.this, permissions, REQUEST_CODE_PERMISSIONS);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calls super first, so fragments still receive their own permission results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS || mPermissionsHandler == null) return;

        // A single denial is enough: with two permissions of which one is refused, the message is
        // shown, the activity may finish, and approval is never reported.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) {
                CharSequence message = mPermissionsHandler.getUserDenialExplainingMessage();
                if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                if (mPermissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved()) finish();
                return;
            }
        // Reached only when no result in the array was a denial.
        mPermissionsHandler.onPermissionsApproved();
    }
}
