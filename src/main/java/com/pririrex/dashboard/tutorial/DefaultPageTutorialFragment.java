/*
 * A tutorial page fragment that stores its layout resource and its parallax transform items in the
 * arguments bundle and returns them to the sliding tutorial base class through the two overridden
 * getters. newFragment fills the bundle and onCreate copies it into fields, so the getters return
 * real values only after onCreate has run.
 */
package com.pririrex.dashboard.tutorial;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import java.util.Arrays;

public class DefaultPageTutorialFragment extends PageFragment {

	@LayoutRes
	private int mLayoutResId;
	private TransformItem[] mTransformItems;

	protected static final String LAYOUT_RES_ID = "layoutResId";
	protected static final String TRANSFORM_ITEMS = "transformItems";

	public DefaultPageTutorialFragment() {
	}

	/**
	 * A static factory is used so the values live in the arguments bundle, which survives when the
	 * system recreates the fragment through the empty constructor.
	 */
	public static DefaultPageTutorialFragment newFragment(
            @LayoutRes int layoutResId,
            @NonNull TransformItem[] transformItems) {
		DefaultPageTutorialFragment fragment = new DefaultPageTutorialFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(LAYOUT_RES_ID, layoutResId);
		bundle.putParcelableArray(TRANSFORM_ITEMS, transformItems);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This requires arguments set by newFragment; a fragment built with the empty constructor
		// alone has no bundle to read here.
		mLayoutResId = getArguments().getInt(LAYOUT_RES_ID);
		// A restored bundle gives the items back as a plain Parcelable[], so they are copied over.
		Parcelable[] transformItems = getArguments().getParcelableArray(TRANSFORM_ITEMS);
		mTransformItems = Arrays.copyOf(transformItems, transformItems.length, TransformItem[].class);
	}

	@Override
	protected int getLayoutResId() {
		return mLayoutResId;
	}

	@NonNull
	@Override
	protected TransformItem[] getTransformItems() {
		return mTransformItems;
	}
}
