/*
 * Keeps an in-memory map of audio download items for one named cache file at a time and
 * coordinates separate loader, saver, downloader and updater services through intents. Callers
 * reach it by binding (download, cancelDownload, deleteCached, selectFile) or through
 * onStartCommand actions. Results come back as local broadcasts to four inner receivers, which
 * update item status and re-broadcast app-level events. Shared state ties these together:
 * currentFile names the active map, loadingFile and savingFile stop a second loader or saver for
 * the same name, pendingDownloads and foregroundCount track downloads this service started, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. A static registry lets any
 * map be looked up by file name.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dralerio.laguterpopuleroffline.AudioCacheMap.EntryDeleteCallback;
import com.dralerio.laguterpopuleroffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Capacity argument passed to every AudioCacheMap this service creates; its exact meaning is
     * decided inside AudioCacheMap.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The SharedPreferences key is this prefix plus the cache file name, e.g. "songs" gives
     * "notfound_songs".
     */
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";
    private static final String PREF_FILE = "AudioCacheService";

    /**
     * Number of downloads started by download() that have not yet reported finish, cancel or
     * error. Each receiver that releases one decrements it, clamps it at zero and calls
     * stopForeground only when it reaches zero.
     */
    private int foregroundCount;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress updates in FileDownloaderReceiver change the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads are in flight. The receivers set it back to null when the last URI is
     * removed, so every reader must handle null, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose map is active; an empty string means no file is selected yet,
     * which makes selectFile merge instead of saving.
     */
    private String currentFile = "";
    /**
     * Name for which a loader run is in progress, used by startLoader to skip duplicates and by
     * the loader receiver to ignore stale results. It stays null until onCreate sets it to an
     * empty string.
     */
    private String loadingFile;
    /**
     * Name for which a saver run is in progress; the saver receiver only acts on results whose
     * file name matches it.
     */
    private String savingFile;

    /**
     * Start time of the last save confirmed by a SAVED result, copied from savingTime.
     */
    private long lastSaveTime;
    /**
     * Time the current saver was started. Counting from the start means changes made while it runs
     * still count as unsaved.
     */
    private long savingTime;
    /**
     * Updated on every item status change and after a load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;

    /**
     * A file to load once the save in progress ends; the saver receiver starts its loader after
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that load itself.
     */
    private String pendingFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;

    /**
     * Process-wide registry keyed by cache file name, created lazily by registerCache. Being
     * static, its maps outlive a single service instance, which is why onDestroy detaches this
     * instance's callbacks.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each call adds one to the count and re-posts under the same notification id, so several
     * downloads share one foreground notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a true flag via apply(), which writes asynchronously. mergeAndDelete reads it so a
     * file already merged away is not loaded again. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name with no stored flag.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean markedNotFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + fileName, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Installed on every map this service uses. A successful delete is announced as DELETED; a
     * failed one as ERROR, with a localized message naming the path.
     */
    private EntryDeleteCallback deleteCallback = new EntryDeleteCallback() {
        @Override
        public final void onEntryDeleted(String fromUri, String deletedPath, boolean status) {
            if (status) {
                broadcastDeleted(fromUri, deletedPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

    /**
     * Placeholder map until onCreate or switchCache replaces or configures it; its status listener
     * is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Exposes the capacity used here so other classes in the package can build maps of the same
     * size.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Marks the cache as changed, broadcasts the new status and forwards it to the listener
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, Status status) {
            // This timestamp is what hasUnsavedChanges compares, so any status change makes the
            // next saveIfChanged start a saver.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers must turn it back with
            // Status.valueOf.
            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.STATUS", status.name());
            intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Announces that the cached copy of fromUri at toPath was removed; sent by both deleteCallback
     * and deleteCached.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError and the downloader error path; here FILE carries
     * the item, while broadcastError sends an empty FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILE", file);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passing a null map removes the name from the registry; a null or empty name is ignored, and
     * the registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();

            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no map.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && caches != null) ? caches.get(fileName) : null;
    }

    /**
     * Makes fileName's map the active one. If no map is registered, a fresh map is created and
     * registered and a loader is started to fill it; when that load's LOADED arrives for the
     * current file, this method runs again and finds the registered map. If a map exists, this
     * instance's callbacks are attached, and with mergePrevious the map in use is merged into it
     * (mergeFrom decides how). currentFile is set in both branches.
     */
    private void switchCache(String fileName, boolean mergePrevious) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            this.cache.statusListener = statusBroadcaster;
            registerCache(fileName, this.cache);

            startLoader(fileName);
        } else {
            cache.entryDeleteCallback = deleteCallback;
            cache.statusListener = statusBroadcaster;

            if (mergePrevious && this.cache != null)
                if (cache != this.cache) {
                    cache.mergeFrom(this.cache);
                }

            this.cache = cache;
        }

        currentFile = fileName;

    }

    /**
     * True when the map changed after the start of the last completed save; both times come from
     * System.currentTimeMillis().
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Called when the last active download ends and in onDestroy, so the map is written only after
     * it changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Tells listeners that download() found a cached file and started no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by selectFile before switching, so the outgoing map is written under its own name while
     * that name is still current.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);

        saveFile(currentFile);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. It is ongoing and
     * alerts only once, so frequent progress updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the active map, under whatever name is given; SAVE_CACHE may pass a name other
     * than currentFile.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The set holds each URI once, so a repeated add does not count twice.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Skips a null or empty name and a name already being loaded. The loader's result comes back
     * to AudioCacheLoaderReceiver, which clears loadingFile. A matching pendingFile is cleared
     * because the load it waited for has now started.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);

            this.loadingFile = fileName;

            startService(loaderIntent);

            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * A request for a name already being saved is dropped, not queued. The map is registered first
     * so the saver can look it up by name. The start time is kept in savingTime and becomes
     * lastSaveTime on SAVED. ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null)
            if (!fileName.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saverIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);

                this.savingFile = fileName;
                this.savingTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, saverIntent);
            }
    }

    /**
     * This setter and the next three delegate to the active map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemSize(String fromUri, int sizeBytes) {
        if (cache != null)
            cache.setItemSize(fromUri, sizeBytes);
    }

    public final void setItemSizeAndStatus(String fromUri, int sizeBytes, Status status) {
        if (cache != null)
            cache.setItemSizeAndStatus(fromUri, sizeBytes, status);
    }

    public final void setItemStatus(String fromUri, Status status) {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    }

    /**
     * Announces a finished download; sent from the downloader and updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean userConfirmed) {
        if (cache != null)
            cache.setItemFlag(fromUri, userConfirmed);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when a
     * download starts. It returns false for a null or empty URI, a missing map, or no connection.
     * With overwrite false and the item marked downloaded but its file gone, execution falls
     * through and downloads it again.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as success, so a second request starts no second
        // download.
        if (isPending(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getItemPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(fromUri, Status.READY);

                    broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            if (ConnectivityUtils.isOnline()) {
                // QUEUED is set before the intent goes out, so cancelDownload can cancel the
                // request even before the downloader reports DOWNLOADING.
                cache.setItemStatus(fromUri, Status.QUEUED);

                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The temporary path is stored on the item first; the TO_PATH extra then reads it
                // back from the map.
                String path = cache.createTempPath(fromUri);
                cache.setItemPath(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH", cache.getItemPath(fromUri));
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", autoplay);
                // The active file name travels with the request and comes back on every downloader
                // broadcast, where it decides whether the result is "relevant" to the map then in
                // use.
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite parameter only controls the cache check above; the downloader is
                // always sent OVERWRITE false.
                downloadIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dralerio.laguterpopuleroffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                // The foreground notification and foregroundCount are taken only for a download
                // that starts; its finish, cancel or error event gives them back.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // Added after the start, so later download() calls for the same URI return early
                // until a result removes it.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Generic error with an empty FILE extra, used when there is no specific message or item.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks a loader to read another cache file so its entries can be merged into the active map.
     * loadingFile is not set, so this can run beside a normal load; the result is handled by the
     * MERGE_AND_DELETE branches of the loader receiver. The current file and names marked not
     * found are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName))
            if (!fileName.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
    }

    /**
     * Three cases. Same name as current: nothing happens. No file selected yet ("" to "a"): switch
     * with merging, so items gathered before any file was chosen move into "a"'s map. Another file
     * selected ("a" to "b"): save "a" first, then switch to "b" without merging. With no active
     * map, it only switches.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile))
                    return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);

                    return;
                }

                saveCurrent();
            }

            switchCache(fileName, false);
        }
    }

    /**
     * Checks only the set filled by download() and the DOWNLOADING broadcast; a null set or URI
     * gives false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: uses the cache if possible, no autoplay.
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status does not change here; it becomes
     * CANCELLED when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            Status status = cache.getItemStatus(fromUri);

            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.dralerio.laguterpopuleroffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true for any item marked downloaded, even with an empty path, and false otherwise.
     * An existing file is deleted off the main thread by FileDeleteTask; on success the item's
     * flag is cleared and its status reset to READY before DELETED is broadcast. If the file is
     * already gone, the item is reset at once and nothing is broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isDownloaded(fromUri)) {
            final String path = cache.getItemPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onDeleteResult(boolean status) {
                            if (status) {
                                cache.setItemFlag(fromUri, false);
                                cache.setItemStatus(fromUri, Status.READY);

                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(new String[] {path});
                } else {
                    cache.setItemFlag(fromUri, false);
                    cache.setItemStatus(fromUri, Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Sent after a normal load becomes the active map or after a merge completes.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; the FILENAME extra names the cache file, not an
     * item.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This getter and the next four read the active map and return false, CacheItem.empty() or an
     * empty string when there is none.
     */
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        return cache != null ? cache.isDownloaded(uri) : false;
    }

    public final String getItemPath(String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    public final String getItemName(String uri) {
        return cache != null ? cache.getItemName(uri) : "";
    }

    /**
     * Bound clients get a binder holding this instance, so they call the public methods directly
     * on the main thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager comes first because every later step and receiver uses it. The channel
     * must exist before any notification on API 26 and later. Each receiver is registered only
     * when its field is null, and loadingFile and savingFile start as empty strings.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is never used as the live map; a fresh one replaces it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        cache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        filter);

                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                        filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so later results cannot reach this instance; as a result,
     * the SAVED result of the save started below is not seen here. The save runs while the map is
     * still set. Callbacks are then detached because the map may stay in the static registry and
     * be picked up by a later instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.entryDeleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Only delegates to the platform; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only ensures the service is running. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when no name is given; SAVE_CACHE with ONLY_IF_CHANGED saves only when
     * hasUnsavedChanges is true. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.START")) {

            if (action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;

                boolean onlyIfChanged = intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges())
                    saveFile(fileName);

            } else if (action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
                startLoader(fileName);

            } else if (action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT");

                download(fromUri, overwrite, autoplay, autoplayIntent);

            } else if (action.equals("com.dralerio.laguterpopuleroffline.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");

                deleteCached(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles loader results. Normal loads are matched against currentFile and loadingFile;
     * MERGE_AND_DELETE results come from mergeAndDelete and are handled separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName;

            if ("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                    if (intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.MERGE_AND_DELETE", false)) {
                        boolean saveFile = false;

                        if (fileName != null && fileName.length() > 0)
                            if (!fileName.equals(currentFile)) {
                                AudioCacheMap cache = getCache(fileName);

                                if (cache != null) {
                                    cache.entryDeleteCallback = deleteCallback;
                                    cache.statusListener = statusBroadcaster;

                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                        cache.mergeFrom(AudioCacheService.this.cache);

                                    AudioCacheService.this.cache = cache;

                                    registerCache(currentFile, AudioCacheService.this.cache);

                                    File deleteFile = getFileStreamPath(fileName);
                                    String deletePath = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public final void onDeleteResult(boolean status) {
                                                //  Ignore
                                            }
                                        });
                                        deleter.execute(new String[] {deletePath});
                                    }

                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0 && caches != null)
                                        caches.remove(fileName);

                                    saveFile = true;
                                }
                            }

                        if (saveFile) {
                            // The merged map differs from what was last saved, so the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFile))
                            pendingFile = "";

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }

            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }

            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");

                // For a merge, a missing file is flagged so mergeAndDelete skips it from then on;
                // for a normal load, a missing file is reported as an error.
                if (intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }

            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");

                // Errors from merge runs are not reported; only a failed load of the expected file
                // is.
                if (!intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.MERGE_AND_DELETE", false))
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
            }
        }

        public AudioCacheLoaderReceiver() {}
    }

    /**
     * Handles saver results. Each outcome clears savingFile, then starts the load waiting in
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                // A result is applied only when it is for the save in progress; results of older
                // saves are ignored. The save counts from its start, so changes made while it ran
                // are still unsaved.
                if (fileName != null && fileName.equals(savingFile)) {
                    AudioCacheService.this.lastSaveTime = savingTime;

                    Intent outgoing = new Intent();

                    outgoing.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(outgoing);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null) {
                        if (pendingFile.length() > 0) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }

        public AudioCacheSaverReceiver() {}
    }

    /**
     * Handles downloader broadcasts. An event is "relevant" when it was requested while the same
     * cache file was active; events for other files are still applied when the active map already
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.AUDIO_CACHE_FILENAME");
            boolean relevant = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (relevant || cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH");

                        cache.setItemStatus(fromUri, Status.DOWNLOADING);

                        // Marks the URI pending so later download() calls for it return early
                        // while it runs.
                        addPendingDownload(fromUri);

                        Intent outgoing = new Intent();

                        outgoing.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.DOWNLOADING");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI", fromUri);
                        outgoing.putExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(outgoing);
                    }

            } else if ("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH");

                        // The flag set here is what deleteCached clears again.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Must be computed before the URI is removed below, because isPending is
                        // false afterwards.
                        boolean finished = relevant || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        // Gives back the foreground slot taken in download(). When none remain,
                        // the map is saved if changed and the notification is removed.
                        if (finished) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The result belongs to a cache file that is no longer active, so
                    // AudioCacheUpdater records it in that file. All downloader extras, including
                    // the autoplay ones, are copied, and KEY and PATH are added. Its result
                    // arrives at AudioCacheUpdaterReceiver. When the active map also holds the
                    // URI, both this block and the one above run.
                    if (!relevant) {
                        String path = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty())
                            if (fromUri != null && !fromUri.isEmpty())
                                if (path != null && !path.isEmpty()) {
                                    Intent updateIntent = new Intent("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());

                                    updateIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updateIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.dralerio.laguterpopuleroffline.extra.PATH", path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                    }
                }

            } else if ("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the shared notification; item status and broadcasts do not change
                // on progress.
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (relevant || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dralerio.laguterpopuleroffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dralerio.laguterpopuleroffline.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.TO_PATH");
                        // The notification shows only the last path segment, split on '/' or else
                        // '\\'; e.g. "/a/b/song.mp3" becomes "song.mp3", and a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            fileName = (pos >= 0) ? path.substring(pos + 1) : path;
                        }

                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();

                        // Posting under the foreground notification's id replaces that
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

            } else if ("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (relevant || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, Status.CANCELLED);

                        // Only downloads counted in download() give back the foreground slot;
                        // other cancellations just update the item status.
                        if (relevant || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

            } else if ("com.dralerio.laguterpopuleroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (relevant || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the item's URI;
                        // otherwise the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outgoing = new Intent();

                            outgoing.setAction("com.dralerio.laguterpopuleroffline.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE", errorMessage);
                            outgoing.putExtra("com.dralerio.laguterpopuleroffline.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(outgoing);
                        } else {
                            broadcastError();
                        }

                        if (relevant || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
            }
        }

        public FileDownloaderReceiver() {}
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * active one. Trace: a download starts while "a" is active and the user switches to "b".
     * DOWNLOADED then hands off to the updater, and this receiver's SAVED finds the URI still
     * pending and gives back its foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.PATH");
                    // The autoplay extras are the downloader's, copied into the update intent by
                    // FileDownloaderReceiver.
                    if (intent.getBooleanExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dralerio.laguterpopuleroffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // isPending has already shown the set is non-null, so it can be modified
                    // directly.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        broadcastDownloaded(fromUri, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, path);
                }
            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
            } else if ("com.dralerio.laguterpopuleroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
            }
        }

        public AudioCacheUpdaterReceiver() {}
    }
}
