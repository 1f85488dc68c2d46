package nl.galvenex.apps;

import android.content.Context;

/** The app's theme, by its style resource. */
final class ThemeHelper {

	static int getTheme(Context context) {
		return context.getApplicationInfo().theme;
	}

	static String getThemeName(Context context, int theme) {
		return context.getResources().getResourceEntryName(theme);
	}
}
