/*
 * A background IntentService that loads, expands and saves a playlist on its single worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can check progress through the static readStatus helpers without binding to the
 * service. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander while onHandleIntent is still busy.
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

public class Audio581100_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives a single service instance; only the reference is swapped,
     * with no locking.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy read it from the main thread to
     * ask it to stop.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by CANCEL; a fresh service instance starts at false.
     */
    private volatile boolean cancelled;
    
    public Audio581100_PlaylistManager() {
        super("Audio581100_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.LOAD", null, context, Audio581100_PlaylistManager.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a LOAD built here
        // accepts a file of any age.
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null whenever no playlist is produced. A missing file gives NOT_FOUND, an I/O error
     * gives ERROR_LOADING and a file that is too old gives STALE. When the loader is cancelled or
     * failed after open, no status is set here and the caller's LOADING stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from when loading started.
                // Example: timestamp 1000, now 5000, max age 3000 gives age 4000, which is STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // With a limit set, a negative age (a timestamp after now) also counts as
                    // stale.
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last status written even after the service
     * has stopped. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    public static String getActionPrefix() {
        return "com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio581100_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Every failure, whether a null playlist, a null or empty filename, or an IOException from the
     * write, ends as ERROR_SAVING with an error broadcast. Success ends as SAVED with a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // saved starts out true and is set back only by the catch, so the check after the try
        // tells the two outcomes apart.
        if (playlist != null && filename != null && !"".equals(filename)) {
            saved = true;
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader is stored in the field so CANCEL or onDestroy can reach the write in
            // progress.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * The field and the preference are updated together, so status in broadcasts matches what
     * readStatus returns.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatus("STATUS", playlistStatus);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        // commit writes at once on this worker thread, so the new status can be read back as soon
        // as setStatus returns; its boolean result is ignored.
        editor.commit();
    }
    
    /**
     * The STATUS extra carries the current status so receivers can tell which phase failed;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio581100_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can use them.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running load is cancelled here unless status is SAVING, so a save in progress is not
     * stopped; an expander is cancelled if running or pending.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The intent can be null when the system restarts the service, and there is nothing to do
        // then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written first so isLoadingOrExpanding reports true for the whole read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
            final Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
            // A CANCEL can arrive while the read is running, so cancellation is checked after
            // loadPlaylist returns and overrides any result.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is swapped before the broadcast, so receivers can fetch
                    // it with getCurrentPlaylist.
                    Audio581100_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // The STATUS extra here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the loader failed without an exception.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps this expansion on one playlist even if setCurrentPlaylist
            // runs meanwhile.
            final Playlist currentPlaylist = Audio581100_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Resource ids default to 0; getStringArray with an id of 0 throws
                // Resources.NotFoundException, so the sender must supply all four.
                final int filesResId = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
                // A save needs the flag set and a filename that is not empty; a null filename
                // passes this test but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    expanded = null;
                    if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // folder, format, artwork and sort order, adds the four resource
                            // arrays as tracks, and build returns a new Playlist.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            expanded = null;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.folder = currentPlaylist.folder;
                                this.expander.format = currentPlaylist.format;
                                this.expander.artwork = currentPlaylist.artwork;
                                this.expander.sortOrder = currentPlaylist.sortOrder;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation during addTracks or build is checked here and overrides any built
                // playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed currentPlaylist, the playlist as it was before
                    // expansion; the static field switches to the expanded one just after.
                    AudioService.playlistExpanded(currentPlaylist);
                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        Audio581100_PlaylistManager.currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            // Reached only when no playlist was loaded or set, so the error carries no filename or
            // id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is written here and again inside savePlaylist, so it stays set through the
            // null checks too.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio581100_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.CANCEL".equals(action)) {
            // The work of CANCEL is done in onStartCommand; when the queued intent comes through
            // here, nothing is left to do.
            return;
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then applies the same cancel steps to
                // anything still running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
