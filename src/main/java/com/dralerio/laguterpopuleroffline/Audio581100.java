package com.dralerio.laguterpopuleroffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu listener, so TrackListAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu with a row position.
 */
public class Audio581100 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
	/**
	 * Context menu group ids. onCreateTrackContextMenu puts the row position in each item's id and
	 * the action in its group, so onContextItemSelected gets the track from getItemId and the
	 * action from getGroupId.
	 */
	static final int RINGTONE_CONTEXT_GROUP = 1;
	static final int NOTIFICATION_CONTEXT_GROUP = 2;
	static final int ALARM_CONTEXT_GROUP = 3;
	static final int SHARE_CONTEXT_GROUP = 4;
	static final int INFO_CONTEXT_GROUP = 6;
	static final int DOWNLOAD_CONTEXT_GROUP = 11;
	static final int DOWNLOAD_SHOW_DIALOG_CONTEXT_GROUP = 12;
	static final int DELETE_DOWNLOAD_CONTEXT_GROUP = 13;
	static final int ENQUEUE_CONTEXT_GROUP = 14;
	static final int PLAY_NEXT_CONTEXT_GROUP = 15;
	static final int PAUSE_PLAYBACK_CONTEXT_GROUP = 16;
	static final int STOP_PLAYBACK_CONTEXT_GROUP = 17;
	static final int RESUME_PLAYBACK_CONTEXT_GROUP = 18;
	static final int DELETE_FROM_CACHE_CONTEXT_GROUP = 19;

	/**
	 * These codes select the sound type in setSoundWithPermission and onRequestPermissionsResult,
	 * and they also go to requestPermissions as request codes. WRITE_SETTINGS_PERMISSION_REQUEST
	 * goes to startActivityForResult and is matched in onActivityResult.
	 */
	static final int RINGTONE_PERMISSION_REQUEST = 1;
	static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	static final int ALARM_PERMISSION_REQUEST = 3;
	static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Ids of the managed dialogs passed to showDialog and removeDialog, built in onCreateDialog
	 * and filled in onPrepareDialog each time they are shown.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int DOWNLOAD_PROGRESS_DIALOG = 3;

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private boolean retainingConfig;
	private boolean playlistExpandable;
	/**
	 * True when the playlist is expandable. It keeps the refresh item in the options menu and
	 * survives recreation under "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu reads it
	 * and expands the refresh action view once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Track to start, read from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed by whichever of onServiceConnected or refreshList first runs with both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. audioService
	 * itself is not cleared on disconnect, so the reference can outlive the binding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives. onStart uses it to
	 * avoid a second bind, and onStop uses it to unbind even if onServiceConnected never ran.
	 */
	private boolean bindPending = false;
	private boolean blinkVisible = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Last text given to the track title. It is compared with the no_track string to decide
	 * whether a new title may overwrite it, and it is saved under "StatusText".
	 */
	private String statusText;
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Overwritten by applyToolbarColors at the end of onCreate and again by onToolbarSwatchReady.
	 * It tints the play, pause, previous and next buttons, the title and time texts, and the
	 * active shuffle and repeat icons.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off. applyToolbarColors sets it to
	 * the theme's secondary text color, or to controlColor when the toolbar theme is missing.
	 */
	private int indicatorColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so each message replaces the text of
	 * that Toast instead of making a new one per call.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	BackgroundTask extendedTask;
	private CacheRequest metadataTask;
	private CacheSyncTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area. It is read from the live view in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by TRACK_INFO_DIALOG. onPrepareDialog hides the heading, rule and text of any
	 * section whose value is null or empty, so clearing a field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is non-null from the info menu choice until the fetch
	 * result or its failure, and onPrepareDialog for DOWNLOAD_PROGRESS_DIALOG reads it to choose
	 * the fetch task.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * When an item's uri equals this value, shouldFetchMetadata returns false and a live item's
	 * info dialog opens without a network fetch. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Carry a pending sound request across the rationale dialog, the system write-settings screen
	 * and the runtime permission result; -1 means nothing is pending. Every path that finishes or
	 * declines the request resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * -1 means not chosen yet, and onCreate replaces it with AccentPalette.defaultAccent. Its
	 * label is the share text used when no track description is available.
	 */
	int accentColor = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the metadata callbacks run on the UI thread, where dialogs can be removed and shown.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	/**
	 * Connection to AudioService. Its connect callback reconciles the activity's playlist with the
	 * service's playlist and runs any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// The binder holds the service through serviceReference, and get() can return null, so
			// every later use below checks audioService for null.
			audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();

			serviceBound = true;
			updatePlayerViews();
			isSeekReportingEnabled();

			// If the service is already paused on this playlist, the elapsed time starts blinking
			// at once so the paused state shows without waiting for a broadcast.
			if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				startBlinking();

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches this one is adopted, so the activity,
				// the adapter and the service share one object with one current index and shuffle
				// order. A non-empty service playlist that does not match is left playing
				// untouched.
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it is given the activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}

				isAutoPlayEnabled();

				// autoPlayTrack wins over pendingAutoPlay. Both are cleared after one play so that
				// refreshList, which checks the same fields, does not start playback a second
				// time.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the next onStart binds again because serviceBound and
			// bindPending are false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceReference.get();

			cacheBound = true;
			// selectFile is called before mergeAndDelete, with the shared cache file name first
			// and the activity-specific cache file name second.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio581100_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// metadataTask is dropped together with the cache service connection it relies on.
			metadataTask = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Each tick applies blinkVisible to the elapsed-time view and then flips it, so the view
	 * alternates between visible and invisible. stopBlinking stops the timer and makes the view
	 * visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Does nothing until currentTimeView has been looked up, which setCurrentTimeText
				// does lazily.
				currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = blinkVisible == true ? false : true;
			}
		}
	});

	// Refreshes the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service has no position; the bar still gets -1,
					// which SeekBar clamps to 0, and the text shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposts itself only while the service is playing, so the loop stops on its
					// own after pause or stop; updatePlayerViews posts it again when playback
					// resumes.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);

					return;
				}

				isSeekReportingEnabled();
			}
		}
	};

	private static boolean isSeekReportingEnabled()
	{
		return(false);
	}

	/**
	 * Always false, so service auto play is switched off whenever the playlist is handed over in
	 * onServiceConnected.
	 */
	private static boolean isAutoPlayEnabled()
	{
		return(false);
	}

	private static boolean isPlaybackUpdateEnabled()
	{
		return(true);
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return(true);
	}

	private static String formatTime(int position)
	{
		return(TimeFormatter.format(position));
	}

	/**
	 * Builds "title (artist, album, year) uri", dropping empty parts. Example: title "Song",
	 * artist "A", no album, year "2001", uri "x.mp3" gives "Song (A, 2001) x.mp3". Without a
	 * title, the uri alone is used, and the result is then wrapped by the listening_to string.
	 */
	private String trackDescription(AudioItem audioItem)
	{
		String message = "";

		if(audioItem != null)
		{
			String title = audioItem.title;

			if((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if((hasArtist == true) || (hasAlbum == true) || (hasYear == true))
				{
					title += " (";

					if(hasArtist == true)
					{
						title += artist;

						if(hasAlbum == true)
							title += ", " + album;

						if(hasYear == true)
							title += ", " + year;
					}
					else if(hasAlbum == true)
					{
						title += album;

						if(hasYear == true)
							title += ", " + year;
					}
					else if(hasYear == true)
						title += year;

					title += ")";
				}

				// The uri is appended after the metadata whenever the item reports hasUri, with a
				// space between them when the title is not empty.
				if(audioItem.hasUri() == true)
				{
					if(title.length() > 0)
						title += " ";

					title += audioItem.uri;
				}

				message = title;
			}
			else
			{
				// Reached when the item has no title, so the uri alone describes it, or nothing if
				// the uri is empty too.
				String uri = audioItem.uri;

				if((uri != null) && (uri.length() > 0))
					message = audioItem.uri;
			}
		}

		// An empty result stays empty and is not wrapped, so callers can test length() == 0 and
		// substitute their fallback text.
		return((message.length() > 0) ? getString(R.string.listening_to, message) : message);
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it shows a
	 * rationale dialog or asks directly, and onRequestPermissionsResult finishes the job using
	 * permissionTrackIndex. If it is granted, the request code is mapped to a RingtoneManager type
	 * and setSound runs at once.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// One listener serves both buttons: OK asks for the permission with the
						// stored request code, and Cancel drops the pending request.
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio581100.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								return;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

				// Returns without clearing the pending request, because the permission flow goes
				// on asynchronously and onRequestPermissionsResult reads permissionTrackIndex.
				return;
			}

			// No rationale is needed, so the system prompt appears at once, and its answer arrives
			// in onRequestPermissionsResult with this same requestCode.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Permission is already granted, so the sound is set at once. Any code other than the
		// three sound codes is ignored.
		switch(requestCode)
		{
			case Audio581100.RINGTONE_PERMISSION_REQUEST:
				setSound(index, android.media.RingtoneManager.TYPE_RINGTONE);
				break;

			case Audio581100.NOTIFICATION_PERMISSION_REQUEST:
				setSound(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;

			case Audio581100.ALARM_PERMISSION_REQUEST:
				setSound(index, android.media.RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after an immediate grant, so a later onActivityResult does not replay a request
		// that has already been handled.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read "Audio581100_playlist.json" if it is not older
	 * than maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.LOAD", null, this, Audio581100_PlaylistManager.class);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", "Audio581100_playlist.json");
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live item. Artist, album and year are blanked, so those
	 * sections hide and the live status block takes their place.
	 */
	private void setShoutcastTrackInfo(AudioItem selectedItem, ShoutcastMetadata metaData)
	{
		String shoutcast;

		if((metaData != null) && (metaData != ShoutcastMetadata.empty()))
		{
			String line = System.getProperty("line.separator");

			// When a station name is present, the title becomes the item title, a blank line and
			// the station name, joined with the platform line separator.
			trackInfoTitle = metaData.getStationName().length() > 0 ? selectedItem.title + line + line + metaData.getStationName() : selectedItem.title;

			// Five lines: online or offline status, current with unique listeners, peak listeners,
			// max listeners, and bitrate, with no separator after the last.
			shoutcast = getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
			shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + line;
			shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + line;
			shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + line;
			shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
		}
		else
		{
			trackInfoTitle = selectedItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedItem.description;
	}

	/**
	 * Called with the result of a live-stream fetch, or with ShoutcastMetadata.empty() when no
	 * fetch is made. The dialog work is posted to the handler so it runs on the UI thread.
	 */
	void showShoutcastTrackInfo(final AudioItem selectedItem, final ShoutcastMetadata metaData)
	{
		// The task references are cleared first, so cancelling the progress dialog afterwards no
		// longer tries to cancel the finished task.
		extendedTask = null;
		gettingTrackInfo = null;

		if(handler != null)
		{
			// Order matters inside the runnable: the progress dialog is removed, the fields are
			// filled, and only then is TRACK_INFO_DIALOG shown, because onPrepareDialog reads
			// those fields.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
					setShoutcastTrackInfo(selectedItem, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio581100.TRACK_INFO_DIALOG);
					shouldFetchMetadata(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the indicator tint and SHUFFLE the control tint, keeping the drawable
	 * already set. Any other value resets the icon and uses the indicator tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(button != null)
		{
			int color;

			switch(mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;

				case SHUFFLE:
					color = controlColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffles the local one,
	 * updates the icon, stores the mode and shows an optional toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;

		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service playlist is reshuffled only when there is no local playlist or its order
			// differs from the local one. When it already has the local order, it is left alone so
			// the two stay in step.
			if((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getModePreferences();

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE; savedShuffleMode reads it back with
				// valueOf. commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// The options-menu choices pass null, so they change the mode silently; the indicator
		// button passes a message.
		if((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OFF shows the repeat icon with the indicator tint, ONE_TRACK shows the repeat-one icon with
	 * the control tint, and ALL_TRACKS shows the repeat icon and also ends up with the control
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if(view != null)
		{
			int color;

			switch(mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local playlist; the icon and the REPEAT_MODE
	 * preference follow, so the next currentRepeatMode call returns this mode.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences preferences = getModePreferences();

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The same click listener is attached to OK and Cancel, so callers switch on the button id;
	 * dismissing with back or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service plays this playlist;
	 * otherwise play shows. Exactly one of the two is visible after each call when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlayingThisPlaylist());

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
		{
			if(showPause == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(showPause == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise it checks that
	 * the cache service's path for the name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists());
	}

	/**
	 * False for a null uri or for the uri stored in lastBadHtml, which makes live items skip the
	 * network fetch.
	 */
	private boolean shouldFetchMetadata(String uri)
	{
		return((uri != null) && !uri.equals(lastBadHtml));
	}

	/**
	 * Stores the request and, after the user agrees, opens the system screen where this package
	 * can be allowed to change settings. onActivityResult then resumes the request from the stored
	 * fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							// The result code is ignored; onActivityResult checks canWriteSettings
							// again, since that is the only reliable sign of the user's choice.
							startActivityForResult(intent, Audio581100.WRITE_SETTINGS_PERMISSION_REQUEST);
							return;
						}

					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	// Hands the reloaded playlist to the service, keeping the service's current track selected.
	private void selectCurrentItem(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// When the service already holds the same instance as the activity's playlist, no
				// index needs moving. Otherwise the service's current track is looked up in the
				// new list, but only if both lists match.
				if(!servicePlaylist.isSameInstance(playlist))
				{
					// Returns without calling setPlaylist, so a service playing some other
					// playlist keeps it.
					if(!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it still points at the service's
					// current item. If not, the item is searched in the new list by identity and
					// then by uri; for example, a track that moved from index 3 to 5 resolves to
					// 5.
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copying the service's playback state lets the list rows show the playing or
				// paused marker on the new playlist object.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, so the new playlist becomes the
			// service's in that case too.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages, so callers can pass an optional string straight through.
	 */
	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the control color comes from the toolbar theme's primary text color; any
	 * other value is used as given. The indicator color is derived from the same theme and the
	 * control color, then every control in the bar is tinted.
	 */
	private void applyToolbarColors(int color)
	{
		if(color == -1)
		{
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			if(themeId != 0)
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			controlColor = color;

		indicatorColor = controlColor;

		// With no toolbar theme, indicatorColor stays equal to controlColor, so the off states of
		// shuffle and repeat look like the on states.
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		if(themeId != 0)
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);

		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);

		if(textView != null)
			textView.setTextColor(controlColor);

		textView = (TextView)findViewById(R.id.time_current);

		if(textView != null)
			textView.setTextColor(controlColor);

		imageView = (ImageView)findViewById(R.id.prev);

		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);

		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if(imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if(imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if(textView != null)
			textView.setTextColor(controlColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone has a phone to ring on. Each failure shows a long
	 * toast and returns; on success SetRingtoneService does the work.
	 */
	private void setSound(int index, int type)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem audioItem;

				if(playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;

				if(audioItem != null)
				{
					if(audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type is refused on devices whose phone type is NONE;
					// notification and alarm sounds are allowed there.
					if(!hasPhoneService() && (type == android.media.RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist folder and the sound type go in the intent; the
					// service reports the outcome with a RINGTONE_SET or ERROR broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Makes the index current locally, then, if the adapter has a row there and the service
	 * exists, hands over the playlist, turns service auto play off and sends the play action with
	 * TRACK_INDEX. Without a service only the local selection changes.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
			playlist.chooseTrack(index);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

		// A null adapter or an index with no row skips playback, which also covers a negative or
		// out-of-range index.
		if(((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes the next updatePlayerViews treat the title as unset
			// and take the service's current title.
			trackTitleView = null;

			// When not bound yet, the play intent doubles as the bind intent, and
			// updatePlayerViews runs later from onServiceConnected.
			if(!serviceBound)
			{
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerViews();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String getAnalyticsEventName()
	{
		return("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other value throws
	 * IllegalArgumentException; the callers here pass only those three.
	 */
	private String soundTypeName(int type)
	{
		int resId;

		switch(type)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case android.media.RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return(getString(resId));
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved in the
	 * instance state and compared later.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Builds an empty playlist with the same name, saved modes and owner, stores it in the
	 * manager's static slot, then sends EXPAND with the resource arrays. The manager saves the
	 * result to the JSON file and broadcasts PLAYLIST_EXPANDED; the refresh spinner shows until
	 * then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio581100_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio581100/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerName = getClass().getName();
		// Stored before the EXPAND intent is sent, so the playlist is already in place by the time
		// the manager receives the intent.
		Audio581100_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio581100_track_files);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio581100_track_titles);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio581100_track_descriptions);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio581100_track_types);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", "Audio581100_playlist.json");
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll position. If both a playlist and a service exist, any pending auto play is
	 * handled.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio581100));
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Auto play starts only when the service is stopped, or paused on another playlist. For
		// example, a service paused on this same playlist is not restarted at track 0 and keeps
		// its place.
		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);

				// autoPlayTrack is cleared even when playback was not started, so the request is
				// dropped rather than retried.
				autoPlayTrack = -1;
			}
			else
			{
				if(!pendingAutoPlay)
					return;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, shared by applyShuffleMode,
	 * applyRepeatMode and the saved-mode readers.
	 */
	private SharedPreferences getModePreferences()
	{
		return(getSharedPreferences("com.dralerio.laguterpopuleroffline.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * The saved value wins. Because savedRepeatMode defaults to OFF whenever preferences exist,
	 * the playlist and service fallbacks run only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode mode = savedRepeatMode();

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return(mode);
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = savedShuffleMode();

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(mode);
	}

	private Playlist.RepeatMode savedRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name,
		// and the same holds for the shuffle reader below.
		return(preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode savedShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		return(preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Reads "listIndex" from this activity's own preferences and scrolls there; it defaults to the
	 * first row when nothing has been saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(0);

		if(preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index when
	 * there is a playlist.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example in an empty list, so the first row is
			// saved instead.
			if(position == -1)
				position = 0;

			SharedPreferences preferences = getPreferences(0);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", position);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Re-finds the seek bar because onStop clears the field.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * True when the service's playlist matches this one, whatever the playback state. Most
	 * service-driven view updates and the previous and next routing depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 no grant is needed, so the write-settings step is skipped.
	 */
	private boolean canWriteSettings()
	{
		return(Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	private static boolean isExternalStorageMounted()
	{
		return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
	 * request so onCreateOptionsMenu can expand it.
	 */
	private void showRefreshAction()
	{
		boolean pending;

		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;

		startProgressWhenReady = pending;
	}

	/**
	 * Also clears any deferred request, so a menu created later does not start the spinner.
	 */
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar, then either binds it to the service's current track or resets the bar
	 * to an idle state. Called on start, on service connection, after playback starts and after
	 * the playlist loads.
	 */
	private void updatePlayerViews()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.playlistHasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced from the service only when there is no view yet, no
					// text yet, or the no_track text, so a now-playing text from a broadcast is
					// not overwritten.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getCurrentTitle());

					int position = audioService.getCurrentPosition();
					String positionText;

					if(position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second progress loop, which stops itself when playback
					// stops.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while the service plays this playlist, though the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Idle state: the bar is disabled and zeroed, both times read 0:00, the title becomes
			// no_track, blinking stops and the list is redrawn to clear any playing marker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot and sends SAVE with the JSON file
	 * name; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.SAVE", null, this, Audio581100_PlaylistManager.class);
		intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", "Audio581100_playlist.json");
		Audio581100_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	/**
	 * Does nothing when the elapsed-time view was never looked up, because there is then nothing
	 * to make visible again.
	 */
	private void stopBlinking()
	{
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
	 * are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if(position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Items are added with the row position as their id so onContextItemSelected can find the
	 * track. The info entry appears only when the item exists, and the ringtone entry only on
	 * devices with phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if((playlist != null) && (playlist.isValidIndex(position) == true))
		{
			AudioItem audioItem = playlist.getItem(position);

			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The info entry is the only one that depends on the item being non-null; the
				// sound and share entries are added for any valid index.
				menu.add(Audio581100.INFO_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if((ringtoneEnabled == true) && (hasPhoneService() == true))
				menu.add(Audio581100.RINGTONE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_ringtone);

			if(notificationEnabled == true)
				menu.add(Audio581100.NOTIFICATION_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

			if(alarmEnabled == true)
				menu.add(Audio581100.ALARM_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

			if(shareEnabled == true)
				menu.add(Audio581100.SHARE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio581100_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio581100.parentChecker.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the system write-settings screen: if writing is now allowed, the stored
	 * request continues, which may still ask for the storage permission; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == Audio581100.WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if(canWriteSettings() == true)
			{
				if(permissionRequestCode != -1 && permissionTrackIndex != -1)
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches control-bar taps by view id. Every service branch needs audioService, and
	 * previous and next fall back to moving the local selection when the service is busy with
	 * another playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int id = view.getId();

		// Plays the playlist's current index, or track 0 without a playlist, after making sure the
		// service holds this playlist.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
				i.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service is not on this playlist, only the local current index moves and the
			// list is redrawn to show the new selection, so nothing starts playing.
			if(isPlayingThisPlaylist() == true)
			{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist() == true)
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now active.
			Playlist.ShuffleMode mode = currentShuffleMode();

			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			else
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode mode = currentRepeatMode();

			switch(mode)
			{
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu, and the group id picks the
	 * action. Unknown groups and items without a position go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// -1 means the item was not created with a row position here.
		if(index == -1)
			return(super.onContextItemSelected(item));

		int groupId = item.getGroupId();

		// Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
		// starts the fetch that fills the info dialog.
		if(groupId == Audio581100.INFO_CONTEXT_GROUP)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if(audioItem != null)
				{
					gettingTrackInfo = audioItem;
					showDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
				}
			}

			return(true);
		}

		boolean reportEvent = false;

		switch(groupId)
		{
			// Each sound group first makes sure settings may be written and then goes through
			// setSoundWithPermission, which checks storage access; both steps carry the same
			// request code and index.
			case Audio581100.RINGTONE_CONTEXT_GROUP:
				if(ringtoneEnabled == true)
				{
					if(canWriteSettings() == true)
						setSoundWithPermission(Audio581100.RINGTONE_PERMISSION_REQUEST,index);
					else
						requestWriteSettingsPermission(Audio581100.RINGTONE_PERMISSION_REQUEST,index);
				}

				break;

			case Audio581100.NOTIFICATION_CONTEXT_GROUP:
				if(notificationEnabled == true)
				{
					if(canWriteSettings() == true)
						setSoundWithPermission(Audio581100.NOTIFICATION_PERMISSION_REQUEST,index);
					else
						requestWriteSettingsPermission(Audio581100.NOTIFICATION_PERMISSION_REQUEST,index);
				}

				break;

			case Audio581100.ALARM_CONTEXT_GROUP:
				if(alarmEnabled == true)
				{
					if(canWriteSettings() == true)
						setSoundWithPermission(Audio581100.ALARM_PERMISSION_REQUEST,index);
					else
						requestWriteSettingsPermission(Audio581100.ALARM_PERMISSION_REQUEST,index);
				}

				break;

			// A track whose description is empty is shared as the listening_to text with the
			// accent label, which is the same fallback the options-menu share uses.
			case Audio581100.SHARE_CONTEXT_GROUP:
				if(shareEnabled == true)
				{
					Intent shareIntent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							String message = trackDescription(audioItem);

							if(message.length() == 0)
								message = getString(R.string.listening_to, AccentPalette.accentLabel(this,accentColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,message);
						}
						else
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

					if(shareIntent != null)
						startActivity(shareIntent);
				}

				break;

			// Downloads a cacheable, non-live track and plays it afterwards. A PLAY intent for
			// AudioService, wrapped in a PendingIntent, is handed to the cache service to fire
			// when the download finishes.
			case Audio581100.DOWNLOAD_CONTEXT_GROUP:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if((selectedItem != null) && (selectedItem.isCacheable() == true) && (selectedItem.source.isLive() == false))
					{
						// Separate request codes from RequestCodes.next() keep the play and load
						// PendingIntents distinct, because PendingIntent matching ignores extras.
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;

						String title = selectedItem.title;
						Intent intent = new Intent("com.dralerio.laguterpopuleroffline.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX",index);
						intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE",0);

						if(playlist != null)
							intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_ID",playlist.id);

						intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX",Audio581100_PlaylistManager.getActionPrefix());

						if((title != null) && (title.isEmpty() == false))
							intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TITLE",title);

						Intent loadIntent = Audio581100_PlaylistManager.createLoadIntent(this,"Audio581100_playlist.json");
						// A PendingIntent that reloads the playlist JSON travels with the play
						// intent, so the service can recreate the playlist on its own.
						intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,RequestCodes.next(),loadIntent,0));
						PendingIntent pendingIntent = PendingIntent.getService(this,requestCode,intent,0);

						if(pendingIntent != null)
						{
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent starts it with the same uri, an autoplay flag and
							// the PendingIntent.
							if(audioCacheService != null)
								audioCacheService.download(selectedItem.uri,false,true,pendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",selectedItem.uri);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY",true);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT",pendingIntent);
								startService(downloadIntent);
							}

							reportEvent = true;
						}
						else
							Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
					}
				}

				break;

			// Same checks as the download above, but without a play intent, so the track is only
			// stored.
			case Audio581100.DOWNLOAD_SHOW_DIALOG_CONTEXT_GROUP:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if((selectedItem != null) && (selectedItem.isCacheable() == true) && (selectedItem.source.isLive() == false))
					{
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",selectedItem.uri);
							intent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY",false);
							startService(intent);
						}
						else
							audioCacheService.downloadDefault(selectedItem.uri);
					}
				}

				break;

			// Needs a bound cache service; with none, the choice does nothing.
			case Audio581100.DELETE_DOWNLOAD_CONTEXT_GROUP:
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}

				break;

			case Audio581100.ENQUEUE_CONTEXT_GROUP:
			case Audio581100.PLAY_NEXT_CONTEXT_GROUP:
				playTrackAt(index);
				reportEvent = true;
				break;

			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track, so a menu on any other row leaves playback alone.
			case Audio581100.PAUSE_PLAYBACK_CONTEXT_GROUP:
				if((audioService != null) && (playlist != null))
				{
					if((playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentTrack(index) == true))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}

				break;

			case Audio581100.STOP_PLAYBACK_CONTEXT_GROUP:
				if((audioService != null) && (playlist != null))
				{
					if((playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentTrack(index) == true))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}

				break;

			// For the current track of this playlist it also seeks to 0 before resetting the
			// cached size. Any other row only has its size reset, and only when the cache service
			// is bound.
			case Audio581100.RESUME_PLAYBACK_CONTEXT_GROUP:
				if((audioService != null) && (playlist != null))
				{
					boolean refreshList = false;

					if((playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentTrack(index) == true))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if(audioCacheService != null)
							audioCacheService.setItemSize(playlist.uriAt(index),0);

						refreshList = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.uriAt(index),0);
						refreshList = true;
					}

					if(refreshList == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// Deletes the cached copy directly through the bound cache service, or through a
			// DELETE intent that starts it.
			case Audio581100.DELETE_FROM_CACHE_CONTEXT_GROUP:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null)
					{
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DELETE", null, getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",selectedItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteCached(selectedItem.uri);
					}
				}

				break;

			// Groups not handled above go to the superclass, which decides whether the selection
			// is consumed.
			default:
				return(super.onContextItemSelected(item));
		}

		if(reportEvent == true)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return(true);
	}

	/**
	 * Builds the control bar and list, restores dialog and refresh state, reads the auto-play
	 * request, and then chooses how to get the playlist. An expandable playlist is loaded through
	 * the manager, unless a load or expand is already running, and a plain one is built
	 * synchronously from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio581100_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from the music_controls layout.
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();

			if(view == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);

		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if(imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
			accentColor = AccentPalette.defaultAccent(this);

		boolean restoringTrackInfo;

		// Restores the track-info fields so that onPrepareDialog can refill the dialog the
		// platform re-shows after recreation.
		if(savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was running when the activity was destroyed also counts as restoring
			// track info, which makes the playlist load below use a max age of 0.
			if(gettingTrackInfo != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();

		if(intent != null)
		{
			// -1 when the launch intent has no "AutoPlayTrack" extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, the playlist source is chosen here. When a load or expand is
		// already running, the activity waits for its broadcast instead of starting another one.
		if(Audio581100_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio581100_track_types, R.array.Audio581100_track_files);

			if(playlistExpandable == true)
			{
				needRefresh = true;
				// Accepts a saved playlist up to 86400000 ms, that is 24 hours, old; while track
				// info is shown or being restored, 0 is passed instead.
				loadPlaylist((showingTrackInfo == false) && (restoringTrackInfo == false) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built straight from the four resource arrays with
				// the saved modes, and the list is filled at once without any broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio581100/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,R.array.Audio581100_track_files, R.array.Audio581100_track_titles, R.array.Audio581100_track_descriptions, R.array.Audio581100_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start during a running load, needRefresh is recomputed because there is
			// no saved state to read it from; an expansion in progress shows the spinner.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio581100_track_types, R.array.Audio581100_track_files);
				needRefresh = playlistExpandable;
			}

			if(Audio581100_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this,adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
			displayRotation = display.getRotation();

		// -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyToolbarColors(-1);
	}

	/**
	 * Builds each managed dialog once. The info dialog's OK and cancel clear showingTrackInfo, and
	 * cancelling the progress dialog aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case Audio581100.TRACK_INFO_DIALOG:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.track_info_dialog_title);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = dialogBuilder.create();
				break;

			case Audio581100.DOWNLOAD_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch task and removes the dialog, so the next showDialog
				// builds a fresh one whose onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(extendedTask != null)
						{
							extendedTask.cancel(true);
							extendedTask = null;
							gettingTrackInfo = null;
							removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return(dialog);
	}

	/**
	 * Puts share in the action bar or removes it, and keeps the refresh item only when needRefresh
	 * is set. A spinner request made before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean superResult = true;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);

		// The share item is forced to show as an action with the share icon.
		if(shareInMenu == true)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is set to null when the item is removed, so showRefreshAction falls back
		// to the deferred path.
		if(needRefresh == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady == true)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass gets the inflater and menu with a false flag and its result becomes the
		// return value.
		if(superResult == true)
			superResult = super.onCreateOptionsMenu(inflater,menu,false);

		return(superResult);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this,adLayout);
	}

	/**
	 * Stops any running metadata fetch before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if(extendedTask != null)
		{
			extendedTask.cancel(true);
			extendedTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. The repeat entries need a playlist, and share builds its text from
	 * the service's current track when it has one, otherwise from the local current track.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}

				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				handled = true;

				break;

			// With a service track, the text is listening_to with the title unless it is the
			// no_track text, followed by the item uri when present.
			case R.id.share:
				String message = "";

				if((audioService != null) && (audioService.playlistHasTrack() == true))
				{
					String title = audioService.getCurrentTitle();

					if((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
						message = getString(R.string.listening_to,title);

					AudioItem audioItem = audioService.getCurrentItem();

					if((audioItem != null) && (audioItem.hasUri() == true))
					{
						if(message.length() > 0)
							message += " ";

						message += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
					message = trackDescription(playlist.getCurrentItem());

				// Empty text falls back to the listening_to string with the accent label, so a
				// share always has content.
				if(message.length() == 0)
					message = getString(R.string.listening_to, AccentPalette.accentLabel(this,accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,message);
				startActivity(shareIntent);
				handled = true;
				break;
		}

		if(handled == false)
			handled = super.onOptionsItemSelected(item);

		return(handled);
	}

	/**
	 * Saves the list scroll position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For the info dialog it shows only the sections with text. For the progress dialog it starts
	 * the right fetch for gettingTrackInfo: a live-stream fetch, an asset read, or an HTTP read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		if(id == Audio581100.TRACK_INFO_DIALOG)
		{
			if((showingTrackInfo == true) && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(textView != null)
				{
					String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				// The same pattern repeats for artist, album, year, live status and description:
				// heading, rule and text are shown together or hidden together.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// Posted so the scroll is applied after the dialog has laid out its
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0,trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == Audio581100.DOWNLOAD_PROGRESS_DIALOG)
		{
			// Copied to a final local because the anonymous callback below uses it after
			// gettingTrackInfo has been cleared.
			final AudioItem selectedItem = gettingTrackInfo;

			if(selectedItem != null)
			{
				// Live items either fetch live status or, when the uri is in lastBadHtml, show the
				// info at once with empty metadata.
				if(selectedItem.source.isLive())
				{
					if(shouldFetchMetadata(selectedItem.uri))
					{
						gettingTrackInfo = selectedItem;

						ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio581100_ShoutcastListener(this, selectedItem));
						extendedTask = shoutcastTask;
						shoutcastTask.execute(new String[] {selectedItem.uri});
						return;
					}

					// Empty metadata gives just the item title and description, with no
					// live-status section.
					showShoutcastTrackInfo(selectedItem,ShoutcastMetadata.empty());
					return;
				}

				gettingTrackInfo = selectedItem;

				ResultCallback listener = new ResultCallback()
				{
					@Override
					public void onResult(TrackMetadata extendedMetaData)
					{
						removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
						extendedTask = null;
						gettingTrackInfo = null;

						// A null result leaves nothing on screen, since the progress dialog has
						// already been removed.
						if(extendedMetaData != null)
						{
							trackInfoTitle = extendedMetaData.title;
							trackInfoArtist = extendedMetaData.artist;
							trackInfoAlbum = extendedMetaData.album;
							trackInfoYear = extendedMetaData.year;
							trackInfoShoutcast = "";
							trackInfoDescription = selectedItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(Audio581100.TRACK_INFO_DIALOG);
						}
					}
				};

				// Asset tracks are opened from the APK. The playlist folder, when non-empty, is
				// prefixed: folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if(selectedItem.isAsset())
				{
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
					extendedTask = assetMetadataTask;

					try
					{
						String uri = selectedItem.uri;
						String folder = playlist.folder;
						// An empty folder means the uri is the full asset path.
						String source = (folder != null) && ("".equals(folder) == false) ? folder + "/" + uri : uri;

						assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(source)});
						return;
					}
					catch (IOException error)
					{
						// The dialog is removed on the handler so it happens after onPrepareDialog
						// returns.
						error.printStackTrace();
						extendedTask = null;
						gettingTrackInfo = null;

						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
									Toast.makeText(Audio581100.this,R.string.error_getting_track_info,Toast.LENGTH_LONG).show();
								}
							});
						}

						return;
					}
				}

				// Any item that is neither live nor an asset has its metadata read from its uri
				// over HTTP.
				HttpMetadataTask httpMetaDataTask = new HttpMetadataTask(listener);
				extendedTask = httpMetaDataTask;
				httpMetaDataTask.execute(new String[] {selectedItem.uri});
				return;
			}

			// No item was chosen, for example after recreation without saved state, so the dialog
			// closes with an explanatory toast.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
						Toast.makeText(Audio581100.this,R.string.error_track_info_no_current_selection,Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.ShuffleMode mode;

		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if(subMenu != null)
			{
				mode = currentShuffleMode();
				item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if(item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if(subMenu != null)
			{
				Playlist.RepeatMode rmode;

				rmode = currentRepeatMode();
				// Defaults to the off entry, so any mode other than ALL_TRACKS or ONE_TRACK checks
				// "off".
				int itemId = R.id.repeat_mode_off;

				switch(rmode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				item = subMenu.findItem(itemId);

				if(item != null)
					item.setChecked(true);
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Answers the storage permission request. Only the first result is read, because exactly one
	 * permission is requested, and the pending request is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
	{
		switch(requestCode)
		{
			case Audio581100.RINGTONE_PERMISSION_REQUEST:
				// permissionTrackIndex still holds the row stored when the request started, since
				// nothing clears it before this point.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(permissionTrackIndex,android.media.RingtoneManager.TYPE_RINGTONE);

				break;

			case Audio581100.NOTIFICATION_PERMISSION_REQUEST:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(permissionTrackIndex,android.media.RingtoneManager.TYPE_NOTIFICATION);

				break;

			case Audio581100.ALARM_PERMISSION_REQUEST:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(permissionTrackIndex,android.media.RingtoneManager.TYPE_ALARM);

				break;

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

		// Also runs for request codes that went to the superclass.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides the step: an EXPANDED
	 * status expands again, and a SAVED status reloads the JSON with the 24-hour max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable == true)
		{
			AdManager.refresh();

			// Any other status leaves the playlist as it is.
			PlaylistStatus playlistStatus = Audio581100_PlaylistManager.readStatus(this);

			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Set only while the activity is being recreated for a configuration change; onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Saves the track-info fields, the pending fetch and the refresh flags that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo",gettingTrackInfo);

		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

		// The scroll offset is read from the live dialog view, since trackInfoScrollY otherwise
		// holds only the last restored value.
		if((showingTrackInfo == true) && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefresh);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	/**
	 * Binds to the service with a START intent and registers the three local receivers once, then
	 * refreshes the control bar from whatever is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped when a bind is already in flight, for example one started by playTrackAt.
		if((serviceBound == false) && (bindPending == false))
		{
			bindPending = true;
			Intent i = new Intent("com.dralerio.laguterpopuleroffline.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so a later onStart registers it again.
		if(audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
		}

		if(ringtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
		}

		if(playlistReceiver == null)
		{
			intentFilter = new IntentFilter("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver,intentFilter);
		}

		updatePlayerViews();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds,
	 * unregisters the receivers, drops cached view references and hides the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// While the manager is saving or expanding, no save is sent, so a save is not queued
		// behind a running job.
		if(playlistExpandable == true)
		{
			if(Audio581100_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was only requested too, since bindService was already called in that
		// case.
		if((serviceBound == true) || (bindPending == true))
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A color of -1 leaves the control-bar background as it is; the accent color always goes to
	 * applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		if(color != -1)
		{
			toolbarColor = color;

			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);

			if(view != null)
				view.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reacts to the manager's broadcasts: a loaded or expanded playlist replaces the current one,
	 * a missing saved playlist triggers an expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;

			// A loaded playlist keeps the current repeat and shuffle settings, is matched to the
			// service's current track, fills the list and is saved back.
			if("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so it compares the service with
				// the old local playlist: a service playing something else does not get the new
				// one.
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
					updateService = false;

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio581100_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					// Nothing changes if the manager's slot is empty.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectCurrentItem(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					if(updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					isPlaybackUpdateEnabled();
					updatePlayerViews();
					isSeekReportingEnabled();

					if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						startBlinking();

					isAutoPlayEnabled();
				}

				return;
			}

			// No saved playlist could be used, so it is rebuilt from the resource arrays.
			if("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// Handled like a load except that nothing is saved here, because the expand request
			// asked the manager to save after expanding. The spinner is hidden even when no
			// playlist arrived.
			if("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
					updateService = false;

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio581100_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectCurrentItem(playlist);
					refreshList();
					updateModeIndicators();

					if(updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					isAutoPlayEnabled();
				}

				hideRefreshAction();
				return;
			}

			// Only the ERROR broadcast reaches this block; PLAYLIST_SAVED passes through without
			// any change.
			if(!"com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS");

				if(status != null)
				{
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoPlayEnabled();
		}
	}

	/**
	 * Updates the control bar from the service's broadcasts. Every broadcast is ignored unless the
	 * service is playing this playlist, so another playlist's playback never touches these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Checked before the action is read, so all five actions are filtered the same way.
			if(!isPlayingThisPlaylist())
				return;

			if("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.STATE");
				intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);

				// The state extra is parsed with valueOf, which throws if it is missing or not a
				// PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if(audioService != null)
							setTrackTitleText(audioService.getCurrentTitle());

						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// The title is cleared only when it shows real text; an existing no_track text
					// is kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");

						break;

					case Playing:
						isPlaybackUpdateEnabled();
						updatePlayerViews();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Pausing keeps the position on screen and starts the elapsed time blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Any state change redraws the list so the row markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			// With no seek bar found yet, position updates are dropped.
			if("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}

				isSeekReportingEnabled();
				return;
			}

			// Empty text becomes no_track. Non-empty text is blanked while the service is stopped
			// and the title is not no_track, so a late text does not revive a stopped track.
			if("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();

				String text = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.NOW_PLAYING_TEXT");

				if((text != null) && (text.length() != 0))
				{
					// Example: after a stop, a now-playing text arriving while the title shows a
					// track name results in an empty title.
					if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);

				setTrackTitleText(text);
				return;
			}

			// Only ERROR reaches this block; TRACK_CHANGED changes nothing here. A null message
			// leaves the title as it is.
			if(!"com.dralerio.laguterpopuleroffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dralerio.laguterpopuleroffline.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE");

				if(message != null)
					setTrackTitleText(message);
			}
		}
	}

	// Reconciles the cache entries of the playlist with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		Audio581100 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// doInBackground dereferences activity, so it must be assigned before execute. With a
			// service, downloaded flags are matched to files on disk, queued items download when
			// online, and stale play states are reset. Without a service only the file check runs,
			// and the return value says whether any entry changed.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if((playlist != null) && (activity.audioCacheService != null))
			{
				boolean storageReady = ConnectivityUtils.isStorageReadable();
				boolean canDownload = ConnectivityUtils.isOnline();

				if(activity.audioService != null)
				{
					// Items are marked current only when the service plays this playlist;
					// otherwise they are compared against AudioItem.emptyItem() instead of the
					// service's current item.
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
					int count = activity.playlist.size();
					changed = false;

					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);

							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// An item flagged as downloaded whose file is missing, or whose
								// storage is unreadable, loses the flag.
								if(cacheItem.downloaded)
								{
									if(!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// Status DOWNLOADED without the flag: the flag is set if the
									// file exists, otherwise the status drops to NONE.
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);

									changed = true;
								}

								CacheItem.Status state = cacheItem.status;

								// Queued items start downloading only when online, and only if
								// they are cacheable and not live.
								if(canDownload && (state == CacheItem.Status.QUEUED))
								{
									if(audioItem.isCacheable() && !audioItem.source.isLive())
										activity.audioCacheService.downloadDefault(audioItem.uri);
								}
								else if(((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && (!playingThis || !isCurrent))
								{
									// A PLAYING or STREAMING status on any row other than the
									// service's current track is reset to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, and PAUSED when paused.
							if(playingThis && isCurrent)
							{
								CacheItem.Status playerState;

								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										playerState = CacheItem.Status.STREAMING;
									else
										playerState = CacheItem.Status.PLAYING;
								}
								else
								{
									// In any other player state the current track's cache status
									// is left as it is.
									if(!activity.audioService.isPaused())
										continue;

									playerState = CacheItem.Status.PAUSED;
								}

								activity.audioCacheService.setItemStatus(uri, playerState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled with the files,
					// and an entry counts as changed only when its flag or status is written.
					int count = activity.playlist.size();
					changed = false;

					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem != null)
						{
							String uri = audioItem.uri;

							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if(cacheItem.downloaded)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;

									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if(cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;

									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean because the task is declared with raw types; onPostExecute casts it
			// back.
			return(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list is redrawn only when an entry changed and the task was not cancelled.
			if(!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
