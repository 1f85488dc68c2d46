package nl.galvenex.apps;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files:
 * SAVED, CANCELLED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		if (stopped) {
			return "CANCELLED";
		}
		if (cacheMap == null) {
			return "ERROR";
		}
		cacheMap.write(this, fileName);
		return "SAVED";
	}
}
