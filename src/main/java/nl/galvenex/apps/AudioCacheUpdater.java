package nl.galvenex.apps;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED for a cache file that is not loaded: reads AUDIO_CACHE_FILENAME (or starts it
 * afresh), marks KEY downloaded at PATH and writes it back: SAVED, CANCELLED or ERROR, echoing
 * the request's extras.
 */
public class AudioCacheUpdater extends CacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra("nl.galvenex.apps.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("nl.galvenex.apps.extra.KEY");
		AudioCacheMap cacheMap;
		try {
			cacheMap = AudioCacheMap.read(this, fileName);
		} catch (FileNotFoundException e) {
			cacheMap = new AudioCacheMap(null);
		}
		cacheMap.setPath(key, intent.getStringExtra("nl.galvenex.apps.extra.PATH"));
		cacheMap.setDownloaded(key, true);
		cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		if (stopped) {
			return "CANCELLED";
		}
		cacheMap.write(this, fileName);
		return "SAVED";
	}
}
