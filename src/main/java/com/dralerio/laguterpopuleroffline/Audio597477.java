/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state through local broadcasts. It also lets the user set a
 * track as the ringtone, notification or alarm sound. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio597477_PlaylistManager, whose results arrive in PlaylistManagerReceiver. onStart binds the
 * audio service and registers three receivers, and onStop unbinds and unregisters them. When the
 * service already holds a matching playlist, the activity adopts the service's instance, so both
 * share one list; shuffle and repeat modes persist in a private preferences file and are reapplied
 * to each new list.
 */
package com.dralerio.laguterpopuleroffline;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own button click listener, track click listener and track context-menu listener, so
 * the adapter and every control button call back into this one instance.
 */
public class Audio597477 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextMenuListener
{
	/**
	 * Tint for the main controls and for an active shuffle or repeat indicator; applyThemeColors
	 * overwrites it, and onCreate calls that before the controls are used.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to the toolbar
	 * theme's secondary text colour, or leaves it equal to primaryColor when no toolbar theme
	 * resolves.
	 */
	private int accentColor = -536870913;
	/**
	 * Looked up lazily by setTrackTitle. onStop and playTrack reset it to null, and a null view
	 * makes updatePlaybackUi replace the title with the service's current title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Re-fetched on every updatePlaybackUi call and set to null in onStop; a null seek bar makes
	 * progressUpdater return without rescheduling, which ends the one-second loop.
	 */
	private SeekBar seekBar;
	/**
	 * Play and pause buttons are swapped by updatePlayPauseButtons, so exactly one of them is
	 * visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True once onServiceConnected has run; onServiceDisconnected and onStop clear it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart, while the connection is still pending, does
	 * not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the binder in onServiceConnected and kept until onDestroy; it is null until the
	 * first connection, so callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection. While it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Created in onCreate and used for every receiver registration, so these receivers only see
	 * broadcasts sent through the local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list the adapter shows. It is replaced by a resource-built list, by the manager's loaded
	 * or expanded list, or by the service's matching instance, and it can be null while the
	 * manager is still loading.
	 */
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * The track-info fields below are written to the saved instance state and read back in
	 * onCreate, so an open info dialog survives recreation with the same contents.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose metadata fetch returned nothing; isDifferentFromLastBad
	 * compares against it so that stream is not fetched again. The fetch task's listener writes
	 * it.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3), read
	 * in onPrepareDialog to start the fetch, and cleared once a result or error arrives. A
	 * restored non-null value makes onCreate ask for an immediate playlist reload.
	 */
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured when state is saved and reapplied after layout
	 * by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The metadata fetch currently running; cancelled in onDestroy and when the user cancels the
	 * progress dialog.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * These flags gate which context-menu entries are added and acted on; all start true, and the
	 * ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	private static boolean shareByDefault = true;
	/**
	 * Cache check task; onStop cancels it so a pass cannot run on after the screen stops.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
	 * whether the list goes through the manager service, whether onStop saves it, and whether
	 * onRestart refreshes it.
	 */
	private boolean playlistExpandable;
	private CacheRequest playlistListener;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared against the no-track string to decide whether a broadcast may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set when the refresh spinner should show but refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu then calls showRefreshAction to honour it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; it is set only on the expandable-playlist
	 * paths.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0 if the service is idle;
	 * onCreate sets it to false.
	 */
	private boolean reloadPending;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the theme name
	 * "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * Filled from AccentPalette.defaultAccent when still -1, then passed to
	 * AccentPalette.accentLabel to build the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Each tick toggles the elapsed-time label to flash it while paused. It is started on the
	 * Paused state and stopped by hideBlinkingText.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Ticks before the time view has been looked up do nothing and leave the phase
			// unchanged.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The phase flips after it is applied, so successive ticks alternate; starting
				// from false, the first tick hides the label.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; task callbacks
	 * use it to remove dialogs and show toasts.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and its target track, kept across the
	 * permission round trips; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int lastRotationValue = -1;

	/**
	 * Taken from the AutoPlayTrack intent extra. It is played once both the service and the
	 * playlist are available, then reset to -1 so it runs only once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio597477_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio597477_activity_title);

		// Inflate the music controls from their view stub.
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated only when present. NO_ID leaves the inflated root with the id from
		// its own layout, and a null result hides the stub.
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null)
				musicControlsViewStub.setVisibility(View.GONE);
		}

		// The button fields may already hold views, so they are looked up only when null; every
		// control shares this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relayout of the list itself when the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AccentPalette.defaultAccent(this);

		// Retrieve saved information.
		boolean hadTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A pending fetch item counts as showing info,
		// which later gives the playlist reload a zero age limit.
		if (savedInstanceState != null)
		{
			hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hadTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				hadTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is reapplied at once, before any service connection or broadcast
			// updates it.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were told to autoplay a track.
		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no autoplay was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;
		// When the manager is already loading, its result arrives through PlaylistManagerReceiver,
		// so no new load or build is started here.
		if (!Audio597477_PlaylistManager.isLoading(this))
		{
			// Check if this app is meant to show an expandable playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio597477_track_types,
					R.array.Audio597477_track_files);
			if (playlistExpandable)
			{
				// Expandable lists need the refresh item in the menu.
				refreshNeeded = true;

				// Reload the playlist once it is older than a day, or right away when restoring track info.
				long maxAge = 86400000L;
				if (showingTrackInfo || hadTrackInfo)
					maxAge = 0L;

				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Create the playlist ourselves.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio597477/playlist_2";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio597477_track_files, R.array.Audio597477_track_titles,
						R.array.Audio597477_track_descriptions, R.array.Audio597477_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Saved shuffle and repeat modes are applied before build, so the new list starts
				// in the user's last modes.
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// A fresh start during a load has no saved flags, so expandability is recomputed;
			// after recreation the restored value is kept.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio597477_track_types,
						R.array.Audio597477_track_files);
			}

			// If we are reattached to a playlist that is still expanding, show the refresh icon.
			if (Audio597477_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads, if applicable.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the device's current rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotationValue = display.getRotation();

		// -1 tells applyThemeColors to read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds (86400000 is 24 × 60 × 60 × 1000). PlaylistManagerReceiver handles the result:
	 * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs)
	{
		final Intent manIntent = new Intent("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.action.LOAD",
				null, this, Audio597477_PlaylistManager.class);
		manIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio597477_playlist.json");
		manIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(manIntent);
	}

	// TrackListAdapter.OnTrackContextMenuListener
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int playlistPosition)
	{
		// No menu entries are added without a playlist or for an out-of-range position.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(playlistPosition))
			return;
		AudioItem audioItem = playlist.getItem(playlistPosition);
		// Only an existing item gets the track-info entry and its own title as header; otherwise a
		// generic header is shown, but the sound and share entries still appear.
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, playlistPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry needs a phone radio; hasCellularRadio treats a missing
		// TelephonyManager as having one.
		if (ringtoneMenuEnabled && hasCellularRadio())
			menu.add(1, playlistPosition, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, playlistPosition, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Records the request first so the permission callbacks can finish it. With storage write
	 * permission it starts the ringtone service at once; otherwise it asks for the permission,
	 * after a rationale dialog when the platform says one is due. settingType doubles as the
	 * permission request code, and onRequestPermissionsResult switches on it.
	 */
	private void setSoundWithPermission(int settingType, int trackIndex)
	{
		pendingRequestCode = settingType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The app should display an explanation, usually in a Dialog.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// This reads the field rather than settingType, since the click
							// arrives after this method has returned; the field still holds
							// settingType unless another request replaced it.
							ActivityCompat.requestPermissions(Audio597477.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						// Declining or dismissing clears the pending request, so no later callback
						// can act on it.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						settingType);
			}
		}
		else
		{
			// We already have permission, so handle as normal.
			switch (settingType)
			{
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back presses
	 * and outside touches go to cancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sends the user to the system screen that grants this app the right to modify settings. The
	 * screen returns with request code 50, where onActivityResult rechecks canWriteSettings and
	 * continues through setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(final int settingType, int trackIndex)
	{
		pendingRequestCode = settingType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dralerio.laguterpopuleroffline"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission; the grant is rechecked directly
		// instead of relying on resultCode.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The flow moves on to the storage-permission step only while both parts of the
				// saved request are still set.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1-3 come from setSoundWithPermission. An empty grantResults, as when the request
		// is interrupted, counts as denied. The pending request is cleared whatever the outcome,
		// including codes passed on to the base class.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Scroll position and playback state are written on every pause, so restoreListScroll finds
	 * them after recreation.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancelling the metadata fetch keeps it from reporting into a destroyed screen; the service
	 * reference is dropped at the same time.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return: an EXPANDED status re-runs expansion, and
		// a SAVED one reloads if older than a day.
		if (playlistExpandable)
		{
			// Refresh ads.
			AdManager.refresh();

			// Re-expand an expanded playlist, or reload a saved one if it's stale.
			PlaylistStatus status = Audio597477_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(86400000L);
		}
	}

	/**
	 * Each key here must match the one onCreate reads, including the "LastBad7Html" spelling, or
	 * the value is lost on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the info dialog is showing; otherwise
		// no offset is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These flags let the recreated menu keep its refresh item and show the spinner again.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is shown again once a delayed ad load completes.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The service is bound only when neither bound nor already requested, so repeated onStart
	 * calls do not stack bindings; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			// Set up a connection with the audio service. This also starts up the service.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.dralerio.laguterpopuleroffline.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared the previous one, so
		// a single registration exists per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED");
			filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever service reference is held now; onServiceConnected calls this again once
		// the binding completes.
		updatePlaybackUi();
	}

	/**
	 * A toolbarColor of -1 means there is no swatch colour, so the control background is left
	 * alone; textColor is passed through, and applyThemeColors treats -1 as "read it from the
	 * theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If we have an expandable playlist, save its state.
		if (playlistExpandable)
			if (!Audio597477_PlaylistManager.isSaving(this))
				savePlaylist();

		// Cancel any cache queries.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			// A bind still pending, or one whose service went away, is unbound as well.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these references stops progressUpdater from rescheduling, and makes the next
		// updatePlaybackUi fetch the title again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears progressPending, so an expansion still pending is not
		// shown after a restart.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When shareActionShown is set, the share item is pinned to the toolbar with its icon;
	 * otherwise it is removed. The refresh item is kept only when refreshNeeded is set, and a
	 * spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionShown)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, checking the submenu entry that matches the current modes;
	 * any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				MenuItem shuffleItem;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id;
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode)
				{
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				final MenuItem repeatItem = subMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The shuffle cases leave handled false, so after the mode changes the item is also
		// offered to the base class; the repeat cases count as handled only when a playlist
		// exists.
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// The scroll is saved first, so refreshAdapter can return the list to the same row after
		// expansion replaces its contents.
		case R.id.refresh:
		{
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// This item only shows a notice and does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			// The intent uses the service's own stop action and class, so the service defines what
			// stopping means.
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.share:
		{
			// Build the text to share.
			String nowListeningText = "";
			if (audioService != null && audioService.playlistHasTrack())
			{
				String nowPlayingText = audioService.getCurrentTitle();
				if (nowPlayingText != null && nowPlayingText.length() > 0)
				{
					if (!nowPlayingText.equals(getString(R.string.no_track)))
					{
						// Got feedback from the audio service. Display that info.
						nowListeningText = getString(R.string.listening_to, nowPlayingText);
					}
				}

				// Add the URL of the current stream, if there is one.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri())
				{
					if (nowListeningText.length() > 0)
						nowListeningText += " ";
					nowListeningText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowListeningText = getNowListeningText(playlist.getCurrentItem());
			}
			if (nowListeningText.length() == 0)
				nowListeningText = getString(R.string.listening_to, AccentPalette.accentLabel(this, appNameId));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Builds "title (artist, album, year) uri" from the non-empty parts and wraps the result in
	 * the listening_to string. Example: title "Song", no artist, album "LP", year "1999" and no
	 * URI gives "Song (LP, 1999)". Without a title, only the URI is used; an item with neither
	 * yields "", which callers replace with a fallback.
	 */
	private String getNowListeningText(AudioItem audioItem)
	{
		String str = "";
		if (audioItem != null)
		{
			str = audioItem.title;
			if (str != null && str.length() > 0)
			{
				// Add details of the artist, album and year, if available.
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artist_ok = (artist != null && artist.length() > 0);
				boolean album_ok = (album != null && album.length() > 0);
				boolean year_ok = (year != null && year.length() > 0);
				if ((artist_ok || album_ok || year_ok))
				{
					str += " (";
					if (artist_ok)
					{
						str += artist;
						if (album_ok)
							str += ", " + album;
						if (year_ok)
							str += ", " + year;
					}
					else if (album_ok)
					{
						str += album;
						if (year_ok)
							str += ", " + year;
					}
					else if (year_ok)
						str += year;
					str += ")";
				}

				// Add the URL of the current stream, if there is one.
				if (audioItem.hasUri())
				{
					if (str.length() > 0)
						str += " ";
					str += audioItem.uri;
				}
			}
			else
			{
				str = audioItem.uri;
				if (str == null || str.length() == 0)
					str = "";
			}
		}
		return (str.length() > 0) ? getString(R.string.listening_to, str) : str;
	}

	/**
	 * Private preferences file holding the shuffle and repeat settings, separate from the
	 * getPreferences store used for list state.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.dralerio.laguterpopuleroffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both the service and the local list, updates the indicator, and persists
	 * it with commit, so the next getRepeatModeOrDefault reads it back at once. A null or empty
	 * toastMessage shows nothing, which is what the menu callers pass.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The saved preference wins. readSavedRepeatMode already turns a missing key into OFF, so the
	 * playlist, service, OFF chain below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	/**
	 * Active modes use primaryColor and OFF uses accentColor; ONE_TRACK also switches to the
	 * repeat-one drawable.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles the local list first. The service's copy is shuffled only when its order differs
	 * from the local list, or when there is no local list, so a service copy that is the same list
	 * just shuffled is not shuffled twice. Switching to SEQUENTIAL sets the mode field but
	 * reorders neither list here.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE only recolours the indicator and keeps its current drawable; the other cases reset
	 * the drawable and use accentColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same precedence as getRepeatModeOrDefault. The saved value normally wins, because
	 * readSavedShuffleMode defaults a missing key to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	/**
	 * Hands the manager a playlist built from a bare builder, carrying the name, the modes and the
	 * owner, together with the four resource array ids and the save file, and asks it to expand
	 * and then save. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist()
	{
		// Start the update service.
		Intent updateIntent = new Intent("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio597477_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio597477/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerName = getClass().getName();
		// This goes into the manager's static current-playlist slot, the same slot the receiver
		// reads back through getCurrentPlaylist.
		Audio597477_PlaylistManager.setCurrentPlaylist(builder.build());
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio597477_track_files);
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio597477_track_titles);
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio597477_track_descriptions);
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio597477_track_types);
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio597477_playlist.json");
		updateIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(updateIntent);

		showRefreshAction();
	}

	/**
	 * Passes the current list through the manager's static slot and asks the manager to write it
	 * to the JSON file.
	 */
	private void savePlaylist()
	{
		// Start the save service.
		final Intent saveIntent = new Intent("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.action.SAVE",
				null, this, Audio597477_PlaylistManager.class);
		saveIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
				"Audio597477_playlist.json");
		Audio597477_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops the flashing and leaves the time visible, whatever phase the blink was in.
	 */
	private void hideBlinkingText()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view. If the menu item does not exist yet, progressPending
	 * stays true so onCreateOptionsMenu can retry.
	 */
	private void showRefreshAction()
	{
		progressPending = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, plus
	 * the playback state and current index, in the activity's own preferences. commit writes
	 * synchronously, so a new instance can read the values at once.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Get the position of the first completely visible item in the list.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					// Save the playlist state and current track.
					if (playlist != null)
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
	 * Scrolls to the saved first row, or to the top when nothing is saved; refreshAdapter calls it
	 * after every adapter update.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the same toast instead of
	 * queueing another.
	 */
	private void showToast(String messageText)
	{
		if (messageText != null && messageText.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list, then restores the
	 * scroll. With both a list and a service, a pending autoplay index starts playback only if the
	 * service is stopped, or paused on another list; either way the index is consumed. Example:
	 * index 3 while the service plays another list leaves playback alone and resets the index to
	 * -1.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio597477));
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrackIndex >= 0)
		{
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				playTrack(autoPlayTrackIndex);
			autoPlayTrackIndex = -1;
		}
		else
		{
			// Without an autoplay request, only a pending reload can start track 0, under the same
			// idle-service rule.
			if (!reloadPending)
				return;
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				playTrack(0);
		}
		reloadPending = false;
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the indeterminate
	 * progress shown while fetching. The info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// OK and cancel both mark the info as closed, so it is not restored
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds a fresh one and prepares it again.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including after restore. For dialog 2 it fills the
	 * fields. For dialog 3 it starts the fetch for pendingTrackInfoItem, so preparing the progress
	 * dialog is what starts the work.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Fill in the track info dialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title falls back to a placeholder string.
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));

				// Show the artist, album and year if known.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows or hides its heading, divider line and text together,
				// so an empty value leaves no blank section; the same pattern repeats for album,
				// year, stream info and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Show Shoutcast info, if any.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Show description info, if any.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is restored from a posted runnable, after the view has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams get stream server metadata over the network; other items are read
				// for tags from the media itself.
				if (item.source.isLive())
				{
					// Don't try to fetch the same bad HTML again.
					if (isDifferentFromLastBad(item.uri))
					{
						pendingTrackInfoItem = item;
						ShoutcastFetchTask.ProgressListener fetchListener = new ShoutcastFetchTask.ProgressListener()
						{
							@Override
							public void onMetadata(ShoutcastMetadata metadata)
							{
								// A null or empty result records this URI as bad, so reopening its
								// info skips the network and shows empty info directly.
								if (metadata == null || metadata == ShoutcastMetadata.empty())
									lastBadHtml = item.uri;
								showTrackInfoDialog(item, metadata);
							}
						};
						ShoutcastFetchTask task = new ShoutcastFetchTask(fetchListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						// showTrackInfoDialog will remove the progress dialog and show dialog 2
						// once the fetch reports back.
						return;
					}
					// Fill in the blank info, indicating that there is no info available.
					showTrackInfoDialog(item, ShoutcastMetadata.empty());
					return;
				}

				// Get the media's track metadata from its tags.
				pendingTrackInfoItem = item;
				final ResultCallback listener = new Audio597477_MetadataListener(this, item);
				// Bundled assets are opened through an AssetFileDescriptor; any other item goes to
				// HttpMetadataTask with its URI.
				if (item.isAsset())
				{
					AssetMetadataTask sender = new AssetMetadataTask(listener);
					trackInfoTask = sender;
					try
					{
						String fileName = item.uri;
						// The playlist may still be loading when the dialog is restored.
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the name alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						sender.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									Toast.makeText(Audio597477.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				HttpMetadataTask sender = new HttpMetadataTask(listener);
				trackInfoTask = sender;
				sender.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, for instance after the fetch was cancelled, the progress
			// dialog is also closed with an error.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Audio597477.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Called with live-stream metadata or the empty placeholder. It clears the task state at once;
	 * then, on the main thread, it closes the progress dialog, fills the trackInfo fields and
	 * shows dialog 2. Artist, album and year are blanked, so those sections stay hidden for
	 * streams.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata)
	{
		// Display the metadata and close the progress dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastInfo;

					if (metadata == null || metadata == ShoutcastMetadata.empty())
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						// A non-empty song title is appended after a blank line, so the dialog
						// shows the station title above the current song.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle += separator + separator + metadata.getSongTitle();

						// Stream status
						int statusId = metadata.online == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online;
						shoutcastInfo = getString(statusId) + separator;

						// Current listeners
						shoutcastInfo += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + separator;

						// Peak listeners
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + separator;

						// Max listeners
						shoutcastInfo += getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + separator;

						// Bitrate
						shoutcastInfo += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks for a file at
	 * the path the cache service assigns.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Gives newPlaylist to the service while keeping its position and state. The instance check
	 * compares against the field, which callers have already set to newPlaylist. A different
	 * service instance whose content does not match aborts the handover. The index is taken from
	 * the service list while it still points at the playing item; otherwise newPlaylist is
	 * searched for that item, first with indexOf and then by URI.
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Carry the service's current track over to the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list's current index 2 no longer holds the playing
					// item, which sits at 5 in newPlaylist, so indexOf returns 5; if that gives
					// -1, indexOfUri tries the item's URI.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// A result of -1 or out of range leaves newPlaylist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The playback state is copied even when the instances are the same, so row status
				// matches the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the audio service is playing. It returns true when any record changed, so onPostExecute
	 * redraws the list. Everything is read through the activity field, which must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio597477 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean refreshAdapter = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Storage and network availability are read once per pass and reused for every
				// item.
				boolean cacheAvailable = ConnectivityUtils.isStorageReadable();
				boolean downloadAllowed = ConnectivityUtils.isOnline();

				// Get the cache status of all files.
				if (activity.audioService != null)
				{
					// An item can be current only when the service holds this list; otherwise the
					// empty item is compared, and it matches nothing.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.emptyItem() matches no real track, so no item is treated as the
					// current one.
					AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.emptyItem();
					int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++)
					{
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null)
							continue;
						String itemKey = audioItem.uri;
						boolean isCurrentTrack = audioItem.matches(currentAudioItem);

						if (activity.audioCacheService.hasItem(itemKey))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
							// A downloaded flag whose file is gone is cleared. A DOWNLOADED status
							// without the flag becomes flagged if the file exists, and is reset to
							// NONE otherwise.
							if (cacheItem.downloaded)
							{
								// Reset the cached flag if the cached file is gone.
								if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemFlag(itemKey, false);
									refreshAdapter = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(itemKey, true);
								else
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
								refreshAdapter = true;
							}
							CacheItem.Status status = cacheItem.status;
							// QUEUED items start downloading only when online, and only for a
							// cacheable track that is not live.
							if (downloadAllowed && status == CacheItem.Status.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.source.isLive())
									activity.audioCacheService.downloadDefault(audioItem.uri);
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack))
							{
								// This item is no longer the track being played.
								activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STOPPED);
								refreshAdapter = true;
							}
						}
						// If the current item is the one playing or paused, update its status.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							CacheItem.Status cacheStatus;
							if (activity.audioService.isPlaying())
								cacheStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
										: CacheItem.Status.PLAYING;
							else if (activity.audioService.isPaused())
								cacheStatus = CacheItem.Status.PAUSED;
							else
								continue;
							activity.audioCacheService.setItemStatus(itemKey, cacheStatus);
							refreshAdapter = true;
						}
					}
				}
				else
				{
					// Check that cached and downloaded files still exist.
					int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++)
					{
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null)
							continue;
						String itemKey = audioItem.uri;

						if (activity.audioCacheService.hasItem(itemKey))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
							if (cacheItem.downloaded)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(itemKey, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(itemKey, true);
								else
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
							}
							refreshAdapter = true;
						}
					}
				}
			}
			return refreshAdapter;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// A cancelled task never redraws; the result is the Boolean returned by
			// doInBackground.
			final Boolean refreshAdapter = (Boolean)result;
			if (!isCancelled() && refreshAdapter && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False for a null URL, so a null stream URI is treated like a known-bad one; otherwise true
	 * unless the URL equals lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		boolean b = url != null;
		if (b)
			b = !url.equals(lastBadHtml);
		return b;
	}

	/**
	 * Decodes the group id as the action and the item id as the playlist position. Sound actions
	 * first need the write-settings grant, then storage permission. Handled groups return true;
	 * unknown groups and an item id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int playlistPosition = item.getItemId();
		if (playlistPosition != -1)
		{
			int selectedMenuItem = item.getGroupId();

			switch (selectedMenuItem)
			{
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, playlistPosition);
					else
						requestWriteSettingsPermission(1, playlistPosition);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, playlistPosition);
					else
						requestWriteSettingsPermission(2, playlistPosition);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, playlistPosition);
					else
						requestWriteSettingsPermission(3, playlistPosition);
				}
				break;
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null)
						{
							// Build the text to share.
							String text = getNowListeningText(audioItem);
							// An empty share text falls back to the same generic line as the
							// toolbar share.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AccentPalette.accentLabel(this, appNameId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null)
					{
						// The item must be set before showDialog(3), because onPrepareDialog reads
						// it to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track and play it once it's cached.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so the system does not hand back an earlier matching one still holding
						// old extras, since flags are 0.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent carries the track index, the playlist id, the manager
						// prefix, the title if any, and a PendingIntent that loads the saved
						// playlist file.
						Intent playIntent = new Intent("com.dralerio.laguterpopuleroffline.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", playlistPosition);
						playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_ID",
									currentPlaylist.id);
						playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio597477_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TITLE", title);
						Intent loadIntent = Audio597477_PlaylistManager.createLoadIntent(this,
								"Audio597477_playlist.json");
						playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service downloads directly, with the play intent as
							// its completion action; otherwise the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY true.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							else
							{
								Intent downloadIntent = new Intent(
										"com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
					}
				}
				break;
			}
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Download only, with AUTOPLAY false, by direct call or by intent
						// depending on whether the cache service is bound.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent(
									"com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.downloadDefault(audioItem.uri);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
			{
				playTrack(playlistPosition);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause and stop act only when this list is the service's and the chosen row is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(playlistPosition))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(playlistPosition))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 18:
			{
				// Restart the track from the beginning.
				if (audioService != null && playlist != null)
				{
					boolean restarted = false;
					// For the service's current track, it seeks to 0 and resets the cached size
					// when the cache service is bound. For any other row, it only resets the size,
					// which needs the cache service. The list is redrawn only if something was
					// reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(playlistPosition))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.uriAt(playlistPosition), 0);
						restarted = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.uriAt(playlistPosition), 0);
						restarted = true;
					}
					if (restarted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCached(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// TrackListAdapter.OnTrackClickListener
	@Override
	public void onTrackClick(int playlistPosition)
	{
		// Negative positions are ignored.
		if (playlistPosition < 0)
			return;
		playTrack(playlistPosition);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(final View view)
	{
		// Play hands the local list to the service and asks it to play the list's current index,
		// or 0 when there is no list.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Start asynchronously playing the current track.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause the player.
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop the player from playing.
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Skip to the previous track manually.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Skip to the next track manually.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this list, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null) ? playlist.matches(audioService.getPlaylist()) : false;
	}

	/**
	 * Marks the chosen index locally. Then, if the adapter has an item there and the service is
	 * available, it hands over the list and sends a play intent. If the service is not yet bound,
	 * it binds with that same intent and returns, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null)
			this.playlist.chooseTrack(trackIndex);

		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			// Start asynchronously playing the selected track.
			audioService.setPlaylist(this.playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the view makes updatePlaybackUi take the new track's title from the
			// service.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(final String trackTitle)
	{
		// statusText is recorded even when the view cannot be found, so the title can still be
		// saved and restored.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Copies the service position onto the seek bar and the time label, and reschedules itself
	 * every second while playing. It stops by itself once playback stops, the service is missing,
	 * or seekBar is null. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Adopts the service's playlist when it matches ours, so both share one instance; a
		// service with a missing or empty playlist is given ours instead. Pending autoplay or
		// reload is handled only after this sync.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service instance so we can call its public methods.
			ServiceBinder binder = (ServiceBinder)service;
			// The checks below still allow for a null reference from the binder.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// Reconnecting to a paused track of this list restarts the blink.
				switch (audioService.getPlaybackState())
				{
				case Paused:
					if (blinker != null)
						blinker.start();
					break;
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Use the service's copy of our playlist.
						playlist = servicePlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Initialize the playlist
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay takes precedence over a pending reload, and both are cleared once
				// played.
				if (autoPlayTrackIndex >= 0)
				{
					// See if we were told to autoplay a track.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					reloadPending = false;
				}
				else if (reloadPending)
				{
					playTrack(0);
					reloadPending = false;
				}
			}

			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		// Only serviceBound is cleared; audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file and calls mergeAndDelete with this
	 * screen's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service instance so we can call its public methods.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio597477_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			playlistListener = null;
		}
	};

	/**
	 * Syncs the seek bar, times, title and buttons with the service. Controls are enabled only
	 * while the service holds this list; otherwise everything resets to zero and the no-track
	 * title. Example: duration 180000 and position 65000 set max 180000, progress 65000, and both
	 * labels through TimeFormatter.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.playlistHasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when its view was reset or no real title is
					// shown, so an error text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());
					int currentPosition = audioService.getCurrentPosition();
					String timeText;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					// The variable is reused for the duration; a duration of -1 shows "0:00".
					currentPosition = audioService.getDuration();
					timeText = "0:00";
					if (currentPosition != -1)
						timeText = TimeFormatter.format(currentPosition);
					setTotalTimeText(timeText);

					// The one-second progress loop starts only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A new listener is set on each call. Only user drags seek, and only while the
				// service holds this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar s, int progress, boolean isFromUser)
					{
						if (!isFromUser)
							return;
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar s)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar s)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Make sure the seekbar and completed text is correct.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideBlinkingText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Pause shows only while this list is playing; exactly one of the two buttons is visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		// Change the state of the play/pause button.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Main controls and texts get primaryColor, and the shuffle and repeat indicators get
	 * accentColor. If textColor is -1 and no toolbar theme resolves, primaryColor keeps its
	 * previous value.
	 */
	private void applyThemeColors(int textColor)
	{
		// Without a given color, take the text color from the toolbar theme.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textColor;
			}
		}
		else
			primaryColor = textColor;
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

		// Color the music controls.
		// Play button
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Pause button
		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Current track title
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);

		// Current time text
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);

		// Previous button
		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Next button
		v = (ImageView)findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle indicator
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Repeat indicator
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Track duration text
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this list, so playback from another
			// list never changes these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.STATE");
				intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown state string.
				switch (AudioService.PlaybackState.valueOf(stateExtra))
				{
				case Preparing:
					if (audioService != null)
					{
						String trackTitle = audioService.getCurrentTitle();
						setTrackTitle(trackTitle);
					}
					// The pause button appears while the track is still preparing.
					updatePlayPauseButtons(true);
					hideBlinkingText();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					hideBlinkingText();
					// Stopping clears a real title but keeps the no-track placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					hideBlinkingText();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so their status marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track string; while stopped, an incoming title
				// replaces a real shown title with "".
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.dralerio.laguterpopuleroffline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service gets the new list if it has
				// none or holds one matching the old list.
				final boolean reattachToService = (audioService == null) ? false :
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Apply saved settings to the newly loaded play list.
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// Retrieve the new play list.
				final Playlist tempPlaylist = Audio597477_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					// A freshly loaded list is written back at once through the manager.
					savePlaylist();
					if (reattachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlaybackUi();
					// A paused track of this list starts the blink again after the list is
					// swapped.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// Set the refresh icon up and then expand the playlist
				expandPlaylist();
			}
			else if ("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				final boolean reattachToService = (audioService == null) ? false :
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Apply saved settings to the newly expanded play list.
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// Retrieve the new play list.
				final Playlist tempPlaylist = Audio597477_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					if (reattachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}

				// The spinner is hidden even when no expanded list came back.
				hideRefreshAction();
			}
			else if ("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS");
				if (errorString != null)
				{
					// Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status)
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

	private static String getEventPrefix()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean hasCellularRadio()
	{
		boolean cellularRadioAvailable = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only a manager reporting PHONE_TYPE_NONE counts as having no radio; a null manager
		// counts as having one.
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			cellularRadioAvailable = false;
		return cellularRadioAvailable;
	}

	private boolean canWriteSettings()
	{
		// The write-settings grant only exists from Android M (API 23); earlier versions report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int typeId)
	{
		switch (typeId)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the ringtone, notification and alarm types have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + typeId);
		}
	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid item, not live, and for ringtones
	 * a phone radio. Each failure shows its own toast; otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		// Start a service to set the selected audio as the ringtone, notification or alarm sound.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					// Live streams can't be set as sounds.
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}
}
