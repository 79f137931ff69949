/*
 * Ninth tutorial page. newFragment builds a plain DefaultPageTutorialFragment only to copy its
 * argument bundle, carrying the layout and transform items, into an instance of this subclass.
 */
package com.pririrex.dashboard.tutorial;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.TransformItem;

/**
 * The tutorial's ninth and last page.
 */
public class NinthPageTutorialFragment extends DefaultPageTutorialFragment {

	public static NinthPageTutorialFragment newFragment(
			@LayoutRes int layoutResId,
			@NonNull TransformItem[] transformItems) {
		NinthPageTutorialFragment fragment = new NinthPageTutorialFragment();
		fragment.setArguments(DefaultPageTutorialFragment.newFragment(layoutResId, transformItems).getArguments());
		return fragment;
	}
}
