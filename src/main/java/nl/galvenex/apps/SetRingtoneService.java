package nl.galvenex.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset of the playlist's
 * folder, or a remote file it downloads) into the shared storage's folder for that kind of sound,
 * adds it to the media store with the matching flag, makes it the type's default sound and answers
 * with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "nl.galvenex.apps.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			setAsSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			result = new Intent(ACTION_RINGTONE_SET);
		} catch (IOException | SecurityException e) {
			result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setAsSound(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// The source opens first, so an unreachable track leaves nothing behind.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store names the file in the shared folder and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(table, values);

				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				uri = resolver.insert(table, values);
			}
		}

		if (uri == null) {
			throw new IOException("The media store did not add " + name);
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];

			for (int count; (count = in.read(buffer)) != -1; ) {
				target.write(buffer, 0, count);
			}
		}
	}
}
