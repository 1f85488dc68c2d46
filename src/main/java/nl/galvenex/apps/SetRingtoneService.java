package nl.galvenex.apps;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as a system sound. Interim: waits for issue 5. */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException("issue 5");
	}
}
