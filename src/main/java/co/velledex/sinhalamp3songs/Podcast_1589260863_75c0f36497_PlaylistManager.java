/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each step records a PlaylistStatus through setStatus, which keeps it in a field and in
 * SharedPreferences so the static is* helpers can query it from other components. Results go out
 * as local broadcasts, and the loaded or expanded playlist is kept in the static currentPlaylist,
 * which is shared with getCurrentPlaylist and with ACTION_SAVE. ACTION_CANCEL is handled first in
 * onStartCommand, so it can stop work that is already running.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1589260863_75c0f36497_PlaylistManager extends IntentService {
    
    /**
     * Commands handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand before
     * it is queued.
     */
    static final String ACTION_LOAD = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.CANCEL";
    
    /**
     * Results are sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
     * not cover them.
     */
    static final String EXTRA_MAX_AGE_MSECS = "co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the preferences file that holds the status under STATUS_KEY; it is the action prefix
     * without its final dot.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the playlist outlives each service instance and is visible to the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    public Podcast_1589260863_75c0f36497_PlaylistManager() {
        super("Podcast_1589260863_75c0f36497_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, 
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, 
                    Podcast_1589260863_75c0f36497_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
        
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left unmarked here, so only a read in progress is
        // stopped when the service is destroyed.
        if (status != PlaylistStatus.SAVING 
                && loader != null 
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86,400,000 ms).
                final long maxAgeInMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MSECS, 
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked after loadPlaylist returns because it may have arrived
                // during the read.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist leaves the status set by loadPlaylist, such as STALE or
                // NOT_FOUND; when the loader reports failure it is still LOADING, and that is what
                // the NOT_LOADED broadcast carries.
                if (playlist != null) {
                    sendLoadedBroadcast(filename, playlist);
                    return; // completed loading - broadcast sent
                }
                // nothing loaded, report it together with the current status
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return; // completed loading - broadcast sent
            }
            
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so a setCurrentPlaylist call elsewhere cannot
                // change the source partway through expanding.
                final Playlist sourcePlaylist = currentPlaylist;
                final String currentPlaylistId;
                final int filesId;
                final int titlesId;
                final int descriptionsId;
                final int trackTypesId;
                final String filename;
                final boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                currentPlaylistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = (! "".equals(filename)) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // build runs.
                        builder = new Playlist.PlaylistBuilder(
                                sourcePlaylist.id, 
                                sourcePlaylist.title);
                        if (builder != null) {
                            final String[] resFiles = res.getStringArray(filesId);
                            final String[] resTitles = res.getStringArray(titlesId);
                            final String[] resDescriptions = res.getStringArray(descriptionsId);
                            final String[] resTypes = res.getStringArray(trackTypesId);

                            // The source's metadata is copied so the expanded playlist differs
                            // from it only in its tracks.
                            builder.description = sourcePlaylist.description;
                            builder.artwork = sourcePlaylist.artwork;
                            builder.author = sourcePlaylist.author;
                            builder.category = sourcePlaylist.category;
                            
                            expandedPlaylist = builder
                                    .addTracks(resFiles, resTitles, resDescriptions, resTypes)
                                    .build();
                        }
                    }
                }
                // Checked after build because a cancel from the main thread may have hit the
                // builder during it.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it becomes current and
                    // before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on this same thread after the EXPANDED broadcast, so that
                    // broadcast always comes before the save result.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
                return;
            }
            
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
                return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
                // already stopped and set cancelled
                return;
            }
        }
    }
    
    /**
     * Reads the file and returns a playlist only when it is present, readable, not cancelled and
     * within the age limit; every other path returns null, and the status it sets says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        // Assigned to the field before reading so a cancel can reach it.
        loader = new Playlist.PlaylistFileLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before the read, so the time the read takes is not counted in the
            // file's age.
            final long currAgeInMillis = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null; // cancelled or failed
            }
            final long fileAgeInMilliSecs =
                    currAgeInMillis - loader.timestamp;
            // Example with the one-day default: a timestamp 90,000,000 ms old exceeds 86,400,000
            // and is STALE. A negative age, meaning the timestamp is ahead of the clock, is also
            // STALE.
            if (maxAgeInMillis > 0 
                    && (fileAgeInMilliSecs < 0 
                        || fileAgeInMilliSecs > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null; // file is older than age passed in
            }
            
            // file exists and not too old, load it and return it
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before any broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }  catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * The playlist becomes current before the broadcast, so a receiver calling getCurrentPlaylist
     * sees it.
     */
    private void sendLoadedBroadcast(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        
    }


    
    /**
     * Receivers tell failures apart by the status name; filename and playlist id are added only
     * when they are non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * Writes the playlist through a loader built from it and broadcasts SAVED or ERROR.
     */
    private void savePlaylist(final Playlist playlist, 
            final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus((PlaylistStatus.ERROR_SAVING));
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing; with status SAVING, onDestroy does not mark it
        // cancelled.
        loader = new Playlist.PlaylistFileLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
      
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Every status change is both kept in memory and persisted.
     */
    private void setStatus(final PlaylistStatus newStatus ) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(final String key,
                            final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call right after sees the new value.
        editor.commit();
    }
    
    /**
     * Returns UNKNOWN when there are no preferences or no stored key; valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return status;
        if (prefs.contains(STATUS_KEY)) {
            final String key = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(key);
        }
        return status;
    }
    
    /**
     * These read the persisted status, so they report the last value written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The common start of every ACTION_ and BROADCAST_ name.
     */
    public static String getActionPrefix() {
        return "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.";
    }
}
