/*
 * Declares the cache operations a screen calls on the audio cache, most keyed by a track's uri or
 * cache key, covering downloads, deletion, lookups, status and progress.
 */
package nl.galvenex.apps;

import android.app.PendingIntent;

/** What a screen bound to the audio cache asks of it. */
public interface AudioCacheControl {
	void selectFile(String fileName);

	void preloadFile(String fileName);

	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean isInCache(String fromUri);

	CacheItem getCacheItem(String key);

	String getCachePath(String key);

	void setItemStatus(String key, CacheItem.CacheState state);

	/**
	 * The percent matches CacheItem's progress field, which holds a track's saved playback
	 * progress.
	 */
	void setItemProgress(String key, int percent);

	void setItemComplete(String key, boolean value);
}
