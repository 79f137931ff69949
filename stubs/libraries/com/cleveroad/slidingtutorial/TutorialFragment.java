/*
 * Stand-in for the sliding-tutorial library (com.cleveroad:slidingtutorial), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.cleveroad.slidingtutorial;

import android.animation.ArgbEvaluator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the pages that the options' provider gives in a pager (R.id.viewPager) over the pages'
 * colours, with an indicator (R.id.indicator) and a skip view (R.id.tvSkip).
 */
public abstract class TutorialFragment extends Fragment {

    private Tutorial mTutorial;

    public static TutorialOptions.Builder<Fragment> newTutorialOptionsBuilder(Context context) {
        return new TutorialOptions.Builder<>();
    }

    protected abstract TutorialOptions provideTutorialOptions();

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        mTutorial = new Tutorial(view, provideTutorialOptions(), getChildFragmentManager());
        return view;
    }

    private static class Tutorial implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

        private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
        private final View mRoot;
        private final ViewPager mViewPager;
        private final TutorialPageIndicator mIndicator;
        private final TutorialOptions mOptions;

        Tutorial(View root, TutorialOptions options, FragmentManager fragmentManager) {
            mRoot = root;
            mOptions = options;
            mViewPager = (ViewPager) root.findViewById(R.id.viewPager);
            mIndicator = (TutorialPageIndicator) root.findViewById(R.id.indicator);
            if (mIndicator != null) {
                mIndicator.setOptions(options.mIndicatorOptions, options.getPagesCount());
            }
            View skip = root.findViewById(R.id.tvSkip);
            if (skip != null) {
                skip.setOnClickListener(options.mOnSkipClickListener);
            }
            mViewPager.setAdapter(new PagesAdapter(fragmentManager, options));
            mViewPager.setPageTransformer(false, this);
            mViewPager.addOnPageChangeListener(this);
            onPageScrolled(0, 0, 0);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int[] colors = mOptions.mPagesColors;
            int next = Math.min(position + 1, colors.length - 1);
            mRoot.setBackgroundColor((Integer) mArgbEvaluator.evaluate(positionOffset, colors[position], colors[next]));
            if (mIndicator != null) {
                mIndicator.setPosition(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void transformPage(View page, float position) {
            if (page.getTag() instanceof PageFragment) {
                ((PageFragment) page.getTag()).transformPage(page, position);
            }
        }
    }

    /**
     * Keeps the pages as fragments of the tutorial's child fragment manager.
     */
    private static class PagesAdapter extends PagerAdapter {

        private final FragmentManager mFragmentManager;
        private final TutorialOptions mOptions;
        private FragmentTransaction mTransaction;

        PagesAdapter(FragmentManager fragmentManager, TutorialOptions options) {
            mFragmentManager = fragmentManager;
            mOptions = options;
        }

        @Override
        public int getCount() {
            return mOptions.getPagesCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            String tag = "page:" + position;
            Fragment page = mFragmentManager.findFragmentByTag(tag);
            if (page != null) {
                mTransaction.attach(page);
            } else {
                page = (Fragment) mOptions.mTutorialPageProvider.providePage(position);
                mTransaction.add(container.getId(), page, tag);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            mTransaction.detach((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                mTransaction.commitAllowingStateLoss();
                mTransaction = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
