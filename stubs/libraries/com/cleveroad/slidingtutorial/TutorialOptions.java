/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.view.View;

public class TutorialOptions {

    private int mPagesCount;
    final int[] mPagesColors;
    final TutorialPageProvider<?> mTutorialPageProvider;
    final IndicatorOptions mIndicatorOptions;
    final View.OnClickListener mOnSkipClickListener;

    private TutorialOptions(Builder<?> builder) {
        mPagesCount = builder.mPagesCount;
        mPagesColors = builder.mPagesColors;
        mTutorialPageProvider = builder.mTutorialPageProvider;
        mIndicatorOptions = builder.mIndicatorOptions;
        mOnSkipClickListener = builder.mOnSkipClickListener;
    }

    int getPagesCount() {
        return mPagesCount;
    }

    public static class Builder<T> {
        private int mPagesCount;
        private int[] mPagesColors;
        private TutorialPageProvider<T> mTutorialPageProvider;
        private IndicatorOptions mIndicatorOptions;
        private View.OnClickListener mOnSkipClickListener;

        Builder() {
        }

        public Builder<T> setPagesCount(int pagesCount) {
            mPagesCount = pagesCount;
            return this;
        }

        public Builder<T> setPagesColors(int[] pagesColors) {
            mPagesColors = pagesColors;
            return this;
        }

        public Builder<T> setTutorialPageProvider(TutorialPageProvider<T> tutorialPageProvider) {
            mTutorialPageProvider = tutorialPageProvider;
            return this;
        }

        public Builder<T> setIndicatorOptions(IndicatorOptions indicatorOptions) {
            mIndicatorOptions = indicatorOptions;
            return this;
        }

        public Builder<T> setOnSkipClickListener(View.OnClickListener onSkipClickListener) {
            mOnSkipClickListener = onSkipClickListener;
            return this;
        }

        public TutorialOptions build() {
            return new TutorialOptions(this);
        }
    }
}
