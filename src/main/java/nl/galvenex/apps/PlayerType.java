package nl.galvenex.apps;

/** How the player gets its tracks. */
enum PlayerType {
	STREAM
}
