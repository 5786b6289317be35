/*
 * Runs a music player screen with a track list, transport buttons, a seek bar and a title, and
 * forwards actions to an AudioService that is bound in onStart and unbound in onStop. The playlist
 * is either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio581106_PlaylistManager. That manager replies with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist and a refreshed list. AudioServiceReceiver
 * keeps the controls in step with playback, but only while the service plays this screen's
 * playlist. Shuffle and repeat modes are stored in shared preferences and applied to both
 * playlists, and context-menu entries reach the cache and ringtone services.
 */
package com.dralerio.laguterpopuleroffline;

import android.annotation.SuppressLint;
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
 * Implements the click callback for its own control buttons and both TrackListAdapter callbacks,
 * so refreshTrackList can build the adapter with this activity as its first three constructor
 * arguments.
 */
public class Audio581106 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
                   TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Group ids for the track context menu. Each menu entry carries the track position as its item
     * id and one of these values as its group id, and onContextItemSelected switches on the group
     * id, so every value here must stay distinct from the others.
     */
    private static final int CONTEXTMENU_GROUPID_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUPID_ALARM = 3;
    private static final int CONTEXTMENU_GROUPID_SHARE = 4;
    private static final int CONTEXTMENU_GROUPID_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUPID_PLAY = 14;
    private static final int CONTEXTMENU_GROUPID_PLAY_NO_CACHE = 15;
    private static final int CONTEXTMENU_GROUPID_PAUSE = 16;
    private static final int CONTEXTMENU_GROUPID_STOP = 17;
    private static final int CONTEXTMENU_GROUPID_RESET = 18;
    private static final int CONTEXTMENU_GROUPID_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUPID_DOWNLOAD_PINNED = 11;
    private static final int CONTEXTMENU_GROUPID_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXTMENU_GROUPID_DELETE_CACHED_FILES = 19;

    /**
     * Request codes for the storage permission prompt. The same value is stored in
     * pendingRequestType, and onRequestPermissionsResult maps it back to a RingtoneManager type,
     * so the request code alone tells which kind of sound was being set.
     */
    private static final int REQ_PERMISSION_SAVE_RINGTONE = 1;
    private static final int REQ_PERMISSION_SAVE_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_SAVE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the 1 to 3 range,
     * and onActivityResult matches it before resuming a pending sound request.
     */
    private static final int REQ_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS = 50;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    private static boolean enabled = true;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private CacheRequest cacheRequest;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Tint for the play, pause, prev and next controls, the title, the times and active
     * indicators. applyThemeColors replaces it from the toolbar theme or swatch, and
     * inactiveIconColor is derived from it there.
     */
    private int activeIconColor = 0xdfffffff;
    private boolean alarmSoundEnabled = true;
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed by the service connection callback or refreshTrackList, whichever finds both the
     * playlist and the service first, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private TrackStatusTask trackStatusTask;
    /**
     * Accent id looked up once in onCreate. Its label becomes the share text when neither the
     * service nor the playlist yields any track text.
     */
    int defaultStationId = -1;
    /**
     * Sound type and track waiting on a permission answer, with -1 meaning none. Each outcome
     * path, whether grant, denial, cancel or dismissal, resets both values.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private boolean notificationSoundEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private int lastRotation = -1;
    private Toast toast = null;
    /**
     * serviceBinding is raised when bindService is called and serviceBound once the connection
     * callback runs. onStart checks both so that it binds only once, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private final Handler handler = new Handler();
    private int toolbarColor;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once refreshItem is known, and the flag is carried
     * across recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is only set for expandable playlists, and
     * onCreateOptionsMenu removes the item when the flag is false.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    boolean showingTrackInfo;
    private boolean timeTextVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time according to the flag and then flips it, so
                // the label alternates between visible and invisible on successive ticks until
                // stopBlinking forces it visible.
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. Each run sets the seek bar and the time
     * label, then reposts itself only if playback continues, so the loop ends by itself on pause
     * or stop. A position of -1 means the service has no position, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Text shown in the track info dialog. prepareTrackInfo fills these fields, onPrepareDialog
     * copies them into the view, and onSaveInstanceState and onCreate carry them across recreation
     * together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog for the progress
     * dialog start a fetch, and it is saved so that a fetch interrupted by recreation starts
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BackgroundTask metadataTask;
    /**
     * Compared with an item's URI by isDifferentFromLast. A live item whose URI equals this value
     * skips the metadata fetch and opens the info dialog with empty metadata. Being volatile, a
     * write on one thread is visible to reads on others.
     */
    volatile String lastFailedHtml;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the cache
            // service, and the cast fails for any other binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // After connecting, the cache file is selected first, and mergeAndDelete is then
            // called with this screen's own cache file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio581106_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Dropping cacheRequest on disconnect ties any pending request to the lost connection.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // Runs when a bind from onStart or playTrack completes. The binder must be a
            // ServiceBinder, and serviceBound is set before updatePlayerUi, which depends on
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Start updating the progress bar
            updatePlayerUi();

            // See if we need to restart the blinking play button
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist matching ours, its instance
            // replaces ours so that both sides share one current index and playback state. If it
            // holds none or an empty one, ours is handed over. A non-empty, non-matching service
            // playlist is left as it is, so the service keeps playing it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                        if (playlist.matches(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play runs only after the playlists are reconciled, so playTrack works
                    // on the shared instance. An explicit track index wins over the pending flag,
                    // and both are cleared so that a later reconnect does not start playback
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Show the current shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text. With a title it gives "title (artist, album, year)", leaving out any
     * empty part, followed by the URI when the item has one, for example "Song (Band, 2001) uri".
     * Without a title it falls back to the URI alone. A null item, or one with neither, yields
     * an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The bracketed part lists artist, album and year in that order, with a comma
                // between those present. For example, an empty artist, album "A" and year "1999"
                // give " (A, 1999)", and a title with none of the three gets no brackets at all.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only in the titled branch. An item without a title uses its
                // URI alone, and an item with neither leaves the text empty.
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string. An empty result stays empty so
        // that callers can test its length and substitute the default accent label.
        return ((nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying);
    }

    /**
     * Looks the view up on first use and caches it. A missing view makes the call do nothing, and
     * onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getBroadcastEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Same lazy lookup as setCurrentTime, applied to the total-time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing. The no_track comparisons in
        // updatePlayerUi and AudioServiceReceiver, as well as the saved state, read this field
        // rather than the view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound once the storage
     * permission is available.
     */
    private void setTrackAsSound(int requestType, int trackIndex) {
        // The request is stored before anything else, because the answer can arrive later through
        // the rationale dialog or onRequestPermissionsResult, and both read these fields.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first. OK then
            // requests the permission with the stored type as request code, while Cancel or
            // dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio581106.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Otherwise the permission is requested at once. The request type doubles as the
            // request code, which onRequestPermissionsResult maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }

        // Permission is already granted, so the request type is mapped to a RingtoneManager type
        // and the pending state is cleared. An unknown type does nothing apart from that clearing.
        switch (requestType) {
            case REQ_PERMISSION_SAVE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQ_PERMISSION_SAVE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQ_PERMISSION_SAVE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist JSON, passing an age limit
        // in milliseconds. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.LOAD", null,
                this, Audio581106_PlaylistManager.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                "Audio581106_playlist.json");
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void prepareTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        // Metadata is used only when it is non-null and not the object returned by
        // ShoutcastMetadata.empty(), compared by reference. In that case a status block of five
        // lines is built: online state, current and unique listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            // Example: an item titled "Radio X" with the song title "Tune" gives "Radio X", two
            // line separators, then "Tune". An empty song title keeps just the item title.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = getString((metadata.online != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides their rows, and only
        // the title, stream status and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The fetch state is cleared first, so that a recreation from here on does not start the
        // fetch again. The dialog work is posted to the handler, which was created together with
        // the activity on the main thread.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) rather than dismissing it, so that the
                    // next showDialog(3) builds it afresh and onPrepareDialog runs again. The info
                    // dialog (id 2) is then shown from the top with fresh fields.
                    removeDialog(3);
                    prepareTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL, and
        // any other mode, reset the shuffle drawable and use the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service copy is
        // reshuffled only when there is no local playlist or when its order differs from the local
        // one, so that one shared instance is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first, so it
        // outlives the activity. commit writes synchronously before the toast is shown.
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain
        // icon. Only OFF uses the inactive tint, and any other value resets the icon with the
        // inactive tint and returns early.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and to the local playlist, and is persisted under
        // REPEAT_MODE. Unlike shuffle, nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both OK and Cancel, so listeners tell them apart by the button
        // argument. Dismissal by back or by touching outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Only one of Play and Pause is visible at a time. Pause shows only when playing is true
        // and the service plays this screen's playlist, so playback of another playlist still
        // shows Play here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false without a cache service or with a null or empty name. Otherwise it checks,
        // on disk, the path the cache service reports for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean isDifferentFromLast(String uri) {
        // True for a non-null URI that differs from lastFailedHtml, and false for a null URI.
        return (uri != null) && !uri.equals(lastFailedHtml);
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Stores the pending request, then offers the system screen for changing system settings
        // for this package. The answer returns through onActivityResult with
        // REQ_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS, and declining clears the pending request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dralerio.laguterpopuleroffline"));
                            startActivityForResult(intent, REQ_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS);
                        } else {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the audio service, keeping the currently playing track selected.
     */
    private void adjustPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds our own playlist instance, no index search is
                // needed, and only the playback state is copied below.
                if (!svcPlaylist.isSameInstance(playlist)) {
                    // A different service playlist that does not match the new one keeps playing,
                    // and the new playlist is not handed over.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the playing item.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by URI; for example, a track moved from index 2 to 5 is found
                    // at 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own selection
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state into the new playlist before the handover
                // keeps the two in agreement.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, and each call only replaces its text before showing it. Null
        // or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // A value of -1 means no text color was supplied. The toolbar theme's primary text color
        // is used when a theme is set, otherwise activeIconColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }
        // The inactive color is the theme's secondary text color derived from the active one, or
        // equals the active color when no toolbar theme is set. The shuffle and repeat indicators
        // start inactive, and their update methods retint them.
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
                    activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, no live stream,
        // and telephony for ringtones. Each failure shows a long toast and stops. Only then are
        // the item, its folder and the type handed to SetRingtoneService, which replies by local
        // broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void playTrack(int index) {
        // The track is marked as chosen in the local playlist even when the service is not
        // connected. Playback itself needs both an adapter item at that index and a connected
        // service.
        if (playlist != null) {
            playlist.chooseTrack(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            // The service gets our playlist and is started with its play action and the index, so
            // playback can continue after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlayerUi rewrite the title from the service, because
            // it rewrites the title whenever the view is not cached.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types have names here, and any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio581106_PlaylistManager.class);
        // A playlist carrying only a name, the current modes and the owner is published through
        // setCurrentPlaylist. The manager then expands it from the four resource arrays and saves
        // the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio581106/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio581106_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio581106_track_files);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio581106_track_titles);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio581106_track_descriptions);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio581106_track_types);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                "Audio581106_playlist.json");
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation keeps running until PLAYLIST_EXPANDED arrives or an
        // ERROR_EXPANDING status is received.
        startRefreshAnimation();
    }

    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The adapter is created on first use, and otherwise the existing one is given the current
        // playlist. The list then scrolls to the position saved by saveListPosition.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio581106));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Pending auto-play runs only when both the playlist and the service exist. The requested
        // track, or track 0 for autoPlayPending, starts only when the service is stopped, or
        // paused on a different playlist, so paused playback of this playlist is not restarted.
        // The pending state is cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettings() {
        // A named preferences file holding the shuffle and repeat modes. saveListPosition and
        // restoreListPosition use the activity's own getPreferences file instead.
        return getSharedPreferences("com.dralerio.laguterpopuleroffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins. Because the stored key falls back to OFF, the playlist and service
        // fallbacks apply only when getSettings yields null. A stored string that is not a
        // RepeatMode name makes valueOf throw.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Resolves the mode in the same order as getRepeatMode. A missing key reads as SEQUENTIAL,
        // and an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSettings();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSettings();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Scrolls to the row index stored by saveListPosition, or to the top when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, together with the
        // playlist's playback state and current index. It is called from onPause and before a
        // refresh.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a playlist. Otherwise the playlists are compared with
        // Playlist.matches, not by reference.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings, so the result there
        // is always true.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a phone type of NONE blocks
        // ringtones, both in the context menu and in setAsRingtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expands the refresh action view when the menu item exists. Otherwise it sets the flag
        // that onCreateOptionsMenu honours once the item is created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start once the refresh action is available
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on each call, since onStop drops it. Without one nothing
        // else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // While the service plays this screen's playlist, the seek bar is enabled, sized to the
        // track duration and positioned. The title and both times are filled in, polling starts
        // while playing, and touch seeks go to the service.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.playlistHasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when no view is cached or the
                // current text is missing or no_track. A now-playing text already shown from a
                // broadcast is therefore kept.
                if ((titleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                // A duration of -1 from the service is shown as 0:00, the same placeholder used
                // for an unknown position.
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. A seek is sent to the service only while it plays this
                    // playlist, but the time label follows the thumb in any case.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Otherwise every control goes back to its idle look, with the no_track title and blinking
        // stopped, and the list is redrawn so that no row keeps a playing state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static current-playlist slot, and the SAVE
        // action then writes it to the playlist JSON. The manager answers with PLAYLIST_SAVED,
        // which PlaylistManagerReceiver ignores.
        Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.SAVE", null,
                this, Audio581106_PlaylistManager.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                "Audio581106_playlist.json");
        Audio581106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Leaves the time label visible after stopping the timer. It does nothing until the label
        // has been looked up.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist. Nothing happens before the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                int playIndex = 0;
                if (playlist != null) {
                    playIndex = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // just move the local selection and redraw the list, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            Playlist.ShuffleMode newMode;
            String message;
            // Shuffle toggles, and any mode other than SEQUENTIAL counts as on, so the next click
            // turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            String message = null;
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }
            setRepeatMode(newMode, message);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a local broadcast receiver manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio581106_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The control bar is inflated into the stub before the button lookups below, which
            // search the whole view tree. With NO_ID the inflated root keeps the id from its own
            // layout.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since the lookup is not checked for null.
        // setHasFixedSize tells it that adapter changes do not alter its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // Set the recycler view manager to a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Attempt to look up the default station information
        if (defaultStationId == -1) {
            defaultStationId = AccentPalette.defaultAccent(this);
        }

        // Prepare for restoring the track info dialog state
        boolean restoredTrackInfo = false;

        // There might be information that needs to be restored from a previous
        // instance of the activity
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored. A saved trackInfoItem means a fetch was
            // running, so restoredTrackInfo is also set, which stops the playlist load from
            // reusing an older saved copy.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to start once both the service and the playlist
            // are ready, and -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Is the playlist manager not loading the playlist right now?
        if (!Audio581106_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded asynchronously by the manager, so playlist stays
            // null until PlaylistManagerReceiver receives PLAYLIST_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                                                               R.array.Audio581106_track_types,
                                                               R.array.Audio581106_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, limited to one day of age unless
                // track info is being restored
                long timeoutInMillisecs = 86400000L;
                if (showingTrackInfo || restoredTrackInfo) {
                    timeoutInMillisecs = 0;
                }
                loadPlaylist(timeoutInMillisecs);
            } else {
                // The playlist is NOT expandable, so just populate the list
                // directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio581106/playlist_1";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                   R.array.Audio581106_track_files,
                                   R.array.Audio581106_track_titles,
                                   R.array.Audio581106_track_descriptions,
                                   R.array.Audio581106_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // A playlist built from resources is ready at once, so the list and any auto-play
                // are set up immediately.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The playlist is being loaded; on a cold start only find out
            // whether it can be expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio581106_track_types,
                                                                   R.array.Audio581106_track_files);
                // needRefreshAction follows expandability only on a cold start. After recreation
                // the flags restored from the saved state apply.
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner if the manager is still expanding, since the earlier instance's
            // animation did not survive.
            if (Audio581106_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Control the volume of the music by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad banner if necessary
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // Remember the current rotation of the display
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // A value of -1 uses the toolbar theme's colors for now. onToolbarSwatchReady calls
        // applyThemeColors again once the real text color is known.
        applyThemeColors(-1);
    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 2 is the track info dialog. Its view is kept in trackInfoView so that
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset, and
            // OK or cancel both clear showingTrackInfo.
            case 2:
                // Inflate the track info custom view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Show the track info dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog,
                                                                   int whichButton) {
                                                   showingTrackInfo = false;
                                               }
                                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // Id 3 is the indeterminate progress dialog shown during a fetch. Cancelling it
                // while a fetch runs aborts the task and removes the dialog, so the next
                // showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the toolbar with its icon. Otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. An animation requested
        // before the menu existed starts now that refreshItem is assigned.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the item and service references. The service
        // itself was already unbound in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // goto_current_track only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so the superclass also sees them. The repeat
            // items count as handled only when a playlist exists.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the playlist, and
            // refreshTrackList restores it when PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getBroadcastEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String songInfo = "";

            // Try getting the info from the audio service first
            if ((audioService != null) && audioService.playlistHasTrack()) {
                String title = audioService.getCurrentTitle();
                if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                    songInfo = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasUri()) {
                        if (songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += audioItem.uri;
                    }
                }
            }
            // Otherwise grab it from the playlist
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                songInfo = buildNowPlayingText(audioItem);
            }
            if (songInfo.length() == 0) {
                songInfo = getString(R.string.listening_to, AccentPalette.accentLabel(this, defaultStationId));
            }
            Intent sendIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, songInfo);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onPause() {
        super.onPause();

        // Persists the list position and the playback state each time the screen leaves the
        // foreground.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If the track info should be shown, set the dialog fields appropriately
            if (showingTrackInfo && (trackInfoView != null)) {
                // The title row always shows, with track_has_no_title as fallback. Each following
                // field uses one rule: non-empty text shows its heading, divider and text, while
                // empty or null hides all three.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so that it runs after
                        // layout has given the scroll view its content height. Only the
                        // description branch restores scrolling.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch starts here, so it also restarts when the system prepares a
            // restored progress dialog after recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live items fetch stream metadata for their URI, unless the URI equals
                // lastFailedHtml. In that case the info dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio581106_ShoutcastListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio581106_MetadataListener listener = new Audio581106_MetadataListener(this, item);
                    // Non-live items read tags either from a bundled asset or over HTTP. Asset
                    // paths get the playlist folder prefixed when one is set, so folder "music"
                    // and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // The playlist may still be loading when the dialog is restored.
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio581106_AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        metadataTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, Audio581106_ClearTrackInfoRunnable is posted instead.
                handler.post(new Audio581106_ClearTrackInfoRunnable(this));
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Checks the submenu entry for the current shuffle mode, and any mode other than
                // SEQUENTIAL checks shuffle_mode_on.
                int id = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The off entry is the default for OFF and for any mode the switch does not name.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type stored by setTrackAsSound, and a grant retries with
        // pendingTrackIndex. An empty result array, as on cancellation, or a denial does nothing
        // more.
        switch (requestCode) {
            case REQ_PERMISSION_SAVE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_PERMISSION_SAVE_NOTIFICATION:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_PERMISSION_SAVE_ALARM:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared for every request code, including codes passed on to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestart() {
        // Always call the superclass method first
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's last status. EXPANDED starts a new expansion, SAVED a reload limited to
        // 86,400,000 ms (24 hours), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio581106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info
        if (trackInfoItem != null) {
            // trackInfoItem is stored only while a fetch is running, so onCreate can tell an
            // unfinished fetch from a dialog already showing.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the progress indicator for the refresh icon should be shown or not
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.dralerio.laguterpopuleroffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only when
        // absent. onStop unregisters and nulls them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.laguterpopuleroffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Display the played track
        updatePlayerUi();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onStop() {
        super.onStop();

        // A playlist needs to be saved?
        if (playlistExpandable && (!Audio581106_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (trackStatusTask != null) {
            trackStatusTask.cancel(true);
            trackStatusTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are cleared so that the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped. setTrackTitle looks its view up again on demand, and
        // updatePlayerUi always fetches the seek bar afresh.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called once the toolbar swatch is ready. Updates the colors of the
     * dependent views in the contents of the activity.
     * @param toolbarColor      -- Color retrieved from toolbar palette swatch
     * @param textColor         -- Text color for title and/or subtitle
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A value of -1 means no swatch color was found, so the control bar keeps its background
        // but the icons are still retinted with the given text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored. Any other position is played and counts as an analytics
        // event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, each carrying that position as its item id.
        // The item title becomes the menu header when the item exists.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXTMENU_GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry is offered only with telephony, the same check
                    // setAsRingtone repeats before setting a ringtone.
                    if (hasTelephony()) {
                        menu.add(CONTEXTMENU_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationSoundEnabled) {
                    menu.add(CONTEXTMENU_GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(CONTEXTMENU_GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXTMENU_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The item id is the track position, and -1 goes to the superclass unchanged.
        if (position == -1) {
            return (super.onContextItemSelected(item));
        }

        // Switch will return with action handled
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXTMENU_GROUPID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_PLAY_NO_CACHE:
            case CONTEXTMENU_GROUPID_PLAY:
                playTrack(position);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXTMENU_GROUPID_PAUSE:
                // Pause acts only when the service plays this playlist and the selected row is its
                // current track. It then clears the service's auto-play before sending the pause
                // action.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingSelected = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isPlayingSelected = playlist.isCurrentTrack(position);
                    }
                    if (isPlayingSelected) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_STOP:
                // Stop follows the same rule as pause: only the current track of the playlist
                // being played can be stopped from its row.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingSelected = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isPlayingSelected = playlist.isCurrentTrack(position);
                    }
                    if (isPlayingSelected) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_RESET:
                // Reset on the playing track seeks back to the start and sets the item's cached
                // size to 0. For any other track only the cached size is reset, and only when the
                // cache service is connected.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingSelected = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isPlayingSelected = playlist.isCurrentTrack(position);
                    }
                    if (isPlayingSelected) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.uriAt(position), 0);
                        }

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.uriAt(position), 0);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_RINGTONE:
                if (ringtoneEnabled) {
                    // From API 23 the write-settings grant comes first, and setTrackAsSound then
                    // deals with the storage permission. The flag check matches the one used when
                    // the menu was built.
                    if (canWriteSettings()) {
                        setTrackAsSound(REQ_PERMISSION_SAVE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_SAVE_RINGTONE, position);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQ_PERMISSION_SAVE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_SAVE_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQ_PERMISSION_SAVE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQ_PERMISSION_SAVE_ALARM, position);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_SHARE:
                // Sharing a row always describes that row's item, not the one playing. An item
                // with no title or URI falls back to the default accent label.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String songInfo = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            songInfo = buildNowPlayingText(audioItem);
                            if (songInfo.length() == 0) {
                                songInfo = getString(R.string.listening_to, AccentPalette.accentLabel(this, defaultStationId));
                            }
                            sendIntent = new Intent()
                                    .setAction(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, songInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_DOWNLOAD_PINNED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                        // The play intent carries the track index, playlist id, manager action
                        // prefix, optional title and a pending intent for the manager's load
                        // action. The two PendingIntents take separate request codes from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist safePlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the item once the download is ready
                        Intent playIntent = new Intent("com.dralerio.laguterpopuleroffline.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
                        if (safePlaylist != null) {
                            playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_ID", safePlaylist.id);
                        }
                        playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio581106_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio581106_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio581106_playlist.json");
                        playIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service connected, the download is requested
                            // directly. Otherwise the DOWNLOAD action carries the URI, the
                            // autoplay flag and the play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                startService(intent);
                            }
                            getBroadcastEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded, and with no connection to the
                    // cache service the request goes out as a DOWNLOAD action without autoplay.
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_DOWNLOAD_CANCEL:
                if (playlist != null) {
                    // Cancelling needs a connected cache service, and without one this entry does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXTMENU_GROUPID_DELETE_CACHED_FILES:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting works with or without a connection, falling back to the DELETE
                        // action with the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dralerio.laguterpopuleroffline.AudioCache.action.DELETE",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI",
                                            audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }

        // Every matched group reports the event as handled, even when its checks stopped the
        // action.
        return (true);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, a pending request continues through
        // setTrackAsSound once the grant exists; that call may still ask for storage permission.
        // Without the grant the pending request is dropped.
        if (requestCode == REQ_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setTrackAsSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio581106_activity_title));
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * A broadcast receiver for the messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.laguterpopuleroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dralerio.laguterpopuleroffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A broadcast receiver for the messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sameAsCurrent is computed before the local playlist is replaced. It is true when the
            // service is connected and its playlist is either null or matches ours.
            boolean sameAsCurrent = false;
            String failureStatus;
            if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                sameAsCurrent = false;
                if (audioService != null) {
                    sameAsCurrent = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && (!svcPlaylist.matches(playlist))) {
                        sameAsCurrent = false;
                    }
                }

                // Populate the playlist with the one that was loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio581106_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // If this playlist is being played, reset the service with the refreshed
                    // playlist
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    // Start updating the progress bar
                    updatePlayerUi();

                    // See if we need to restart the blinking play button
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Uses the same sameAsCurrent rule as the loaded case, but skips saving because
                // the manager was asked to save after expanding.
                sameAsCurrent = false;
                if (audioService != null) {
                    sameAsCurrent = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && (!svcPlaylist.matches(playlist))) {
                        sameAsCurrent = false;
                    }
                }

                // Populate the playlist with the one that was expanded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio581106_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If this playlist is being played, reset the service with the refreshed playlist
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, and PLAYLIST_SAVED needs no action. The
                // STATUS extra must name a PlaylistStatus constant, and only ERROR_EXPANDING stops
                // the spinner.
                failureStatus = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS");
                if (failureStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(failureStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for the messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast receiver for the messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore all incoming changes if the playlist is not what we expect
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state of the AudioService has changed
            if ("com.dralerio.laguterpopuleroffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.STATE");
                intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; a missing or unknown
                // name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the new title and Pause and resets the position. Stopped resets
                // the position and blanks the title unless it already reads no_track. Playing
                // refreshes the whole player UI, and Paused shows Play and starts the time
                // blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that the per-track status follows
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.laguterpopuleroffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The progress bar needs to updated
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, and nothing is updated until the
                    // seek bar has been looked up.
                    int position = intent.getIntExtra("com.dralerio.laguterpopuleroffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dralerio.laguterpopuleroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and a real title is shown, matching the Stopped handling above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.dralerio.laguterpopuleroffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dralerio.laguterpopuleroffline.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, and a non-null message replaces the track
                // title.
                String errorMessage = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * An async task that brings the cache status of the playlist items up to date
     */
    final class TrackStatusTask extends AsyncTask {

        Audio581106 activity;

        // Invoked asynchronously to perform the operation
        @Override
        protected Boolean doInBackground(Object... params) {
            // Returns true when any cache entry changed. Each item's cache entry is checked
            // against the disk: a downloaded flag without a file is cleared, and a DOWNLOADED
            // status gets the flag when the file exists or drops to NONE when it does not.
            boolean result = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The file checks run only when ConnectivityUtils.isStorageReadable is true. When
                // it is false, every check reports the file as missing.
                boolean wifiConnected = ConnectivityUtils.isStorageReadable();
                boolean connected = ConnectivityUtils.isOnline();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // Playback marks apply only when the service plays this playlist. Otherwise
                    // currentItem is the empty item and no row counts as the current track.
                    boolean sameAsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (sameAsCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.emptyItem();
                    }
                    int start = 0;
                    int end = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int position = start; (position < end) && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentItem);
                            boolean hasCacheItem = activity.audioCacheService.hasItem(uri);
                            if (hasCacheItem) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Check if we still have the file
                                    boolean fileExists = wifiConnected && activity.cachedFileExists(item.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // Check if we still have the file
                                    boolean fileExists = wifiConnected && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status = item.status;

                                // With a connection, queued downloads of cacheable, non-live items
                                // are started. A PLAYING or STREAMING mark on any item other than
                                // the one being played is reset to STOPPED.
                                if (connected && (status == CacheItem.Status.QUEUED)) {
                                    // Start the queued download
                                    if (audioItem.isCacheable() && (!audioItem.source.isLive())) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                           (status == CacheItem.Status.STREAMING)) {
                                    // Reset the status if this is NOT the item being played
                                    if ((!sameAsCurrent) || (!sameTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing item is marked STREAMING or PLAYING, or PAUSED when the
                            // service is paused. It is marked even when it had no cache entry
                            // before.
                            if (sameAsCurrent && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback marks and queued
                    // downloads are left as they are.
                    int start = 0;
                    int end = activity.playlist.size();
                    for (int position = start; (position < end) && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean hasCacheItem = activity.audioCacheService.hasItem(uri);
                            if (hasCacheItem) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Check if we still have the file
                                    boolean fileExists = wifiConnected && activity.cachedFileExists(item.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // Check if we still have the file
                                    boolean fileExists = wifiConnected && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return (result);
        }

        // Invoked on the UI thread after the background computation finishes
        @Override
        protected void onPostExecute(Object item) {
            // If an update was issued, update all the rows in the list
            Boolean update = (Boolean) item;
            // A cancelled task, or one that changed nothing, leaves the list alone. Otherwise
            // every row is redrawn at once.
            if (!isCancelled() && update && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Invoked on the UI thread after the task is cancelled
        @Override
        protected void onCancelled() {
        }
    }
}
