package nl.galvenex.apps;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtils {

	/** The style that a theme attribute names, or 0. */
	static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The app's theme with the given style laid over it. */
	static Resources.Theme resolveTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	static int readAccentColor(Resources.Theme theme) {
		return readColor(theme, R.attr.colorAccent, 0);
	}

	/** The theme's secondary text colour, or the fallback. */
	static int readIndicatorColor(Resources.Theme theme, int fallback) {
		return readColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		return readColor(context.getTheme(), attr, 0);
	}

	private static int readColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : fallback;
	}
}
