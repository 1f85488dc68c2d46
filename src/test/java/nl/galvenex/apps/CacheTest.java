/*
 * Drives the cache end to end under Robolectric. An AndroidSystem delivers service starts,
 * background tasks and broadcasts, and a local audio host serves the podcast files. Each test
 * either acts through a row's context menu on the running screen or sends AudioCacheService
 * intents directly. It then checks the cache map, the files on disk, notifications and broadcasts.
 * setUp clears the static cache registrations, so each test starts only from the cache files it
 * writes itself.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The cache: the rows' cache actions, the bound AudioCacheService and its own intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/** Rows 2 and 3 once the feed is expanded. */
	private static final String EPISODE1 = "http://127.0.0.1:8433/podcast/episode1.wav";
	private static final String EPISODE2 = "http://127.0.0.1:8433/podcast/episode2.wav";

	private AndroidSystem system;
	/**
	 * Null until startScreen; tests that send only service intents never create the screen.
	 */
	private ActivityController<Audio433531> controller;

	@Before
	public void setUp() throws Exception {
		// Starts the local audio host once; later calls keep the one already running.
		AndroidSystem.hostUp();
		// The registry of loaded cache files is static: drop what other tests left there.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// The screen's preload file, which the preload test shows being merged into
		// audio_cache.dat.
		AudioCacheService.registerCacheMap("Audio433531_cache.dat", null);
		// A new AndroidSystem resets local broadcasts and creates fresh bound services for this
		// test.
		system = new AndroidSystem();
	}

	private void startScreen() throws Exception {
		// setup takes the activity through creation to resume; run then lets the services and
		// tasks it started finish.
		controller = Robolectric.buildActivity(Audio433531.class).setup();
		system.run();
	}

	/** Long-presses a row and picks the context menu's entry with that title. */
	private void choose(int position, String title) {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(system.app);
		// createContextMenu calls the holder's onCreateContextMenu, so the menu holds what
		// TrackListAdapter adds for this row.
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				// Handed to the screen as a real selection would be; the item's group picks the
				// action and its id is the position.
				controller.get().onContextItemSelected(item);
				return;
			}
		}
		// A missing title fails the test rather than passing silently.
		fail(title + " is not offered on row " + position);
	}

	private AudioCacheService cache() {
		// The same instance the screen binds to, since AndroidSystem registered its binder.
		return system.service(AudioCacheService.class);
	}

	private void start(String action, String extra, String value) throws Exception {
		// Action and extra share the app's prefixes: ("DOWNLOAD", "FROM_URI", uri) sends action
		// ...AudioCache.action.DOWNLOAD with extra ...extra.FROM_URI.
		system.app.startService(new Intent("nl.galvenex.apps.AudioCache.action." + action, null, system.app, AudioCacheService.class)
				.putExtra("nl.galvenex.apps.extra." + extra, value));
		system.run();
	}

	/** A cache file recording the uri as downloaded, with a saved progress, to a file in the cache folder. */
	private File cached(String cacheFile, String uri, int progress) throws Exception {
		// Built by hand so a test can start from a cache it never downloaded.
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		File file = new File(cacheMap.generatePath(uri));
		file.getParentFile().mkdirs();
		// One byte is enough for the file to exist in the cache folder.
		Files.write(file.toPath(), new byte[] {1});
		cacheMap.setPath(uri, file.getPath());
		cacheMap.setDownloaded(uri, true);
		cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		cacheMap.setProgress(uri, progress);
		// Written to app storage before the screen or the service reads it.
		cacheMap.write(system.app, cacheFile);
		return file;
	}

	@Test
	public void downloadLandsInTheCacheFolderAndARestartedServiceKnowsIt() throws Exception {
		startScreen();
		NotificationManager notifications = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Records the download notification whenever a progress broadcast is heard, so
		// shown.get(0) is its state at the first progress.
		List<Notification> shown = system.heard(intent -> shadowOf(notifications).getNotification(R.id.audio_download_notification),
				"nl.galvenex.apps.FileDownloader.broadcast.PROGRESS");
		// Row 2 is EPISODE1.
		choose(2, "Download");
		system.run();

		File file = new File(cache().getCachePath(EPISODE1));
		// The cache folder is the public podcasts directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/audiohost/podcast/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
		// The first progress notification already carries the full file length as its maximum.
		assertEquals(file.length(), shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The service ends; a new one has only the cache file to go by.
		cache().onDestroy();
		// Clears the static registry, so the new service must read audio_cache.dat from storage
		// instead of reusing the loaded map.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.selectFile("audio_cache.dat");
		system.run();
		assertTrue(restarted.isInCache(EPISODE1));
		assertEquals(file.getPath(), restarted.getCachePath(EPISODE1));
	}

	@Test
	public void aReturningScreenSyncsTheCacheWithTheFilesLeft() throws Exception {
		startScreen();
		choose(2, "Download");
		system.run();
		assertTrue(cache().isInCache(EPISODE1));
		// The screen stops, then the file is deleted without the cache knowing.
		controller.pause().stop();
		system.run();
		assertTrue(new File(cache().getCachePath(EPISODE1)).delete());

		// On its return the screen syncs the cache with storage, and the missing file drops out.
		controller.restart().resume();
		system.run();
		assertFalse(cache().isInCache(EPISODE1));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFileEvenWithTheScreenClosed() throws Exception {
		startScreen();
		choose(2, "Download and play");
		// The screen stops before any work runs, so the download and the playback both finish with
		// it closed.
		controller.pause().stop();
		system.run();

		AudioService audio = system.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Episode 1: Quiet Rooms", audio.getTrackTitle());
		// player is a private field, read by reflection to see which source was set.
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		// Playback uses the cached file's path, not the remote uri.
		assertEquals(DataSource.toDataSource(cache().getCachePath(EPISODE1)), shadowOf(player).getDataSource());
	}

	@Test
	public void downloadOfACachedTrackHoldsNoNotificationAndTheNextDownloadEnds() throws Exception {
		cached("audio_cache.dat", EPISODE2, 0);
		startScreen();
		// Row 3 is EPISODE2, which is already cached, so no foreground notification is shown.
		choose(3, "Download");
		system.run();
		assertNull(shadowOf(cache()).getLastForegroundNotification());

		choose(2, "Download");
		system.run();
		// After a real download, the service has left the foreground.
		assertTrue(shadowOf(cache()).isForegroundStopped());
		// The finished download was also written to the selected cache file.
		assertTrue(AudioCacheMap.read(system.app, "audio_cache.dat").isInCache(EPISODE1));
	}

	@Test
	public void cancelDownloadReachesTheDownloaderBeforeTheFileLands() throws Exception {
		startScreen();
		choose(2, "Download");
		choose(2, "Cancel download");
		// As on Android, the one running downloader gets both requests while its worker is busy.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(system.app).getNextStartedService()).create();
		// mServiceLooper is IntentService's private worker looper; pausing it lets both commands
		// arrive before either is worked on.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		Looper looper = (Looper) worker.get(downloader.get());
		shadowOf(looper).pause();
		downloader.startCommand(0, 1);
		// The second queued start is the cancel.
		downloader.withIntent(shadowOf(system.app).getNextStartedService()).startCommand(0, 2);
		shadowOf(looper).unPause();
		shadowOf(looper).idle();
		// Destroyed once its worker is idle, as the system ends it.
		downloader.destroy();
		system.run();

		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(EPISODE1).state);
		assertFalse(cache().isInCache(EPISODE1));
		// Cancelling leaves no file at the cache path.
		assertFalse(new File(cache().getCachePath(EPISODE1)).exists());
	}

	@Test
	public void deleteFromCacheRemovesTheFile() throws Exception {
		File file = cached("audio_cache.dat", EPISODE2, 0);
		startScreen();
		assertTrue(cache().isInCache(EPISODE2));
		// Row 3 is EPISODE2; deleting it also removes its file.
		choose(3, "Delete from cache");
		system.run();

		assertFalse(file.exists());
		assertFalse(cache().isInCache(EPISODE2));
	}

	@Test
	public void resetProgressClearsTheSavedPosition() throws Exception {
		cached("audio_cache.dat", EPISODE2, 40);
		startScreen();
		assertEquals(40, cache().getCacheItem(EPISODE2).progress);
		// No run() follows, so the reset takes effect during the selection itself.
		choose(3, "Reset progress");

		assertEquals(0, cache().getCacheItem(EPISODE2).progress);
	}

	@Test
	public void preloadedCacheFileIsMergedIntoTheSelectedOneAndRemoved() throws Exception {
		cached("audio_cache.dat", EPISODE2, 0);
		// Its entry should move into the selected audio_cache.dat.
		cached("Audio433531_cache.dat", EPISODE1, 0);
		startScreen();

		assertTrue(cache().isInCache(EPISODE1));
		assertTrue(cache().isInCache(EPISODE2));
		// The preload file is removed once it is merged.
		assertFalse(system.app.getFileStreamPath("Audio433531_cache.dat").exists());
	}

	@Test
	public void anHtmlAnswerEndsInError() throws Exception {
		// The audio host answers this page with HTML, not audio.
		String page = "http://127.0.0.1:8433/7.html";
		List<Intent> errors = system.heard(intent -> intent, "nl.galvenex.apps.AudioCache.broadcast.ERROR");
		start("DOWNLOAD", "FROM_URI", page);

		assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(page).state);
		// The ERROR broadcast's FILE extra names the uri and the content type it got.
		assertEquals(page + " answered with text/html", errors.get(0).getStringExtra("nl.galvenex.apps.extra.FILE"));
		// No partial file is left behind.
		assertFalse(new File(cache().getCachePath(page)).exists());
	}

	@Test
	public void serviceIntentsWorkWithoutTheScreen() throws Exception {
		start("DOWNLOAD", "FROM_URI", EPISODE1);
		File file = new File(cache().getCachePath(EPISODE1));
		assertTrue(file.exists());
		// Saved while EPISODE1 is still cached.
		start("SAVE_CACHE", "FILENAME", "own.dat");
		start("DELETE", "FROM_URI", EPISODE1);
		assertFalse(file.exists());
		assertFalse(cache().isInCache(EPISODE1));
		start("LOAD_CACHE", "FILENAME", "own.dat");
		// the file as saved before the delete
		assertTrue(AudioCacheService.getCacheMap("own.dat").isInCache(EPISODE1));
	}

	@Test
	public void aDownloadEndingAfterAnotherFileIsSelectedIsRecordedInItsOwnFile() throws Exception {
		cache().selectFile("first.dat");
		system.run();
		// The download starts while first.dat is selected, and the selection switches before it
		// ends.
		cache().download(EPISODE1);
		cache().selectFile("second.dat");
		system.run();

		assertTrue(AudioCacheMap.read(system.app, "first.dat").isInCache(EPISODE1));
		// second.dat stays without the entry.
		assertFalse(cache().isInCache(EPISODE1));
	}

	@Test
	public void aDownloadBeforeTheFirstSelectionJoinsTheSelectedFile() throws Exception {
		cached("audio_cache.dat", EPISODE2, 0);
		// Downloaded before any cache file is selected.
		start("DOWNLOAD", "FROM_URI", EPISODE1);
		// Selecting audio_cache.dat joins the earlier download with the entry stored there.
		cache().selectFile("audio_cache.dat");
		system.run();

		assertTrue(cache().isInCache(EPISODE1));
		assertTrue(cache().isInCache(EPISODE2));
	}

	@Test
	public void aMissingCacheFileIsAnErrorOnlyWhenAskedFor() throws Exception {
		List<Intent> errors = system.heard(intent -> intent, "nl.galvenex.apps.AudioCache.broadcast.ERROR");
		// Preloading a missing file broadcasts nothing; it only sets notfound_ plus the file name
		// in shared preferences.
		cache().preloadFile("gone.dat");
		system.run();
		assertTrue(errors.isEmpty());
		assertTrue(system.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone.dat", false));

		// An explicit LOAD_CACHE of the same file does broadcast one error.
		start("LOAD_CACHE", "FILENAME", "gone.dat");
		assertEquals(1, errors.size());
	}
}
