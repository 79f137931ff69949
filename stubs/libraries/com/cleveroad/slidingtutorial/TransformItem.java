/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Moves the view with the given id of a page as the pages scroll: by the scrolled width times the
 * shift coefficient, in the given direction.
 */
public class TransformItem implements Parcelable {

    final int mViewResId;
    final Direction mDirection;
    final float mShiftCoefficient;

    private TransformItem(int viewResId, Direction direction, float shiftCoefficient) {
        mViewResId = viewResId;
        mDirection = direction;
        mShiftCoefficient = shiftCoefficient;
    }

    public static TransformItem create(int viewResId, Direction direction, float shiftCoefficient) {
        return new TransformItem(viewResId, direction, shiftCoefficient);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mViewResId);
        dest.writeInt(mDirection.ordinal());
        dest.writeFloat(mShiftCoefficient);
    }

    public static final Creator<TransformItem> CREATOR = new Creator<TransformItem>() {
        @Override
        public TransformItem createFromParcel(Parcel in) {
            return new TransformItem(in.readInt(), Direction.values()[in.readInt()], in.readFloat());
        }

        @Override
        public TransformItem[] newArray(int size) {
            return new TransformItem[size];
        }
    };
}
