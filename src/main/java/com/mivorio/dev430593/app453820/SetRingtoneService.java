package com.mivorio.dev430593.app453820;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an episode as the default ringtone, notification sound or alarm sound. Started explicitly
 * by the episode lists with the extras AUDIO_ITEM (the episode), AUDIO_FOLDER (the playlist's asset
 * folder) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). It
 * copies the episode (bundled asset, file on the device, or remote file) into the public folder
 * for that type, adds it to the MediaStore and makes it the default; then it broadcasts RINGTONE_SET,
 * or ERROR when any step fails (local broadcasts).
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			set = item != null && setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
		} catch (IOException | RuntimeException e) {
			// also what the MediaStore or the settings refuse
			e.printStackTrace();
		}
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** False for an unknown type. */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				return false;
		}
		// "ep1.mp3" from "ep1.mp3", "http://host/a/ep1.mp3?x=1" or "/sdcard/a/ep1.mp3"
		String name = Uri.parse(item.uri).getLastPathSegment();
		InputStream in = open(item, folder);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri sound;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Since Android 10 shared storage is written through the MediaStore, not file paths.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			sound = resolver.insert(table, values);
			if (sound == null) {
				in.close();
				return false;
			}
			copy(in, resolver.openOutputStream(sound));
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(sound, values, null, null);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// A file set before is registered anew. Its old row goes before the copy is written, as
			// the media provider deletes a row's file with it.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			copy(in, new FileOutputStream(file));
			sound = resolver.insert(table, values);
			if (sound == null) {
				return false;
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	/** The episode's audio: asset under the folder, file on the device, or remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		if (item.isLocalFile()) {
			return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
