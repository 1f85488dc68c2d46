/*
 * Starts the two playlist managers as services and checks the broadcasts they send back and the
 * status they store. Requests are LOAD, SAVE, EXPAND and CANCEL actions built from each manager's
 * own action prefix. listen must run before send, because it records every broadcast under the
 * prefix into the list that action and last read. send adds the file name, the maximum age and,
 * for EXPAND, the resource arrays that describe the tracks, then runs the system so the broadcasts
 * are in before the asserts. Each test's starting playlist is put in place through the manager's
 * static setter.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Both playlist managers as services: their requests, broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names use this one prefix for both managers, while actions and broadcasts use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "nl.galvenex.apps.PlaylistManager.extra.";
	private static final String FILE = "list.json";

	private AndroidSystem system;
	/**
	 * Filled by system.heard in arrival order. It stays null until listen runs.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		AndroidSystem.hostUp();
		system = new AndroidSystem();
	}

	private void listen(String prefix) {
		String broadcast = prefix + "broadcast.";
		// Only these five broadcast actions are recorded, and each intent is kept as it is.
		broadcasts = system.heard(intent -> intent, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
				broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
	}

	/** A broadcast's action, after its prefix, and the status it carries. */
	private String action(int index) {
		Intent intent = broadcasts.get(index);
		String action = intent.getAction();
		String status = intent.getStringExtra(EXTRA + "STATUS");
		// Example: prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND gives
		// "PLAYLIST_NOT_LOADED NOT_FOUND". Without a status, only the part after the last dot is
		// left.
		return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
	}

	private String last() {
		// Reads the most recent broadcast, so it needs at least one to have been heard.
		return action(broadcasts.size() - 1);
	}

	private void send(Class<?> manager, String prefix, String action, String file, Long maxAge) throws Exception {
		// Naming the manager class sends the intent to that manager, whatever the action string
		// is.
		Intent intent = new Intent(prefix + "action." + action, null, system.app, manager);
		// A null file or age leaves that extra out. The tests use this to reach the manager's
		// paths for missing input.
		if (file != null) {
			intent.putExtra(EXTRA + "FILENAME", file);
		}
		if (maxAge != null) {
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
		}
		if (action.equals("EXPAND")) {
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio433531_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio433531_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio433531_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio433531_track_types);
			// A save after expanding is asked for only when a file name is given.
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
		}
		system.app.startService(intent);
		system.run();
	}

	/**
	 * A list with only an id and repeat on all tracks. EXPAND fills in the tracks, and a later
	 * load must bring back the repeat mode.
	 */
	private Playlist unexpanded() {
		Playlist.Builder builder = new Playlist.Builder(system.app);
		builder.id = "Audio433531/test";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	@Test
	public void expandPutsTheFeedsEpisodesInItsPlaceSavesAndLoadsBack() throws Exception {
		String prefix = Audio433531_PlaylistManager.getActionPrefix();
		listen(prefix);
		Playlist before = unexpanded();
		before.author = "Galvenex";
		// The manager and the player start out with the same object. After the expand, both must
		// hold the expanded list.
		Audio433531_PlaylistManager.setLoadedPlaylist(before);
		AudioService player = system.service(AudioService.class);
		player.setPlaylist(before);

		// With a file given, EXPAND broadcasts PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
		send(Audio433531_PlaylistManager.class, prefix, "EXPAND", FILE, null);
		assertEquals("PLAYLIST_EXPANDED", action(0));
		assertEquals("PLAYLIST_SAVED", last());
		Playlist expanded = Audio433531_PlaylistManager.getLoadedPlaylist();
		// Five items: item 2 comes from a file, item 3 has the podcast's second-episode uri, and
		// the author is kept from before.
		assertEquals(5, expanded.size());
		assertEquals(Playlist.Source.FILE, expanded.getItem(2).source);
		assertEquals("http://127.0.0.1:8433/podcast/episode2.wav", expanded.getUri(3));
		assertEquals("Galvenex", expanded.author);
		assertEquals(expanded, player.getPlaylist());

		// A max age of one day makes the file just saved count as fresh, which is stored as FRESH.
		send(Audio433531_PlaylistManager.class, prefix, "LOAD", FILE, Audio433531_PlaylistManager.DAY_IN_MILLISECS);
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals(PlaylistStatus.FRESH, Audio433531_PlaylistManager.readStatus(system.app));
		Playlist loaded = Audio433531_PlaylistManager.getLoadedPlaylist();
		// Loading makes a new object with the same tracks. Descriptions and item 4's STREAM source
		// come back from the file.
		assertNotSame(expanded, loaded);
		assertEquals(true, loaded.hasSameTracks(expanded));
		assertEquals("Four seconds of a quiet room.", loaded.getItem(2).description);
		assertEquals(Playlist.Source.STREAM, loaded.getItem(4).source);
		assertEquals("Galvenex", loaded.author);
	}

	@Test
	public void loadTellsStaleAndMissingFilesApart() throws Exception {
		String prefix = Audio433531_PlaylistManager.getActionPrefix();
		listen(prefix);
		// Nothing has been saved yet, so the load reports NOT_FOUND.
		send(Audio433531_PlaylistManager.class, prefix, "LOAD", FILE, null);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

		Audio433531_PlaylistManager.setLoadedPlaylist(unexpanded());
		send(Audio433531_PlaylistManager.class, prefix, "SAVE", FILE, null);
		// The 20 ms sleep makes the file older than the 10 ms limit, so the load reports STALE. A
		// max age of 0 then loads the same file, so 0 is not treated as a limit.
		Thread.sleep(20);
		send(Audio433531_PlaylistManager.class, prefix, "LOAD", FILE, 10L);
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
		send(Audio433531_PlaylistManager.class, prefix, "LOAD", FILE, 0L);
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio433531_PlaylistManager.getLoadedPlaylist().repeatMode);
	}

	@Test
	public void failuresAndCancelsAreBroadcastWithTheirStatus() throws Exception {
		String prefix = Audio433531_PlaylistManager.getActionPrefix();
		listen(prefix);
		// LOAD without a file name fails with ERROR_LOADING. SAVE with no loaded list fails with
		// ERROR_SAVING.
		send(Audio433531_PlaylistManager.class, prefix, "LOAD", null, null);
		assertEquals("ERROR ERROR_LOADING", last());

		Audio433531_PlaylistManager.setLoadedPlaylist(null);
		send(Audio433531_PlaylistManager.class, prefix, "SAVE", FILE, null);
		assertEquals("ERROR ERROR_SAVING", last());

		// With the host down, EXPAND fails and the manager stores ERROR_EXPANDING. hostUp follows
		// the send at once, so the rest of the test runs with the host up.
		AndroidSystem.hostDown();
		Audio433531_PlaylistManager.setLoadedPlaylist(unexpanded());
		send(Audio433531_PlaylistManager.class, prefix, "EXPAND", null, null);
		AndroidSystem.hostUp();
		assertEquals("ERROR ERROR_EXPANDING", last());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio433531_PlaylistManager.readStatus(system.app));

		// A controller delivers both commands to one created instance, with start ids 1 and 2 and
		// CANCEL first. The LOAD that follows is reported as CANCELLED_LOADING.
		ServiceController<Audio433531_PlaylistManager> manager = Robolectric.buildService(Audio433531_PlaylistManager.class).create();
		manager.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 1);
		manager.withIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)).startCommand(0, 2);
		system.run();
		assertEquals("ERROR CANCELLED_LOADING", last());
	}

	@Test
	public void secondScreensManagerExpandsSavesAndLoadsUnderItsOwnNames() throws Exception {
		String prefix = Audio453935_PlaylistManager.getActionPrefix();
		listen(prefix);
		Playlist before = unexpanded();
		// This manager names its list accessors setCurrentPlaylist and getCurrentPlaylist, where
		// the first manager uses the loaded-list names.
		Audio453935_PlaylistManager.setCurrentPlaylist(before);
		AudioService player = system.service(AudioService.class);
		player.setPlaylist(before);

		send(Audio453935_PlaylistManager.class, prefix, "EXPAND", FILE, null);
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(5, Audio453935_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(Audio453935_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		// Status is stored per manager: the second manager's SAVED leaves the first one's status
		// at UNKNOWN.
		assertEquals(PlaylistStatus.SAVED, Audio453935_PlaylistManager.readStatus(system.app));
		assertEquals(PlaylistStatus.UNKNOWN, Audio433531_PlaylistManager.readStatus(system.app));

		// With the current list cleared, only the load can supply what the asserts below read.
		Audio453935_PlaylistManager.setCurrentPlaylist(null);
		system.app.startService(Audio453935_PlaylistManager.createLoadIntent(system.app, FILE));
		system.run();
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals("Episode 1: Quiet Rooms", Audio453935_PlaylistManager.getCurrentPlaylist().getItem(2).title);
		// Index 5 is past the five items and gives null rather than throwing.
		assertNull(Audio453935_PlaylistManager.getCurrentPlaylist().getItem(5));
	}
}
