package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
		AndroidSystem.hostUp();
	}

	private <T extends Audio433531> ActivityController<T> start(Class<T> screen) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		system.run();
		return controller;
	}

	/** Long-press a row and choose "Track info", as the row's context menu does. */
	private static Dialog trackInfo(Audio433531 screen, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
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
		assertEquals("Galvenex Live\n\nGalvenex Radio", text(info, R.id.title_text));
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
		assertSame(progress, ShadowDialog.getLatestDialog());

		// The stream is not asked again, even with its server back.
		AndroidSystem.hostUp();
		trackInfo(screen, LIVE);
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Galvenex Live", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void assetAndRemoteFileShowTitleAndDescription() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();
		String[][] rows = {{"Morning Chime", "A quiet start of the day."}, {"Episode 1: Quiet Rooms", "Four seconds of a quiet room."}};
		for (int row = 0; row < 2; row++) {
			Dialog progress = trackInfo(screen, row * 2);
			system.run();
			Dialog info = ShadowDialog.getLatestDialog();
			assertFalse(progress.isShowing());
			assertTrue(info.isShowing());
			assertEquals(rows[row][0], text(info, R.id.title_text));
			assertEquals(rows[row][1], text(info, R.id.description_text));
			assertEquals(null, text(info, R.id.artist_text));
			info.dismiss();
		}
	}

	@Test
	public void cancellingProgressCancelsLookup() throws Exception {
		Audio433531 screen = start(Audio433531.class).get();
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);

		Dialog progress = trackInfo(screen, LIVE);
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		held.forEach(Runnable::run);
		system.run();
		assertSame(progress, ShadowDialog.getLatestDialog());

		// A cancel is no failure: the next try looks the stream up again.
		ShadowPausedAsyncTask.reset();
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

		// A fresh service: the interim AudioService (issue 3) can't yet tell its current track.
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
	public void secondScreenOpensAndItsHelpersShowTrackInfo() throws Exception {
		Audio453935 screen = start(Audio453935.class).get();
		AudioItem asset = new AudioItem("Morning Chime", "A quiet start of the day.", "morning_chime.wav", Playlist.Source.ASSET);

		TrackInfo tags = new TrackInfo();
		tags.artist = "Galvenex";
		tags.year = "2024";
		new Audio453935$17(screen, asset).onTrackInfo(tags);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Galvenex", text(info, R.id.artist_text));
		assertEquals(null, text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));

		new Audio453935$18(screen, asset).run();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(null, text(info, R.id.artist_text));
		assertEquals("A quiet start of the day.", text(info, R.id.description_text));

		AudioItem live = new AudioItem("Galvenex Live", "The live radio stream.", "http://127.0.0.1:8433/live", Playlist.Source.STREAM);
		Audio453935$16 listener = new Audio453935$16(screen, live);
		listener.onStatus("<html>busy</html>", -3);
		listener.onStatus("<html>fine</html>", 0);
		assertEquals("<html>busy</html>", screen.lastBadHtml);
		listener.onResult(ShoutcastInfo.parse("0,1,0,32,0,64,Quiet Hour", "Galvenex Radio"));
		ShadowLooper.idleMainLooper();
		info = ShadowDialog.getLatestDialog();
		assertEquals("Galvenex Live\n\nGalvenex Radio", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).matches(STREAM_LINES));

		new Audio453935$19(screen).run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parsesShoutcastStatsLine() {
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,100,4,128,Song, live</body></html>", null);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(5, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(100, info.listenerLimit);
		assertEquals(128, info.bitrate);
		assertEquals("", info.getServerName());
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
