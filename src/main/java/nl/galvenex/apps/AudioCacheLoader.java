package nl.galvenex.apps;

import android.app.IntentService;
import android.content.Intent;

/** Interim: waits for issue 6. */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException("issue 6");
	}
}
