/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to in-app receivers through LocalBroadcastManager. LOAD reads a playlist file into the
 * static currentPlaylist. EXPAND reads currentPlaylist, adds tracks from string-array resources,
 * and puts the result back. SAVE writes currentPlaylist to a file. Every status change is also
 * committed to SharedPreferences, so other components can ask readStatus and the is* helpers what
 * the service is doing. CANCEL is acted on in onStartCommand on the main thread, because
 * IntentService queues intents and would deliver it only after the running job ends.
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

public class Audio581106_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps the stored preference in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as fields, not locals, so that onStartCommand and onDestroy can reach the running
     * loader and expander from the main thread; each load or save replaces fileLoader.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class resets it, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any one service instance. LOAD and EXPAND replace it, while
     * SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast this service sends goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.";
    }

    /**
     * The max-age extra of 0 makes loadPlaylist accept a file of any age. Without the extra,
     * onHandleIntent would fall back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String playFileName) {
        Intent intent = new Intent(
                "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.LOAD", null,
                context, Audio581106_PlaylistManager.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                playFileName);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * The current status name goes into every error broadcast, so receivers can tell the kind of
     * failure, e.g. NOT_FOUND or CANCELLED_EXPANDING. The file name and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String playFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS",
                status.name());
        if (playFileName != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                    playFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public Audio581106_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio581106_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write already in progress is not stopped
        // by teardown; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // takes effect even while onHandleIntent is busy with another job.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, so they also reach onHandleIntent, which
        // does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before any file work, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String playFileName = intent
                        .getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
                long maxAgeMillis =
                        intent.getLongExtra(
                                "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                Playlist pl;
                // A missing or empty file name fails at once, without creating a loader.
                if (playFileName == null || "".equals(playFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playFileName, null);
                } else {
                    pl = loadPlaylist(playFileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled
                            || ((fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playFileName, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = pl;
                                broadcastIntent
                                        .putExtra(
                                                "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                                                playFileName);
                                broadcastIntent
                                        .putExtra(
                                                "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID",
                                                pl.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result carries the status loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS",
                                            status.name());
                            broadcastIntent
                                    .putExtra(
                                            "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME",
                                            playFileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl, expandedPl;
                // Expansion works on whatever LOAD or setCurrentPlaylist left in place; with none,
                // the outer else reports ERROR_EXPANDING with a null id.
                pl = currentPlaylist;
                String playlistId = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int trackFilesArrayId = intent.getIntExtra(
                            "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra(
                            "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra(
                            "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra(
                            "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playFileName = intent
                            .getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check. With the flag true, savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING after the expansion has already
                    // succeeded.
                    boolean saveAfterExpanding = !"".equals(playFileName)
                            && intent
                            .getBooleanExtra(
                                    "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // An earlier CANCEL stops expansion before any work and returns at once,
                    // skipping the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        expandedPl = null;
                        return;
                    } else if (pl == null) {
                        expandedPl = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPl = null;
                        } else {
                            // Stored in the field before addTracks runs, so a CANCEL or onDestroy
                            // on the main thread can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander == null) {
                                expandedPl = null;
                            } else {
                                String[] trackFiles = resources
                                        .getStringArray(trackFilesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesArrayId);
                                // The descriptive fields of the source playlist are copied across
                                // so the expanded playlist keeps them.
                                expander.description = pl.description;
                                expander.genre = pl.genre;
                                expander.author = pl.author;
                                expander.artwork = pl.artwork;
                                expandedPl = expander.addTracks(trackFiles, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after build, because the expander may have
                    // been cancelled while adding tracks.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(pl);
                            if (expandedPl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast, so receivers and a following SAVE both use it.
                                currentPlaylist = expandedPl;
                                broadcastIntent
                                        .putExtra(
                                                "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID",
                                                expandedPl.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the expanded broadcast, so receivers learn of the
                            // expansion first and then get PLAYLIST_SAVED or an error separately.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPl, playFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in currentPlaylist; a null playlist or a missing name leads to
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and passed
     * the age check; every other path returns null with the reason left in status. The loader is
     * stored in fileLoader before open so a cancel can reach it.
     */
    private Playlist loadPlaylist(String playFileName, long maxAgeMillis) {
        Playlist pl = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before open, so age is measured from the start of the request.
                long now = System.currentTimeMillis();

                fileLoader.open(this, playFileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // a non-positive max age accepts a file of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writing uses a fresh loader built from the playlist, stored in fileLoader so CANCEL can set
     * its stop mode, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String playFileName) {
        if (pl == null || playFileName == null || "".equals(playFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader != null) {
                try {
                    fileLoader.write(this, playFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playFileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String playFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", playFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always agree.
     */
    private void setStatus(PlaylistStatus status2) {
        status = status2;
        writeStatusPreference("STATUS", status);
    }

    private void writeStatusPreference(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(
                "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. Otherwise the stored string goes to valueOf,
     * which needs an exact PlaylistStatus name, as setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(
                "com.dralerio.laguterpopuleroffline.Audio581106.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, alongside SAVING.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
