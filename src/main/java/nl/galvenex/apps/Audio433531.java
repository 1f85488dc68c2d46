/*
 * Shows one fixed audio playlist as a scrolling track list with play, pause, seek, shuffle and
 * repeat controls, and drives playback by sending action intents to an AudioService it binds to.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio433531_PlaylistManager to load or expand it. The manager answers by local broadcast, and
 * PlaylistManagerReceiver installs the result, passes it to the service through
 * syncServicePlaylist and redraws the list through refreshList. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service-driven updates arrive only between
 * those two calls. Shuffle and repeat modes are kept in shared preferences and copied to both the
 * local and the service playlist. Setting a track as a system sound first passes through
 * write-settings and storage permission checks.
 */
package nl.galvenex.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener and as the track list adapter's callback target, so the adapter
 * routes row clicks to onTrackClicked and long-press menus to buildContextMenu.
 */
public class Audio433531 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.PlayableListCallbacks, TrackListAdapter.TrackContextCallbacks {

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog's prepare step starts the background lookup, and the lookup's callbacks
     * remove this dialog and open TRACK_INFO_DIALOG.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Stays -1 until onCreate resolves it from ThemeHelper; the share text uses it to name the
     * theme when a track gives no text of its own.
     */
    int themeIndex = -1;

    private int backgroundColor;

    /**
     * These flags decide which context-menu rows buildContextMenu adds, and onContextItemSelected
     * checks them again before acting on a choice.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick, so the current-time view is shown on one tick and hidden on
     * the next.
     */
    private boolean blinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Links to audio service
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track to play once the service and the playlist are ready
    private int pendingAutoPlayTrack = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; the null checks there stop a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Binding of the audio service
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart and playTrack do not
     * bind twice while a connection is still pending.
     */
    private boolean bindingStarted;
    // Binding of the cache service
    private boolean cacheBound;

    /**
     * Holds the last text passed to setTrackTitle, even when no view was found; other methods
     * compare it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheControl;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream lookup that was cancelled; isNewHtml compares against it so that
     * stream is not looked up again. It is written from a task callback, and volatile makes the
     * write visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showing the track info dialog until it is dismissed or cancelled; it is saved
     * across recreation and gates the refill in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources need the playlist manager to expand them, rather than a direct
     * build in onCreate.
     */
    private boolean playlistExpandable;
    // Refresh button in the action bar
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the menu item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action or removes it.
     */
    private boolean needRefreshAction;

    // Handle to the loaded playlist
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts the first track; both places
     * clear it afterwards.
     */
    private boolean playlistRefreshPending;
    /**
     * Set when the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private Toast toast = null;

    /**
     * Together with pendingItemIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track to set once a permission step finishes; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    // Accent and indicator colors
    private static final int COLOR_NOT_SET = -0x20000001;
    /**
     * Both colors hold the sentinel until applyThemeColors runs; if no toolbar theme is found,
     * accentColor keeps it.
     */
    private int accentColor = COLOR_NOT_SET;
    private int indicatorColor = COLOR_NOT_SET;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    private static boolean enabled = true;

