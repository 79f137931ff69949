/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.content.Context;

public class IndicatorOptions {

    final float mElementSize;
    final float mElementSpacing;
    final int mElementColor;
    final int mSelectedElementColor;

    private IndicatorOptions(Builder builder) {
        mElementSize = builder.mElementSize;
        mElementSpacing = builder.mElementSpacing;
        mElementColor = builder.mElementColor;
        mSelectedElementColor = builder.mSelectedElementColor;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private float mElementSize;
        private float mElementSpacing;
        private int mElementColor;
        private int mSelectedElementColor;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setElementSizeRes(int sizeRes) {
            mElementSize = mContext.getResources().getDimension(sizeRes);
            return this;
        }

        public Builder setElementSpacingRes(int spacingRes) {
            mElementSpacing = mContext.getResources().getDimension(spacingRes);
            return this;
        }

        public Builder setElementColor(int color) {
            mElementColor = color;
            return this;
        }

        public Builder setSelectedElementColor(int color) {
            mSelectedElementColor = color;
            return this;
        }

        public IndicatorOptions build() {
            return new IndicatorOptions(this);
        }
    }
}
