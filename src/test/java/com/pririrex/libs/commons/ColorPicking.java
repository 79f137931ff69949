package com.pririrex.libs.commons;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.pririrex.libs.commons.fragments.ColorPickerDialog;

import org.robolectric.shadows.ShadowLooper;

/**
 * Picks a colour as a person does: a touch on the first swatch of the colour picker, then OK.
 */
public final class ColorPicking {

    private ColorPicking() {
    }

    /** @return the picked colour */
    public static int pickFirstSwatch(ColorPickerDialog picker) {
        View pickerView = picker.getDialog().findViewById(R.id.nw_commons__color_picker);
        // Laid out by hand because the dialog's view has no size until something lays it out; 600
        // by 300 puts the touch at (1, 1) inside it.
        pickerView.layout(0, 0, 600, 300);
        long now = SystemClock.uptimeMillis();
        pickerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The colour is read before OK is pressed.
        int color = picker.getIntValue(ColorPickerDialog.ID_COLOR);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the messages the click posted to the main looper before the colour is returned.
        ShadowLooper.idleMainLooper();
        return color;
    }

    /** Picks in the colour picker that the activity shows; @return the picked colour */
    public static int pickFirstSwatch(FragmentActivity activity) {
        // Runs pending fragment transactions first, so a dialog just shown is among the fragments.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ColorPickerDialog) return pickFirstSwatch((ColorPickerDialog) fragment);
        throw new AssertionError("No colour picker shows");
    }
}
