/*
 * Keeps an in-memory index (AudioCacheMap) of downloaded audio files keyed by source URI, serves
 * it to bound clients, and drives helper services through local broadcasts. Downloads go to
 * FileDownloader, whose DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts update
 * item status, the progress notification and a count of foreground tasks; results for a download
 * tagged with an index other than the current one are handed to AudioCacheUpdater. Indexes are
 * written to named files by AudioCacheSaver and read back by AudioCacheLoader, and a static
 * registry passes AudioCacheMap instances between these components by file name. Unsaved changes
 * are detected by comparing lastChangeTime with lastSaveTime, and a save runs when the last active
 * download ends, when the index is switched and when the service is destroyed. Clients follow all
 * of this through the service's own BROADCAST_* intents.
 */
package co.velledex.sinhalamp3songs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheManager methods directly, while started intents reach onStartCommand. Both paths act
 * on the same active map held in cache, on the same thread that delivers the local broadcasts
 * handled by the inner receivers.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name prefixes. BROADCAST_PREFIX builds this service's own actions and broadcasts; the other
     * four build the broadcast names of the updater, loader, saver and downloader services that
     * onCreate listens for, and the CANCEL action sent to FileDownloader.
     */
    final static String BROADCAST_PREFIX = "co.velledex.sinhalamp3songs.AudioCache";
    final static String BROADCAST_PREFIX_UPDATER = "co.velledex.sinhalamp3songs.AudioCacheUpdater";
    final static String BROADCAST_PREFIX_LOADER = "co.velledex.sinhalamp3songs.AudioCacheLoader";
    final static String BROADCAST_PREFIX_SAVER = "co.velledex.sinhalamp3songs.AudioCacheSaver";
    final static String BROADCAST_PREFIX_DOWNLOADER = "co.velledex.sinhalamp3songs.FileDownloader";
    /**
     * SharedPreferences file holding "notfound_<filename>" flags, which markNotFound writes and
     * loadAndMerge reads before asking the loader for a file.
     */
    final static String PREF_NAME = "AudioCacheService";
    /**
     * Actions handled by onStartCommand. START and SET_ITEM are accepted there but lead to no work
     * beyond creating the service if it is not running.
     */
    final static String ACTION_START = AudioCacheService.BROADCAST_PREFIX + ".action.START";
    final static String ACTION_SAVE_CACHE = AudioCacheService.BROADCAST_PREFIX + ".action.SAVE_CACHE";
    final static String ACTION_LOAD_CACHE = AudioCacheService.BROADCAST_PREFIX + ".action.LOAD_CACHE";
    final static String ACTION_SET_ITEM = AudioCacheService.BROADCAST_PREFIX + ".action.SET_ITEM";
    static final String ACTION_DOWNLOAD = AudioCacheService.BROADCAST_PREFIX + ".action.DOWNLOAD";
    static final String ACTION_DELETE = AudioCacheService.BROADCAST_PREFIX + ".action.DELETE";
    /**
     * Broadcasts this service sends through LocalBroadcastManager, so they reach only receivers
     * inside this app's process. Each carries CATEGORY_DEFAULT, matching the category that
     * receivers here also add to their filters.
     */
    final static String BROADCAST_STATUS_CHANGE = AudioCacheService.BROADCAST_PREFIX + ".broadcast.STATUS_CHANGE";
    final static String BROADCAST_DOWNLOADING = AudioCacheService.BROADCAST_PREFIX + ".broadcast.DOWNLOADING";
    final static String BROADCAST_DOWNLOADED = AudioCacheService.BROADCAST_PREFIX + ".broadcast.DOWNLOADED";
    final static String BROADCAST_ALREADY_IN_CACHE = AudioCacheService.BROADCAST_PREFIX + ".broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_CANCELLED = AudioCacheService.BROADCAST_PREFIX + ".broadcast.CANCELLED";
    final static String BROADCAST_ERROR = AudioCacheService.BROADCAST_PREFIX + ".broadcast.ERROR";
    final static String BROADCAST_DELETED = AudioCacheService.BROADCAST_PREFIX + ".broadcast.DELETED";
    final static String BROADCAST_LOADED = AudioCacheService.BROADCAST_PREFIX + ".broadcast.LOADED";
    final static String BROADCAST_SAVED = AudioCacheService.BROADCAST_PREFIX + ".broadcast.SAVED";
    /**
     * Extra keys shared with the helper services. Several make a round trip: AUDIO_CACHE_FILENAME,
     * TIMESTAMP, AUTOPLAY and AUTOPLAY_INTENT are put on a request and read back from the helper's
     * reply broadcast.
     */
    static final String EXTRA_STATUS = "co.velledex.sinhalamp3songs.extra.STATUS";
    static final String EXTRA_FILE = "co.velledex.sinhalamp3songs.extra.FILE";
    static final String EXTRA_FILENAME = "co.velledex.sinhalamp3songs.extra.FILENAME";
    static final String EXTRA_FROM_URI = "co.velledex.sinhalamp3songs.extra.FROM_URI";
    static final String EXTRA_TIMESTAMP = "co.velledex.sinhalamp3songs.extra.TIMESTAMP";
    static final String EXTRA_TO_PATH = "co.velledex.sinhalamp3songs.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "co.velledex.sinhalamp3songs.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "co.velledex.sinhalamp3songs.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "co.velledex.sinhalamp3songs.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "co.velledex.sinhalamp3songs.extra.TOTAL_BYTES";
    final static String EXTRA_ONLY_IF_CHANGED = "co.velledex.sinhalamp3songs.extra.ONLY_IF_CHANGED";
    final static String EXTRA_KEY = "co.velledex.sinhalamp3songs.extra.KEY";
    final static String EXTRA_PATH = "co.velledex.sinhalamp3songs.extra.PATH";
    final static String EXTRA_AUTOPLAY = "co.velledex.sinhalamp3songs.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT = "co.velledex.sinhalamp3songs.extra.AUTOPLAY_INTENT";
    final static String EXTRA_OVERWRITE = "co.velledex.sinhalamp3songs.extra.OVERWRITE";
    final static String EXTRA_MERGE_AND_DELETE = "co.velledex.sinhalamp3songs.extra.MERGE_AND_DELETE";
    final static String EXTRA_AUDIO_CACHE_FILENAME = "co.velledex.sinhalamp3songs.extra.AUDIO_CACHE_FILENAME";
    final static String EXTRA_ERROR_MESSAGE = "co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE";
    /**
     * Used both to create the channel on API 26 and later in onCreate and to build the
     * notification, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Static, so it outlives any one service instance and lets the saver, loader and later
     * instances reach a map by file name through findCache. It stays null until the first
     * registerCache call, which is why every reader checks for null; ConcurrentHashMap allows
     * access from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the index file the active cache belongs to. The empty string means no file has been
     * chosen yet, which switchFile treats as a first selection and merges the unnamed map's
     * entries into the chosen file's map.
     */
    private String currentFile = "";
    /**
     * When non-empty, a finished, cancelled or failed save starts loading this file, so a load
     * never begins while a save is in flight; loadFile clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Name of the index the loader is reading, or empty. loadFile refuses to start a second load
     * of the same name, and loader replies for other names are ignored; onCreate sets it to the
     * empty string once the loader receiver is registered.
     */
    private String loadingFile;
    /**
     * Name of the index the saver is writing, or empty. startSave will not start a second save of
     * the same name, and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * Wall-clock milliseconds of the latest status change or merge. Example: a change at 1000
     * after a save requested at 900 leaves 1000 > 900, so hasPendingChanges is true; a later SAVED
     * reply carrying 1200 sets lastSaveTime to 1200 and it turns false.
     */
    private long lastChangeTime;
    /**
     * Set only by a successful SAVED reply, to the timestamp the save request carried rather than
     * the time the reply arrived.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads that took the service into foreground mode. startForegroundNotification
     * raises it once per sent download; each counted result lowers it, and on reaching zero the
     * service saves if needed and leaves the foreground.
     */
    private int activeTasks;
    /**
     * URIs whose download is in flight. It is created on first use and reset to null when its last
     * entry is removed, so isPending must treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so every PROGRESS update and each new download rewrite the same
     * notification instead of posting new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Given to every AudioCacheMap this service creates or adopts, turning the map's report of a
     * file deletion into a DELETED broadcast or an ERROR broadcast with a readable message. Field
     * initializers run in declaration order, so this must stay above the cache field that takes
     * it.
     */
    private AudioCacheMap.FileDeleteListener evictionListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(filename, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(filename,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built while the object is constructed, before onCreate; getCacheSize is static so it can be
     * called here. onCreate attaches internalListener to it, since that listener needs
     * broadcastManager, which is only set in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), evictionListener);
    /**
     * Attached as the status listener of whichever map is active. Each status change marks the
     * index as changed, tells local receivers with the state's enum name, then forwards to
     * externalListener.
     */
    private AudioCacheManager.StatusListener internalListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Stamping the change time here is what makes hasPendingChanges true, so any status
            // change eventually leads to a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            // Null is skipped, so the local broadcast is the only notification when no external
            // listener is set.
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast.
     */
    private AudioCacheManager.StatusListener externalListener;
    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; null means not
     * registered, which the null checks in both methods rely on.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity passed to every AudioCacheMap created here; it is a fixed 1024.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more task and posts the notification under one fixed ID, so repeated
     * calls replace the single foreground notification rather than adding more. Every call must be
     * matched by exactly one decrement in a result handler, or the service never leaves the
     * foreground.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeTasks++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Entry point for callers that may not hold a service reference. With one, it saves directly
     * when there are unsaved changes; without one, it sends ACTION_SAVE_CACHE with ONLY_IF_CHANGED
     * so onStartCommand makes the same check.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        // If this start creates a fresh instance, its times are both zero and its currentFile is
        // empty, so the request saves nothing.
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * A null or empty name is ignored. A non-null cache replaces any map registered under the
     * name, and a null cache removes the entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * The flag written here makes loadAndMerge skip this file on later calls. apply() writes in
     * the background without reporting failure, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands a save of the given map to AudioCacheSaver. It does nothing for an empty name, a null
     * map, or a name whose save is already running. Starting a save of a different name replaces
     * savingFile, so the reply for the earlier name is then ignored by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering before the saver starts makes the map reachable by this name through
            // findCache while the save runs.
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saver's SAVED broadcast hands this back as the time the saved index dates from.
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            this.savingFile = filename;
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // below it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, a new empty
     * map becomes active at once and a load from disk starts; the loader's LOADED reply calls back
     * here with register true, merging what the placeholder gathered meanwhile into the loaded map
     * when that map is found registered under the name. currentFile is set in both branches.
     */
    private void selectCache(String filename, boolean register) {
        AudioCacheMap newCache = findCache(filename);
        // No map under this name: the new empty placeholder is registered so later lookups by the
        // name find it until the load completes.
        if (newCache == null) {
            this.cache = new AudioCacheMap(getCacheSize(), this.evictionListener);
            this.cache.statusListener = this.internalListener;
            registerCache(filename, this.cache);
            this.loadFile(filename);
        } else {
            newCache.deleteListener = this.evictionListener;
            newCache.statusListener = this.internalListener;
            // The direction is newCache.mergeFrom(old), so entries of the previously active map
            // are carried into the map being adopted; with register false, as in an ordinary
            // switch, the old map is only left in the registry.
            if (register && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // Set even when a load is still pending, so replies tagged with this name count as the
        // current index from now on.
        this.currentFile = filename;
    }

    /**
     * Returns null for a null or empty name or before any map was registered.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Saves the active map under currentFile only when there are unsaved changes; with an empty
     * currentFile, startSave does nothing.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            this.startSave(this.currentFile, this.cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save request counts as
     * saved.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder is shared, so settings made for one notification carry into the next:
     * startDownload resets only the content text, and a progress bar set by an earlier PROGRESS
     * update stays until the next update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        AudioCacheService.NOTIFICATION_CHANNEL_ID
                )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/' or, when there is none, after the last '\\'. Examples:
     * "a/b/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", "song.mp3" is returned
     * unchanged, and null gives the empty string.
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Always writes the active map, whatever name is passed, so ACTION_SAVE_CACHE with another
     * file name stores the current entries under that name.
     */
    private void saveFile(String filename) {
        this.startSave(filename, this.cache);
    }

    /**
     * An ArraySet keeps each URI once, so adding a URI that is already tracked, as the DOWNLOADING
     * handler does, changes nothing.
     */
    private void trackPendingFile(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(filename);
    }

    /**
     * Returns -1 when there is no active map, which is the case after onDestroy.
     */
    @Override
    public final int getDownloadProgress(String uri) {
        return this.cache != null
                ? this.cache.getProgress(uri) : -1;
    }

    /**
     * This and the next two setters forward to the active map and do nothing when there is none; a
     * status change there reaches internalListener and is broadcast.
     */
    public final void setDownloadProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    /**
     * DOWNLOADED is sent for fresh downloads and for ones recorded by AudioCacheUpdater, with the
     * source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain request: it does not bypass the cached-file shortcut and has no PendingIntent to
     * fire on completion.
     */
    public final boolean downloadFile(String fromUri, boolean playImmediately) {
        return this.startDownload(fromUri, false, playImmediately, null);
    }

    /**
     * Returns true when the URI is already in flight, already cached or newly sent, and false for
     * no active map, a null or empty URI, or unavailable storage. The pending check comes first,
     * so even a forced request never starts a second download of a URI in flight.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean playImmediately, PendingIntent intent) {
        if (this.isPending(fromUri)) {
            return true;
        }
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The shortcut needs both the map's downloaded flag and an existing file. If the flag is
        // set but the file is gone, the method falls through and downloads it again.
        if (!force && this.cache.isDownloaded(fromUri)) {
            String filePath = this.cache.getFilePath(fromUri);
            File file = new File(filePath);
            // Marking the item READY and sending ALREADY_IN_CACHE happens without any foreground
            // task, so nothing has to be decremented later.
            if (file.exists()) {
                this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                this.broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        // Checked after the cache shortcut, so only the download path needs storage to be
        // available.
        if (!Utils.isStorageAvailable()) {
            return false;
        }
        // Foreground mode is entered, and activeTasks raised, only for a download that is sent, so
        // its DOWNLOADED, CANCELLED or ERROR result lowers it again.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.startForegroundNotification(notification);
        // QUEUED is one of the two states in which cancelDownload will send a cancel request.
        this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File dir = new File(this.cache.getDirectory());
        // The result of mkdirs is not checked; it returns false when the directory already exists.
        dir.mkdirs();
        // The map chooses the destination and stores it for the URI before the request is built,
        // so the TO_PATH sent below is read back from the map.
        String tempPath = this.cache.createFilePath(fromUri);
        this.cache.setFilePath(fromUri, tempPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fromUri));
        // Ask for audio and list text/html as unacceptable in the request; force only bypasses the
        // cached-file shortcut above, and OVERWRITE is always sent as false.
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, playImmediately);
        // Tags the request with the index it belongs to. FileDownloaderReceiver compares this tag
        // with currentFile when the reply arrives, and a result whose tag differs from the
        // then-current file is forwarded to AudioCacheUpdater.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (intent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
        }
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        // A plain startService, unlike the saver and updater, which are started with
        // startForegroundService.
        this.startService(downloadIntent);
        // Tracked only after the request is sent, so an early return above never leaves a URI
        // marked as in flight.
        this.trackPendingFile(fromUri);
        return true;
    }

    /**
     * Returns NONE when no map is active.
     */
    @Override
    public final CacheItem.CacheState getStatus(String filename) {
        return this.cache != null
                ? this.cache.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        return this.cache != null
                ? this.cache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's downloaded flag for the key to the given value; nothing else changes.
     */
    public final void setKeepFlag(String filename, boolean keep) {
        if (this.cache != null) {
            this.cache.setDownloaded(filename, keep);
        }
    }

    /**
     * A generic error without a message: EXTRA_FILE is the empty string, unlike
     * broadcastErrorMessage, which names the file and adds a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the named index unless that same name is already loading. A null
     * or empty name does nothing.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            this.startService(intent);
            // A load that was queued to wait for a save is now running, so the queue entry is
            // dropped.
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Sends ERROR carrying the affected key in EXTRA_FILE and a readable message in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another index file so the loader receiver can merge it with the
     * active map and delete it. It skips files flagged as not found and the current file.
     * loadingFile is not set here, so replies are told apart by the MERGE_AND_DELETE extra they
     * carry.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is set by markNotFound after a merge finished or the loader
                    // reported the file missing, so each such file is requested at most until one
                    // of those happens.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Marks the request so its LOADED, FILE_NOT_FOUND and ERROR replies take the merge
                // path in AudioCacheLoaderReceiver.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                this.startService(intent);
            }
        }
    }

    /**
     * Changes the active index to filename. A switch to the current file does nothing; with a
     * named current file, its map is registered and saved and the new map is selected without
     * merging; with no file chosen yet, the new file's map receives the unnamed map's entries.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            // With no active map, as after onDestroy, the file is selected without any merge.
            if (this.cache != null) {
                if (!filename.equals(this.currentFile)) {
                    // The outgoing map is saved whether or not it has unsaved changes, and stays
                    // in the registry under its name.
                    if (this.currentFile != null && this.currentFile.length() > 0) {
                        registerCache(this.currentFile, this.cache);
                        this.saveFile(this.currentFile);
                        this.selectCache(filename, false);
                    } else {
                        // First selection: register true makes selectCache merge the entries
                        // gathered before any file was chosen into the file's map.
                        this.selectCache(filename, true);
                    }
                }
            } else {
                // selectCache creates or adopts a map; since the active one is null, nothing is
                // merged.
                this.selectCache(filename, false);
            }
        }
    }

    /**
     * False for a null URI and when no download is tracked.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null
                && fromUri != null
                && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The status, pending
     * set and task count change only when FileDownloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(fromUri);
            // Other states, including DOWNLOADED, ERROR and CANCELLED, are left as they are.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(BROADCAST_PREFIX_DOWNLOADER + ".action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                // The request carries the same index tag as the download request, so the CANCELLED
                // reply can be matched against currentFile.
                this.startService(intent);
            }
        }
    }

    /**
     * Removes the downloaded file for a URI and clears its downloaded flag. It returns true once
     * the request is accepted, including when the stored path is empty and nothing happens, and
     * false when there is no active map, no URI, no storage, or the item is not marked downloaded.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache != null
            && fromUri != null
            && fromUri.length() > 0
            && Utils.isStorageAvailable()
            && this.cache.isDownloaded(fromUri)) {
            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The deletion result arrives later through this callback, which acts on
                    // whichever map is active when it runs.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                // Clearing the flag and setting READY makes a later startDownload
                                // fetch the file again instead of taking the cached shortcut.
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            // True even when the deletion is still in progress; its outcome is reported by
            // broadcast.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() when no map is active.
     */
    public final CacheItem getItem(String fromUri) {
        return this.cache != null
                ? this.cache.getItem(fromUri)
                : CacheItem.empty();
    }

    /**
     * True when the map has any entry for the URI, whatever its state; hasFile below checks the
     * downloaded flag instead.
     */
    public final boolean isDownloaded(String fromUri) {
        return this.cache != null
                && this.cache.contains(fromUri);
    }

    /**
     * Uses the same downloaded flag as startDownload's cached shortcut, without checking that the
     * file exists.
     */
    public final boolean hasFile(String fromUri) {
        return this.cache != null
                && this.cache.isDownloaded(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return this.cache != null
                ? this.cache.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return this.cache != null
                ? this.cache.getTempPath(fromUri) : "";
    }

    /**
     * Sent after a load or a merge has been applied to the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance, giving clients direct calls to its
     * methods.
     */
    @Override
    public IBinder onBind(Intent intentIn) {
        IBinder binder = new ServiceBinder<AudioCacheService>(this);
        return binder;
    }

    /**
     * Prepares broadcasting, the notification channel, the active map and the four result
     * receivers. broadcastManager is set first because the status listener and every broadcast
     * helper use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);


        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, where a foreground notification needs one;
        // low importance and the settings below keep download progress silent and off the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    // The user-visible name of the channel.
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The map built during construction is normally kept; only a missing map or the EMPTY
        // sentinel is replaced.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getCacheSize(), this.evictionListener);
        }
        // Attached here rather than at construction, since the listener needs broadcastManager.
        this.cache.statusListener = this.internalListener;
        if (this.downloaderReceiver == null) {
            // The downloader's five result broadcasts all go to one receiver, which tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX_DOWNLOADER + ".broadcast.DOWNLOADED");
            intentFilter.addAction(BROADCAST_PREFIX_DOWNLOADER + ".broadcast.DOWNLOADING");
            intentFilter.addAction(BROADCAST_PREFIX_DOWNLOADER + ".broadcast.PROGRESS");
            intentFilter.addAction(BROADCAST_PREFIX_DOWNLOADER + ".broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX_DOWNLOADER + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            // Saver results are matched against savingFile, so it is reset to the empty string as
            // the receiver is registered.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX_SAVER + ".broadcast.SAVED");
            intentFilter.addAction(BROADCAST_PREFIX_SAVER + ".broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX_SAVER + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            // Loader results include FILE_NOT_FOUND, which only the loader sends; loadingFile
            // starts empty for the same reason as savingFile.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX_LOADER + ".broadcast.LOADED");
            intentFilter.addAction(BROADCAST_PREFIX_LOADER + ".broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(BROADCAST_PREFIX_LOADER + ".broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX_LOADER + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            // The updater reports SAVED, CANCELLED and ERROR for downloads it recorded in an index
            // that was not current.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX_UPDATER + ".broadcast.SAVED");
            intentFilter.addAction(BROADCAST_PREFIX_UPDATER + ".broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX_UPDATER + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no helper reply reaches the service while it tears down.
     * The final save is then started, and the map stays reachable for the saver through the
     * registry after this instance lets it go.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // startSave registers the map under currentFile before starting the saver, so clearing the
        // field below does not lose the data being written.
        this.saveIfChanged();
        if (this.cache != null) {
            // Detaching the listeners stops a map left in the static registry from calling into
            // this destroyed instance.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With no active map, the public getters return their defaults and the setters do nothing.
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Only passes the call on; nothing is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started requests by action. The service returns START_NOT_STICKY, so the system
     * does not recreate it after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request is expected to carry an action; the branches compare it to this
        // service's ACTION_* names.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the current index; with neither, saveFile
            // passes an empty name and startSave does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs unconditionally; requestSaveCache always sets
            // it.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || this.hasPendingChanges()) {
                this.saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; loadFile ignores a name that is still empty.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            this.loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // OVERWRITE on the incoming request becomes startDownload's force flag, which skips
            // the cached-file shortcut; the result of the call is not reported back.
            this.startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            // A missing URI makes deleteCachedFile return false with no broadcast.
            this.deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Commands already delivered are not redelivered after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Only passes the call on; removing the task does not cancel downloads or save the index here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sent when a save or load of the named index file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFile and ignores any other name.
     * Each of the three outcomes clears savingFile and then starts the queued load, if one is
     * waiting, so the load always follows the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioCacheService appState = AudioCacheService.this;
            // Only SAVED moves lastSaveTime forward; a zero timestamp would leave any change after
            // zero pending.
            if ((BROADCAST_PREFIX_SAVER + ".broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(appState.savingFile)) {
                    // Only a successful save advances lastSaveTime, to the time the save was
                    // requested, so a change made while it was written stays pending. After a
                    // cancel or error the changes stay pending and the next saveIfChanged retries.
                    appState.lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Clients learn of a finished save through this service's own SAVED action
                    // rather than the saver's.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    appState.broadcastManager.sendBroadcast(savedIntent);
                    appState.savingFile = "";
                    // loadFile itself clears queuedFile when it starts that file; the assignment
                    // below covers a name loadFile refused because it is already loading.
                    if (appState.queuedFile != null && appState.queuedFile.length() > 0) {
                        appState.loadFile(appState.queuedFile);
                        appState.queuedFile = "";
                    }
                }
            } else if ((BROADCAST_PREFIX_SAVER + ".broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(appState.savingFile)) {
                    appState.broadcastCancelled(filename);
                    appState.savingFile = "";
                    if (appState.queuedFile != null && appState.queuedFile.length() > 0) {
                        appState.loadFile(appState.queuedFile);
                        appState.queuedFile = "";
                    }
                }
            } else if ((BROADCAST_PREFIX_SAVER + ".broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(appState.savingFile)) {
                    appState.broadcastError();
                    appState.savingFile = "";
                    if (appState.queuedFile != null && appState.queuedFile.length() > 0) {
                        appState.loadFile(appState.queuedFile);
                        appState.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Replies to a loadAndMerge request carry MERGE_AND_DELETE
     * and fold the loaded map into the active one; other replies complete a load started by
     * loadFile and are accepted only for the file that is still current or still loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioCacheService appState = AudioCacheService.this;
            // Only LOADED takes the merge path on its own flag; FILE_NOT_FOUND and ERROR check the
            // same flag below.
            if ((BROADCAST_PREFIX_LOADER + ".broadcast.LOADED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Set only on requests sent by loadAndMerge.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean mergeSucceeded = false;
                        // Merge the loaded cache into the current one and delete the loaded file.
                        if (filename.length() > 0 && !filename.equals(appState.currentFile)) {
                            // The loaded map is looked up by its own file name in the static
                            // registry; when none is found, nothing is merged or deleted and no
                            // LOADED broadcast is sent.
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = appState.evictionListener;
                                    cache.statusListener = appState.internalListener;
                                    // mergeFrom is called on the loaded map, pulling the active
                                    // map's entries into it; that map then becomes active under
                                    // the current file's name.
                                    if (cache != appState.cache && appState.cache != null) {
                                        cache.mergeFrom(appState.cache);
                                    }
                                    // The adopted map now carries this service's listeners, so
                                    // later status changes are broadcast like any other.
                                    appState.cache = cache;
                                    // Re-registering under currentFile makes the next save of the
                                    // current index write the merged map.
                                    registerCache(appState.currentFile, appState.cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded index file is deleted; the
                                // outcome of the deletion is not checked.
                                File f = getFileStreamPath(filename);
                                String fp = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(fp);
                                }
                                // The flag stops loadAndMerge from asking for this file again,
                                // even if the deletion above failed.
                                markNotFound(appState, filename);
                                // The loaded map is now registered only under the current name, so
                                // it cannot be found or loaded again under its old one.
                                if (filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                mergeSucceeded = true;
                            }
                        }
                        if (mergeSucceeded) {
                            // Stamping the change time makes the merged result count as unsaved,
                            // so the next saveIfChanged writes it.
                            appState.lastChangeTime = System.currentTimeMillis();
                            appState.broadcastLoaded(filename);
                        }
                    } else {
                        // Switch to the loaded file.
                        if (filename.equals(appState.currentFile)) {
                            // register true merges the placeholder map selectCache created when
                            // the load began into the loaded map, so statuses set while loading
                            // are kept.
                            appState.selectCache(filename, true);
                            // The queued load is now done, so it is dropped instead of being
                            // started again after the next save.
                            if (filename.equals(appState.queuedFile)) {
                                appState.queuedFile = "";
                            }
                            // The merged map has not been saved yet, so it is marked as changed.
                            appState.lastChangeTime = System.currentTimeMillis();
                            appState.broadcastLoaded(filename);
                            appState.loadingFile = "";
                        }
                    }
                }
            } else if ((BROADCAST_PREFIX_LOADER + ".broadcast.CANCELLED").equals(action)) {
                // A cancelled load is reported only for the file named in loadingFile, which is
                // then cleared.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(appState.loadingFile)) {
                    appState.broadcastCancelled(filename);
                    appState.loadingFile = "";
                }
            } else if ((BROADCAST_PREFIX_LOADER + ".broadcast.FILE_NOT_FOUND").equals(action)) {
                // When the file is missing, a merge request only flags it so loadAndMerge stops
                // asking; an ordinary load that is still in progress is reported as an error
                // instead, and the empty placeholder stays active.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge request never set loadingFile, so this branch leaves it as it is.
                if (mergeAndDelete) {
                    markNotFound(appState, filename);
                } else {
                    if (filename != null && filename.equals(appState.loadingFile)) {
                        appState.broadcastError();
                        appState.loadingFile = "";
                    }
                }
            } else if ((BROADCAST_PREFIX_LOADER + ".broadcast.ERROR").equals(action)) {
                // Load errors are reported only for ordinary loads; a failed merge leaves the
                // active map unchanged with no broadcast, and its file is not flagged, so
                // loadAndMerge may ask for it again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(appState.loadingFile)) {
                        appState.broadcastError();
                        appState.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in an index other than
     * the current one. A result for a URI still tracked as pending ends that download's foreground
     * task, just as the downloader receiver does for current ones; any other SAVED result is only
     * rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioCacheService appState = AudioCacheService.this;
            // The updater reports the download URI as KEY and the local file as PATH; an empty key
            // is ignored.
            if ((BROADCAST_PREFIX_UPDATER + ".broadcast.SAVED").equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The PendingIntent travelled from the original download request through the
                    // downloader and updater extras; a cancelled one is skipped silently.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI is usually no longer pending here, since the downloader receiver
                    // removes it on DOWNLOADED before handing off to the updater, so this branch
                    // matters only when it is pending again.
                    if (appState.isPending(key)) {
                        if (appState.pendingDownloads != null) {
                            appState.pendingDownloads.remove(key);
                            if (appState.pendingDownloads.isEmpty()) {
                                appState.pendingDownloads = null;
                            }
                        }
                        // Clients receive DOWNLOADED whether or not the task is counted, so each
                        // recorded download is announced.
                        appState.broadcastDownloaded(key, path);
                        // Clamping at zero keeps the count from going negative, and
                        // stopForeground(true) also removes the progress notification once the
                        // last task ends.
                        appState.activeTasks--;
                        if (appState.activeTasks <= 0) {
                            appState.activeTasks = 0;
                            appState.saveIfChanged();
                            appState.stopForeground(true);
                        }
                    } else {
                        // Not pending: no task was counted for this URI, so only the broadcast is
                        // sent.
                        appState.broadcastDownloaded(key, path);
                    }
                }
            } else if ((BROADCAST_PREFIX_UPDATER + ".broadcast.CANCELLED").equals(action)) {
                // Cancel and error results for URIs that are not pending are ignored; for pending
                // ones they only end the foreground task, without a broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && appState.isPending(key)) {
                    if (appState.pendingDownloads != null) {
                        appState.pendingDownloads.remove(key);
                        if (appState.pendingDownloads.isEmpty()) {
                            appState.pendingDownloads = null;
                        }
                    }
                    // Same end-of-task handling as SAVED: decrement, and at zero save if needed
                    // and leave the foreground.
                    appState.activeTasks--;
                    if (appState.activeTasks <= 0) {
                        appState.activeTasks = 0;
                        appState.saveIfChanged();
                        appState.stopForeground(true);
                    }
                }
            } else if ((BROADCAST_PREFIX_UPDATER + ".broadcast.ERROR").equals(action)) {
                // As with CANCELLED, a failure in the updater is not broadcast to clients here.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && appState.isPending(key)) {
                    if (appState.pendingDownloads != null) {
                        appState.pendingDownloads.remove(key);
                        if (appState.pendingDownloads.isEmpty()) {
                            appState.pendingDownloads = null;
                        }
                    }
                    appState.activeTasks--;
                    if (appState.activeTasks <= 0) {
                        appState.activeTasks = 0;
                        appState.saveIfChanged();
                        appState.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. An event is applied when its index tag equals currentFile at
     * the moment it arrives, or when the active map already has an entry for the URI; events
     * matching neither are ignored, except that DOWNLOADED results tagged with another index are
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The tag put on the request by startDownload or cancelDownload; a reply without it
            // counts as not current.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compared with currentFile when the broadcast arrives, so a switch made while a
            // download runs turns its later results into not-current ones.
            boolean isCurrentFile = (audioCacheFilename != null)
                    && audioCacheFilename.equals(currentFile);
            // This test is a separate if, not part of the chain below, but since the actions
            // differ at most one branch runs.
            if ((BROADCAST_PREFIX_DOWNLOADER + ".broadcast.DOWNLOADING").equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (
                            isCurrentFile
                            || cache.contains(fromUri)
                        )) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Setting DOWNLOADING goes through internalListener, which stamps the change
                    // time and sends STATUS_CHANGE.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adds the URI in case tracking was lost; the set ignores duplicates, so
                    // the task count is unaffected.
                    trackPendingFile(fromUri);
                    // Passed on to clients under this service's own DOWNLOADING action with the
                    // same URI and path.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Marks the item downloaded, fires the autoplay PendingIntent when requested,
            // announces it, and ends its foreground task. When the tag names another index, the
            // result is also passed to AudioCacheUpdater to be recorded there.
            if ((BROADCAST_PREFIX_DOWNLOADER + ".broadcast.DOWNLOADED").equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Both the downloaded flag and the DOWNLOADED status are set, so
                    // startDownload's shortcut will find it once the file exists.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlaying) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, because removing it
                        // first would make isPending false and the task would never be counted
                        // down.
                        boolean broadcast = isCurrentFile || isPending(fromUri);
                        // Removal happens even when the task is not counted, so the URI is no
                        // longer reported as in flight.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the task was counted.
                        broadcastDownloaded(fromUri, toPath);
                        // A result tagged with the current index is counted down even when it was
                        // not pending, and the clamp at zero keeps such extra results from making
                        // the count negative.
                        if (broadcast) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already handled the URI because it was in
                    // the active map; the updater's SAVED reply then only rebroadcasts, since the
                    // URI is no longer pending.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()
                        ) {
                            // All three names must be non-empty, or the download is not recorded
                            // in the other index.
                            Intent updaterIntent = new Intent(BROADCAST_PREFIX_UPDATER + ".action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra carries AUTOPLAY, AUTOPLAY_INTENT
                                // and TIMESTAMP through to the updater's SAVED reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            // Started as a foreground service on API 26 and later through
                            // ContextCompat, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ((BROADCAST_PREFIX_DOWNLOADER + ".broadcast.PROGRESS").equals(action)) {
                // Updates only the shared progress notification; item state and task count are
                // left alone.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // Missing values default to zero; with total zero the bar has a maximum of
                        // zero.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null) {
                            fileName = getFileName(fileName);
                        } else {
                            fileName = "";
                        }
                        // Both values are cast to int before setProgress. Example: 1048576 of
                        // 5242880 bytes shows a bar one fifth full, with the file name from
                        // getFileName as the text.
                        Notification notification =
                            AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posting under the ID used by startForeground replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ((BROADCAST_PREFIX_DOWNLOADER + ".broadcast.CANCELLED").equals(action)) {
                // Sets CANCELLED for a known item and ends its foreground task when it is tagged
                // with the current index or still pending; no CANCELLED broadcast is sent, only
                // the STATUS_CHANGE from the status listener.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // CANCELLED is stored in the map, so cancelDownload will not send a second
                        // cancel for it.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The same counting rule as DOWNLOADED: current-index results are counted
                        // even when the URI is not pending.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ((BROADCAST_PREFIX_DOWNLOADER + ".broadcast.ERROR").equals(action)) {
                // Sets ERROR for a known item, tells clients, and ends its foreground task under
                // the same rule as CANCELLED.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // ERROR is not one of the states cancelDownload acts on, so a failed item
                        // can only be retried through startDownload.
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader message is sent in EXTRA_FILE; without one, the generic
                        // broadcastError is used.
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here EXTRA_FILE carries the message text, not a URI, and
                            // EXTRA_ERROR_MESSAGE is not set.
                            errorIntent.putExtra(EXTRA_FILE, msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Stop tracking the failed download.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // As for the other results, the last task to end triggers
                            // saveIfChanged, so the ERROR status just stored is written out.
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
