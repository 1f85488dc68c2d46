package nl.galvenex.apps;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it with
 * AudioCacheService under that name: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra("nl.galvenex.apps.extra.FILENAME");
		AudioCacheMap cacheMap;
		try {
			cacheMap = AudioCacheMap.read(this, fileName);
		} catch (FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		}
		if (stopped) {
			return "CANCELLED";
		}
		AudioCacheService.registerCacheMap(fileName, cacheMap);
		return "LOADED";
	}
}
