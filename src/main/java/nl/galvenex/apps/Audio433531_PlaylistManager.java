/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file into the
 * shared static loadedPlaylist. EXPAND rebuilds that playlist from four string-array resources and
 * may save the result, and SAVE writes it out; AudioService is told directly about loaded and
 * expanded playlists. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so the static is* helpers can answer from any Context. CANCEL is caught in onStartCommand on the
 * main thread, and it flags the loader and expander the worker is using.
 */
package nl.galvenex.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio433531_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it,
	 * so broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by every instance of the service and by setLoadedPlaylist/getLoadedPlaylist. EXPAND
	 * and SAVE act on whatever it holds, so a LOAD must have succeeded or a caller must have set
	 * it first.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets it, nothing resets it for this instance, so later intents this instance
	 * handles are reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio433531_PlaylistManager() {
		super("Audio433531_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; a LOAD intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio433531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "nl.galvenex.apps.Audio433531.PlaylistManager.";
	}

	/**
	 * Request actions and broadcast actions share this prefix; broadcasts add "broadcast." so none
	 * of them equals a request action.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "nl.galvenex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "nl.galvenex.apps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "nl.galvenex.apps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "nl.galvenex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "nl.galvenex.apps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "nl.galvenex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "nl.galvenex.apps.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "nl.galvenex.apps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "nl.galvenex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * SharedPreferences file and key under which setStatus stores the status name and from which
	 * readStatus reads it back.
	 */
	private static final String STATUS_FILENAME = "nl.galvenex.apps.Audio433531.PlaylistManager";
	private static final String STATUS_KEY_STATUS = "STATUS";
	/**
	 * 86,400,000 ms; the max age LOAD uses when the intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Returns the playlist only when the read succeeded, was not cancelled and is fresh enough. A
	 * stale, missing or unreadable file returns null and sets a status that says which; a
	 * cancelled or failed read leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loaded = null;
		// Stored in the field before reading so that CANCEL and onDestroy can reach this loader
		// while read is running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started, not from after a slow read.
				long loaderNow = System.currentTimeMillis();
				loader.read(this, filename);
						if (!loader.isCancelled() && !loader.hasFailed()) {
							long millisPassed = (loaderNow - loader.savedTimeMillis);
							// A negative age means the saved time is in the future, and that also
							// counts as too old. Example: a max age of 86,400,000 and a file saved
							// 90,000,000 ms ago gives STALE; a max age of 0 never gives STALE.
							boolean tooOld = ((maxAgeMilliSecs > 0) && 
									((millisPassed < 0) || (millisPassed > maxAgeMilliSecs)));
							if (tooOld) {
								setStatus(PlaylistStatus.STALE);
							} else {
								loaded = loader.getPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
								// AudioService receives the playlist here, before onHandleIntent
								// broadcasts it.
								AudioService.onPlaylistLoaded(loaded);
							}
						}
			} catch (FileNotFoundException ex) {
				// A missing file is not printed as an error; it only sets NOT_FOUND, which the
				// NOT_LOADED broadcast passes on.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}

	/**
	 * Reads the status written by setStatus and falls back to UNKNOWN when nothing has been stored
	 * yet; the stored name is turned back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains(STATUS_KEY_STATUS)) {
			loadedStatus = PlaylistStatus.valueOf(sp.getString(STATUS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return loadedStatus;
	}

	/**
	 * Carries the current status name so receivers can tell the cause, for example
	 * CANCELLED_LOADING or ERROR_SAVING; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio433531_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio433531_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio433531_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips writing and reports ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a loader that wraps the playlist; because the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);					
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field and persists the name with commit, which writes synchronously, so a receiver
	 * that calls readStatus after the next broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(STATUS_KEY_STATUS, s.name());
				spe.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return Audio433531_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Audio433531_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = Audio433531_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only outside SAVING, so a write in progress is not cut off, and
		// only pending or running work is touched.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// A null or empty filename goes straight to ERROR_LOADING. Otherwise the result is a
			// LOADED broadcast, a NOT_LOADED broadcast or a cancellation error.
			if (Audio433531_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio433531_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(Audio433531_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio433531_PlaylistManager.DAY_IN_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals wins over a loaded result, so a playlist
					// read just before CANCEL is not broadcast.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is replaced before the broadcast, so a receiver that
								// calls getLoadedPlaylist gets the new playlist.
								Audio433531_PlaylistManager.loadedPlaylist = playlist;
								i.putExtra(Audio433531_PlaylistManager.EXTRA_FILENAME, filename);
								i.putExtra(Audio433531_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or it is still
							// LOADING after a failed read.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(Audio433531_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio433531_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// EXPAND works on the static loadedPlaylist; without one it ends in
				// ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist updatedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResID = intent.getIntExtra(Audio433531_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(Audio433531_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(Audio433531_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(Audio433531_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio433531_PlaylistManager.EXTRA_FILENAME);
					boolean save = false;
					// Only an empty filename rules out saving. With a null filename the request
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(Audio433531_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so CANCEL and onDestroy can cancel it while
								// expand runs. The source playlist's author, dates and description
								// are copied onto it so the rebuilt playlist keeps them.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] playlistFiles = res
											.getStringArray(filesResID);
									String[] playlistTitles = res.getStringArray(titlesResID);
									String[] playlistDescriptions = res
											.getStringArray(descriptionsResID);
									String[] playlistTrackTypes = res
											.getStringArray(trackTypesResID);
									expander.author = playlist.author;
									expander.created = playlist.created;
									expander.description = playlist.description;
									expander.modified = playlist.modified;
									updatedPlaylist = expander.expand(playlistFiles, playlistTitles,
											playlistDescriptions, playlistTrackTypes).toPlaylist();
								}
							}
						}
					}

					// Cancellation is checked again after expand, so a CANCEL that arrives during
					// the expand discards its result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (updatedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the static is replaced and the
							// EXPANDED broadcast is sent. Saving, if requested, comes last and
							// sends its own SAVED or error broadcast.
							AudioService.onPlaylistExpanded(updatedPlaylist);
							if (updatedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio433531_PlaylistManager.loadedPlaylist = updatedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
								broadcaster.sendBroadcast(i);
							}
							if (save) {
								savePlaylist(updatedPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio433531_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Writes whatever loadedPlaylist holds to the intent's filename; savePlaylist
				// handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio433531_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService runs onStartCommand on the main thread right away but queues intents
			// for onHandleIntent, so CANCEL acts here to reach work that is already running. The
			// intent is still passed to super, and onHandleIntent then ignores it.
			if (Audio433531_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
