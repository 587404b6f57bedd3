package com.alnolia.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {
	/**
	 * The resource a theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context wrapContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour, the colour drawn on top of its background.
	 */
	public static int getForegroundColor(Context context) {
		return getForegroundColor(context, 0);
	}

	public static int getForegroundColor(Context context, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
