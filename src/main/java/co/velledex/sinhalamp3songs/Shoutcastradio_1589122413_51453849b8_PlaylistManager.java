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

/**
 * Handles load, expand and save intents one at a time on a worker thread. Results go out as local
 * broadcasts. The last status is stored in shared preferences, so readStatus still reports it
 * after the service stops.
 */
public class Shoutcastradio_1589122413_51453849b8_PlaylistManager extends IntentService {
    private static final String TAG = "Shoutcastradio_1589122413_51453849b8_PlaylistManager";

    private static final String ACTION_BASE = "co.velledex.sinhalamp3songs.Shoutcastradio_1589122413_51453849b8.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts. Senders and receivers must use
     * these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_BASE = "co.velledex.sinhalamp3songs.PlaylistManager.";

    /**
     * An action for an intent received by this service. Requests that a playlist file be loaded.
     */
    private static final String ACTION_LOAD
            = ACTION_BASE + "action.LOAD";

    /**
     * An action for an intent received by this service. Requests that a playlist be expanded.
     */
    private static final String ACTION_EXPAND
            = ACTION_BASE + "action.EXPAND";

    /**
     * An action for an intent received by this service. Requests that a playlist be saved
     * to a file.
     */
    private static final String ACTION_SAVE
            = ACTION_BASE + "action.SAVE";

    /**
     * An action for an intent received by this service. Requests that ongoing loading or
     * expanding be cancelled.
     */
    private static final String ACTION_CANCEL
            = ACTION_BASE + "action.CANCEL";

    /**
     * Key for string extra identifying the filename for loading/saving.
     */
    private static final String EXTRA_FILENAME
            = EXTRA_BASE + "extra.FILENAME";

    /**
     * Key for long extra identifying the maximum age in milliseconds that a playlist file may
     * have to be loaded as fresh.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Key for an extra specifying whether the playlist should be saved to a file after
     * expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for an extra specifying a string array resource id for files.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_BASE + "extra.FILES_RES_ID";

    /**
     * Key for an extra specifying a string array resource id for titles.
     */
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_BASE + "extra.TITLES_RES_ID";

    /**
     * Key for an extra specifying a string array resource id for descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Key for an extra specifying a string array resource id for track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * Key for string extra holding the name of the current status.
     */
    private static final String EXTRA_STATUS
            = EXTRA_BASE + "extra.STATUS";

    /**
     * Key for string extra holding the playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_BASE + "extra.PLAYLIST_ID";

    private static final String BROADCAST_BASE = "co.velledex.sinhalamp3songs.Shoutcastradio_1589122413_51453849b8.PlaylistManager.";

    /**
     * A broadcast sent by this service upon failing or cancelling a load, expansion or save.
     */
    private static final String BROADCAST_ERROR
            = BROADCAST_BASE + "broadcast.ERROR";

