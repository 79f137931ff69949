/*
 * Stand-in for the colour picker library (com.rarepebble:colorpicker), which no registry serves:
 * only the members this app calls, written from its callers.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a row of colour swatches over a preview of the picked colour; a touch on a swatch picks
 * its colour. The swatches are the colours that {@link #setMaterialColorStyleRes(int)} names
 * (a style whose items are colours), else a hue ramp.
 */
public class ColorPickerView extends View {

    private static final int HUE_SWATCHES = 12;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mSwatches;
    private int mColor = Color.BLACK;

    /**
     * Unlike the library's view, with its hue circle, sliders and hex field, this stub offers only
     * a row of swatches.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwatches = new int[HUE_SWATCHES];
        for (int i = 0; i < HUE_SWATCHES; i++) {
            mSwatches[i] = Color.HSVToColor(new float[]{360f * i / HUE_SWATCHES, 1f, 1f});
        }
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Takes the swatches from a style: the colour value of each of its attributes, in order.
     */
    public void setMaterialColorStyleRes(int styleRes) {
        TypedArray a = getContext().obtainStyledAttributes(styleRes, new int[]{android.R.attr.colorPrimary,
                android.R.attr.colorPrimaryDark, android.R.attr.colorAccent, android.R.attr.colorBackground,
                android.R.attr.colorForeground, android.R.attr.textColorPrimary});
        try {
            int[] swatches = new int[a.length()];
            int count = 0;
            for (int i = 0; i < a.length(); i++) {
                if (a.hasValue(i)) swatches[count++] = a.getColor(i, 0);
            }
            if (count > 0) {
                mSwatches = java.util.Arrays.copyOf(swatches, count);
                invalidate();
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (240 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width / 2, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < getHeight() / 2f && getWidth() > 0) {
            int index = (int) (event.getX() * mSwatches.length / getWidth());
            setColor(mSwatches[Math.max(0, Math.min(mSwatches.length - 1, index))]);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float swatchWidth = (float) getWidth() / mSwatches.length;
        for (int i = 0; i < mSwatches.length; i++) {
            mPaint.setColor(mSwatches[i]);
            canvas.drawRect(i * swatchWidth, 0, (i + 1) * swatchWidth, getHeight() / 2f, mPaint);
        }
        mPaint.setColor(mColor);
        canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), mPaint);
    }
}