    /**
     * Created with the activity, so posted runnables run on the UI thread; the track info
     * callbacks use it to change dialogs from the task side.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() may return null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Redraws the controls from the service first, so the seek bar, times and buttons
            // match before the playlists are reconciled.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentList() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service's list is adopted only when it is non-empty and the same playlist,
                // so both sides then share one object and its current track; a different non-empty
                // list in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the playlist the service already has
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every setPlaylist call in this class is followed by resetting index to 0
                        // and, in most places, turning auto start off.
                        audioService.index = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The service has no playlist yet
                else {
                    // An empty or absent service playlist is replaced by this activity's list,
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.index = 0;
                    audioService.setAutoStart(false);
                }

                // An auto-play request from the launching intent wins over a pending refresh; both
                // paths clear playlistRefreshPending, so the first track is not also started.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            // Icons are drawn from the stored preferences, not from the service, so they show the
            // saved choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, and
            // bindingStarted stays set until onStop.
            serviceBound = false;
        }
    };

    // Connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the same binder type as the audio service.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Passes the two data file names to the cache service as soon as it is bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio433531_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio433531.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    // Blinks the current time while playback is not running
    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles visibility, so two ticks make one full blink; when the view has
            // not been found yet, the tick does nothing and blinkOn is not flipped.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-repeating progress poll: each run shows the service position and posts itself again
     * after 1000 ms only while the service is playing, so the chain ends on its own when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating at 1 sec. interval
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar view, so the run happens on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Receiver for updates from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles state, position, now-playing text and error broadcasts from the audio service,
         * all on the UI thread through the local broadcast manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's playback never changes these controls.
            if (!isPlayingCurrentList()) {
                return;
            }

            if ("nl.galvenex.apps.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("nl.galvenex.apps.extra.STATE");
                intent.getIntExtra("nl.galvenex.apps.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold the exact name of a PlayerState constant; a
                // missing or unknown name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateName);

                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before the
                        // next updatePlaybackUi finds the view again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // Clears the title only when it shows real text; the no_track placeholder
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While a track is preparing, the title shows the coming track and the pause
                    // button is shown at once, before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Let the list show the new state of the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The row adapter is redrawn after any state change so the current track's
                // indicator follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Tick from the audio service to keep the progress bar running
            else if ("nl.galvenex.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions come in milliseconds as TimeFormat expects, with 0 when the extra
                    // is absent.
                    int position = intent.getIntExtra("nl.galvenex.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("nl.galvenex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("nl.galvenex.apps.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the no_track string; a stopped service with a real
                // title on screen blanks the text instead, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("nl.galvenex.apps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("nl.galvenex.apps.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("nl.galvenex.apps.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver for updates from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for updates from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.galvenex.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("nl.galvenex.apps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for updates from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager's load, expand and error results; load and expand both
         * install the manager's static playlist and keep the user's saved modes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Detect if service is playing the current list
                boolean updatingCurrentList = true;

                // && binds tighter than ||, so this reads: no service, or a service holding a
                // different non-null list. A service with a null playlist still counts as current,
                // and the new list is then given to it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatingCurrentList = false;
                }

                // The modes are read before playlist is replaced, so the freshly loaded list
                // inherits the saved choices and not whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static holder, not through the
                // broadcast intent.
                Playlist loadedPlaylist = Audio433531_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    // Keep ref to new playlist
                    playlist = loadedPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist must run before refreshList, because refreshList may
                    // start a track and needs the service to hold the new list already.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update menus
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager; the expand branch
                    // skips this because its request asked the manager to save after expanding.
                    savePlaylist();

                    // Update service
                    if (updatingCurrentList) {
                        // Runs only when the service was already on this list or had none.
                        audioService.setPlaylist(playlist);
                        audioService.index = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentList() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            // The playlist is not on the device, rebuild it
            else if ("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file makes the manager report NOT_LOADED, and the
                // list is then rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Detect if service is playing the current list
                boolean updatingCurrentList = true;

                // Same test as the load branch: false when there is no service or when it holds a
                // different non-null playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatingCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio433531_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Keep ref to new playlist
                    playlist = loadedPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update menus
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update service
                    if (updatingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.index = 0;
                    }
                }

                // The refresh animation stops even if no playlist came back, since the expansion
                // has ended either way.
                stopRefreshAnimation();
            }
            else if ("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("nl.galvenex.apps.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error stops the spinner, because every path that
                        // starts the spinner is tied to an expansion.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a different
        // playlist, it keeps it and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // Static check on Playlist, run before the comparisons below.
                Playlist.validate();

                // At both call sites, playlist already refers to newPlaylist, so this asks whether
                // the service's list differs from the new one before carrying the current track
                // over.
                if (!audioPlaylist.matches(playlist)) {
                    // A different playlist in the service is not touched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if the item there is the one
                    // the service is playing; otherwise the playing item is looked up in the new
                    // list.
                    int i = audioPlaylist.getCurrentIndex();

                    if (i == -1 || !AudioItem.isSame(audioPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Lookup by item first, then by uri, so a track whose other fields
                            // changed after re-expansion is still found. For example, a playing
                            // item found at position 5 of the new list makes 5 its current index.
                            i = newPlaylist.indexOf(item);

                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            // With no playing item, the index stays -1 and isValidIndex below
                            // rejects it, so the new list keeps its own current track.
                            i = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }

                // Copies the player state into the new list so its rows show playing or paused at
                // once.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service held no playlist, so the new list always ends up in
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.index = 0;
        }
    }

    /**
     * One Toast instance is reused, so quick toggles replace its text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is active and on this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isAudioServiceActive) {
        // See if there is music playing
        boolean playing = isAudioServiceActive && isPlayingCurrentList();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the transport and mode buttons to service intents or to local playlist changes; a null
     * view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always gives the service this activity's list first, so it plays this list even
            // when the service was busy with another one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.index = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current track, or from 0 when there is no
                    // playlist.
                    intent.putExtra("nl.galvenex.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("nl.galvenex.apps.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio433531_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, the service moves to the previous track;
                // otherwise only the local cursor moves, nothing plays, and the rows redraw to
                // mark the new current track.
                if (isPlayingCurrentList()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Handle local playlists
                    playlist.previous();

                    // Refresh visible indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service skips when it owns this list; otherwise the local
                // list advances as a manual step.
                if (isPlayingCurrentList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Handle local playlists
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Also clears the deferred start, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        // Without the menu item the request is only remembered; onCreateOptionsMenu calls this
        // again once refreshMenuItem exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays; the result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand the playlist in the manager
        Intent intent = new Intent("nl.galvenex.apps.Audio433531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio433531_PlaylistManager.class);

        // The builder gets only id, source, modes and owner; the track data goes to the manager as
        // resource ids in the intent.
        Playlist.Builder builder = new Playlist.Builder(this);

        // Same id as the list built in onCreate, so the expanded list replaces that one instead of
        // counting as a new playlist.
        builder.id = "Audio433531/playlist_859225_266178_433531";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // The manager reads the list to fill from its static holder, so this must be set before
        // the service starts.
        Audio433531_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433531_track_files);
        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433531_track_titles);
        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433531_track_descriptions);
        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433531_track_types);
        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.FILENAME", "Audio433531_playlist.json");
        // The manager saves the result itself, which is why the receiver's expand branch does not
        // call savePlaylist.
        intent.putExtra("nl.galvenex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Display the refresh icon
        startRefreshAnimation();
    }

    /**
     * Shows the ad again in this activity's content slot after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True for a non-null uri that is not the last failed one. A stream whose lookup was
     * cancelled, for example, goes straight to the dialog without stream details on the next try.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service builds for it.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Stores the request before anything else, because both the rationale dialog and the system
     * permission callback resume from the pending fields, not from the arguments.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;

        // Writing to external storage must be granted before SetRingtoneService is asked to copy
        // the track.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When permission is missing, this method always returns early; the sound is set later in
        // onRequestPermissionsResult, only if the user grants it.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio433531.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }

            // No explanation is needed, so the system prompt opens directly with the same request
            // code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With permission already granted, the sound is set at once, and codes outside 1 to 3 do
        // nothing.
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs its checks in order: storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones a phone-capable device. Each failure shows a toast and stops.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices whose TelephonyManager reports no phone
                    // type; notification and alarm sounds are still allowed there.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder and the sound type, and
                    // answers with SetRingtoneService broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("nl.galvenex.apps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("nl.galvenex.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("nl.galvenex.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the mode to the local list and the service list, redraws the icon, stores it in
     * preferences and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize playlist
                playlist.shuffle();
            }
        }

        // The service list is updated separately, since it can be another object or a different
        // playlist.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // The service list is shuffled again only if it does not already hold the local list's
            // tracks, so a list shared with the service is not shuffled twice. Without a local
            // list, it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true)) {
                // Randomize playlist
                audioPlaylist.shuffle();
            }
        }

        // Update toggle button
        updateShuffleIcon(mode);

        // commit writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Whenever preferences are available, the stored name decides the mode, with SEQUENTIAL as the
     * default; the playlist and service are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf needs the stored string to name a ShuffleMode constant.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter and no reordering happens.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update toggle button
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; every other mode
     * restores the plain shuffle icon in the indicator color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and the default use the plain icon in the
     * indicator color, and ALL_TRACKS uses the plain icon with an accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the view up once and caches it, so early calls before the layout is ready do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The active path
     * needs the service to be on this playlist; otherwise the controls reset to the idle look.
     */
    private void updatePlaybackUi() {
        // Always looked up again, because onStop sets the cached seek bar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentList()) {
                seekBar.setEnabled(true);

                // Until the service has prepared a track, the bar stays enabled at 0 with no
                // maximum, title or times set.
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit TimeFormat shows.
                    seekBar.setMax(audioService.getDuration());

                    // Prime title text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Uses the service title only when nothing real is on screen, so a
                        // now-playing text received earlier is not overwritten.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Prime current time
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // Prime total time
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Update current time
                    if (audioService.isPlaying()) {
                        // Starts the progress poll, which keeps itself running while playback
                        // lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call, and it only reacts to drags by the
                // user, so setProgress calls from code never cause a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only listen to changes from the user
                        if (fromUser && audioService != null) {
                            // The service is asked to seek only when it plays this list; the time
                            // label follows the thumb either way.
                            if (isPlayingCurrentList()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The button state follows isPlaying, so a prepared but paused track shows the
                // play button.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled bar at 0, both times 0:00, the placeholder title and a blinking
            // time.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until the current-time view has been found by setCurrentTimeText.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();

            // The view is made visible at the start so the blink always begins from a shown state.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is set before the view check, so the text is saved and compared later even when
     * no title view exists.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Group ids are action codes read by onContextItemSelected, and every item's id is the track
     * position.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int position) {
        // Adds nothing for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with phone service, matching the check in
            // setItemAsSound.
            if (showRingtoneMenu && hasPhoneService()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio433531_activity_title);
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio433531_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Marks the track as current in the local list, then, if the adapter has an item there and a
     * service exists, gives the service this list and sends a PLAY intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so a position the adapter cannot resolve plays
        // nothing.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Keep the playlist ready for the audio service to use it
            audioService.setPlaylist(playlist);
            audioService.index = 0;
            audioService.setAutoStart(false);

            // Start playback of the item from the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index is a position in this activity's list, which the service now holds.
            intent.putExtra("nl.galvenex.apps.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent binds it, and
            // onServiceConnected redraws the controls once the connection exists.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * TRACK_INFO_DIALOG holds a freshly inflated info view; GETTING_TRACK_INFO_DIALOG is an
     * indeterminate progress dialog that can cancel the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Keeping the inflated view in a field lets onPrepareDialog fill it and
                // onSaveInstanceState read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the button click and a cancel clear showingTrackInfo, so the dialog is not
                // refilled or restored once it is gone.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling cancels the running task with interrupt allowed and drops the item,
                // so no callback reopens the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            // Removed instead of dismissed, so the next showDialog builds the
                            // progress dialog again and runs a new lookup.
                            Audio433531.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The same click listener is passed for both buttons, so the listener tells positive from
     * negative by the button id it receives.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For the info dialog, fills the sections from the trackInfo fields; for the progress dialog,
     * starts the lookup that will later open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Filled only while showingTrackInfo is set, so the view is not touched after the
                // dialog was dismissed.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set track title to dialog
                    TextView dialogTrackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (dialogTrackTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTrackTitle.setText(trackInfoTitle);
                        }
                        else {
                            dialogTrackTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View dialogArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section has a heading, a divider line and a text; all three are shown
                    // only when the field is non-empty and are gone otherwise. Album, year, stream
                    // and description below follow the same pattern.
                    View dialogArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView dialogArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dialogArtistHeading != null) {
                            dialogArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (dialogArtistLine != null) {
                            dialogArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (dialogArtist != null) {
                            dialogArtist.setText(trackInfoArtist);
                            dialogArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (dialogArtistHeading != null) {
                            dialogArtistHeading.setVisibility(View.GONE);
                        }

                        if (dialogArtistLine != null) {
                            dialogArtistLine.setVisibility(View.GONE);
                        }

                        if (dialogArtist != null) {
                            dialogArtist.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View dialogAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View dialogAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView dialogAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dialogAlbumHeading != null) {
                            dialogAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (dialogAlbumLine != null) {
                            dialogAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (dialogAlbum != null) {
                            dialogAlbum.setText(trackInfoAlbum);
                            dialogAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (dialogAlbumHeading != null) {
                            dialogAlbumHeading.setVisibility(View.GONE);
                        }

                        if (dialogAlbumLine != null) {
                            dialogAlbumLine.setVisibility(View.GONE);
                        }

                        if (dialogAlbum != null) {
                            dialogAlbum.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View dialogYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View dialogYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView dialogYear = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dialogYearHeading != null) {
                            dialogYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (dialogYearLine != null) {
                            dialogYearLine.setVisibility(View.VISIBLE);
                        }

                        if (dialogYear != null) {
                            dialogYear.setText(trackInfoYear);
                            dialogYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (dialogYearHeading != null) {
                            dialogYearHeading.setVisibility(View.GONE);
                        }

                        if (dialogYearLine != null) {
                            dialogYearLine.setVisibility(View.GONE);
                        }

                        if (dialogYear != null) {
                            dialogYear.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View dialogShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View dialogShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView dialogShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dialogShoutcastHeading != null) {
                            dialogShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (dialogShoutcastLine != null) {
                            dialogShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (dialogShoutcast != null) {
                            dialogShoutcast.setText(trackInfoShoutcast);
                            dialogShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (dialogShoutcastHeading != null) {
                            dialogShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (dialogShoutcastLine != null) {
                            dialogShoutcastLine.setVisibility(View.GONE);
                        }

                        if (dialogShoutcast != null) {
                            dialogShoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View dialogDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View dialogDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView dialogDescription = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dialogDescriptionHeading != null) {
                            dialogDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDescriptionLine != null) {
                            dialogDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (dialogDescription != null) {
                            dialogDescription.setText(trackInfoDescription);
                            dialogDescription.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll offset, since
                            // it is the one long enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling at once would run against the old layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (dialogDescriptionHeading != null) {
                            dialogDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (dialogDescriptionLine != null) {
                            dialogDescriptionLine.setVisibility(View.GONE);
                        }

                        if (dialogDescription != null) {
                            dialogDescription.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // A null item means there is nothing to look up, for example after a cancel, and
                // the progress dialog is removed below.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    // Live streams are queried for stream details; assets and other files are read
                    // for their tags.
                    if (item.source.isLive()) {
                        // A stream whose last lookup was cancelled skips the network task and goes
                        // straight to the dialog without stream details.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            TrackInfoTaskOwner owner = new TrackInfoTaskOwner() {
                                @Override
                                public void setTrackInfo(String title, String artist, String album) {
                                    // The title and artist data are not used here; this callback
                                    // only removes the progress dialog on the UI thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }

                                @Override
                                public void setCancelled(String uri) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    // Remembers the uri so isNewHtml rejects the next lookup for
                                    // the same stream.
                                    lastBadHtml = uri;

                                    handler.post(new Audio433531_ShowTrackInfoError(Audio433531.this));
                                }

                                // Stream details open the info dialog through showTrackInfoDialog,
                                // which takes care of the thread change.
                                @Override
                                public void setShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfoDialog(item, info);
                                }
                            };

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // and onDestroy can cancel it.
                            StreamTrackInfoTask getShoutcastInfoTask = new StreamTrackInfoTask(owner);
                            trackInfoTask = getShoutcastInfoTask;
                            getShoutcastInfoTask.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfoDialog(item, ShoutcastInfo.none());
                        return;
                    }

                    trackInfoItem = item;

                    // File lookups open the dialog with their artist and album when tags arrive,
                    // and a failed lookup swaps the progress dialog for a word to the user.
                    TrackInfoTaskOwner owner = new TrackInfoTaskOwner() {
                        @Override
                        public void setTrackInfo(String title, String artist, String album) {
                            TrackInfo tags = new TrackInfo();
                            tags.artist = artist;
                            tags.album = album;
                            new Audio433531_TrackInfoCallback(Audio433531.this, item).onTrackInfo(tags);
                        }

                        @Override
                        public void setCancelled(String uri) {
                            trackInfoItem = null;
                            trackInfoTask = null;

                            handler.post(new Audio433531_ShowTrackInfoError(Audio433531.this));
                        }

                        @Override
                        public void setShoutcastInfo(ShoutcastInfo info) {
                        }
                    };

                    // Assets are opened through AssetManager as file descriptors inside the
                    // playlist's folder.
                    if (item.isAsset()) {
                        AssetTrackInfoTask getTrackInfoTask = new AssetTrackInfoTask(owner);
                        trackInfoTask = getTrackInfoTask;

                        try {
                            String itemUri = item.uri;
                            String dir = playlist.folder;
                            // With folder "tracks" and uri "a.mp3", the path becomes
                            // "tracks/a.mp3"; a null or empty folder uses the uri alone.
                            String path = dir != null && !"".equals(dir) ? dir + "/" + itemUri : itemUri;

                            // Get track info from asset
                            getTrackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the
                            // progress dialog removed, with no info dialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item is looked up by its uri as a file.
                    FileTrackInfoTask getTrackInfoTask = new FileTrackInfoTask(owner);
                    trackInfoTask = getTrackInfoTask;
                    getTrackInfoTask.execute(new String[] {item.uri});
                    return;
                }

                // The dialog is removed through the handler, which defers it until after the
                // current prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Background pass that brings each playlist item's cache state in line with the cached files
     * and the audio service, then redraws the list if anything changed. doInBackground reads the
     * activity field, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio433531 activity;

        // Brings the cache states of the playlist items in line with the files and the audio service
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and reads the activity's playlist and services directly, with
            // no copy made first.
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // keepDownloaded decides whether cached files count as complete; downloadQueued
                // decides whether queued items start downloading now.
                boolean keepDownloadedFiles = CachePrefs.keepDownloaded();
                boolean downloadQueued = CachePrefs.downloadQueued();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with an empty
                    // placeholder instead of the service's item.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked for each item, so a cancel from onStop ends the loop
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAudioItem = item.isSameAs(audioItem);

                            // Only items the cache service reports as downloaded get their cache
                            // state reconciled.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned item keeps its complete flag only while files are kept
                                // and its cached file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(keepDownloadedFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded item becomes complete when its file
                                    // is kept and present, and is reset to NONE otherwise.
                                    if (keepDownloadedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only for remote, non-live tracks.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameAudioItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED. For example, after
                                    // the service moves to the next track, the previous row no
                                    // longer shows as playing.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Get updates from audio service
                            if (samePlaylist && isSameAudioItem) {
                                // The service's current item takes its state from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused; any
                                // other state leaves the row unchanged and not modified.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                modified = true;
                            }
                        }
                    }
                }
                // No audio service
                else {
                    // Without a service, only the downloaded and complete states are reconciled;
                    // queued downloads and playback states are left as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Pinned items whose kept file still exists are skipped and do not
                                // count as a change.
                                if (cacheItem.pinned) {
                                    if (keepDownloadedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemComplete(uri, false);
                                }
                                else {
                                    // Unpinned items that are not in the DOWNLOADED state are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepDownloadedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }

            // The flag tells onPostExecute whether a redraw is needed.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // No redraw after a cancel, when nothing changed, or when the list view is missing.
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // the storage check follows only if the settings permission is now granted and a request
        // is pending.
        if (requestCode == 50) {
            // The result code is ignored; canWriteSettings is asked directly, since returning from
            // that screen says nothing about the outcome.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the controls and list, restores saved state, then builds the playlist directly or
     * asks the playlist manager for it, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration in onStart and removal in onStop goes through this local
        // broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio433531_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout already has on its root view.
            musicControlsViewStub.setInflatedId(View.NO_ID);

            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The cached buttons are still null on a fresh create; the checks keep a view that was
        // already found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Assumed present: later code calls getAdapter on it without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getTheme(this);
        }

        // True when the info dialog was showing or a lookup was in progress; it decides how old a
        // saved playlist onCreate will accept.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved also counts as restoring track
            // info.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts back the last title so the screen shows it before the service connects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // For showing the refresh progress icon in the action bar
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Both flags are restored so the refresh action and its animation come back after
            // recreation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play; otherwise the track starts once the service and playlist are
            // both ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never carries a pending refresh over.
        playlistRefreshPending = false;

        // When the manager is already loading, for example after a rotation, no new request is
        // sent; the running one answers through the receiver.
        if (!Audio433531_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio433531_track_types, R.array.Audio433531_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable list is loaded from its saved file, accepting one day of age
                // (86400000 ms), or 0 while a track info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio433531_PlaylistManager.DAY_IN_MILLISECS : 0L);
            }
            else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown at once, with no round trip through the manager.
                Playlist.Builder builder = new Playlist.Builder(this);

                // Same id as in expandPlaylist, so both ways produce what counts as one playlist.
                builder.id = "Audio433531/playlist_859225_266178_433531";
                builder = builder.withResources(
                        this,
                        R.array.Audio433531_track_files,
                        R.array.Audio433531_track_titles,
                        R.array.Audio433531_track_descriptions,
                        R.array.Audio433531_track_types
                );
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The flags are only computed on a fresh start; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio433531_track_types, R.array.Audio433531_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its spinner back.
            if (Audio433531_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The hardware volume keys adjust the music stream while this activity is in front.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the accent color is
     * passed on as given.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Sets the accent and indicator colors and tints all controls with them. -1 means read the
     * accent from the toolbar theme; if no such theme exists, accentColor keeps its previous
     * value.
     */
    private void applyThemeColors(int newAccentColor) {
        // Take the accent color from the toolbar theme if none is given
        if (newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.readAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            accentColor = newAccentColor;
        }

        // Default is the same color as the accent color
        indicatorColor = accentColor;

        // The indicator color starts as the accent color, and the toolbar theme may give its own,
        // with the accent as fallback.
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.readIndicatorColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and the two time and title texts take the accent color; the
        // shuffle and repeat icons take the indicator color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Binds the audio service and registers the three receivers, then redraws the controls; onStop
     * reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or while a bind is pending, so repeated onStart calls do not stack
        // connections.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;

            // Bind the service by starting it
            Intent intent = new Intent("nl.galvenex.apps.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with every play or start intent in this class.
            intent.putExtra("nl.galvenex.apps.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then reconciles the playlists.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service, started too so a download outlives the screen
        if (!cacheBound) {
            Intent cacheIntent = new Intent("nl.galvenex.apps.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the audio service.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("nl.galvenex.apps.broadcast.STATE_CHANGED");
            audioFilter.addAction("nl.galvenex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("nl.galvenex.apps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("nl.galvenex.apps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("nl.galvenex.apps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Set up ringtone & notification sound set broadcast receiver
        if (ringtoneReceiver == null) {
            // Listens for the result of setting a track as a system sound.
            IntentFilter ringtoneFilter = new IntentFilter("nl.galvenex.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("nl.galvenex.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receive playlist updates
        if (playlistReceiver == null) {
            // Listens for the playlist manager's load, not-loaded, save, expand and error results.
            IntentFilter filter = new IntentFilter("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.galvenex.apps.Audio433531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the idle or current state at once, before the service connection arrives.
        updatePlaybackUi();
    }

    /**
     * A named file instead of getPreferences, so the stored modes do not depend on this activity's
     * class name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("nl.galvenex.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio433531_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops the cache sync so it no longer touches the playlist in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // No longer sign up for updates
        if (bindingStarted) {
            // Unbinding ends the service callbacks, also of a pending or lost connection; clearing
            // bindingStarted lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears the deferred start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when a service exists, a playlist exists and the service holds the same playlist;
     * most service-driven UI changes depend on this.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Cancels a running lookup before the activity goes away, so no callback reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Dropping the service reference makes late callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the user returns, an expandable list picks up the manager's latest work: an
        // EXPANDED status triggers expansion again, and a SAVED status reloads the file with a
        // one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio433531_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio433531_PlaylistManager.DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and current track whenever the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps or removes the share and refresh actions, and captures the refresh item so a deferred
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown in the action bar with its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; otherwise it is removed and
        // the animation methods have nothing to act on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts an animation that was asked for before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set up shuffle mode submenu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(menuId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Set up repeat mode submenu
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode check the repeat-off entry.
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem checkItem = submenu.findItem(menuId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id holds the track position and the group id the action, as set in
     * buildContextMenu; handled groups return true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu was opened from an item
        int index = item.getItemId();

        // -1 means the item did not come from a track row.
        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Track info
                case 6: {
                    // Groups 6 and 1 to 4 come from buildContextMenu; the remaining groups read
                    // the track at the same position.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The progress dialog's prepare step reads trackInfoItem to choose and
                            // start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }

                // Ringtone
                case 1: {
                    // When system settings cannot be written yet, the user is first sent to the
                    // write-settings screen, and the storage check follows in onActivityResult.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                // Notification sound
                case 2: {
                    // Same two-step flow as for ringtones, with request code 2.
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                // Alarm sound
                case 3: {
                    // Same two-step flow, with request code 3.
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                }

                // Share
                case 4: {
                    // Shares plain text about the chosen track through the system chooser.
                    if (showShareMenu) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String listenText = buildListeningText(trackItem);

                                // buildListeningText never returns an empty string, since it wraps
                                // the text in listening_to, so this fallback does not fire for
                                // tracks.
                                if (listenText.length() == 0) {
                                    listenText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listenText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }

                    break;
                }

                // Download and play when done
                case 11: {
                    // Downloads a remote, non-live track and starts it once the download
                    // completes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Separate request codes for the two pending intents keep the system
                            // from treating them as one PendingIntent.
                            int serviceRequestCode = RequestCodes.nextId();
                            String title = audioItem.title;

                            // Intent for continuing with audio playback
                            Intent serviceIntent = new Intent("nl.galvenex.apps.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent names the track index, the playlist id and the
                            // manager's action prefix, so the service can find this list later
                            // without the activity.
                            serviceIntent.putExtra("nl.galvenex.apps.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("nl.galvenex.apps.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                serviceIntent.putExtra("nl.galvenex.apps.extra.PLAYLIST_ID", playlist.id);
                            }

                            // Tell the service which playlist manager to talk to
                            serviceIntent.putExtra("nl.galvenex.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio433531_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("nl.galvenex.apps.extra.TITLE", title);
                            }

                            // Intent for loading the playlist from disk
                            Intent loadIntent = Audio433531_PlaylistManager.createLoadIntent(this, "Audio433531_playlist.json");
                            // Carries a pending load intent so the service can reload the saved
                            // playlist file before playing.
                            serviceIntent.putExtra("nl.galvenex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextId(), loadIntent, 0));

                            // Flags 0 leave the pending intent mutable and without extra creation
                            // flags.
                            PendingIntent startAudioServiceIntent = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);

                            if (startAudioServiceIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with the same autoplay intent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, startAudioServiceIntent);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("nl.galvenex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("nl.galvenex.apps.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("nl.galvenex.apps.extra.AUTOPLAY_INTENT", startAudioServiceIntent);
                                    startService(cacheServiceIntent);
                                }

                                getEventPrefix();
                                getString(R.string.Audio433531_activity_title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download to cache
                case 12: {
                    // Downloads without playing, for remote, non-live tracks only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("nl.galvenex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("nl.galvenex.apps.extra.AUTOPLAY", false);

                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling works only with a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Play
                case 14:
                // Groups 14 and 15 both play the chosen track.
                case 15: {
                    playTrack(index);

                    getEventPrefix();
                    getString(R.string.Audio433531_activity_title);
                    break;
                }

                // Pause, if same track
                case 16: {
                    // Pauses only when the service is playing this list and the chosen row is its
                    // current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.index = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                // Stop, if same track
                case 17: {
                    // Stops under the same condition as pause.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.index = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                // Reset progress
                case 18: {
                    // For the current track, it seeks to 0 and clears the saved progress; for any
                    // other track, only the saved progress is cleared, which needs the cache
                    // service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.index = 0;
                            audioService.setAutoStart(false);

                            // Move to start
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        // Rows redraw only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Delete from cache
                case 19: {
                    // Deletes through the bound cache service, or starts it with a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("nl.galvenex.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * handled decides whether the base class also gets the item; the shuffle choices leave it
     * false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent whenever a service exists, whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList can scroll back to it after
                // expansion.
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio433531_activity_title);

                handled = true;
                break;

            case R.id.share:
                String listenText = "";

                // A prepared service track gives the text: "listening to" the title, then its uri;
                // if nothing is prepared, the local current track is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();

                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUri()) {
                        if (listenText.length() > 0) {
                            listenText += " ";
                        }

                        listenText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the local list has a current track.
                    listenText = buildListeningText(playlist.getCurrentItem());
                }

                // With no track text at all, the share names the current theme.
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(sharingIntent);

                handled = true;
                break;

            default:
                break;
        }

        if (handled == false) {
            // Let base class process standard menu items
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Flags that an instance is being retained, until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts. For example, title
     * "Song", album "B" and uri "x.mp3" give "Song (B) x.mp3". With no title, only the uri is
     * used, and the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;

            // Only display title if not null or empty
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The brackets appear only when at least one of artist, album or year is present,
                // and commas separate only the parts that exist.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is never empty here, so the uri always follows a space.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackText = title;
            }
            // Otherwise show the uri
            else {
                // With no uri either, the text inside listening_to is empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Writes the track info dialog state, the refresh flags and the title text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in progress is saved by its item, so onCreate can treat it as restoring track
        // info.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Creates the track adapter once and afterwards only swaps its playlist, then restores the
     * scroll position and may start a pending track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity three times, as context and as both callback targets.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio433531));
        }
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();

            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // The index comes from saveListState, in this activity's own preferences.
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Check to see if we should play a track in the new list
        if (playlist != null && audioService != null) {
            // && binds tighter than ||: the pending track plays when the service is loading, or
            // when it is paused on a different list. A service playing something else is not
            // interrupted, and the request is dropped either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isLoading() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a pending refresh, nothing more happens, and playlistRefreshPending
                // stays as it is.
                if (!playlistRefreshPending) {
                    return;
                }

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule for a refresh: the first track starts only when the service is
                // loading, or when it is paused on another list.
                if (audioService.isLoading() || audioService.isPaused() && !same) {
                    // Start with the first item
                    playTrack(0);
                }
            }

            // Reached only when a service and a playlist exist.
            playlistRefreshPending = false;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // List position
                    editor.putInt("listIndex", index);

                    // Remember track & state
                    if (playlist != null) {
                        // name() needs playerState to be non-null.
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the per-app write-settings grant; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
        // counts as none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request codes 1 to 3 come from the storage permission request; a grant sets the pending
     * track as the matching sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denial or an empty result, such as an interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                // Let superclass process other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes the base class
        // handled.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the request, then asks the user through a confirm dialog whether to open the system
     * write-settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;

        // Get permission to write to settings
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // Only the positive button keeps the pending request, since onActivityResult
                // resumes from it; every other outcome clears it.
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:nl.galvenex.apps"));
                        // Result code 50 is what onActivityResult waits for.
                        Audio433531.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without a button also drops the request.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    // Fills the track info fields for the given item and stream info
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // Stream details fill the title and stream fields; otherwise only title and description
        // are set. Artist, album and year are cleared: a file's tags come through
        // Audio433531_TrackInfoCallback.
        String newShoutcast;

        // Compared by identity against the shared none() value, which marks that there are no
        // stream details.
        if (info != null && info != ShoutcastInfo.none()) {
            String eol = System.getProperty("line.separator");

            // A non-empty server name appears below the track title after a blank line.
            if (info.getServerName().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + info.getServerName();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // One line each for online status, current listeners against the limit, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator.
            newShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            newShoutcast = "";
        }

        trackInfoShoutcast = newShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Drops the lookup state at once, then swaps the progress dialog for the filled info dialog on
     * the UI thread, since task callbacks may arrive on another thread.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so both are
                    // never shown together.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    fillTrackInfo(audioItem, shoutcastInfo);
                    // A new info dialog always opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog only
                    // fills the view when it is true.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Ends the lookup and clears the info values, so the next info dialog starts blank at the top
    void resetTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    // Blanks the values a lookup left unset (a track without tags), as fillTrackInfo stores them
    void updateTrackInfoFields() {
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
    }

    // Drops the built info dialog, so the next showDialog inflates it afresh from the values
    void refreshTrackInfo() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    // A lookup's result (stream stats, or null for none) opens the info dialog as onPrepareDialog's does
    void showTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        showTrackInfoDialog(audioItem, (ShoutcastInfo) loadResult);
    }

    // Load the list from file
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, depending on whether it
        // accepts the saved file.
        Intent loadIntent = new Intent("nl.galvenex.apps.Audio433531.PlaylistManager.action.LOAD", null, this, Audio433531_PlaylistManager.class);
        loadIntent.putExtra("nl.galvenex.apps.PlaylistManager.extra.FILENAME", "Audio433531_playlist.json");
        // Passed through unchanged: onCreate and onRestart pass one day, and onCreate passes 0
        // while track info is being shown or restored.
        loadIntent.putExtra("nl.galvenex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Save the playlist in the manager
        Intent saveIntent = new Intent("nl.galvenex.apps.Audio433531.PlaylistManager.action.SAVE", null, this, Audio433531_PlaylistManager.class);
        saveIntent.putExtra("nl.galvenex.apps.PlaylistManager.extra.FILENAME", "Audio433531_playlist.json");

        // The save intent carries only the file name, so the playlist to save goes to the
        // manager's static holder first.
        Audio433531_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

}
