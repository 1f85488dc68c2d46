package nl.galvenex.apps;

import android.app.IntentService;
import android.content.Intent;

/** Interim: waits for issue 6. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException("issue 6");
	}
}
