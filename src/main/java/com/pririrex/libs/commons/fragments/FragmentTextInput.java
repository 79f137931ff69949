package com.pririrex.libs.commons.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririrex.libs.commons.R;
import com.pririrex.libs.commons.utils.Views;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Text input dialog.
 */
public class FragmentTextInput extends Fad7 {
    private static final String CLASSNAME = FragmentTextInput.class.getName();

    /** A {@link CharSequence} value, optional, the initial text. */
    public static final String EXTRA_INITIAL_TEXT = CLASSNAME + ".INITIAL_TEXT";
    /** A {@link CharSequence} or {@link Integer} value, optional, the input hint. */
    public static final String EXTRA_HINT = CLASSNAME + ".HINT";

    /**
     * Pass this to getCharSequenceValue to read the entered text.
     */
    public static final int ID_VALUE_TEXT = 0;

    private TextInputLayout mTextInputLayout;
    private EditText mEditInput;

    private final TextView.OnEditorActionListener mEditInputOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL covers the Enter key on hardware keyboards; IME_ACTION_DONE covers the soft
            // keyboard. Both act like pressing OK.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                final Button ok = FragmentTextInput.this.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button can be missing when the dialog has no positive button or has not been
                // shown yet; the key event is consumed either way.
                if (ok != null)
                    ok.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Gets a new instance of {@link FragmentTextInput}.
     *
     * @param messengerProvider
     *            must not be {@code null}.
     * @param initialText
     *            optional; default is {@code null}.
     * @return a new instance of {@link FragmentTextInput}.
     */
    @NonNull
    public static final FragmentTextInput newInstance(@NonNull MessengerProvider<? extends Fad7> messengerProvider, @Nullable CharSequence initialText) {
        final FragmentTextInput result = new FragmentTextInput();
        result.addMessengerProviders(messengerProvider);
        result.setInitialText(initialText);
        return result;
    }

    /**
     * The default buttons are set here so that instances made by the system on recreation get them
     * too.
     */
    public FragmentTextInput() {
        setPositiveButton(android.R.string.ok);
        setNegativeButton(android.R.string.cancel);
    }

    /**
     * Puts the value to the arguments as {@link #EXTRA_INITIAL_TEXT}.
     *
     * @return this instance.
     */
    public FragmentTextInput setInitialText(@Nullable CharSequence value) {
        getArguments().putCharSequence(EXTRA_INITIAL_TEXT, value);
        return this;
    }

    /**
     * Puts the value to the arguments as {@link #EXTRA_HINT}.
     *
     * @param value
     *            a {@link CharSequence} value. Can be {@code null}.
     * @return this instance.
     */
    public FragmentTextInput setHint(@Nullable CharSequence value) {
        getArguments().putCharSequence(EXTRA_HINT, value);
        return this;
    }

    /**
     * Puts the value to the arguments as {@link #EXTRA_HINT}.
     *
     * @param res
     *            a string resource id, must not be zero.
     * @return this instance.
     */
    public FragmentTextInput setHint(@StringRes int res) {
        // Stored as an Integer under the same key as the text hint, so the last setter wins.
        // updateHint tells the two apart by type.
        getArguments().putInt(EXTRA_HINT, res);
        return this;
    }

    @NonNull
    protected FragmentTextInput updateHint() {
        // Before the dialog view exists there is nothing to update; the hint stays in the
        // arguments until onCreateDialog applies it.
        if (mTextInputLayout != null || mEditInput != null) {
            final Object hint = getArguments().get(EXTRA_HINT);

            if (mTextInputLayout != null) {
                // TextInputLayout accepts only text, so a resource ID is resolved here, while
                // EditText resolves it itself.
                if (hint instanceof Integer)
                    mTextInputLayout.setHint(getString((Integer) hint));
                else
                    mTextInputLayout.setHint((CharSequence) hint);
            }

            if (mEditInput != null) {
                if (hint instanceof Integer)
                    mEditInput.setHint((int) hint);
                else
                    mEditInput.setHint((CharSequence) hint);
            }
        }
        return this;
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dlg = super.onCreateDialog(savedInstanceState);

        final View view = dlg.getLayoutInflater().inflate(R.layout.nw_commons__fragment_text_input, null, false);
        dlg.setView(view);

        mTextInputLayout = (TextInputLayout) view.findViewById(R.id.nw_commons__text_input_layout);

        mEditInput = (EditText) view.findViewById(R.id.nw_commons__edit);

        // selectAll comes after setText so that typing replaces the initial text instead of adding
        // to it.
        mEditInput.setText(getArguments().getCharSequence(EXTRA_INITIAL_TEXT));
        mEditInput.selectAll();

        mEditInput.setOnEditorActionListener(mEditInputOnEditorActionListener);

        updateHint();

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted so that focus is requested and the keyboard shown once the view is attached to
        // the dialog window.
        mEditInput.post(new Runnable() {
            @Override
            public void run() {
                // Show soft keyboard.
                if (mEditInput.requestFocus()) {
                    Views.showSoftInputFromView(FragmentTextInput.this.getActivity(), mEditInput);
                }
            }
        });
    }

    @Override
    public CharSequence getCharSequenceValue(int id) {
        switch (id) {
            case ID_VALUE_TEXT: {
                // Returns null before the view exists. The text is trimmed, and blank input such
                // as "  " becomes null, so callers get null or non-blank text.
                CharSequence result = mEditInput != null ? mEditInput.getText() : null;
                if (result != null)
                    result = result.toString().trim();
                return TextUtils.isEmpty(result) ? null : result;
            }

            default:
                return super.getCharSequenceValue(id);
        }
    }
}
