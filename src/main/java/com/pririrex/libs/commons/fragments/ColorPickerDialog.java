package com.pririrex.libs.commons.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pririrex.libs.commons.R;
import com.rarepebble.colorpicker.ColorPickerView;

import bratania.android.fad7.Fad7;

/**
 * Color picker dialog.
 * <p>
 * Intent values of the result:
 * <ul>
 * <li>{@link #ID_COLOR}: {@link Integer}</li>
 * </ul>
 */
public class ColorPickerDialog extends Fad7 {
    /**
     * Pass this to getIntValue to read the picked color once the dialog reports its result.
     */
    public static final int ID_COLOR = 0;

    private static final String CLASSNAME = ColorPickerDialog.class.getName();

    /** Value is {@link Integer}: Initial color, default is {@link Color#BLACK}. */
    public static final String EXTRA_INITIAL_COLOR = CLASSNAME + ".INITIAL_COLOR";
    /** Optional. <b>Material color style</b>, which resource contains available values for {@link ColorPickerDialog} to
     * use. */
    public static final String EXTRA_MATERIAL_COLOR_STYLE_RES = CLASSNAME + ".MATERIAL_COLOR_STYLE_RES";

    private ColorPickerView mColorPickerView;

    /** Sets the initial color. The default is black. */
    @NonNull
    public <T extends ColorPickerDialog> T setInitialColor(int color) {
        getArguments().putInt(EXTRA_INITIAL_COLOR, color);
        return (T) this;
    }

    /** Similar to {@link ColorPickerView#setMaterialColorStyleRes(int)} */
    @NonNull
    public <T extends ColorPickerDialog> T setMaterialColorStyleRes(@StyleRes int resId) {
        getArguments().putInt(EXTRA_MATERIAL_COLOR_STYLE_RES, resId);
        return (T) this;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dlg = super.onCreateDialog(savedInstanceState);

        final View view = dlg.getLayoutInflater().inflate(R.layout.nw_commons__fragment__color_picker, null);

        mColorPickerView = (ColorPickerView) view.findViewById(R.id.nw_commons__color_picker);
        // Falls back to black when no initial color was given, matching the documented default.
        mColorPickerView.setColor(getArguments().getInt(EXTRA_INITIAL_COLOR, Color.BLACK));
        // The style is applied only when one was set, so the picker view keeps its own default
        // otherwise.
        if (getArguments().containsKey(EXTRA_MATERIAL_COLOR_STYLE_RES))
            mColorPickerView.setMaterialColorStyleRes(getArguments().getInt(EXTRA_MATERIAL_COLOR_STYLE_RES));
        dlg.setView(view);

        return dlg;
    }

    @Override
    public int getIntValue(int id) {
        switch (id) {
            case ID_COLOR:
                // Before the dialog view exists there is no picker to read, so black is reported,
                // matching the initial-color default.
                return mColorPickerView != null ? mColorPickerView.getColor() : Color.BLACK;
            default:
                // Unknown IDs go to the base class, so subclasses can add their own value IDs.
                return super.getIntValue(id);
        }
    }
}
