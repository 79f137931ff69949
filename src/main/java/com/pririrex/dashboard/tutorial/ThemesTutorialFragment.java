/*
 * Hosts the sliding tutorial with options passed in at construction, and after the base class
 * builds the view it raises the pager's offscreen page limit to the page count so every page stays
 * created. The options live only in a field, never in the arguments bundle, so
 * setRetainInstance(true) in onCreate is what keeps them across configuration changes. The empty
 * constructor leaves them null. applyOffscreenPageLimit reads private fields of the library by
 * reflection, and onCreateView catches any failure.
 */
package com.pririrex.dashboard.tutorial;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.pririrex.dashboard.R;

import java.lang.reflect.Field;

public class ThemesTutorialFragment extends TutorialFragment {

	private static final String TAG = ThemesTutorialFragment.class.getSimpleName();

	private TutorialOptions mTutorialOptions;

	public static TutorialFragment newInstance(@NonNull TutorialOptions tutorialOptions) {
		return new ThemesTutorialFragment(tutorialOptions);
	}

	public ThemesTutorialFragment() {}

	@SuppressLint("ValidFragment")
	private ThemesTutorialFragment(@NonNull TutorialOptions tutorialOptions) {
		this.mTutorialOptions = tutorialOptions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mTutorialOptions, which has no bundle backing, when the
		// activity is recreated.
		setRetainInstance(true);
	}

	@Override
	protected TutorialOptions provideTutorialOptions() {
		return mTutorialOptions;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Reflection failures are logged and swallowed, so the tutorial still shows, with the
		// pager's default offscreen limit.
		try {
			applyOffscreenPageLimit();
		} catch (Exception e) {
			Log.e(TAG, "Can't apply offscreenPageLimit", e);
		}

		return rootView;
	}

	// Keeps all tutorial pages alive by reaching into the library's private view pager
	private void applyOffscreenPageLimit() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		// The count comes from a private field of the options. With 9 pages the limit becomes 9,
		// which keeps up to 9 pages on each side of the current one alive, covering all of them.
		Field field = TutorialOptions.class.getDeclaredField("mPagesCount");
		field.setAccessible(true);
		Integer pagesCount = (Integer) field.get(mTutorialOptions);

		// This relies on the runtime class's direct superclass declaring mTutorial, so a further
		// subclass would look in the wrong class and throw NoSuchFieldException.
		Field tutorialField = this.getClass().getSuperclass().getDeclaredField("mTutorial");
		tutorialField.setAccessible(true);

		Object tutorial = tutorialField.get(this);
		Field viewPagerField = tutorial.getClass().getDeclaredField("mViewPager");
		viewPagerField.setAccessible(true);
		ViewPager viewPager = (ViewPager) viewPagerField.get(tutorial);
		// Unboxing a null count here would throw a NullPointerException, which onCreateView
		// catches.
		viewPager.setOffscreenPageLimit(pagesCount);

	}

	@Override
	@LayoutRes
	protected int getLayoutResId() {
		return R.layout.fragment_tutorial;
	}

}
