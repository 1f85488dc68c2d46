/*
 * Drives the row context menu of the Audio433531 screen through choose. choose passes
 * onContextItemSelected a menu item whose group is the action (1 ringtone, 2 notification, 3
 * alarm, 4 share) and whose id is the row. Results are checked in the system settings, the media
 * store and the files on external storage. Setup mounts storage and grants the write permission,
 * so each refusal test takes one of them away or changes the app-op or the phone type. The asserts
 * read back through the content resolver after system.run() has let the started service finish.
 * Share, from a row or from the options menu, is checked through the ACTION_SEND intent the screen
 * started.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A row's track set as ringtone, notification or alarm sound, with the steps and refusals before
 * it; a row's Share and the options menu's Share send the "listening to" text.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
	// Rows after the first start: two assets, the podcast's two episodes (remote files), the live stream.
	private static final int ASSET = 0, OTHER_ASSET = 1, EPISODE = 2, LIVE = 4;
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private AndroidSystem system;
	private Audio433531 screen;

	@Before
	public void startScreen() throws Exception {
		AndroidSystem.hostUp();
		system = new AndroidSystem();
		// Mounted storage and the granted permission are the starting point. Each refusal test
		// withdraws one of them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(system.app).grantPermissions(STORAGE);
		screen = Robolectric.buildActivity(Audio433531.class).setup().get();
		system.run();
	}

	@Test
	public void assetTrackBecomesDefaultRingtone() throws Exception {
		// Group 1 sets the ringtone. The work completes only when system.run() lets the started
		// service finish.
		choose(ASSET, 1);
		system.run();

		// The row 0 asset must end up as a RINGTONE entry in the ringtones folder, its file named
		// after morning_chime.
		assertSoundSet(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_chime");
	}

	@Test
	public void notificationAndAlarmSounds() throws Exception {
		// Group 2 on the second asset sets the notification sound.
		choose(OTHER_ASSET, 2);
		system.run();
		assertSoundSet(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_chime");

		// A remote file is downloaded from the audio host.
		choose(EPISODE, 3);
		system.run();
		assertSoundSet(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, "episode1");
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenOpensFirst() throws Exception {
		// With WRITE_SETTINGS errored, the screen first asks in a dialog. Confirming opens the
		// system's write-settings screen for this package with request code 50.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		choose(ASSET, 1);
		confirm(R.string.write_settings_permission_request);

		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
		assertEquals("package:nl.galvenex.apps", started.intent.getDataString());
		assertEquals(50, started.requestCode);

		// The user allows it there and comes back.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
		system.run();
		assertSoundSet(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_chime");
	}

	@Test
	public void deniedStoragePermissionSetsNothing() throws Exception {
		// With the permission denied and a rationale to show, the screen explains first.
		// Confirming then requests the permission with request code 1.
		shadowOf(system.app).denyPermissions(STORAGE);
		shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(ASSET, 1);
		confirm(R.string.file_save_permission_request);

		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The denied result must leave no setting and no media store entry behind.
		screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNothingSet(Settings.System.RINGTONE);
	}

	@Test
	public void liveStreamAndPhonelessDeviceAreRefused() throws Exception {
		// Group 2 on the live row is refused with a toast.
		choose(LIVE, 2);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNothingSet(Settings.System.NOTIFICATION_SOUND);

		// Group 1 is offered only on a device with a phone. With PHONE_TYPE_NONE it drops out of
		// the menu while group 2 stays, and choosing group 1 anyway only shows a toast.
		assertTrue(rowGroups(ASSET).contains(1));
		shadowOf(system.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(rowGroups(ASSET).contains(1));
		assertTrue(rowGroups(ASSET).contains(2));
		choose(ASSET, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNothingSet(Settings.System.RINGTONE);
	}

	@Test
	public void missingTrackIsReportedAsError() throws Exception {
		// Both of the service's answers are recorded, so a single ACTION_ERROR also proves that no
		// ACTION_RINGTONE_SET came.
		List<Intent> answers = system.heard(intent -> intent, SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR);

		// The item names gone.wav as an asset in the Audio433531 folder, and the error message
		// must name that file.
		system.app.startService(new Intent(system.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", "", "gone.wav", Playlist.Source.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio433531")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		system.run();

		assertEquals(1, answers.size());
		assertEquals(SetRingtoneService.ACTION_ERROR, answers.get(0).getAction());
		assertTrue(answers.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("gone.wav"));
		assertNothingSet(Settings.System.ALARM_ALERT);
	}

	@Test
	public void rowShareSendsItsTrack() {
		// Group 4 is Share. An episode row sends its title and its remote uri.
		choose(EPISODE, 4);
		assertSent("Listening to Episode 1: Quiet Rooms http://127.0.0.1:8433/podcast/episode1.wav");
	}

	@Test
	public void menuShareSendsNowPlayingTheCurrentTrackOrTheTheme() throws Exception {
		MenuItem share = shadowOf(screen).getOptionsMenu().findItem(R.id.share);
		screen.onOptionsItemSelected(share);
		// With no current track, the text falls back to the theme name.
		assertSent("Listening to AppTheme");

		// A tapped row is the current track before the player has prepared it.
		row(OTHER_ASSET).performClick();
		// The click is not followed by system.run(), so the player has not prepared the track and
		// the text uses the row's title and file name.
		screen.onOptionsItemSelected(share);
		assertSent("Listening to Evening Chime evening_chime.wav");

		// Once it plays, the player's now-playing title and uri.
		row(EPISODE).performClick();
		// This time the row is clicked and the system run, so the share text comes from the
		// player's now-playing title and uri.
		system.run();
		screen.onOptionsItemSelected(share);
		assertSent("Listening to Episode 1: Quiet Rooms http://127.0.0.1:8433/podcast/episode1.wav");
	}

	/** The screen started the system's share with this text. */
	private void assertSent(String text) {
		// getNextStartedActivity takes the intent off the queue, so each call checks the next
		// share in order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** What the user picks in a row's context menu: the group is the action, the id the row. */
	private void choose(int position, int group) {
		// The RoboMenuItem's id is the row position, and setGroupId picks the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** The groups of the context menu that a long press on the row opens. */
	private List<Integer> rowGroups(int position) {
		// createContextMenu fills a real menu builder the way a long press does, so the groups can
		// be read without a touch.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Checks the confirm dialog's message and taps its positive button. */
	private void confirm(int message) {
		// The newest dialog must carry the expected message. Its positive button is clicked and
		// the looper idled so what the click posts gets run.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package, which decides whether the
		// screen asks before setting a sound.
		shadowOf(system.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(), mode);
	}

	/** The setting names a media store entry with the type's flag, whose file (named by the store) lies in the type's folder. */
	private void assertSoundSet(String setting, String flag, String directory, String name) {
		ContentResolver resolver = system.app.getContentResolver();
		// The setting holds a content uri. Its row gives the file path and the type's flag column.
		Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
		try (Cursor entry = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			File file = new File(entry.getString(0));
			// The file must lie directly in the type's folder on external storage and start with
			// the track name. More than 44 bytes means more than a bare WAV header was written.
			assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
			assertTrue(file.getName().startsWith(name));
			assertTrue(file.length() > 44);
			// The type's flag column must be 1.
			assertEquals(1, entry.getInt(1));
		}
	}

	/** No setting and no media store entry, once everything the app started has run. */
	private void assertNothingSet(String setting) throws Exception {
		// Runs the system first, so work the app queued cannot add an entry after the check.
		system.run();
		ContentResolver resolver = system.app.getContentResolver();
		assertNull(Settings.System.getString(resolver, setting));
		// Checks that the external audio store has no entry at all, not just none for this
		// setting.
		try (Cursor entries = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}
	}
}
