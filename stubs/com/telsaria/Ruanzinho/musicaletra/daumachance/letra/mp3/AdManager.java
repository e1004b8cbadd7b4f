/*
 * Both static hooks have empty bodies, and the private constructor blocks instantiation.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad, so the screens'
 * ad area stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void onActivityRestart() {
	}
}
