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

/**
 * Helper service in support of the {@link AudioService} to load, cache, store and retrieve
 * playlists.
 * <br/>
 * <p>
 * This can be called, be directly creating it's intent and passing that intent to
 * the startService method of the current application context.
 * <br/>
 * <p>
 * Actions that the service supports include:
 * <ul>
 *     <li>{@link Audio453935_PlaylistManager#ACTION_LOAD LOAD}</li>
 *     <li>{@link Audio453935_PlaylistManager#ACTION_EXPAND EXPAND}</li>
 *     <li>{@link Audio453935_PlaylistManager#ACTION_SAVE SAVE}</li> and
 *     <li>{@link Audio453935_PlaylistManager#ACTION_CANCEL CANCEL}.</li>
 * </ul>
 * <br/>
 * <p>
 * The notification actions, that can be broadcasted, are:
 * <ul>
 *     <li>{@link Audio453935_PlaylistManager#BROADCAST_ACTION_ERROR ERROR}</li>
 *     <li>{@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_LOADED PLAYLIST_LOADED}</li>
 *     <li>{@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_NOT_LOADED
 *     PLAYLIST_NOT_LOADED}</li>
 *     <li>{@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_EXPANDED PLAYLIST_EXPANDED}</li> and
 *     <li>{@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_SAVED PLAYLIST_SAVED}.</li>
 * </ul>
 */
public class Audio453935_PlaylistManager extends IntentService
{
	/**
	 * 'LOAD' action of this service.
	 */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";

	/**
	 * 'EXPAND' action of this service.
	 */
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	/**
	 * 'SAVE' action of this service.
	 */
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	/**
	 * 'CANCEL' action of this service.
	 */
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	/**
	 * 'ERROR' action broadcast when an error has occurred.
	 */
	public static final String BROADCAST_ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/**
	 * 'PLAYLIST_LOADED' action broadcast when a playlist was successfully loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * 'PLAYLIST_NOT_LOADED' action broadcast when a playlist has not been loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * 'PLAYLIST_EXPANDED' action broadcast when a playlist was successfully expanded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * 'PLAYLIST_SAVED' action broadcast when a playlist was successfully saved.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra (parameter) value of the (data) file name to load the playlist from.
	 */
	public static final String EXTRA_FILENAME =
			"nl.galvenex.apps.PlaylistManager.extra.FILENAME";

	/**
	 * Extra (parameter) to add the maximum age of a playlist to be loaded (in milliseconds).
	 * The playlist will be considered too old (and not returned) if the extra value provided
	 * is greater than 0 and the age of the stored playlist is negative or beyond that value.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"nl.galvenex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The resource id of the string array with song files to expand the playlist with.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"nl.galvenex.apps.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource id of the string array with song titles to expand the playlist with.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"nl.galvenex.apps.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource id of the string array with song descriptions to expand the playlist with.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"nl.galvenex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource id of the string array with song track types to expand the playlist with.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"nl.galvenex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The id of the playlist that was loaded, expanded or involved in an error.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"nl.galvenex.apps.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Whether an expanded playlist should be saved after the expansion (or not).
	 * The expansion will only be saved if this value has been set to true (and if
	 * the filename, intended for storage, is not an empty String).
	 * If this value has not been provided, it will default to false (and thus
	 * no automatic 'SAVE' action will be performed).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"nl.galvenex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status of the playlist to be loaded, expanded etc. or that has already been done.
	 */
	public static final String EXTRA_STATUS =
			"nl.galvenex.apps.PlaylistManager.extra.STATUS";

