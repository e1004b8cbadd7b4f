/*
 * Gives every screen the same start-up. onCreate lays out the subclass's content, makes its
 * toolbar the action bar when the subclass enables one and the layout has it, and turns on Up from
 * isParentReachable. onPostCreate then reads the theme's primary colour for onToolbarSwatchReady
 * and queues onDelayedAdLoad on the window's view. Subclasses supply the layout, the flags and the
 * parent class names, which ParentChecker tests against the package manager.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the screen's layout, with its toolbar as the action bar, Up only when
 * a parent screen can be reached, and the toolbar's colours handed to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Whether one of the screen's parent classes is an activity of this app.
	 */
	public static class ParentChecker {
		/**
		 * Returns true at the first listed class the package manager knows as an activity of this
		 * package; an empty array, or no known class, gives false.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					// Only whether the lookup throws matters; the returned info is discarded.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this app; try the next one.
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar is looked up, or findViewById finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// This is either the toolbar just set or the theme's own bar; with neither, Up is not
		// touched.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Once the screen has built its views, it gets the toolbar's background colour and no text
	 * colour of its own (-1), and the delayed ad load follows.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		// -1 is the fallback when the theme has no colorPrimary.
		int toolbarColor = colors.getColor(0, -1);
		// The TypedArray must be recycled once it has been read.
		colors.recycle();
		onToolbarSwatchReady(toolbarColor, -1);
		// Posting to the window's view makes the ad load run after onPostCreate has returned, not
		// inside it.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Falls back to the activity title when there is no support action bar.
	 */
	public void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}
}
