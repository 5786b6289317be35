/*
 * Runs playlist loading, track expansion and saving as queued background work, one request at a
 * time on the IntentService worker thread. Callers start it with action intents, and
 * createLoadIntent builds the load one. They learn the outcome from local broadcasts whose actions
 * start with getPrefix(). Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can query progress from
 * any context. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand or save requests then work on.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields below are written by the worker thread in onHandleIntent and read by
 * onStartCommand and onDestroy on the main thread, and volatile keeps those reads current.
 */
public class Audio597477_PlaylistManager extends IntentService {

    /**
     * Prefix for the actions, the broadcast actions and the shared-preferences file name; extras
     * use the separate EXTRA_PACKAGE_NAME prefix, so intents for this service must use each prefix
     * in its place.
     */
    private static final String PACKAGE_NAME = "com.dralerio.laguterpopuleroffline.Audio597477.PlaylistManager";

    /**
     * The prefix shared by the operation extras.
     */
    private static final String EXTRA_PACKAGE_NAME = "com.dralerio.laguterpopuleroffline.PlaylistManager";

    /**
     * The actions this service supports.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    /**
     * Acted on in onStartCommand as soon as the intent arrives; the queued copy does nothing.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    /**
     * Expands currentPlaylist from the string-array resources named by the *_RES_ID extras.
     */
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

    /**
     * The operation extras.
     */
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    /**
     * Maximum accepted age of the stored playlist; 0 or less disables the age check, and when the
     * extra is absent onHandleIntent defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The persisted operation state variables.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist storage manager, for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The current playlist's expanding process.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Whether the playlist manager operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The Service operation status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager, for sending broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio597477_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio597477_PlaylistManager");
    }

    public static String getPrefix() {
        // Receivers can add broadcast.PLAYLIST_LOADED, broadcast.ERROR and the like to this prefix
        // to match the actions sent here.
        return PACKAGE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Shared static state; onHandleIntent also overwrites it after a successful load or
        // expansion.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 accepts the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597477_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when it was read; for a stale copy, a missing file or an IO error
     * it returns null and leaves the reason in status. If the loader reports cancellation or
     * failure without throwing, status stays as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The clock is read before opening, so time spent opening does not count toward
                // the stored copy's age.
                long now = System.currentTimeMillis();

                storage.open(this, playlistFileName);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Age of the stored copy, measured from the timestamp the loader holds after
                    // open.
                    long elapsed = now - storage.timestamp;

                    // Example: maxAge 86400000 with elapsed 3600000 (one hour) gives FRESH;
                    // elapsed 90000000, or a negative elapsed from a future timestamp, gives
                    // STALE; a maxAge of 0 or less skips the test.
                    if ((maxAgeMilliSecs <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMilliSecs))) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist before the PLAYLIST_LOADED
                        // broadcast, which onHandleIntent sends afterwards.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach success, including a null playlist or a null or empty
        // filename, ends as ERROR_SAVING with an error broadcast.
        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    // Status and the saved broadcast change only after write returns without
                    // throwing.
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        writeStatusPref(PREF_KEY_STATUS, stat);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status to Android persistent storage.
     */
    private void writeStatusPref(final String variableName, final PlaylistStatus status) {
        // Same preferences file that readStatus opens, so the static helpers see what this service
        // writes.
        final SharedPreferences p = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

        if (p != null) {
            final SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(variableName, status.name());
                // commit writes synchronously, so the value is stored by the time setStatus
                // returns.
                e.commit();
            }
        }
    }

    /**
     * Reads the playlist manager status from Android persistent storage.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet, such as before the first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

        if (p != null) {
            if (p.contains(PREF_KEY_STATUS)) {
                String s = p.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string is an enum name written by writeStatusPref, mapped back with
                // valueOf.
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    /**
     * Both identifiers are optional; the current status name is always attached, so receivers can
     * tell which step ended the request.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted state, so it answers from any context, not only inside this service.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);

        // EXPANDING is included because an expand request may end with a save.
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write is not cut off; a loader
        // doing other work is switched to CANCEL mode.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so a SAVE queued after an EXPAND sees the
     * currentPlaylist that the expansion set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the stored copy must be at most 86400000 ms (one day) old.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes priority over any result: even a playlist that was read
                    // is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes the shared current one before receivers
                            // hear of it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, plus a loader that stopped
                        // without a result while status is still LOADING; the status extra tells
                        // which.
                        final Intent i = new Intent();
                        i.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or expansion left in
                // currentPlaylist.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four extras names a string-array resource; all four arrays are
                    // read with getStringArray and passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes the empty-string test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request ran stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();

                        if (r != null) {
                            // Copies the current playlist's author, artwork, description and
                            // category onto the expander before tracks are added and build is
                            // called.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist that finished
                    // building is discarded if the expander was cancelled.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared current one before the
                                // broadcast goes out.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            playlist = expandedPlaylist;

                            // Saving runs inline on this worker thread, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the work onHandleIntent is doing at that moment.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Makes a queued load or expand that has not started yet report cancellation
                // instead of running to completion.
                cancelled = true;

                if (storage != null) {
                    storage.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks for the service to stop, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
