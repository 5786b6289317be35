/*
 * Reads the track, its asset folder and the sound type from the intent, then turns the type into a
 * public folder and the one IS_ flag that is true. It opens the source from assets or from a URL,
 * inserts a MediaStore row, copies the bytes into the output that row gives and makes its URI the
 * default for the type. From Android 10 the file is placed through RELATIVE_PATH; before that the
 * absolute path is built and any earlier row for it removed. IntentService runs each intent on its
 * worker thread, one at a time.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for its kind of sound, adds it to the MediaStore as that
 * kind and makes it the default ringtone, notification or alarm sound. Answers with RINGTONE_SET,
 * or ERROR with ERROR_MESSAGE, over LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * A Parcelable AudioItem whose uri is either an asset path or a URL that URL.openStream can
	 * read.
	 */
	static final String AUDIO_ITEM = "com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_ITEM";
	/**
	 * An assets subfolder put in front of an asset's uri; null or empty opens the uri from the
	 * assets root.
	 */
	static final String AUDIO_FOLDER = "com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value, or
	 * a missing extra read as -1, is answered with ERROR.
	 */
	static final String RINGTONE_TYPE = "com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR";
	static final String ERROR_MESSAGE = "com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		// The name is given to the worker thread that IntentService starts.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can hand over a null intent; nothing is broadcast then.
		if(intent == null)
			return;

		AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		String directory;

		// The type picks both the public folder and which of the IS_RINGTONE, IS_NOTIFICATION and
		// IS_ALARM flags is true.
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				broadcastError("Invalid type: " + type);
				return;
		}

		try
		{
			// For "sounds/bell.mp3" this gives "bell.mp3", used as the file name, the display name
			// and the title when the item has none.
			String name = Uri.parse(audioItem.uri).getLastPathSegment();
			InputStream in;

			// With folder "tones" and uri "bell.mp3" the asset "tones/bell.mp3" is opened.
			if(audioItem.isAsset())
				in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri);
			else
				in = new URL(audioItem.uri).openStream();

			try
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, (audioItem.title != null) && (audioItem.title.length() > 0) ? audioItem.title : name);
				// The extension is the text after the last dot, lowercased: "Bell.MP3" gives
				// "mp3", which MimeTypeMap maps to audio/mpeg.
				values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				Uri newUri;
				OutputStream out;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// From Android 10 the media store makes the file in the public folder and
					// hands it out for writing.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null from insert leaves out null, which is reported below.
					out = (newUri != null) ? getContentResolver().openOutputStream(newUri) : null;
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// The result of mkdirs is not checked; a folder that cannot be made makes
					// FileOutputStream throw, which is caught below.
					dir.mkdirs();
					String path = new File(dir, name).getAbsolutePath();
					values.put(MediaStore.MediaColumns.DATA, path);
					// A file set before is already in the media store; its old entry is replaced.
					Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
					getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
					newUri = getContentResolver().insert(contentUri, values);
					// The file is written only after its row was inserted, so the row's DATA path
					// is where the bytes go.
					out = (newUri != null) ? new FileOutputStream(path) : null;
				}

				if(out == null)
				{
					broadcastError("Unable to add " + name + " to the media store");
					return;
				}

				try
				{
					// Copies in 8 KB chunks until read returns -1 at the end of the source.
					byte [] buffer = new byte[8192];
					int count;

					while((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				finally
				{
					// The output is closed before the default is set, so the file is complete by
					// then.
					out.close();
				}

				// Writing the default sound needs the permission to change system settings;
				// without it a SecurityException is caught below.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
			}
			finally
			{
				// The source is closed on every path out of this block, including the early return
				// when the media store gave no output.
				in.close();
			}
		}
		catch(IOException | SecurityException | IllegalArgumentException e)
		{
			// toString gives the exception's class name with its message.
			broadcastError(e.toString());
			return;
		}

		// Reached only when the copy and setting the default both finished.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
	}

	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private void broadcastError(String message)
	{
		Intent intent = new Intent(ERROR);
		intent.putExtra(ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
