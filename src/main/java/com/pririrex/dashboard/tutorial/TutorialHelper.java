/*
 * Builds a nine-page sliding tutorial and shows it in an activity. show() assembles
 * TutorialOptions (page count, per-page background colours, page provider, indicator styling and
 * skip listener) and wraps them in ThemesTutorialFragment. It then puts that fragment into
 * R.id.container in place of whatever was there. The page provider and the colour array are both
 * indexed by page position. Because of this, PAGE_COUNT, the provider's cases and the colour
 * array's length must stay in step.
 */
package com.pririrex.dashboard.tutorial;

import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.IndicatorOptions;
import com.cleveroad.slidingtutorial.TransformItem;
import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;
import com.pririrex.dashboard.R;

public class TutorialHelper {
	/**
	 * This must equal the number of cases in providePage (0 to 8) and the length of newPageColors.
	 * Raising it without adding a case makes providePage throw for the new position.
	 */
	private static final int PAGE_COUNT = 9;

	public static void show(AppCompatActivity activity, View.OnClickListener onSkipClickListener) {
		TutorialOptions tutorialOptions = newTutorialOptions(activity, onSkipClickListener);
		TutorialFragment tutorialFragment = ThemesTutorialFragment.newInstance(tutorialOptions);

		// replace removes any fragment already in the container. commit() only schedules the
		// transaction, so the fragment is not attached when show() returns.
		activity.getFragmentManager()
				.beginTransaction()
				.replace(R.id.container, tutorialFragment)
				.commit();
	}

	@NonNull
	private static TutorialOptions newTutorialOptions(AppCompatActivity activity, View.OnClickListener onSkipClickListener) {
		return TutorialFragment.newTutorialOptionsBuilder(activity)
				.setPagesCount(PAGE_COUNT)
				.setPagesColors(newPageColors(activity))
				.setTutorialPageProvider(newTutorialPageProvider())
				.setIndicatorOptions(IndicatorOptions.newBuilder(activity)
						.setElementSizeRes(R.dimen.tutorial_indicator_size)
						.setElementSpacingRes(R.dimen.tutorial_indicator_spacing)
						.setElementColor(0xFFBBBBBB)
						.setSelectedElementColor(0xFFFFFFFF)
						.build())
				.setOnSkipClickListener(onSkipClickListener)
				.build();
	}

	@NonNull
	private static TutorialPageProvider newTutorialPageProvider() {
		return new TutorialPageProvider<Fragment>() {
			@NonNull
			@Override
			public Fragment providePage(int position) {
				switch (position) {
					case 0:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_first, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 1:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_second, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 2:
						return ThirdPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_third, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 3:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_fourth, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 4:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_fifth, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 5:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_sixth, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 6:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_seventh, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
					case 7:
						return DefaultPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_eighth, new TransformItem[]{
								TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
								TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
						});
                    case 8:
                        return NinthPageTutorialFragment.newFragment(R.layout.fragment_tutorial_page_ninth, new TransformItem[]{
                                TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                        });
					// Any position outside 0 to 8 throws, so the tutorial must never ask for more
					// pages than PAGE_COUNT.
					default:
						throw new IllegalArgumentException("Unknown position: " + position);
				}
			}
		};
	}

	/**
	 * There is one colour per page, in position order: 0 orange, 1 green, 2 blue, 3 red, 4 purple,
	 * 5 gray, then orange, green and blue again for 6 to 8. The length of 9 matches PAGE_COUNT.
	 * The trailing comma is legal in a Java array initializer.
	 */
	private static int[] newPageColors(Context context) {
		return new int[]{
				ContextCompat.getColor(context, android.R.color.holo_orange_dark),
				ContextCompat.getColor(context, android.R.color.holo_green_dark),
				ContextCompat.getColor(context, android.R.color.holo_blue_dark),
				ContextCompat.getColor(context, android.R.color.holo_red_dark),
				ContextCompat.getColor(context, android.R.color.holo_purple),
				ContextCompat.getColor(context, android.R.color.darker_gray),
				ContextCompat.getColor(context, android.R.color.holo_orange_dark),
				ContextCompat.getColor(context, android.R.color.holo_green_dark),
                ContextCompat.getColor(context, android.R.color.holo_blue_dark),
		};
	}
}
