package nl.galvenex.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist. Interim: its playback waits for issue 3. */
public class AudioService extends Service {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	int index;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && !"nl.galvenex.apps.audio.action.START".equals(intent.getAction())) {
			throw new UnsupportedOperationException("issue 3");
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() { return "nl.galvenex.apps.audio.action.PLAY"; }
	String getPauseAction() { return "nl.galvenex.apps.audio.action.PAUSE"; }
	String getStopAction() { return "nl.galvenex.apps.audio.action.STOP"; }
	String getPrevAction() { return "nl.galvenex.apps.audio.action.PREVIOUS"; }
	String getNextAction() { return "nl.galvenex.apps.audio.action.NEXT"; }

	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	void setAutoStart(boolean autoStart) { }
	PlayerState getState() { return state; }
	String getTrackTitle() { throw new UnsupportedOperationException("issue 3"); }
	int getPosition() { throw new UnsupportedOperationException("issue 3"); }
	int getDuration() { throw new UnsupportedOperationException("issue 3"); }
	boolean isPlaying() { return state == PlayerState.Playing; }
	boolean isPrepared() { return false; }
	boolean isPaused() { return state == PlayerState.Paused; }
	boolean isLoading() { return false; }
	boolean isStreaming() { throw new UnsupportedOperationException("issue 3"); }
	void seekTo(int millis) { throw new UnsupportedOperationException("issue 3"); }
	void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("issue 3"); }
	Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("issue 3"); }
	Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("issue 3"); }
	AudioItem getCurrentItem() { throw new UnsupportedOperationException("issue 3"); }
}
