/*
 * Measures custom views from two minimums that each subclass supplies, bounded by the parent's
 * measure specs. Subclasses can use the dip helper to size those minimums on any screen density.
 */
package com.pririrex.libs.commons.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pririrex.libs.commons.utils.Views;

/**
 * A view measured from the minimum size its subclass gives.
 */
public abstract class BaseView extends View {

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected float applyDimensionDip(float value) {
        return Views.applyDimensionDip(getContext(), value);
    }

    protected abstract int measureMinWidth();

    protected abstract int measureMinHeight();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the minimum under UNSPECIFIED, takes the smaller of the minimum and
        // the spec size under AT_MOST, and takes the spec size under EXACTLY. For example, a
        // minimum of 300 with AT_MOST 200 measures 200.
        setMeasuredDimension(resolveSize(measureMinWidth(), widthMeasureSpec),
                resolveSize(measureMinHeight(), heightMeasureSpec));
    }
}
