/*
 * Drives the screens' context and options menus in Robolectric: setting a track as the ringtone,
 * notification or alarm sound, and sharing it as text. A sound counts as set when the type's
 * default URI points at a media store entry that has the type's flag and whose file holds the
 * track's bytes in the matching public folder. The newest broadcast caught by the receiver from
 * setUp must also be RINGTONE_SET. The permission tests step through the write-settings and
 * storage prompts, answer them through shadows, and check that a refusal starts no service.
 * Sharing is checked on the ACTION_SEND intent the screen starts.
 */
package com.dralerio.laguterpopuleroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound, and share, through the screens' menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio581100.class, Audio581106.class, Audio597477.class);
	/**
	 * menuTitle, directory and column map each of these types to its menu title, public folder and
	 * media store flag. Any type that is neither ringtone nor notification maps to the alarm
	 * entry.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every RINGTONE_SET or ERROR broadcast received, in order of arrival. JUnit makes a new
	 * instance for each test, so the list starts empty each time.
	 */
	private final List<Intent> answers = new ArrayList<>();
	private MediaServer server;

	@Before
	public void setUp() throws Exception
	{
		AppHost.start();
		// As on a device, the public folders are those of the external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Storage write access is granted from the start, and only storagePermissionSteps denies
		// it.
		shadowOf(app).grantPermissions(STORAGE);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answers.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		AppHost.stop();

		if(server != null)
			server.stop();
	}

	private static TrackListAdapter adapter(Activity activity)
	{
		return (TrackListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * Picks the context item with this title for the track at this position, as AppHost builds it.
	 * Returns whether the screen handled it.
	 */
	private static boolean choose(Activity activity, int position, int titleId)
	{
		return activity.onContextItemSelected(AppHost.contextItem(activity, position, titleId));
	}

	private static int menuTitle(int type)
	{
		return type == RingtoneManager.TYPE_RINGTONE ? R.string.audio_context_menu_ringtone
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.audio_context_menu_notification_sound : R.string.audio_context_menu_alarm_sound;
	}

	private static String directory(int type)
	{
		return type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
	}

	private static String column(int type)
	{
		return type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM;
	}

	/** The default sound of the type is a media store entry of that kind whose file holds the bytes. */
	private void assertDefault(int type, byte[] expected) throws Exception
	{
		// Null means no default is set for the type, which the podcast test relies on after a
		// failed fetch.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);

		// Column 0 is the file path and column 1 the type's flag, in projection order.
		try(Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, column(type)}, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(0));
			// Canonical forms are compared so that different spellings of the same folder still
			// match.
			assertEquals(Environment.getExternalStoragePublicDirectory(directory(type)).getCanonicalFile(), file.getParentFile().getCanonicalFile());
			assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
			assertEquals(1, cursor.getInt(1));
		}
		// Only the newest broadcast is checked, so an earlier success cannot hide a later ERROR.
		assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(answers.size() - 1).getAction());
	}

	/**
	 * The tests pass track.uri here, so for asset tracks the uri is the asset name.
	 */
	private byte[] asset(String name) throws Exception
	{
		try(InputStream in = app.getAssets().open(name))
		{
			return in.readAllBytes();
		}
	}

	private void setCanWriteSettings(boolean allowed)
	{
		// Sets the write-settings app op for this process's uid and package to MODE_ALLOWED or
		// MODE_ERRORED.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static AlertDialog latestDialog(String message)
	{
		// Fails unless the newest dialog is showing with exactly this message, which catches a
		// stale dialog left from an earlier step.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	/** The system's answer to the screen's storage permission request; a grant also grants it. */
	private void answer(Activity activity, int[] results)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);

		// Only a first result of PERMISSION_GRANTED grants storage in the shadow. An empty array,
		// as for a cancelled request, grants nothing.
		if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
			shadowOf(app).grantPermissions(STORAGE);
		// The names and results go into the platform's own extras. The hidden
		// dispatchRequestPermissionsResult is called by reflection with the request's code, so the
		// screen gets an ordinary permission result.
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
	}

	private Intent shared(Activity activity)
	{
		// Each call takes the next started activity, so an unread share would be returned to the
		// next check.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent;
	}

	@Test
	public void setsEachSoundFromEachScreensContextMenu() throws Exception
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			// Its uri names the asset whose bytes are compared, so position 1 must hold an asset
			// track on every screen.
			AudioItem track = adapter(activity).getItem(1);

			for(int type : TYPES)
			{
				// The three types are set one after another on the same track, and each is checked
				// after AppHost.idle.
				assertTrue(choose(activity, 1, menuTitle(type)));
				AppHost.idle();
				assertDefault(type, asset(track.uri));
			}
		}
	}

	@Test
	public void setsAPodcastEpisodeFetchedOverHttp() throws Exception
	{
		// Only this test starts the server. tearDown stops it because the field is set.
		server = new MediaServer(18080, new File("stubs/mediaserver/files"));
		server.start();
		Activity activity = AppHost.open(Audio581106.class);
		// Position 2 is the first podcast episode, and its bytes are compared with the file the
		// server sends.
		assertEquals("http://localhost:18080/episode1.ogg", adapter(activity).getItem(2).uri);

		choose(activity, 2, R.string.audio_context_menu_alarm_sound);
		AppHost.idle();
		assertDefault(RingtoneManager.TYPE_ALARM, Files.readAllBytes(new File("stubs/mediaserver/files/episode1.ogg").toPath()));

		// A file that cannot be fetched is answered with ERROR and its message; nothing is set.
		server.stop();
		// With the server stopped the same episode cannot be fetched, so this attempt must end in
		// ERROR.
		choose(activity, 2, R.string.audio_context_menu_notification_sound);
		AppHost.idle();
		Intent error = answers.get(answers.size() - 1);
		assertEquals(SetRingtoneService.ERROR, error.getAction());
		assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).length() > 0);
		// No notification default was set earlier in this test, so null shows the failed attempt
		// set nothing.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void writeSettingsPermissionSteps() throws Exception
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			ShadowActivity shadow = shadowOf(activity);
			String message = app.getString(R.string.write_settings_permission_request);
			// Refused again for each screen, because the previous screen's pass ended with access
			// granted.
			setCanWriteSettings(false);

			// Cancel, or the dialog dismissed: nothing is asked of the settings, nothing is set.
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			latestDialog(message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AppHost.idle();
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			latestDialog(message).cancel();
			AppHost.idle();
			assertNull(shadow.getNextStartedActivityForResult());
			assertNull(shadowOf(app).peekNextStartedService());

			// OK opens the system's write-settings screen for the app; coming back refused sets
			// nothing, coming back granted goes on to set the sound.
			for(boolean grant : new boolean[] {false, true})
			{
				choose(activity, 0, R.string.audio_context_menu_alarm_sound);
				latestDialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				AppHost.idle();
				ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
				assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
				setCanWriteSettings(grant);
				// The result is RESULT_CANCELED even when access is granted, so the screen has to
				// check access again rather than rely on the result code.
				shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

				if(!grant)
					assertNull(shadowOf(app).peekNextStartedService());
			}
			AppHost.idle();
			assertDefault(RingtoneManager.TYPE_ALARM, asset(adapter(activity).getItem(0).uri));
		}
	}

	@Test
	public void storagePermissionSteps() throws Exception
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			ShadowActivity shadow = shadowOf(activity);
			// Storage is denied and no rationale is wanted, so the first request goes straight to
			// the system without a dialog.
			shadowOf(app).denyPermissions(STORAGE);
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);

			// The system asks; a refusal or a cancelled request sets nothing, a grant sets it.
			for(int[] result : new int[][] {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}})
			{
				choose(activity, 0, R.string.audio_context_menu_notification_sound);
				answer(activity, result);
				// A service is started only after a grant. The denied and empty results leave
				// none.
				assertEquals(result.length == 0 || result[0] != PackageManager.PERMISSION_GRANTED, shadowOf(app).peekNextStartedService() == null);
			}
			AppHost.idle();
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset(adapter(activity).getItem(0).uri));

			// After a refusal the reason is shown first: Cancel asks nothing, OK asks the system.
			shadowOf(app).denyPermissions(STORAGE);
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
			String message = app.getString(R.string.file_save_permission_request);
			// Kept so an identity check can show whether a new request was made.
			ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
			choose(activity, 1, R.string.audio_context_menu_notification_sound);
			latestDialog(message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AppHost.idle();
			// Cancel leaves the last request unchanged, so the system was not asked.
			assertTrue(asked == shadow.getLastRequestedPermission());
			choose(activity, 1, R.string.audio_context_menu_notification_sound);
			latestDialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			assertTrue(asked != shadow.getLastRequestedPermission());
			answer(activity, new int[] {PackageManager.PERMISSION_GRANTED});
			AppHost.idle();
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset(adapter(activity).getItem(1).uri));
		}
	}

	@Test
	public void liveStreamNoStorageAndNoPhoneEndInToasts()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			// On every screen the last item is the live stream.
			int stream = adapter(activity).getItemCount() - 1;
			assertTrue(adapter(activity).getItem(stream).source.isLive());

			choose(activity, stream, R.string.audio_context_menu_alarm_sound);
			// The toast is the format string with the sound's display name filled in.
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

			// With external storage removed, setting fails at once with a toast. The state is
			// restored so later screens find storage mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			choose(activity, 0, R.string.audio_context_menu_notification_sound);
			assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// Without a phone the menu offers no ringtone, and one asked for ends in a toast.
			MenuItem ringtone = AppHost.contextItem(activity, 0, R.string.audio_context_menu_ringtone);
			shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertNull(AppHost.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
			activity.onContextItemSelected(ringtone);
			assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).peekNextStartedService());
			// Set back to GSM for the next screen.
			shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}
	}

	@Test
	public void sharesATrackFromTheContextMenu()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			AudioItem track = adapter(activity).getItem(0);

			choose(activity, 0, R.string.audio_context_menu_share);
			// Track 0 produces no bracketed details here, so on every screen it has no artist,
			// album or year.
			assertEquals("Listening to " + track.title + " " + track.uri, shared(activity).getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void sharesWhatPlaysFromTheOptionsMenu()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			MenuItem share = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
			AudioItem track = adapter(activity).getItem(1);
			RecyclerView recycler = activity.findViewById(R.id.recycler);
			// Tapping row 1 starts playback, and AppHost.advance(200) lets time pass before Share
			// is pressed.
			recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
			AppHost.advance(200);

			// What the service plays: its title and the track's uri.
			activity.onOptionsItemSelected(share);
			assertEquals("Listening to " + track.title + " " + track.uri, shared(activity).getStringExtra(Intent.EXTRA_TEXT));

			// Stopped: the screen's current track.
			track.artist = "Tone Generator";
			activity.onOptionsItemSelected(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
			AppHost.idle();
			activity.onOptionsItemSelected(share);
			assertEquals("Listening to " + track.title + " (Tone Generator) " + track.uri, shared(activity).getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void shareTextLeavesOutWhatTheTrackLacks()
	{
		// Empty strings count as missing, just as null does: an empty artist with album Al and
		// year 1999 gives (Al, 1999).
		String[][] cases = {
				// artist, album, year, expected text after the title
				{"Ar", "Al", "1999", " (Ar, Al, 1999)"},
				{"Ar", null, "1999", " (Ar, 1999)"},
				{"", "Al", "1999", " (Al, 1999)"},
				{null, "Al", null, " (Al)"},
				{null, "", "1999", " (1999)"},
				{null, null, null, ""}};

		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			AudioItem track = adapter(activity).getItem(0);

			for(String[] c : cases)
			{
				// The adapter's own item is changed, so the next share reads the new fields
				// without a reload.
				track.artist = c[0];
				track.album = c[1];
				track.year = c[2];
				choose(activity, 0, R.string.audio_context_menu_share);
				assertEquals("Listening to " + track.title + c[3] + " " + track.uri, shared(activity).getStringExtra(Intent.EXTRA_TEXT));
			}

			// Without a title the uri alone.
			track.title = "";
			choose(activity, 0, R.string.audio_context_menu_share);
			assertEquals("Listening to " + track.uri, shared(activity).getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