	/**
	 * One day in milliseconds.
	 */
	public static final long MILLISECS_ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Caches the last loaded and/or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Local broadcast manager of this service.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status, as updated by all operations.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader if one is used for any loading or saving operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander if one is used for any expansion operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether the service is being cancelled or not.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a new IntentService object and passes the name given to it's super.
	 */
	public Audio453935_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audio453935_PlaylistManager");
	}

	/**
	 * Creates an intent that can be used to load the playlist, stored at the given file name.
	 *
	 * @param context the context of the user of the given filename.
	 * @param filename the name of the file with the playlist contents.
	 * @return the intent created.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The max age of 0L set here means no age limit, rather than the one-day default used when
		// the extra is absent.
		return new Intent(Audio453935_PlaylistManager.ACTION_LOAD, null,
						context, Audio453935_PlaylistManager.class)
				   .putExtra(Audio453935_PlaylistManager.EXTRA_FILENAME, filename)
				   .putExtra(Audio453935_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Sets the current (cached) playlist.
	 *
	 * @param playlist the playlist to cache.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist that is currently being used.
	 *
	 * @return the playlist that is currently being used.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Retrieves (reads) a boolean status regarding expanding of a playlist, stored in an app's
	 * preferences.
	 *
	 * @param contextWrapper the reference to the current context.
	 * @return {@code true} if expanding is still ongoing, {@code false} otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieves a boolean status regarding loading of a playlist, stored in an app's preferences.
	 *
	 * @param contextWrapper the reference to the current context.
	 * @return {@code true} if loading is still ongoing, {@code false} otherwise.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading and as saving (see isSaving), because an expansion may
		// end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Retrieves a boolean status regarding saving of a playlist, stored in an app's preferences.
	 *
	 * @param contextWrapper the reference to the current context.
	 * @return {@code true} if saving is still ongoing, {@code false} otherwise.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Retrieves (reads) a String status regarding update of a playlist, stored in an app's
	 * preferences.
	 *
	 * @param contextWrapper the reference to the current context.
	 * @return the PlaylistStatus enum object that corresponds to the status value that was read.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences file name and the "STATUS" key must stay equal to the ones used in
		// setStatus; otherwise readStatus always returns UNKNOWN.
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences("nl.galvenex.apps.Audio453935.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string no longer names a
			// PlaylistStatus constant, for example after a constant has been renamed.
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Called while the static action constants are initialised, so it must not depend on any
	 * instance state.
	 */
	public static String getActionPrefix() {
		return "nl.galvenex.apps.Audio453935.PlaylistManager.";
	}

	/**
	 * Initializes the broadcast manager, which can be used by the user of this service
	 * to receive broadcasts of status updates, and that will provide information about a playlist
	 * that was being updated and about any errors that occurred in that, if any.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager is created here because it needs the service context; broadcasts sent before
		// onCreate would find it null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a loader that is still busy (unless a save is in progress) and an expander
	 * that is still busy, before the service ends.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so that a partly written playlist file is not
		// abandoned; only loads and expansions are cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Either loads a playlist, expands it (or saves it to disk), depending on the intent provided.
	 * <p>
	 * For 'load' operations, it should provide a <code>filename</code> as its extra field,
	 * identifying where to load from; and, optionally, a maximum age in milliseconds
	 * (defaulting to one day).
	 * <p>
	 * For 'expand' operations, the currently cached playlist is expanded with the string arrays
	 * whose resource ids are given for the song files, titles, descriptions and track types.
	 * Optionally, the expanded playlist is saved afterwards to the given <code>filename</code>.
	 * <p>
	 * For 'save' operations, the currently cached playlist is saved to the given
	 * <code>filename</code>.
	 * <p>
	 * After the intent is received, a status update will be broadcast to any caller registered with
	 * this service's BroadcastManager. This will either be
	 * {@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_LOADED PLAYLIST_LOADED},
	 * {@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED},
	 * {@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_EXPANDED PLAYLIST_EXPANDED},
	 * {@link Audio453935_PlaylistManager#BROADCAST_ACTION_PLAYLIST_SAVED PLAYLIST_SAVED} or
	 * {@link Audio453935_PlaylistManager#BROADCAST_ACTION_ERROR ERROR} depending on what
	 * was already done.
	 *
	 * @param intent the intent that invoked and is invoking the creation of a playlist,
	 *               either by loading, and/or expanding and/or saving it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			final Playlist updatedPlaylist;
			String filename;

			if (Audio453935_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0L, so loads started through it never apply an age limit.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								Audio453935_PlaylistManager.MILLISECS_ONE_DAY);
				// A missing or empty filename is reported as ERROR_LOADING before any loader is
				// created.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns because a CANCEL intent is handled in
				// onStartCommand on the main thread while this worker thread runs; the volatile
				// cancelled flag and the loader and expander states are how that cancellation
				// reaches this point. A cancel that lands during loading therefore wins over any
				// result, even a successfully read playlist.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED branch carries the status left by loadPlaylist, which is STALE,
				// NOT_FOUND or ERROR_LOADING, so that receivers can tell these cases apart.
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio453935_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
						// A broadcast is sent only through LocalBroadcastManager, so only
						// receivers registered inside this process see it.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// store the loaded playlist
						Audio453935_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Audio453935_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (Audio453935_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static cache is read once here, so a concurrent setCurrentPlaylist call
				// cannot change which playlist this expansion works on.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId  = playlist.id;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						updatedPlaylist = null;
					} else
					{
						updatedPlaylist =
								((playlist == null) ? null : expandPlaylist(playlist,
										intent.getIntExtra(Audio453935_PlaylistManager.EXTRA_FILES_RES_ID, 0),
										intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
										intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
										intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)));
					}
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (updatedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(updatedPlaylist);

						if (updatedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									Audio453935_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// store the expanded playlist
							Audio453935_PlaylistManager.currentPlaylist = updatedPlaylist;
							broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_PLAYLIST_ID, updatedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// A null filename passes this test, but savePlaylist rejects it and then
						// broadcasts ERROR_SAVING. An empty filename skips saving silently.
						if (!"".equals(filename) && saveAfterExpanding)
						{
							savePlaylist(updatedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (Audio453935_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// use the playlist stored as the playlist to save
				updatedPlaylist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(updatedPlaylist, filename);

			} else if (Audio453935_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called when the caller indicates that it wishes to deliver an Intent, which will be received
	 * in {@link #onHandleIntent(Intent) onHandleIntent}.
	 * <p>
	 * If the Intent contains a <code>cancel</code> action, any running load or expansion is
	 * cancelled and the service stops itself.
	 *
	 * @param intent the intent that caused the call.
	 * @param flags additional information on the request.
	 * @param startId unique ID of the request to be started.
	 * @return the behaviour of the caller if the intent is re-delivered.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here rather than in onHandleIntent because IntentService queues
		// intents one at a time on its worker thread; a CANCEL queued behind a running load would
		// only be seen after that load had finished.
		if ((intent != null) && Audio453935_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from the given source filename. If the stored playlist is "too old" for
	 * the maximum age provided (when &gt; 0), the status is set to stale and nothing is returned.
	 * A freshly loaded playlist is passed on to the {@link AudioService}.
	 * <p>
	 * It is being called by the {@link #onHandleIntent(Intent) onHandleIntent} method.
	 *
	 * @param filename the name of the file with the playlist contents.
	 * @param maxAgeMillisecs the maximum age of the playlist to be loaded, in
	 *                        milliseconds. Use 0 or any number &lt; 0 for 'unlimited'.
	 * @return the loaded playlist, if there is any.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		PlaylistStatus currentStatus;

		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return loaded;
		}
		try
		{
			final long currentMillis = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				return loaded; // cancelled or stopped loading with no result
			}
			final long diffMillis = (currentMillis - loader.savedTimeMillis);
			// A maximum age of 0 or less disables the age check. A negative difference means the
			// file's timestamp lies in the future, which is treated as stale too. For example,
			// with one day (86,400,000 ms) as the limit, a file written 90,000,000 ms ago gives
			// STALE and returns null.
			if ((maxAgeMillisecs > 0) && ((diffMillis < 0) || (diffMillis > maxAgeMillisecs)))
			{
				setStatus(PlaylistStatus.STALE); /* Playlist exists but is stale */
				return loaded;
			}
			// The status becomes FRESH only after the age check passes and the contents have been
			// read; any IOException skips this and falls through to the catch blocks.
			loaded = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loaded);
			return loaded;
		} catch (final FileNotFoundException exc)
		{
			currentStatus = PlaylistStatus.NOT_FOUND;
		} catch (final IOException exc)
		{
			exc.printStackTrace();
			currentStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(currentStatus);
		return loaded;
	}

	/**
	 * Expands the given playlist with the string arrays of the given resource ids. An expanded
	 * playlist will be returned.
	 * <p>
	 * It is being called by the {@link #onHandleIntent(Intent) onHandleIntent} method.
	 *
	 * @param sourcePlaylist the source playlist to expand.
	 * @param soundFilesId resource id of the string array with the song files.
	 * @param titlesId resource id of the string array with the song titles.
	 * @param trackDescsId resource id of the string array with the song descriptions.
	 * @param trackTypesId resource id of the string array with the track types.
	 * @return the expanded playlist, or {@code null} if no resources or expander are available.
	 */
	private Playlist expandPlaylist(final Playlist sourcePlaylist, final int soundFilesId,
									 final int titlesId, final int trackDescsId,
									 final int trackTypesId)
	{
		final Resources resources;

		resources = getResources();
		if (resources == null)
		{
			return null;
		}
		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		if (expander == null)
		{
			return null;
		}

		// Each id comes from getIntExtra with a default of 0. An id that is missing or unknown
		// makes getStringArray throw Resources.NotFoundException, which is not caught here.
		final String[] entries = resources.getStringArray(soundFilesId);
		final String[] titles = resources.getStringArray(titlesId);
		final String[] descriptions = resources.getStringArray(trackDescsId);
		final String[] trackTypes = resources.getStringArray(trackTypesId);
		expander.version = sourcePlaylist.version;
		expander.category = sourcePlaylist.category;
		expander.description = sourcePlaylist.description;
		expander.coverImage = sourcePlaylist.coverImage;
		// The source's version, category, description and cover image are copied above before the
		// build, so the expanded playlist keeps the source metadata under the same id and title.
		return expander.expand(entries, titles, descriptions, trackTypes).toPlaylist();
	}

	/**
	 * Sends an error message with the given filename and playlist as broadcast error.
	 *
	 * @param filename the name of the playlist file.
	 * @param playlistId the id of the playlist.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio453935_PlaylistManager.BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name, so receivers should compare it against PlaylistStatus names.
		broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves the given playlist under the name provided if it is not {@code null} and the name
	 * provided is not an empty String. Otherwise, or when saving fails, an error is generated
	 * (and broadcasted).
	 *
	 * @param sourcePlaylist the playlist to be saved.
	 * @param filename the name of the file on disk to save to.
	 */
	private void savePlaylist(final Playlist sourcePlaylist, final String filename)
	{
		if ((sourcePlaylist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The same loader field is reused for saving, so onDestroy and a CANCEL intent can
			// reach a save through it; onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(sourcePlaylist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Audio453935_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio453935_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} catch (final IOException exc)
			{
				exc.printStackTrace();
			}
		}
		// This point is reached for a null playlist, a null or empty filename, or a failed save;
		// in every case ERROR_SAVING is broadcast with the filename, if any.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets a String with the given status value specified into the preferences of this application.
	 *
	 * @param status the new status to register in the application's preferences, as it would
	 *               be broadcasted on completing the different operations supported by this
	 *               playlist manager service, such as
	 *               {@link PlaylistStatus#LOADING LOADING},
	 *               {@link PlaylistStatus#EXPANDING EXPANDING},
	 *               {@link PlaylistStatus#SAVING SAVING},
	 *               {@link PlaylistStatus#EXPANDED EXPANDED} or
	 *               {@link PlaylistStatus#SAVED SAVED} or
	 *               {@link PlaylistStatus#ERROR_EXPANDING ERROR_EXPANDING},
	 *               {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING} or
	 *               {@link PlaylistStatus#ERROR_SAVING ERROR_SAVING} respectively.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences =
				getSharedPreferences("nl.galvenex.apps.Audio453935.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously. That is acceptable because setStatus runs on the
				// worker thread from onHandleIntent, and it means the new status is persisted
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
}
