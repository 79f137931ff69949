package bratania.android.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A fragment, or a dialog when shown with {@link #show(FragmentManager)}, that sends its results
 * as messages to its {@link MessengerProvider}s ({@code msg.obj} is the Fad7), and that stages
 * settings at the scope of its activity.
 */
public class Fad7 extends DialogFragment {

    private static final String CLASSNAME = Fad7.class.getName();

    public static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";
    public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";
    public static final String EXTRA_TITLE = CLASSNAME + ".TITLE";
    public static final String EXTRA_POSITIVE_BUTTON = CLASSNAME + ".POSITIVE_BUTTON";
    public static final String EXTRA_NEGATIVE_BUTTON = CLASSNAME + ".NEGATIVE_BUTTON";
    private static final String EXTRA_SETTINGS_PREFIX = CLASSNAME + ".SETTINGS.";

    /** Message sent when the positive button is clicked. */
    public static final int MSG_OK = -3;
    /** Message sent when the negative button is clicked. */
    public static final int MSG_CANCEL = -4;

    /** The smallest screen width, in dp, from which an activity window is sized as a dialog. */
    private static final int LARGE_SCREEN_WIDTH_DP = 600;

    /**
     * Arguments exist from construction, so every setter and getter can use getArguments() without
     * a null check. They must be set before the fragment is added.
     */
    public Fad7() {
        setArguments(new Bundle());
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Fad7> T setTaskId(int taskId) {
        getArguments().putInt(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    /**
     * 0 when no task id was set.
     */
    public int getTaskId() {
        return getArguments().getInt(EXTRA_TASK_ID);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    public <T extends Fad7> T addMessengerProviders(@NonNull MessengerProvider<? extends Fad7>... providers) {
        // Appends to the providers added before. The list lives in the arguments, so the
        // messengers survive recreation.
        ArrayList<Messenger> messengers = getArguments().getParcelableArrayList(EXTRA_MESSENGERS);
        if (messengers == null) messengers = new ArrayList<>();
        // Each provider is asked once, now, for its Messenger.
        for (MessengerProvider provider : providers) messengers.add(provider.getMessenger(this));
        getArguments().putParcelableArrayList(EXTRA_MESSENGERS, messengers);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Fad7> T setTitle(int titleId) {
        getArguments().putInt(EXTRA_TITLE, titleId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Fad7> T setPositiveButton(int textId) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON, textId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Fad7> T setNegativeButton(int textId) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON, textId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Fad7> T show(@NonNull FragmentManager manager) {
        // Tagged with the class name, so two Fad7s of the same class share a tag.
        show(manager, getClass().getName());
        return (T) this;
    }

    protected void sendMessageToMessengerProviders(int what) {
        Message message = Message.obtain();
        message.what = what;
        sendMessageToMessengerProviders(message);
    }

    /**
     * Sends a copy of the message, whose {@code obj} is this Fad7, to each messenger provider.
     */
    protected void sendMessageToMessengerProviders(@NonNull Message message) {
        ArrayList<Messenger> messengers = getArguments().getParcelableArrayList(EXTRA_MESSENGERS);
        if (messengers == null) return;
        for (Messenger messenger : messengers) {
            // Each messenger gets a fresh copy, because a sent Message belongs to the receiving
            // queue.
            Message copy = Message.obtain(message);
            copy.obj = this;
            try {
                messenger.send(copy);
            } catch (RemoteException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
            }
        }
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only these two buttons are set, so any other button counts as cancel.
                sendMessageToMessengerProviders(which == DialogInterface.BUTTON_POSITIVE ? MSG_OK : MSG_CANCEL);
            }
        };
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A resource id of 0 means unset. There is then no title, and a button without a text id
        // is not shown.
        if (args.getInt(EXTRA_TITLE) != 0) builder.setTitle(args.getInt(EXTRA_TITLE));
        if (args.getInt(EXTRA_POSITIVE_BUTTON) != 0)
            builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON), onClickListener);
        if (args.getInt(EXTRA_NEGATIVE_BUTTON) != 0)
            builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON), onClickListener);
        return builder.create();
    }

    /**
     * @return the button of the shown dialog, or {@code null}
     */
    @Nullable
    public Button getButton(int which) {
        // null before the dialog exists, or when this is shown as a plain fragment.
        return getDialog() instanceof AlertDialog ? ((AlertDialog) getDialog()).getButton(which) : null;
    }

    /** Gives one of this Fad7's int values; subclasses name their ids. */
    public int getIntValue(int id) {
        // Base default: 0 for every id.
        return 0;
    }

    /** Gives one of this Fad7's text values; subclasses name their ids. */
    @Nullable
    public CharSequence getCharSequenceValue(int id) {
        return null;
    }

    /**
     * The id under which {@link #getSettings()} stages settings; fragments with the same id share
     * them within their activity.
     */
    @Nullable
    protected Object getSettingsId() {
        return null;
    }

    /**
     * @return the staged settings of this Fad7's settings id, created empty if there are none
     */
    @NonNull
    public Bundle getSettings() {
        // Needs an attached fragment, because getActivity() is used unchecked.
        Bundle settings = getSettings(getActivity(), getSettingsId());
        if (settings == null) {
            settings = new Bundle();
            // Staged at once, so later edits to the returned Bundle are the staged settings.
            saveSettings(settings);
        }
        return settings;
    }

    public void saveSettings(@NonNull Bundle settings) {
        setSettings(getActivity(), settings, getSettingsId());
    }

    /**
     * @return the settings staged in the activity under the id, or {@code null}
     */
    @Nullable
    public static Bundle getSettings(@NonNull Activity activity, @Nullable Object id) {
        // The key is the prefix plus String.valueOf(id): id 7 gives "…SETTINGS.7", and null gives
        // "…SETTINGS.null". Settings last as long as the activity's intent.
        return activity.getIntent().getBundleExtra(EXTRA_SETTINGS_PREFIX + id);
    }

    /**
     * Stages the settings (the Bundle itself, not a copy) in the activity under the id.
     */
    public static void setSettings(@NonNull Activity activity, @NonNull Bundle settings, @Nullable Object id) {
        activity.getIntent().putExtra(EXTRA_SETTINGS_PREFIX + id, settings);
    }

    /**
     * On a large screen, narrows the window to a dialog's width; elsewhere it fills the screen.
     */
    public static void adjustDialogSizeForLargeScreens(@NonNull Window window) {
        Context context = window.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        // At density 2.0 the width is 600 × 2.0 = 1200 px; below 600 dp it is MATCH_PARENT. The
        // height always fills the screen.
        int width = configuration.smallestScreenWidthDp >= LARGE_SCREEN_WIDTH_DP
                ? (int) (LARGE_SCREEN_WIDTH_DP * context.getResources().getDisplayMetrics().density)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
