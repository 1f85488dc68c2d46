/*
 * Reads the player type from the app's private preferences, falling back to STREAM when none is
 * stored.
 */
package nl.galvenex.apps;

import android.content.Context;

final class PodcastPreferences {

	static PlayerType getPlayerType(Context context) {
		// A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(context.getSharedPreferences("nl.galvenex.apps.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
