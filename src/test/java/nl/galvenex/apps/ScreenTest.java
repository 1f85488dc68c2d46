/*
 * Builds the Audio433531 screen through several lifecycles under Robolectric and checks what the
 * user sees. That covers the launcher start with its expanded list, idle controls and ad slot; the
 * refresh menu item; and what a later start brings back. Each build is followed by system.run(),
 * so the services the screen starts finish before the asserts. A screen is destroyed through its
 * controller before the next one is built, so the second start reads what the first left behind.
 * hostDown around a start shows what comes back without the audio host.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The screen's start, refresh and persistence, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private AndroidSystem system;

	@Before
	public void setUp() throws Exception {
		AndroidSystem.hostUp();
		system = new AndroidSystem();
	}

	private static String text(Audio433531 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String row(Audio433531 screen, int position) {
		// Reads the title from the adapter's item rather than from a row view, so it also works
		// for rows that are not laid out.
		return ((AudioItem) ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position)).title;
	}

	@Test
	public void launcherOpensWithExpandedListIdleControlsAndAdSlot() throws Exception {
		// The launch intent from the package manager must resolve to this screen.
		Intent launch = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
		assertEquals(Audio433531.class.getName(), launch.getComponent().getClassName());
		Audio433531 screen = Robolectric.buildActivity(Audio433531.class, launch).setup().get();
		system.run();

		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Episode 1: Quiet Rooms", row(screen, 2));
		assertEquals("Galvenex Live", row(screen, 4));
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		// After setup, the ad layout holds exactly one child.
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
		// The first start saves the expanded list to this file in the app's files folder.
		assertTrue(new File(system.app.getFilesDir(), "Audio433531_playlist.json").exists());
	}

	@Test
	public void refreshExpandsAgainWithSpinnerOnItsItem() throws Exception {
		Audio433531 screen = Robolectric.buildActivity(Audio433531.class).setup().get();
		system.run();
		Menu menu = shadowOf(screen).getOptionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// The refresh item has an action view only while an expand runs: none before, one right
		// after it is selected, and none once system.run() lets the expand finish.
		assertNull(refresh.getActionView());

		assertTrue(screen.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		system.run();

		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio433531_PlaylistManager.readStatus(screen));
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void savedListAndModesComeBackWithoutTheNetwork() throws Exception {
		ActivityController<Audio433531> first = Robolectric.buildActivity(Audio433531.class).setup();
		system.run();
		// Shuffle is turned on, and one repeat click selects single-track repeat. Both must come
		// back on the next start.
		first.get().findViewById(R.id.indicator_shuffle).performClick();
		first.get().findViewById(R.id.indicator_repeat).performClick();
		first.pause().stop().destroy();
		system.run();

		// With the host down, the rows can only come from the saved file.
		AndroidSystem.hostDown();
		Audio433531 screen = Robolectric.buildActivity(Audio433531.class).setup().get();
		system.run();
		AndroidSystem.hostUp();

		assertEquals("Episode 2: Quieter Rooms", row(screen, 3));
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu checks the mode items from the state the new screen restored.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void listPositionComesBack() throws Exception {
		ActivityController<Audio433531> first = Robolectric.buildActivity(Audio433531.class).setup();
		system.run();
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) first.get().findViewById(R.id.recycler)).getLayoutManager();
		rows.scrollToPosition(4);
		// Idling lets the scroll lay out before the position is read.
		ShadowLooper.idleMainLooper();
		int shown = rows.findFirstCompletelyVisibleItemPosition();
		assertTrue(shown > 0);
		first.pause().stop().destroy();
		system.run();

		Audio433531 screen = Robolectric.buildActivity(Audio433531.class).setup().get();
		system.run();
		ShadowLooper.idleMainLooper();
		// The new screen must restore the same first fully visible row.
		assertEquals(shown, ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
