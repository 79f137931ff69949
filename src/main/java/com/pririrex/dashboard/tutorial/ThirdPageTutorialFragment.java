/*
 * Third tutorial page. newFragment builds a plain DefaultPageTutorialFragment only to copy its
 * argument bundle, carrying the layout and transform items, into an instance of this subclass.
 */
package com.pririrex.dashboard.tutorial;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.TransformItem;

/**
 * The tutorial's third page.
 */
public class ThirdPageTutorialFragment extends DefaultPageTutorialFragment {

	public static ThirdPageTutorialFragment newFragment(
			@LayoutRes int layoutResId,
			@NonNull TransformItem[] transformItems) {
		ThirdPageTutorialFragment fragment = new ThirdPageTutorialFragment();
		fragment.setArguments(DefaultPageTutorialFragment.newFragment(layoutResId, transformItems).getArguments());
		return fragment;
	}
}
