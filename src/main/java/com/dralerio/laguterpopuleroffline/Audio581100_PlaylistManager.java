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
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 */
public class Audio581100_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Every status change is also written to shared preferences so other components can read it
     * through readStatus.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the playlist outlives this service instance and is shared process wide.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    public Audio581100_PlaylistManager() {
        super("Audio581100_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.LOAD", null, context, Audio581100_PlaylistManager.class);
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 means any saved playlist is accepted however old it is.
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, fails, is cancelled or is older than maxAge; status
     * says which.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long n2 = currentTimeMillis - this.loader.timestamp;
                    // A negative age, from a timestamp in the future, counts as stale unless
                    // maxAge is 0 or less.
                    if (n <= 0L || (n2 >= 0L && n2 <= n)) {
                        // Only a fresh read is handed to AudioService.
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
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
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager", 0);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return unknown;
        }
        // valueOf throws if the stored text is not a PlaylistStatus name.
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    public static String getActionPrefix() {
        return "com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio581100_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
        boolean saved = false;
        // A null playlist or an empty or null filename is reported as ERROR_SAVING without
        // touching the file.
        if (playlist != null && s != null && !"".equals(s)) {
            saved = true;
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(s);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }
    
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatus("STATUS", playlistStatus);
    }
    
    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(s, playlistStatus.name());
        // commit writes synchronously so a reader of STATUS sees the new value at once.
        edit.commit();
    }
    
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reports whatever status was set last, so call setStatus before broadcasting.
        intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio581100_PlaylistManager.currentPlaylist;
    }
    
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
    
    @Override
    public void onDestroy() {
        // A running save is left to finish, while a running load is asked to stop.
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
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            // Without the extra, the max age defaults to 86400000 ms, one day; createLoadIntent
            // always sends 0.
            final Playlist loadPlaylist = this.loadPlaylist(stringExtra, intent.getLongExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
            // Cancellation takes precedence over a loaded result, which is then discarded.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            if (loadPlaylist != null) {
                if (loadPlaylist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // The current playlist is replaced before the broadcast so receivers can read
                    // it.
                    Audio581100_PlaylistManager.currentPlaylist = loadPlaylist;
                    intent2.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            }
            else {
                final Intent intent3 = new Intent();
                intent3.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // Carries NOT_FOUND, STALE or ERROR_LOADING so receivers can tell why nothing
                // loaded.
                intent3.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            return;
        }
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio581100_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Resource id extras default to 0; getStringArray throws on an invalid id.
                final int intExtra = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME");
                // Saving happens only if the filename is non-empty and the flag is set;
                // savePlaylist still rejects a null filename.
                final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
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
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            expanded = null;
                            if (this.expander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.folder = currentPlaylist.folder;
                                this.expander.format = currentPlaylist.format;
                                this.expander.artwork = currentPlaylist.artwork;
                                this.expander.sortOrder = currentPlaylist.sortOrder;
                                expanded = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                }
                // A cancelled build beats a non-null result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the playlist as it was before expansion.
                    AudioService.playlistExpanded(currentPlaylist);
                    if (expanded != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before the broadcast and
                        // the optional save.
                        Audio581100_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            // Reached only when no playlist has been loaded yet.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio581100_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dralerio.laguterpopuleroffline.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancel is handled in onStartCommand; reaching here needs no further work.
        if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dralerio.laguterpopuleroffline.Audio581100.PlaylistManager.action.CANCEL".equals(action)) {
                // Set before stopping so an EXPAND still queued reports CANCELLED_EXPANDING.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, n, n2);
    }
}
