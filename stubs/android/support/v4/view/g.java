/*
 * Stand-in: the support library's helper for the refresh item's progress action view, under the
 * short name that the code calls. The real 28.0.0 library has no class by this name; this one
 * hands on to its MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

import nl.galvenex.apps.R;

public final class g {

	/** Ends the progress: the item shows its icon again. */
	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, null);
	}

	/** Starts the progress: a spinner stands in the item's place. */
	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, R.layout.action_progress);
	}
}
