package nl.galvenex.apps;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback whether every one went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean ok);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onDeleted(ok);
	}
}
