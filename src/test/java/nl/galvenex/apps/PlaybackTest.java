/*
 * Drives playback through the Audio433531 screen under Robolectric, the way a user would. Each
 * test starts the audio host and the screen in startScreen. It then taps rows, buttons and menu
 * items through helpers that end with system.run(), so the work the screen handed to AudioService
 * finishes before the asserts read the screen. Playback time moves forward through elapse, which
 * idles the main looper and then runs the system again; endTrack elapses one track length so the
 * ended-track rules apply. The last two tests destroy the screen and check the service and the
 * playlist manager on their own.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Playback as a user drives it from the screen: rows, transport buttons, seek bar and modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Made fresh for each test. Its run() lets the services and queued work started so far
	 * complete, and service(...) returns the running service for direct checks.
	 */
	private AndroidSystem system;
	private ActivityController<Audio433531> controller;
	private Audio433531 screen;

	@Before
	public void startScreen() throws Exception {
		// hostUp comes before the screen is built, so what the screen starts during setup can
		// reach the audio host.
		AndroidSystem.hostUp();
		system = new AndroidSystem();
		// setup() takes the activity through create, start and resume, so its rows and buttons
		// exist before any test uses them.
		controller = Robolectric.buildActivity(Audio433531.class).setup();
		screen = controller.get();
		// Lets the services started during setup finish, so the list holds its rows before a test
		// taps one.
		system.run();
	}

	@Test
	public void rowTapPlaysThenPauseResumeAndStop() throws Exception {
		tapRow(1);
		assertEquals("Evening Chime", text(R.id.track_title));
		assertPlaying(true);
		assertEquals(1, currentRow());
		// The total appears once the player has prepared the track: 0:04 for row 1.
		assertEquals("0:04", text(R.id.time_total));
		// While it plays, the service runs in the foreground. Its notification's content intent
		// must reopen this screen with fromNotification set.
		Notification notification = shadowOf(system.service(AudioService.class)).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio433531.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// One second of play, checked every 250 ms, never hides the current time and moves it to
		// 0:01.
		assertFalse(timeHiddenWhile(1000));
		assertEquals("0:01", text(R.id.time_current));
		click(R.id.pause);
		assertPlaying(false);
		// While paused, the current time is hidden at least once within two seconds. Resuming
		// shows that the position stayed at 0:01.
		assertTrue(timeHiddenWhile(2000));
		click(R.id.play);
		assertPlaying(true);
		assertEquals("0:01", text(R.id.time_current));

		// Stop is an options-menu item rather than a button, so it is clicked through the shadow
		// and followed by system.run() by hand.
		shadowOf(screen).clickMenuItem(R.id.stop);
		system.run();
		assertPlaying(false);
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// Stopping also takes the service out of the foreground, besides resetting the title and
		// the time.
		assertTrue(shadowOf(system.service(AudioService.class)).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveTheCurrentRow() throws Exception {
		tapRow(0);
		// From row 0, next moves to row 1.
		click(R.id.next);
		assertEquals(1, currentRow());
		assertEquals("Evening Chime", text(R.id.track_title));
		// The test only requires that two prevs from row 1 end on row 0 with playback still going,
		// not that each prev moves one row.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(0, currentRow());
		assertPlaying(true);
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		tapRow(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// All three events share one timestamp. The drag runs from 20% to 80% of the bar's width,
		// along its vertical middle.
		long now = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y, 0));
		// No time was let pass, so a position past 2000 ms can only come from the seek made on
		// these touches.
		system.run();

		int position = system.service(AudioService.class).getPosition();
		assertTrue(position > 2000);
		// The current-time label must follow the seek at once, formatted by TimeFormat from the
		// same position.
		assertEquals(TimeFormat.format(position), text(R.id.time_current));
	}

	@Test
	public void shuffleButtonToastsAndShufflesThePlayOrder() throws Exception {
		// The first click turns shuffle on, and the toast confirms it.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// A random order may follow row 0 with row 1; new orders soon show one that does not.
		int next = 1;
		// Each try clicks shuffle twice, which brings it back on, then plays row 0 and steps once.
		// The 20-try bound makes an order that always follows row 0 with row 1 fail the test
		// instead of looping forever.
		for (int tries = 0; tries < 20 && next == 1; tries++) {
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
			tapRow(0);
			click(R.id.next);
			next = currentRow();
		}
		assertNotEquals(1, next);
	}

	@Test
	public void repeatButtonDecidesWhereAnEndedTrackGoes() throws Exception {
		// With repeat off, an ended track moves to the next row: row 0 goes on to row 1.
		tapRow(0);
		endTrack();
		assertEquals(1, currentRow());

		// The repeat button cycles through single track, all tracks and off, with a toast for
		// each. Under single-track repeat, row 1 stays current and keeps playing after it ends.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		endTrack();
		assertEquals(1, currentRow());
		assertPlaying(true);

		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		// Row 4 is the last row. With repeat on all tracks, its end wraps around to row 0.
		tapRow(4);
		endTrack();
		assertEquals(0, currentRow());
		assertEquals("Morning Chime", text(R.id.track_title));

		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// With repeat off, the end of the last row stops playback and clears the title.
		tapRow(4);
		endTrack();
		assertPlaying(false);
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void playerErrorShowsItsMessage() throws Exception {
		// ShadowMediaPlayer throws this IOException when that source is set. Row 4, whose source
		// it is, therefore fails, and the title shows the failure instead of the track name.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8433/live"), new IOException("no stream"));
		tapRow(4);
		assertEquals("Unable to play Galvenex Live", text(R.id.track_title));
		assertPlaying(false);
	}

	/** With no screen left, a copy that the manager loads takes the held list's place, its playing track and modes. */
	@Test
	public void loadedCopyOfTheHeldListKeepsItsTrackAndModes() throws Exception {
		// Row 3 plays. Once the screen is destroyed, only the service holds the playlist.
		tapRow(3);
		controller.pause().stop().destroy();
		system.run();
		AudioService service = system.service(AudioService.class);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With repeat on all tracks, the end of row 3 moves playback to index 4. That is the index
		// the loaded copy must keep.
		endTrack();
		Playlist held = service.getPlaylist();
		// The load intent names the file the screen saved on its first start.
		system.app.startService(Audio433531_PlaylistManager.createLoadIntent(system.app, "Audio433531_playlist.json"));
		system.run();

		// A different object, which still has index 4, repeat on all tracks and the Playing state
		// taken over from the held list.
		assertNotSame(held, service.getPlaylist());
		assertEquals(4, service.getPlaylist().getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
	}

	/** After a download the cache's PLAY names a list no screen holds: the manager loads it, then it plays. */
	@Test
	public void playIntentWithLoadIntentPlaysTheSavedList() throws Exception {
		// After the screen is destroyed, the test goes on with a fresh AndroidSystem, so no screen
		// holds the list when PLAY arrives.
		controller.pause().stop().destroy();
		system = new AndroidSystem();
		Intent load = Audio433531_PlaylistManager.createLoadIntent(system.app, "Audio433531_playlist.json");
		// PLAY carries the track index, the list's id, the manager's action prefix and a pending
		// load intent. The service loads the list through that intent before it plays index 3.
		Intent play = new Intent("nl.galvenex.apps.audio.action.PLAY", null, system.app, AudioService.class)
				.putExtra("nl.galvenex.apps.extra.TRACK_INDEX", 3)
				.putExtra("nl.galvenex.apps.extra.PLAYLIST_ID", "Audio433531/playlist_859225_266178_433531")
				.putExtra("nl.galvenex.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio433531_PlaylistManager.getActionPrefix())
				.putExtra("nl.galvenex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(system.app, 1, load, 0));
		// Sent as a pending intent, so it reaches the service as a started command.
		PendingIntent.getService(system.app, 2, play, 0).send();
		system.run();

		AudioService service = system.service(AudioService.class);
		assertTrue(service.isPlaying());
		// Index 3 is the podcast's second episode.
		assertEquals("Episode 2: Quieter Rooms", service.getTrackTitle());
	}

	private void tapRow(int position) throws Exception {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Clicks the row's item view, then runs the system so the service prepares and starts the
		// track before the caller asserts.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		system.run();
	}

	/** The row that shows the play or pause mark. */
	private int currentRow() {
		// Scans every adapter position in order and returns the first row whose row_indicator is
		// visible, or -1 when none is.
		RecyclerView list = screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			if (list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Ends with system.run() so the click reaches the service, and its result reaches the screen,
	 * before the next step.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		system.run();
	}

	/**
	 * Idling the main looper for millis runs what was posted within that span, such as progress
	 * updates or a track's end. system.run() then lets the services react.
	 */
	private void elapse(long millis) throws Exception {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		system.run();
	}

	/** Lets the time pass in 250 ms steps; tells whether the current time was hidden at any step. */
	private boolean timeHiddenWhile(long millis) throws Exception {
		boolean hidden = false;
		// Checks after each 250 ms step: 1000 ms gives four checks and 2000 ms gives eight. One
		// hidden step is enough to make the result true.
		for (long t = 0; t < millis; t += 250) {
			elapse(250);
			hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	private void endTrack() throws Exception {
		// Lets one track length of looper time pass, which brings the playing track to its end.
		elapse(AndroidSystem.TRACK_DURATION_MILLIS);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void assertPlaying(boolean playing) {
		// Playing means play is GONE and pause VISIBLE; paused or stopped is the reverse. Both
		// buttons are checked, so a state with both or neither visible fails.
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
