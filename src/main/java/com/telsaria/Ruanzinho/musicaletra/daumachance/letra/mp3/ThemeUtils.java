/*
 * Static helpers that read values from a context's current theme. Attribute lookups back the text
 * colour and the inactive colour, and createThemedContext wraps a context with a chosen theme.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attrId) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
	}

	public static int resolveColor(Context context, int attrId) {
		// The TypedArray is recycled right after the read, and an attribute the theme leaves unset
		// yields black.
		TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	public static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour faded by the theme's disabled alpha.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// Uses 0.5 when the theme sets no disabled alpha. Only the alpha channel is scaled: with
		// 0.5, an opaque colour's alpha of 255 becomes Math.round(127.5) = 128.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
