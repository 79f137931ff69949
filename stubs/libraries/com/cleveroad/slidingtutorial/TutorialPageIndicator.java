/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page; the dot of the page shown has the selected colour.
 */
public class TutorialPageIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndicatorOptions mOptions;
    private int mPagesCount;
    private int mSelectedPage;

    public TutorialPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOptions(IndicatorOptions options, int pagesCount) {
        mOptions = options;
        mPagesCount = pagesCount;
        requestLayout();
    }

    void setPosition(int position, float positionOffset) {
        mSelectedPage = Math.round(position + positionOffset);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mOptions == null ? 0
                : (int) Math.ceil(mPagesCount * mOptions.mElementSize + (mPagesCount - 1) * mOptions.mElementSpacing);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(width == 0 ? 0 : (int) mOptions.mElementSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOptions == null) {
            return;
        }
        float radius = mOptions.mElementSize / 2;
        for (int i = 0; i < mPagesCount; i++) {
            mPaint.setColor(i == mSelectedPage ? mOptions.mSelectedElementColor : mOptions.mElementColor);
            canvas.drawCircle(radius + i * (mOptions.mElementSize + mOptions.mElementSpacing), getHeight() / 2f, radius, mPaint);
        }
    }
}
