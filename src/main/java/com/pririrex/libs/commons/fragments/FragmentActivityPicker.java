package com.pririrex.libs.commons.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * A dialog to select an activity on the device. After selecting an Activity, this dialog will close immediately.
 * <p>
 * Intent values in the result:
 * <ul>
 * <li>{@link #EXTRA_ACTIVITY_COMPONENT_NAME}</li>
 * </ul>
 */
@SuppressLint("ValidFragment")
public class FragmentActivityPicker extends Fad7 {
    private static final String CLASSNAME = FragmentActivityPicker.class.getName();

    private static final String EXTRA_CALLED_PICKER = CLASSNAME + ".CALLED_PICKER";
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = CLASSNAME + ".ACTIVITY_COMPONENT_NAME";
    /** Optional. Instance of {@link android.content.Intent} used to filter activities. */
    public static final String EXTRA_INTENT_FILTER = CLASSNAME + ".INTENT_FILTER";
    /** Optional. Similar to {@link Intent#EXTRA_TITLE}, used in title of the activity chooser. */
    public static final String EXTRA_ACTIVITY_CHOOSER_TITLE = CLASSNAME + ".ACTIVITY_CHOOSER_TITLE";

    /**
     * Sent to the messenger providers only after a component name has been stored under
     * EXTRA_ACTIVITY_COMPONENT_NAME.
     */
    public static final int MSG_OK = 0;

    private static final int REQ_PICK_ACTIVITY = 0;

    /**
     * A public no-argument constructor is needed so the system can recreate the fragment;
     * everything else lives in the arguments.
     */
    public FragmentActivityPicker() {}

    /**
     * Creates a new instance of {@link FragmentActivityPicker}, which will show no activity chooser title and select no
     * intent filter.
     *
     * @param appFragment
     *            the Message Provider. Must not be {@code null}.
     * @param taskId
     *            a unique task id.
     */
    public FragmentActivityPicker(@NonNull MessengerProvider<? extends Fad7> appFragment, int taskId) {
        this(appFragment, taskId, null, null);
    }

    /**
     * Creates a new instance of {@link FragmentActivityPicker}.
     *
     * @param appFragment
     *            the Message Provider. Must not be {@code null}.
     * @param taskId
     *            a unique task id.
     * @param intentFilter
     *            the intent filter. Can be {@code null}.
     * @param activityChooserTitle
     *            the title. Can be {@code null}.
     */
    public FragmentActivityPicker(@NonNull MessengerProvider<? extends Fad7> appFragment,
            int taskId, @Nullable Intent intentFilter, @Nullable CharSequence activityChooserTitle) {
        // Runs the no-argument constructor first so the argument bundle exists before values are
        // put into it.
        this();

        addMessengerProviders(appFragment);
        setTaskId(taskId);
        // The dialog only shows a loading title while the system activity chooser is open on top
        // of it.
        setTitle(R.string.nw_commons__text__loading);

        // Null values are stored as well; the chooser step later treats a null filter as the
        // launcher filter and an empty title as the default title.
        getArguments().putParcelable(EXTRA_INTENT_FILTER, intentFilter);
        getArguments().putCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE, activityChooserTitle);
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dlg = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so the user cannot leave it without the chooser result being handled,
        // which always ends in dismiss().
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setView(LayoutInflater.from(dlg.getContext()).inflate(R.layout.nw_commons__fragment_activity_picker, null));
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Once the chooser has already been launched, a recreated dialog just closes instead of
        // opening a second chooser.
        if (getArguments().getBoolean(EXTRA_CALLED_PICKER)) {
            dismiss();
        } else {
            // Posting defers starting the chooser until after this lifecycle callback returns,
            // when the fragment is fully attached.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intentFilter = getArguments().getParcelable(EXTRA_INTENT_FILTER);
                    if (intentFilter == null) {
                        // Create the normal intent filter.
                        intentFilter = new Intent(Intent.ACTION_MAIN);
                        intentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
                    }

                    CharSequence _activityChooserTitle =
                            getArguments().getCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE);
                    if (TextUtils.isEmpty(_activityChooserTitle))
                        _activityChooserTitle = getString(R.string.nw_commons__text__choose_activity);

                    final Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                    intent.putExtra(Intent.EXTRA_TITLE, _activityChooserTitle);
                    intent.putExtra(Intent.EXTRA_INTENT, intentFilter);
                    getArguments().putBoolean(EXTRA_CALLED_PICKER, true);
                    startActivityForResult(intent, REQ_PICK_ACTIVITY);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_PICK_ACTIVITY:
                // On any other result, such as the user backing out of the chooser, no message is
                // sent, but the dialog still closes.
                if (resultCode == Activity.RESULT_OK) {
                    // The component name goes into the arguments so providers receiving MSG_OK can
                    // read it from there.
                    getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME, data.getComponent());
                    sendMessageToMessengerProviders(MSG_OK);
                }
                dismiss();
                break;
        }
    }
}
