/*
 * Checks how AspectRatioImageView sizes itself from a 200 by 100 drawable under a 400 by 400
 * at-most limit, with and without the ancestor its viewId attribute names.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Every view gets both adjust flags and a viewId pointing at R.id.recycler; only widthRatio
	 * varies.
	 */
	private AspectRatioImageView view(String widthRatio) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, "adjustWidth|adjustHeight")
				.addAttribute(R.attr.viewId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesItselfFromItsDrawableBoundedByItsAncestor() {
		// With no parent at all, the view is expected to fill the 400 limit and keep the
		// drawable's 2:1 shape, so its height is 200.
		AspectRatioImageView free = view("1");
		measure(free);
		assertEquals(400, free.getMeasuredWidth());
		assertEquals(200, free.getMeasuredHeight());

		FrameLayout unnamed = new FrameLayout(activity);
		activity.setContentView(unnamed);
		// Inside a parent without that id, the 0.5 ratio still yields a width of 400, so the ratio
		// takes effect only when the named ancestor is found.
		AspectRatioImageView unbounded = view("0.5");
		unnamed.addView(unbounded);
		measure(unbounded);
		assertEquals(400, unbounded.getMeasuredWidth());

		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent, new FrameLayout.LayoutParams(300, 300));
		activity.setContentView(ancestor, new FrameLayout.LayoutParams(300, 300));
		// With the 300-wide ancestor present, the width is half of it, 150, and the height keeps
		// 2:1 at 75.
		AspectRatioImageView bounded = view("0.5");
		parent.addView(bounded);
		measure(bounded);
		assertEquals(150, bounded.getMeasuredWidth());
		assertEquals(75, bounded.getMeasuredHeight());
	}
}
