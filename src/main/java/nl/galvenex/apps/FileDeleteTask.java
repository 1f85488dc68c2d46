package nl.galvenex.apps;

import android.os.AsyncTask;

/** Interim: waits for issue 6. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean ok);
	}

	FileDeleteTask(DeleteCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		throw new UnsupportedOperationException("issue 6");
	}
}
