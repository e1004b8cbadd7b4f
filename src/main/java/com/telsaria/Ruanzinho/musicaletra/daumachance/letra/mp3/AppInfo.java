/*
 * Static helpers for the app's name: the manifest label's resource id, and its text from
 * resources.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;

public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The resource id of the app's name.
	 */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appId) {
		return context.getString(appId);
	}
}
