/*
 * Exercises the fad7 library inside activities that Robolectric builds. A dialog reports button
 * clicks through a Messenger that a provider supplies. Fragments with the same settings id share
 * one settings bundle within an activity. ActivityWithFragments builds its fragment, theme, title
 * and toolbar from its intent. WebViewFragment loads a URL or markup and hands mailto and tel
 * links to other apps, and LoadingView switches its progress bar between states. Tests idle the
 * main looper after actions that post work.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.pririrex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import bratania.android.fad7.fragments.WebViewFragment;
import bratania.android.fad7.widgets.LoadingView;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    /**
     * Its settings id ties every instance in one activity to a single shared bundle. It is a
     * public static class so the activity in the intent test can create it from its class.
     */
    public static class StagedFragment extends Fad7 {
        @Override
        protected Object getSettingsId() {
            return "staged";
        }
    }

    /**
     * setup() drives the activity through create, start and resume, so fragments can be shown or
     * committed at once.
     */
    private static AppCompatActivity newActivity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void dialogOkSendsMinusThreeWithItselfAndCancelSendsNeitherResult() {
        AppCompatActivity activity = newActivity();
        final List<Message> received = new ArrayList<>();
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the handler's message is recycled once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        // Every dialog in the loop reports to this one messenger, so received collects results in
        // click order.
        MessengerProvider<Fad7> provider = fad7 -> messenger;
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // The task id 7 is read back from the message's object, which shows that the dialog
            // sent itself.
            Fad7 dialog = new Fad7().setTaskId(7).addMessengerProviders(provider)
                    .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                    .show(activity.getSupportFragmentManager());
            // Lets the show transaction run, so the dialog and its buttons exist before the click.
            ShadowLooper.idleMainLooper();
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertSame(dialog, received.get(received.size() - 1).obj);
            assertEquals(7, ((Fad7) received.get(received.size() - 1).obj).getTaskId());
        }
        // The OK click, made first, arrives with what -3; the cancel click's code is neither -3
        // nor 0.
        assertEquals(-3, received.get(0).what);
        assertTrue(received.get(1).what != -3 && received.get(1).what != 0);
    }

    @Test
    public void stagedSettingsAreSharedByTheFragmentsOfOneActivity() {
        AppCompatActivity activity = newActivity();
        StagedFragment first = new StagedFragment();
        StagedFragment second = new StagedFragment();
        activity.getSupportFragmentManager().beginTransaction().add(first, "1").add(second, "2").commitNow();
        // No fragment has asked for the settings yet, so the static lookup finds none.
        assertNull(Fad7.getSettings(activity, "staged"));

        // Both fragments share one bundle, so a value written through one is read through the
        // other and through the activity lookup.
        first.getSettings().putInt("key", 5);
        assertEquals(5, second.getSettings().getInt("key"));
        assertEquals(5, Fad7.getSettings(activity, "staged").getInt("key"));
        // A fresh activity has its own settings, still absent.
        assertNull(Fad7.getSettings(newActivity(), "staged"));
    }

    @Test
    public void activityShowsTheFragmentThemeAndTitleOfItsIntentWithTheToolbarAsActionBar() {
        Bundle args = new Bundle();
        args.putString("arg", "value");
        // The builder stores the fragment class with its arguments, the toolbar flag, the theme
        // and the title in the intent; the activity reads them back during setup.
        Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
                .setFragment(StagedFragment.class, args).setUseToolbarAsActionBar()
                .setTheme(R.style.AppTheme_NoActionBar).setTitle("Icon help").build();
        ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();

        // The activity places the fragment in the library's container id, with the arguments given
        // in the intent.
        StagedFragment fragment = (StagedFragment) activity.getSupportFragmentManager()
                .findFragmentById(bratania.android.fad7.R.id.fad7_f5f48ccd__fragment);
        assertEquals("value", fragment.getArguments().getString("arg"));
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Icon help", ((Toolbar) activity.findViewById(bratania.android.fad7.R.id.fad7_f5f48ccd__toolbar)).getTitle());
    }

    @Test
    public void webViewLoadsUrlsAndHtmlAndHandsMailtoAndPhoneLinksToTheirApps() {
        AppCompatActivity activity = newActivity();
        // setTarget takes either a URL or markup; the assertions below show the URL goes to
        // loadUrl and the markup to loadData.
        WebViewFragment page = new WebViewFragment().setTarget("https://example.org/");
        WebViewFragment html = new WebViewFragment().setTarget("<b>text</b>");
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).add(android.R.id.content, html).commitNow();

        WebView pageView = (WebView) page.getView().findViewById(bratania.android.fad7.R.id.fad7_f5f48ccd__web);
        assertEquals("https://example.org/", shadowOf(pageView).getLastLoadedUrl());
        WebView htmlView = (WebView) html.getView().findViewById(bratania.android.fad7.R.id.fad7_f5f48ccd__web);
        assertEquals("<b>text</b>", shadowOf(htmlView).getLastLoadData().data);

        // Returning true means the web view does not load the link itself; instead an activity is
        // started.
        assertTrue(shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, "mailto:someone@example.org"));
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The address arrives as the first entry of the EXTRA_EMAIL array, without its mailto:
        // scheme.
        assertEquals("someone@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A phone link opens the dialer with the number, which places no call by itself.
        assertTrue(shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, "tel:123"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent keeps the whole tel: URI as its data.
        assertEquals("tel:123", dial.getDataString());
    }

    @Test
    public void loadingViewShowsAndHides() {
        LoadingView view = new LoadingView(newActivity());
        // Hiding takes the whole view out of layout, not just its progress bar.
        view.hide();
        assertEquals(View.GONE, view.getVisibility());
        view.showProgressBar();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, view.getProgressBar().getVisibility());
        // The two-argument form takes a maximum, then the current progress (120 and 45 here), and
        // makes the bar determinate.
        view.showProgressBar(120, 45);
        assertFalse(view.getProgressBar().isIndeterminate());
        assertEquals(45, view.getProgressBar().getProgress());
        assertEquals(120, view.getProgressBar().getMax());
    }
}
