package nl.galvenex.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer: assets from the playlist's folder, remote files from their
 * downloaded copy in the cache or else, like live streams, from their uri. It follows its action
 * intents, moves on at a track's end by the playlist's repeat and shuffle modes, and broadcasts its
 * state, the now-playing text, position ticks and errors. While playing it runs in the foreground
 * with a notification that opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String BROADCAST = "nl.galvenex.apps.broadcast.";
	private static final String EXTRA = "nl.galvenex.apps.extra.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The instance that onPlaylistLoaded and onPlaylistExpanded hand lists to. */
	private static AudioService running;

	/** The track a PLAY without TRACK_INDEX, or the awaited playlist, starts with. */
	int index;
	/** Whether the awaited playlist (awaitedId) starts playing when its manager hands it over. */
	private boolean autoStart;
	private String awaitedId;
	private Playlist playlist;
	/** The track in the player; the playlist's current index may move on before it. */
	private AudioItem item;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			broadcastPosition(getPosition());
			handler.postDelayed(this, 1000L);
		}
	};

	/** Gives up the awaited playlist when its manager could not load it. */
	private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setAutoStart(false);
		}
	};

	/** Called by a playlist manager, on its worker thread, with each list it loads from a file. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist newer) {
		if (newer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (running != null) {
						running.take(newer);
					}
				}
			});
		}
	}

	/** Plays the awaited list, or takes a newer copy of the held list, keeping its current track. */
	private void take(Playlist newer) {
		if (autoStart && newer.id != null && newer.id.equals(awaitedId)) {
			setAutoStart(false);
			playlist = newer;
			play(index);
		} else if (newer != playlist && newer.isSamePlaylist(playlist)) {
			int i = item != null ? newer.indexOf(item) : -1;
			if (i == -1 && item != null) {
				i = newer.indexOfUri(item.uri);
			}
			newer.setCurrentIndex(i);
			newer.repeatMode = playlist.repeatMode;
			newer.shuffleMode = playlist.shuffleMode;
			newer.playerState = state;
			playlist = newer;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(loadFailedReceiver);
		handler.removeCallbacks(tick);
		release();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			index = intent.getIntExtra(EXTRA + "TRACK_INDEX", index);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
				awaitPlaylist(id, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** Has the manager load the list; take() plays it, and the manager's failure gives it up. */
	private void awaitPlaylist(String id, String managerPrefix, PendingIntent loadIntent) {
		awaitedId = id;
		setAutoStart(true);
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.unregisterReceiver(loadFailedReceiver);
		broadcastManager.registerReceiver(loadFailedReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			setAutoStart(false);
		}
	}

	/** Plays track i of the playlist, or the first of its play order when i is none; resumes a paused track. */
	private void play(int i) {
		if (playlist == null || !playlist.isValidIndex(i) && !playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			return;
		}
		playlist.setCurrentIndex(i);
		if (state == PlayerState.Paused && playlist.getCurrentItem().isSameAs(item)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		release();
		item = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A remote track that the cache holds as downloaded plays from its file.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				boolean cached = cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists();
				player.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
		return true;
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Keeps the playlist's state current for its rows, and runs the ticks and the foreground. */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		handler.removeCallbacks(tick);
		if (newState == PlayerState.Playing) {
			handler.post(tick);
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != PlayerState.Preparing) {
			stopForeground(newState == PlayerState.Stopped);
		}
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	/** Its tap opens the playlist's owner screen, or the launcher screen for a list without one. */
	private Notification buildNotification() {
		Intent open = playlist.ownerClass != null ? new Intent().setClassName(this, playlist.ownerClass)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		open.putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(item.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setOngoing(true)
				.build();
	}

	private void broadcastPosition(int position) {
		broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	String getPlayAction() { return "nl.galvenex.apps.audio.action.PLAY"; }
	String getPauseAction() { return "nl.galvenex.apps.audio.action.PAUSE"; }
	String getStopAction() { return "nl.galvenex.apps.audio.action.STOP"; }
	String getPrevAction() { return "nl.galvenex.apps.audio.action.PREVIOUS"; }
	String getNextAction() { return "nl.galvenex.apps.audio.action.NEXT"; }

	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
	PlayerState getState() { return state; }
	String getTrackTitle() { return item != null ? item.title : ""; }
	int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }
	int getDuration() { return isPrepared() ? player.getDuration() : -1; }
	boolean isPlaying() { return state == PlayerState.Playing; }
	boolean isPrepared() { return state == PlayerState.Playing || state == PlayerState.Paused; }
	boolean isPaused() { return state == PlayerState.Paused; }
	boolean isLoading() { return state == PlayerState.Preparing; }
	boolean isStreaming() { return item != null && item.source.isLive(); }
	AudioItem getCurrentItem() { return item; }
	Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			broadcastPosition(millis);
		}
	}
}
