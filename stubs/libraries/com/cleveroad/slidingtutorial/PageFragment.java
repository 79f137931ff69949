/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tutorial page: its layout, and the views in it that move as the pages scroll.
 */
public abstract class PageFragment extends Fragment {

    protected abstract int getLayoutResId();

    protected abstract TransformItem[] getTransformItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.setTag(this);
        return view;
    }

    /**
     * @param position the page's place from the one shown, in page widths (-1 left, 1 right)
     */
    void transformPage(View page, float position) {
        for (TransformItem item : getTransformItems()) {
            View view = page.findViewById(item.mViewResId);
            float shift = position * page.getWidth() * item.mShiftCoefficient;
            view.setTranslationX(item.mDirection == Direction.RIGHT_TO_LEFT ? -shift : shift);
        }
    }
}
