/*
 * Drives the context menu's "Track info" action on the activity screens under Robolectric, using
 * the local audio host, and checks the dialogs and toasts that result. Each test starts the host
 * and a fresh AndroidSystem, builds a screen, and long-presses a row through trackInfo. It then
 * runs the system so the lookup's background work can finish before it reads the latest dialog. A
 * lookup first shows a progress dialog, which closes when the info dialog opens, when a toast
 * reports a failure, or when the user cancels it. The last test parses a Shoutcast stats line
 * directly, with no screen.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The context menu's "Track info" (rows: 0, 1 assets, 2, 3 podcast episodes, 4 the live stream). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final int LIVE = 4;
	/** The host's stats: its listener counts depend on what played before. */
	private static final String STREAM_LINES = "Online\nListeners: \\d+ of 32\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 64 kbps";

	private AndroidSystem system;

	@Before
	public void setUp() throws Exception {
		AndroidSystem.hostUp();
		system = new AndroidSystem();
	}

	@After
	public void hostBackUp() throws Exception {
		// Restores the host even when a test fails after stopping it, so later tests find it
		// running.
		AndroidSystem.hostUp();
	}

	private <T extends Audio433531> ActivityController<T> start(Class<T> screen) throws Exception {
		// setup() takes the activity through create, start and resume before the system is run
		// once.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		system.run();
		return controller;
	}

	/** Long-press a row and choose "Track info", as the row's context menu does. */
	private static Dialog trackInfo(Audio433531 screen, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Gives the progress dialog when a lookup starts, or the info dialog itself when no lookup
		// is needed, as in the retry after a failed stream lookup.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view gives null rather than its leftover text, so a test can assert that a
		// field is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsItsServerStats() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();

		Dialog progress = trackInfo(screen, LIVE);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		system.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertTrue(info.isShowing());
		// Once the stats lookup succeeds, the title gains a blank line and the server name;
		// compare the title after the failed lookup in the next test.
		assertEquals("Galvenex Live\n\nGalvenex Radio", text(info, R.id.title_text));
		// The 32 and 64 kbps in the pattern match the host's maximum listener count and bitrate.
		assertTrue(text(info, R.id.shoutcast_text).matches(STREAM_LINES));
		assertEquals("The live radio stream.", text(info, R.id.description_text));
	}

	@Test
	public void failedStreamLookupClosesProgressAndNextTryShowsDialogAtOnce() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();
		AndroidSystem.hostDown();

		Dialog progress = trackInfo(screen, LIVE);
		system.run();
		assertFalse(progress.isShowing());
		// The latest dialog is still the progress dialog, so a failed lookup opened no info
		// dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

		// The stream is not asked again, even with its server back.
		AndroidSystem.hostUp();
		trackInfo(screen, LIVE);
		// Only the main looper is idled, with no system run, so the dialog must open without a new
		// lookup; it lacks the server name and hides the stats.
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Galvenex Live", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsItsTagsAndAnUnreadableFileSaysSo() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();
		// The decoder reads these tags from the asset's file descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galvenex Studio");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Galvenex Podcast");
		Dialog progress = trackInfo(screen, 0);
		system.run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertTrue(info.isShowing());
		// The title and description are not among the metadata added above.
		assertEquals("Morning Chime", text(info, R.id.title_text));
		assertEquals("Galvenex Studio", text(info, R.id.artist_text));
		assertEquals("Galvenex Podcast", text(info, R.id.album_text));
		assertEquals("A quiet start of the day.", text(info, R.id.description_text));
		info.dismiss();

		// Opening row 2's episode URL now throws, and the screen must report this as a failure.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8433/podcast/episode1.wav"), new IllegalArgumentException("unreadable"));
		progress = trackInfo(screen, 2);
		system.run();
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingProgressCancelsLookup() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();
		List<Runnable> held = new ArrayList<>();
		// Background work is held in the list instead of running, so the cancel comes before the
		// lookup does anything.
		ShadowPausedAsyncTask.overrideExecutor(held::add);

		Dialog progress = trackInfo(screen, LIVE);
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		// Running the held work after the cancel must still open no info dialog.
		held.forEach(Runnable::run);
		system.run();
		assertSame(progress, ShadowDialog.getLatestDialog());

		// A cancel is no failure: the next try looks the stream up again.
		ShadowPausedAsyncTask.reset();
		// reset() above restores the default executor, so this lookup runs; a new progress dialog
		// shows that the cancel was not remembered as a failure.
		Dialog again = trackInfo(screen, LIVE);
		assertNotSame(progress, again);
		system.run();
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).matches(STREAM_LINES));
	}

	@Test
	public void infoDialogSurvivesRecreation() throws Exception {
		ActivityController<Audio433531> controller = start(Audio433531.class);
		trackInfo(controller.get(), 0);
		system.run();
		Dialog before = ShadowDialog.getLatestDialog();

		// A fresh system: the recreated screen binds new services, so the dialog comes back from its saved state alone.
		system = new AndroidSystem();
		controller.recreate();
		system.run();
		Dialog after = ShadowDialog.getLatestDialog();
		assertNotSame(before, after);
		assertTrue(after.isShowing());
		assertEquals("Morning Chime", text(after, R.id.title_text));
		assertEquals("A quiet start of the day.", text(after, R.id.description_text));
	}

	@Test
	public void secondScreenShowsTrackInfoThroughTheScreensFlow() throws Exception {
		// start accepts only subclasses of Audio433531, so this screen is one.
		Audio453935 screen = start(Audio453935.class).get();
		trackInfo(screen, LIVE);
		system.run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Galvenex Live\n\nGalvenex Radio", text(info, R.id.title_text));
	}

	@Test
	public void parsesShoutcastStatsLine() {
		// The fields follow the stats order: 3 listeners, status 1, peak 5, maximum 100 (also the
		// listener limit), 4 unique, bitrate 128. The song title keeps its comma, and a null name
		// gives an empty server name.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,100,4,128,Song, live</body></html>", null);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(5, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(100, info.listenerLimit);
		assertEquals(128, info.bitrate);
		assertEquals("", info.getServerName());
		// One body has no stats line and one has a non-numeric status. fail() raises an
		// AssertionError, which the catch does not take.
		for (String bad : new String[] {"<html><body>Not found</body></html>", "<html><body>3,x,5,100,4,128,Song</body></html>"}) {
			try {
				ShoutcastInfo.parse(bad, "Name");
				fail(bad);
			} catch (IllegalArgumentException expected) {
				// NumberFormatException is one too
			}
		}
	}
}
