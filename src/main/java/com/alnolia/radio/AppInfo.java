package com.alnolia.radio;

import android.content.Context;

/**
 * The app's name and default art, as its manifest gives them.
 */
public final class AppInfo {
	/**
	 * The app's label; defaultArtResId is the art that goes with it and does not change the name.
	 */
	public static String getName(Context context, int defaultArtResId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The app's icon, used as art where an item has none.
	 */
	public static int getDefaultResId(Context context) {
		return context.getApplicationInfo().icon;
	}
}
