/*
 * Keeps the audio cache index for one selected cache file in memory as an AudioCacheMap and drives
 * downloads, loads and saves by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their replies come back as local broadcasts to four inner receivers
 * registered in onCreate; each reply updates the map and the shared bookkeeping, then is
 * re-broadcast under AudioCache actions. savingFile and loadingFile mark the save or load in
 * flight, so stale replies are dropped and duplicates are not started. activeDownloads and
 * pendingDownloads track downloads in progress; when the count reaches zero the index is saved if
 * it changed and foreground mode ends. Maps are shared by file name through the static cacheMaps
 * registry.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the AudioCacheControl interface, because onBind
 * hands this instance to a ServiceBinder; started clients use the actions in onStartCommand
 * instead.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

	/**
	 * Created once by getNotificationBuilder and reused, so progress updates change the same
	 * builder that startForeground first used.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Acts only on replies whose FILENAME equals savingFile, so a reply for an older save is
	 * ignored. Every outcome clears savingFile, which lets startSaving start a new save for that
	 * name, and then loads pendingFile if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.galvenex.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				// Only this branch moves lastSaveTime; a cancelled or failed save leaves
				// hasChanged() true, so the next saveIfChanged tries again.
				if (fileName != null && fileName.equals(savingFile)) {
					// Recording the time the save started makes hasChanged() false unless a status
					// change came after it.
					lastSaveTime = savingTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("nl.galvenex.apps.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// Loading waits until the save is done, so the index about to be replaced is
					// written out first.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("nl.galvenex.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("nl.galvenex.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

	}

	/**
	 * Handles two kinds of load. A plain load is the one started by loadFile for the current file.
	 * A merge-and-delete load is started by preloadFile: its index is merged with the current one,
	 * and the loaded file is then deleted and flagged as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.galvenex.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("nl.galvenex.apps.extra.MERGE_AND_DELETE", false)) {
						// A preload of the current file itself is skipped, because merging would
						// replace the current map with itself and then delete the current file.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							// Nothing happens unless a map is registered under the preloaded name;
							// that map becomes the current map.
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								if (cacheMap != null) {
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = statusListener;
									// Entries of the current map are copied into the loaded map,
									// then the loaded map takes the current map's place under
									// currentFile rather than under the preloaded name.
									if (cacheMap != AudioCacheService.this.cacheMap &&
											AudioCacheService.this.cacheMap != null) {
										cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
									}
									AudioCacheService.this.cacheMap = cacheMap;
									registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
								}
								// the merged cache file is no longer needed
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean ok) {
										}
									});
									task.execute(path);
								}
								// Flagging the name makes preloadFile skip it from now on, so the
								// same file is not merged twice.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
								}
								// Stamping a change makes hasChanged() true, so the next
								// saveIfChanged writes the merged index under currentFile.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						// A plain load counts only when it is still for the current file; a reply
						// for a file switched away from is dropped.
						if (fileName.equals(currentFile)) {
							// loadingFile still equals fileName here. If no map is registered, the
							// loadFile call inside setCurrentFile is therefore skipped instead of
							// starting the same load again. Clearing loadingFile only afterwards
							// keeps this working.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingFile)) {
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			} else if ("nl.galvenex.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("nl.galvenex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				// A preload whose file does not exist is flagged so it is not requested again. No
				// error is broadcast, because no client asked for this load.
				if (intent.getBooleanExtra("nl.galvenex.apps.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("nl.galvenex.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
				// Errors from merge-and-delete preloads are dropped silently; only the plain load
				// being waited on reports an error.
				if (!intent.getBooleanExtra("nl.galvenex.apps.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}

	}

	/**
	 * Handles events from FileDownloader. startDownload tags each request with currentFile, so
	 * selected means the download was started for the file that is still current. Events for
	 * another file still update the current map when that map holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("nl.galvenex.apps.extra.AUDIO_CACHE_FILENAME");
			// whether the download belongs to the currently selected cache file
			boolean selected = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			// The URI is recorded as pending even if this instance did not start it, so the
			// DOWNLOADED handling below counts it off.
			if ("nl.galvenex.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (selected || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("nl.galvenex.apps.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("nl.galvenex.apps.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("nl.galvenex.apps.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			} if ("nl.galvenex.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (selected || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("nl.galvenex.apps.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("nl.galvenex.apps.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("nl.galvenex.apps.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the URI is removed from pendingDownloads, because
						// isPending is false after the removal.
						boolean updateActive = selected || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// The set is dropped when empty; addPendingDownload recreates it, and
							// isPending treats null as empty.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (updateActive) {
							// Each finished, cancelled or failed download balances one increment
							// made in startDownload. At zero the count is clamped so it never
							// stays negative, the index is saved if it changed, and the foreground
							// notification is removed.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs even when the branch above also updated the current map, so a URI
					// present in both indexes gets recorded in both. The downloader's extras are
					// copied first, and the cache file name, key and path are then put on top of
					// them.
					if (!selected) {
						// the download belongs to another cache file, let the updater store it there
						String toPath = intent.getStringExtra("nl.galvenex.apps.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									Intent cacheUpdaterIntent = new Intent("nl.galvenex.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										cacheUpdaterIntent.putExtras(intent.getExtras());
									}
									cacheUpdaterIntent.putExtra("nl.galvenex.apps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
									cacheUpdaterIntent.putExtra("nl.galvenex.apps.extra.KEY", fromUri);
									cacheUpdaterIntent.putExtra("nl.galvenex.apps.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
								}
							}
						}
					}
				}
			} else if ("nl.galvenex.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (selected || cacheMap.contains(fromUri)) {
						long progress = intent.getLongExtra("nl.galvenex.apps.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("nl.galvenex.apps.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("nl.galvenex.apps.extra.TO_PATH");
						// show only the file name of the target path
						if (toPath != null) {
							// Keeps the text after the last '/' or, failing that, the last '\\';
							// for example "/cache/a/b.mp3" shows "b.mp3", and a name with neither
							// separator stays unchanged.
							int separatorIndex = toPath.lastIndexOf('/');
							if(separatorIndex < 0) {
								separatorIndex = toPath.lastIndexOf('\\');
							}
							if(separatorIndex >= 0) {
								toPath = toPath.substring(separatorIndex + 1);
							}
						} else {
							toPath = "";
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						// Byte counts are cast to int for the progress bar, so totals above
						// Integer.MAX_VALUE wrap; a missing TOTAL_BYTES gives a maximum of 0.
						builder.setContentText(toPath).setProgress((int)max, (int)progress, false);
						Notification notification = builder.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("nl.galvenex.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (selected || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// Only downloads that are counted (selected or pending) decrement
						// activeDownloads; others just get their status set.
						if (selected || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("nl.galvenex.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (selected || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("nl.galvenex.apps.extra.ERROR_MESSAGE");
						// The downloader's message travels in the FILE extra; without one,
						// broadcastError sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("nl.galvenex.apps.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("nl.galvenex.apps.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (selected || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads into a cache file that was
	 * not current when the download finished. Only URIs still pending here are counted off
	 * activeDownloads. SAVED is re-broadcast as DOWNLOADED in every case, while cancellations and
	 * errors are not broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.galvenex.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("nl.galvenex.apps.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("nl.galvenex.apps.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("nl.galvenex.apps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("nl.galvenex.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("nl.galvenex.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Name of the file whose save is in flight, or "" when none. It stays null until onCreate
	 * registers the saver receiver.
	 */
	private String savingFile;
	/**
	 * Name of the file whose plain load is in flight, or "" when none; loadFile will not start a
	 * second load of the same name.
	 */
	private String loadingFile;
	/**
	 * File to load once the running save finishes; "" when none.
	 */
	private String pendingFile = "";
	/**
	 * Number of downloads started by startDownload that are not finished yet; it is kept at zero
	 * or above.
	 */
	private int activeDownloads;
	/**
	 * URIs whose download is in flight; null whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * lastChangeTime is stamped by every status change and by every merged or plain load.
	 * lastSaveTime is the start time of the last confirmed save. hasChanged compares the two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/** When the save of savingFile started; its SAVED reply makes this lastSaveTime. */
	private long savingTime;

	/**
	 * "" means no file is selected; selectFile treats that case specially.
	 */
	private String currentFile = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so it outlives service instances and is visible through the static methods. It is
	 * created lazily on the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry; a null or empty name does nothing.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}

		}
	}

	/**
	 * Returns null for an empty name, when nothing has been registered yet, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Turns a deletion result reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced by setCurrentFile and by merged preloads, and set to null in onDestroy. Public
	 * methods check for null and fall back to empty answers.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Every status change stamps lastChangeTime, which makes hasChanged() true. It then broadcasts
	 * STATUS_CHANGE with the enum name and forwards the change to externalListener when one is
	 * set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("nl.galvenex.apps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("nl.galvenex.apps.extra.STATUS", status.name());
			intent.putExtra("nl.galvenex.apps.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if(externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private StatusListener externalListener;

	/**
	 * Example: a change at time 1000, then a save started at 1200 and confirmed, gives
	 * lastSaveTime 1200, so the result is false. A change at 1300, even one made while that save
	 * was running, makes it true again.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Writes the "notfound_" flag into the "AudioCacheService" preferences, which preloadFile
	 * reads. apply() writes in the background, and empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private void saveIfChanged() {
		if (hasChanged()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Registers the map under fileName and passes only the name to the saver. A save for a name
	 * already being saved is not started a second time. savingTime is taken before the saver
	 * starts, so changes made during the save still count as unsaved.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerCacheMap(fileName, cacheMap);
				intent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
				savingFile = fileName;
				savingTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * Makes fileName current. If no map is registered for it, the previous map (with merge set) or
	 * a fresh empty map is installed and an asynchronous load begins. If a map is registered, it is
	 * adopted, and with merge set it takes over entries from the previous map.
	 */
	private void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap registeredMap = getCacheMap(fileName);
		if(registeredMap == null) {
			// Without merge, or with no map at all, the file starts from a fresh empty map; with
			// merge, the current map is kept and reused.
			if (!merge || cacheMap == null) {
				cacheMap = new AudioCacheMap(deleteListener);
			}
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			// Fills the map asynchronously. When the loader's LOADED reply for this name arrives,
			// the loader receiver calls this method again with merge set.
			loadFile(fileName);
		} else {
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusListener;
			if(merge && cacheMap != null) {
				if (registeredMap != cacheMap) {
					registeredMap.mergeFrom(cacheMap);
				}
			}
			cacheMap = registeredMap;
		}
		currentFile = fileName;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing, shows no time and alerts only once, so repeated progress updates
	 * stay quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
		intent.putExtra("nl.galvenex.apps.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
		intent.putExtra("nl.galvenex.apps.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty FILE extra marks an error not tied to a specific item.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the message in the ERROR_MESSAGE extra and the item in FILE, whereas downloader errors
	 * put their message in FILE.
	 */
	final void broadcastErrorFor(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.ERROR_MESSAGE", message);
		intent.putExtra("nl.galvenex.apps.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("nl.galvenex.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created on first use; adding a URI that is already there changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, for example after onDestroy.
	 */
	public final CacheItem getCacheItem(String key) {
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Answers from the map's contains check alone; it does not look at the file on disk.
	 */
	public final boolean isDownloaded(String fromUri) {
		return cacheMap != null && cacheMap.contains(fromUri);
	}

	public final boolean isInCache(String fromUri) {
		return cacheMap != null && cacheMap.isInCache(fromUri);
	}

	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when a download is started, or when the file
	 * is already cached, which is broadcast as ALREADY_IN_CACHE. Returns false with no map, with
	 * an empty URI, or when caching is disabled. A download starts on overwrite, when the URI is
	 * not cached, or when its cached file is gone; getPath is only evaluated when the first two
	 * conditions are false.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
		if(isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (overwrite || !cacheMap.isInCache(fromUri) ||
					(!new File(cacheMap.getPath(fromUri)).exists())) {
				if (CachePrefs.isCacheEnabled()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					// The cache directory is created before generatePath, so the downloader can
					// write to the new path.
					new File(cacheMap.getDirectory()).mkdirs();
					String path = cacheMap.generatePath(fromUri);
					cacheMap.setPath(fromUri, path);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("nl.galvenex.apps.extra.TO_PATH", cacheMap.getPath(fromUri));
					downloadIntent.putExtra("nl.galvenex.apps.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("nl.galvenex.apps.extra.AUTOPLAY", autoplay);
					// Tags the request with currentFile, which is what lets the receivers compute
					// selected later.
					downloadIntent.putExtra("nl.galvenex.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadIntent.putExtra("nl.galvenex.apps.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoPlayIntent != null) {
						downloadIntent.putExtra("nl.galvenex.apps.extra.AUTOPLAY_INTENT", autoPlayIntent);
					}
					downloadIntent.putExtra("nl.galvenex.apps.extra.OVERWRITE", false);
					// Responses with a text/html type are rejected by the downloader rather than
					// cached.
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					downloadIntent.putStringArrayListExtra("nl.galvenex.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					Notification notification = getNotificationBuilder().setContentText("").build();
					// Counted before startForeground; each DOWNLOADED, CANCELLED or ERROR reply,
					// or the updater's reply, takes it back off.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					startService(downloadIntent);
					addPendingDownload(fromUri);
					return true;
				}
			} else {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				Intent inCacheIntent = new Intent();
				inCacheIntent.setAction("nl.galvenex.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
				inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
				inCacheIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
				inCacheIntent.putExtra("nl.galvenex.apps.extra.TO_PATH", cacheMap.getPath(fromUri));
				broadcastManager.sendBroadcast(inCacheIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the URI is cached, even when the path is empty or the file is already
	 * gone. In the gone case the flags are reset at once; when the file exists, they are reset by
	 * the task's callback after the delete.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (CachePrefs.isCacheEnabled()) {
				if (cacheMap.isInCache(fromUri)) {
					final String path = cacheMap.getPath(fromUri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The callback runs after the task finishes, and it updates the map
							// that held the item then, whichever map is current by that time.
							final AudioCacheMap map = cacheMap;
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean ok) {
									if (ok) {
										map.setDownloaded(fromUri, false);
										map.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									} else {
										broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
							return true;
						} else {
							cacheMap.setDownloaded(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	public final void setItemProgress(String key, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, percent);
		}
	}

	public final void setItemComplete(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, value);
		}
	}

	/**
	 * Only queued or downloading items are cancelled. The downloader's CANCELLED reply then does
	 * the status change and the count bookkeeping.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getStatus(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent downloadIntent = new Intent("nl.galvenex.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloadIntent.putExtra("nl.galvenex.apps.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("nl.galvenex.apps.extra.TIMESTAMP", System.currentTimeMillis());
				downloadIntent.putExtra("nl.galvenex.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(downloadIntent);
			}
		}
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * fileName must not be null. Reselecting the current file does nothing. If a file is current,
	 * its map is registered and saved before the switch, and the new file starts from its
	 * registered map or a fresh one. If no file was selected yet, the existing map is adopted with
	 * merge, so entries gathered before any selection carry over.
	 */
	public final void selectFile(String fileName) {
		if (fileName.length() > 0) {

			if(cacheMap != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					registerCacheMap(currentFile, cacheMap);
					saveCache(currentFile);
				} else {
					setCurrentFile(fileName, true);
					return;
				}
			}

			setCurrentFile(fileName, false);

		}
	}

	/**
	 * Skips names flagged as not found and the current file. The request does not set loadingFile,
	 * so it never blocks or replaces a plain load.
	 */
	public final void preloadFile(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if(fileName.length() > 0) {
				SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPrefs != null) {
					notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound) {
				if (!fileName.equals(currentFile)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
					intent.putExtra("nl.galvenex.apps.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * At most one plain load per name is in flight. Starting the load also clears pendingFile when
	 * it names the same file.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("nl.galvenex.apps.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(intent);
			if (fileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * broadcastManager must be assigned first, because the listeners and receivers all broadcast
	 * through it. savingFile and loadingFile are reset to "" only when their receiver is
	 * registered here.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel uses low importance, no badge, no lights, no vibration, and is hidden on the
		// lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Ensures a live map with this service's status listener even when the field still holds
		// the shared EMPTY map.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.galvenex.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("nl.galvenex.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("nl.galvenex.apps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("nl.galvenex.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("nl.galvenex.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.galvenex.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("nl.galvenex.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("nl.galvenex.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.galvenex.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("nl.galvenex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("nl.galvenex.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("nl.galvenex.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.galvenex.apps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("nl.galvenex.apps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("nl.galvenex.apps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects an intent with a non-null action. START_NOT_STICKY means the system does not restart
	 * the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("nl.galvenex.apps.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("nl.galvenex.apps.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
			// A missing name falls back to currentFile; if both are empty, startSaving ignores the
			// request.
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, nothing is saved unless hasChanged() is true.
			boolean onlyIfChanged = intent.getBooleanExtra("nl.galvenex.apps.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("nl.galvenex.apps.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			loadFile(fileName);
		} else if (action.equals("nl.galvenex.apps.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("nl.galvenex.apps.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("nl.galvenex.apps.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("nl.galvenex.apps.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("nl.galvenex.apps.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, pendingIntent);
		} else if (action.equals("nl.galvenex.apps.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
			deleteCache(fromUri);
		}

		return START_NOT_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheControl>(this);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered before the final saveIfChanged, so the reply from that save never
	 * reaches this instance. The listeners are then detached, so the map, which may still be in
	 * the static registry, no longer calls back into the destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Assigned in onCreate; every broadcast sent and received here stays inside the app's own
	 * process.
	 */
	LocalBroadcastManager broadcastManager;

}