    /**
     * A broadcast sent by this service when it successfully loads a playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast sent by this service when it fails to load a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast sent by this service upon successfully expanding a playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast sent by this service upon successfully saving a playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String STATUS_SHARED_PREF_NAME = "co.velledex.sinhalamp3songs.Shoutcastradio_1589122413_51453849b8.PlaylistManager";
    private static final String STATUS_SHARED_PREF_STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read or cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFileLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	 /**
	  * This flag is only ever set to true, never cleared. Every load or expand this instance
	  * handles after a cancel reports as cancelled.
	  */
	 private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * This is the in-memory copy. The static helpers read the value stored in shared preferences
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1589122413_51453849b8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A missing extra defaults to one day in onHandleIntent, so this must be set
        // explicitly to skip the check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 disables the age check.
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSharedPref = context.getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((statusSharedPref != null) && statusSharedPref.contains(STATUS_SHARED_PREF_STATUS_KEY)) {
            statusValue = PlaylistStatus.valueOf(
                    statusSharedPref.getString(STATUS_SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    public static String getActionPrefix(){
        return ACTION_BASE;
    }

    /**
     * Static, so the playlist outlives each service instance. Load and expand replace it, and save
     * reads it.
     */
    private static Playlist loadedPlaylist;

    public Shoutcastradio_1589122413_51453849b8_PlaylistManager() {
        super(TAG);
    }

    /**
     * Loads a playlist file.
     *
     * <p>This method is synchronous and will block until it loads successfully or error conditions
     * occur. If the file is older than a positive maxAgeMilliSecs, the status is set to STALE and
     * nothing is returned.
     * @param url The playlist file to load.
     * @param maxAgeMilliSecs The maximum age (in milliseconds) that the file may have; 0 or less
     *                        disables the check.
     * @return A reference to the loaded Playlist object if it is loaded, or null otherwise.
     */
    private Playlist loadPlaylist(String url, long maxAgeMilliSecs) {
        Playlist loadedPlaylistRef = null;

        playlistLoader = new Playlist.PlaylistFileLoader();
        Playlist.PlaylistFileLoader loader = playlistLoader;

        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.read(this, url);

                // On cancel or loader error nothing is set here. The status stays LOADING from
                // onHandleIntent and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = timeNow - playlistLoader.timestamp;

                    // With the check on, a negative age counts as stale. With a one-day limit, a
                    // file saved two hours ago has age 7200000 and loads as FRESH.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        loadedPlaylistRef = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylistRef);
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

        return loadedPlaylistRef;
    }
    
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING. Success
        // returns early, so the error path runs only on failure.
        if ( p != null &&  filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFileLoader(p);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in other components sees the new status before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_SHARED_PREF_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences statusSharedPref = getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (statusSharedPref != null) {
            SharedPreferences.Editor statusSharedPrefEditor = statusSharedPref.edit();

            if (statusSharedPrefEditor != null) {
                statusSharedPrefEditor.putString(key, status.name());
                statusSharedPrefEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent showResultIntent = new Intent();
        showResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        showResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        showResultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(showResultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent showResultIntent = new Intent();
        showResultIntent.setAction(BROADCAST_ERROR);
        showResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts carry the status name so receivers can tell which step failed or was
        // cancelled.
        showResultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            showResultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            showResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(showResultIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context whether
     * or not the service is running. isLoading also counts EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		//Only cancel if it wasn't in saving mode.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );

                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ( playlistFilename != null && !"".equals(playlistFilename) ) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Checked after the load returns because a cancel can arrive from the main
                    // thread mid-load. Cancellation is reported even if the load finished.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        // Send a notification that the playlist was loaded.
                        if (loadedPlaylist != null) {
                            Intent showResultIntent = new Intent();
                            showResultIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            showResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers calling
                            // getLoadedPlaylist see it.
                            Shoutcastradio_1589122413_51453849b8_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                            showResultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            showResultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(showResultIntent);
                        }
                    } else {
                        Intent showResultIntent = new Intent();
                        showResultIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        showResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a loader error without an exception.
                        showResultIntent.putExtra(EXTRA_STATUS, status.name());
                        showResultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(showResultIntent);
                    }
                } else { // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded into the static field. Without one,
                // the error broadcast has no id.
                Playlist playlistBase = getLoadedPlaylist();
                if (playlistBase != null) {
                    String playlistId = playlistBase.id;
                    // All four array ids must be supplied. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty check. savePlaylist then
                    // reports ERROR_SAVING.
                    boolean doSave = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBase.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                    playlistBase.id, playlistBase.title);

                            if (this.playlistExpander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder entriesExpander = this.playlistExpander;
                                entriesExpander.description = playlistBase.description;
                                entriesExpander.artwork = playlistBase.artwork;
                                entriesExpander.author = playlistBase.author;
                                entriesExpander.category = playlistBase.category;
                                expandedPlaylist = entriesExpander.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel from the main thread during the build wins over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Send a notification that the playlist was expanded.
                        if (expandedPlaylist != null) {
                            Intent showResultIntent = new Intent();
                            showResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            showResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers see the
                            // expanded list.
                            Shoutcastradio_1589122413_51453849b8_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            showResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(showResultIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get that first,
                        // then SAVED or an error.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held in the static field.
                Playlist playlistBase = getLoadedPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistBase, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may be busy on the worker. A cancel
     * therefore takes effect at once instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
                }
                if ((playlistExpander != null)) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued. onHandleIntent ignores it when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }
}
