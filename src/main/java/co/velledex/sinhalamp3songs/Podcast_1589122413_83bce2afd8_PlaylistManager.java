/*
 * Keeps one current playlist in a static field and changes it through queued requests. LOAD reads
 * a playlist file and accepts it only if it is not older than the given age. EXPAND rebuilds the
 * loaded playlist's tracks from four string-array resources and may then save it, and SAVE writes
 * the loaded playlist to a file. Every step records a PlaylistStatus in private preferences and
 * ends in a local broadcast whose action begins with getActionPrefix. EXPAND and SAVE rely on a
 * playlist that was loaded earlier or set through setLoadedPlaylist, and AudioService is told of
 * each playlist that is loaded or expanded.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist requests one at a time on the IntentService worker thread, in arrival order.
 * Cancel requests take effect in onStartCommand on the main thread, so they can reach a load or
 * expand that is already running. Each status is also written to shared preferences, so callers
 * can read it through getStatus without binding to the service.
 */
public class Podcast_1589122413_83bce2afd8_PlaylistManager extends IntentService {

    // Broadcast action on loading a playlist
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast action when a playlist could not be loaded
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action on expanding a playlist
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast action on saving a playlist
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast action on error
    private static final String BROADCAST_ACTION_ERROR = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.broadcast.ERROR";

    // Action performed on a playlist: load
    private static final String ACTION_LOAD = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.action.LOAD";

    // Action performed on a playlist: save
    private static final String ACTION_SAVE = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.action.SAVE";

    // Action performed on a playlist: expand
    private static final String ACTION_EXPAND = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.action.EXPAND";

    // Action performed on a playlist: cancel
    private static final String ACTION_CANCEL = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME";

    /**
     * Long value. Zero or negative turns off the age check in loadPlaylist. If the extra is
     * missing, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Int resource id of the string array that holds one file entry per track; only EXPAND reads
     * it, as it does the three ids below.
     */
    private static final String EXTRA_FILES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Titles, descriptions and track types are read the same way as the files array and passed to
     * addTracks in that order.
     */
    private static final String EXTRA_TITLES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean, used only when EXPAND succeeds; it defaults to false and is ignored when the
     * filename extra is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * String id of the playlist, sent in the LOADED and EXPANDED broadcasts and in error
     * broadcasts when it is known; no request reads it.
     */
    private static final String EXTRA_PLAYLIST_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds PlaylistStatus.name(); receivers turn it back into a status with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS";

    // The broadcast manager that broadcasts status updates
    private LocalBroadcastManager broadcastManager;

    // The playlist loader
    private volatile Playlist.PlaylistFileLoader playlistLoader;

    // The playlist expander
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Flag marking whether the playlist operations were cancelled
    private volatile boolean cancelled;

    // The current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //
    // The loaded playlist
    //
    private static Playlist loadedPlaylist;


    /**
     * The name given to super names the IntentService worker thread.
     */
    public Podcast_1589122413_83bce2afd8_PlaylistManager() {
        super("Podcast_1589122413_83bce2afd8_PlaylistManager");
    }


    //
    // Called on creation of the service; obtains the local broadcast manager.
    //
    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts, and onCreate always runs before the first
        // request is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    //
    // Called on destruction of the service; stops any playlist operation still in progress.
    //
    @Override
    public void onDestroy() {
        // Stop the playlist file loader and the playlist builder if they are still working
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // A loader that is writing (status SAVING) is left alone, so destroying the service
            // does not mark a save in progress as cancelled.
            playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
        }

        // The builder is stopped through cancel(). A builder that is neither pending nor running
        // is left as it is, so a finished expand is not marked cancelled.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // Called after the cancels, because IntentService.onDestroy stops the worker looper.
        super.onDestroy();
    }


    //
    // Main method to perform playlist operations.
    //
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and nothing is broadcast for it.
        if (intent != null) {
            // The action picks the branch; an unknown action matches no test, and nothing is
            // stored or broadcast.
            final String action = intent.getAction();

            // LOAD ends in exactly one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
            if (ACTION_LOAD.equals(action)) {
                // Save the status
                setStatus(PlaylistStatus.LOADING);

                // Obtain the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Obtain the maximum age in milliseconds
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

                // Try to load the playlist
                boolean success = true;
                // A null or empty filename never reaches the loader; it ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If the task was cancelled or the playlist file loader or
                    // playlist expander also says it's cancelled, save the status and broadcast an
                    // error
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked after loading returns. A playlist read before
                        // the cancel is thrown away, and loadedPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // With success false, the shared tail below sends an ERROR broadcast
                        // carrying the filename and the CANCELLED_LOADING status.
                        success = false;
                    }

                    // Otherwise – set the loaded playlist status
                    else if (playlist != null) {

                        // Create an intent with the playlist id
                        Intent intentPlaylistLoaded = new Intent();

                        // Set the broadcast action
                        intentPlaylistLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        // A receiver's IntentFilter must contain every category of an intent to
                        // match, so receivers of these broadcasts must list CATEGORY_DEFAULT as
                        // well.
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the loaded playlist object
                        loadedPlaylist = playlist;

                        // Add the file name and playlist ID to the extras
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        // Only the id travels in the intent. Receivers get the playlist object
                        // through getLoadedPlaylist.
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);

                        // We're done with the status broadcasting
                        return;
                    }
                }

                // else – the filename wasn't defined
                else {
                    // An empty filename is still put into the ERROR broadcast; broadcastError
                    // leaves out only a null one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    success = false;
                }

                // If loading was cancelled or the filename wasn't defined, broadcast an error
                // message to the client
                if (!success) {

                    // Send the broadcast
                    broadcastError(filename, null);
                }

                // else – All is good, but the playlist couldn't be loaded
                else {

                    // Create an intent
                    Intent intentPlaylistNotLoaded = new Intent();

                    // Set the broadcast action
                    intentPlaylistNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // tells the receiver why, for example STALE or NOT_FOUND.
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the status to the intent
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());

                    // Add the file name to the extras
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    // Send the broadcast
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Save the status
                setStatus(PlaylistStatus.EXPANDING);

                // Obtain the loaded playlist and the current playlist ID
                Playlist playlist = null;
                // This local copy hides the static field, so the whole branch works with a single
                // snapshot of it.
                Playlist loadedPlaylist = Podcast_1589122413_83bce2afd8_PlaylistManager.loadedPlaylist;
                // Taken once, so every error broadcast below carries the id of the playlist that
                // was loaded when this request started.
                String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;

                // If no playlist was loaded, broadcast an error
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is null here, so the error carries neither a filename nor an id.
                    broadcastError(null, playlistId);
                }

                // Otherwise – obtain the resource IDs for the playlist arrays and expand the
                // playlist
                else {
                    // All four ids must name string arrays. A missing extra leaves 0, and
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expanding. A null filename still
                    // lets the flag through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Expand the playlist
                    if (cancelled) {
                        // A cancel arrived before building began. The error carries the id of the
                        // loaded playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Because cancelled is never reset, every later EXPAND handled by this
                        // service instance also ends here.
                        broadcastError(null, loadedPlaylist.id);
                        return;

                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building, so a cancel from onStartCommand
                            // can reach the builder while setTracks or build is running.
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                // If any id is 0 or names another kind of resource, getStringArray
                                // throws before any metadata is copied, and the stored status
                                // stays EXPANDING.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist details to the builder
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // The id and title come through the constructor; the other
                                // metadata is copied here. Tracks are replaced with the contents
                                // of the resource arrays.
                                builder.author = loadedPlaylist.author;
                                builder.description = loadedPlaylist.description;
                                builder.category = loadedPlaylist.category;
                                builder.artwork = loadedPlaylist.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during building wins even when build
                    // returned a playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast,
                        // so receivers already read it through getStatus.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService class
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the playlist
                        if (playlist != null) {

                            // Create an intent
                            Intent intentPlaylistExpanded = new Intent();

                            // Set the broadcast action
                            intentPlaylistExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            // The static field is replaced before sending, so a receiver calling
                            // getLoadedPlaylist gets the expanded playlist. On every error or
                            // cancel, the field keeps the earlier playlist.
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the loaded playlist object
                            Podcast_1589122413_83bce2afd8_PlaylistManager.loadedPlaylist = playlist;

                            // Add the playlist ID to the extras
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Send the broadcast
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }

                        // Save the playlist, if requested
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVED or ERROR_SAVING and sends its own broadcast,
                            // after the EXPANDED broadcast.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Reached when resources were null or build returned null without a
                        // cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Like the other expand errors, it carries the playlist id but no
                        // filename.
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the status
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Playlist operations are cancelled in onStartCommand()
            }
        }
    }


    //
    // Saves a playlist to disk
    //
    private void savePlaylist(Playlist playlist, String filename) {
        // Verify the arguments; if they're okay, save the playlist
        boolean error = true;
        // If any argument check fails, the result is ERROR_SAVING, broadcast with the given
        // filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is also set here because the expand branch calls this method directly while
            // the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the file
            error = false;
            // The playlistLoader field is reused for writing. This is why onDestroy skips it while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistFileLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // PLAYLIST_SAVED is broadcast only after write returns. Only an IOException
                    // from write is turned into ERROR_SAVING.
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the filename
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    // The stack trace is the only record of the cause; receivers only see
                    // ERROR_SAVING and the filename.
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // Broadcast an error message, if necessary
        if (error) {
            // Covers both a rejected argument and a failed write. A null filename is broadcast
            // without a filename extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    //
    // Loads a playlist from disk
    //
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, cancelled, failed or unreadable. For
        // cancelled or failed reads, the status is left as the caller set it.
        Playlist ret = null;

        // Get a reference to a playlist file loader
        playlistLoader = new Playlist.PlaylistFileLoader();
        // Each load makes a new loader and stores it in the field before reading, so a cancel from
        // the main thread marks the read that is under way.
        if (playlistLoader != null) {

            // Try to read the playlist file
            try {
                // The time is taken before reading, so the read's own duration is not counted in
                // the age.
                long currentTimeMillis = System.currentTimeMillis();

                // read sets the loader's state and timestamp. A cancel or failure during it is
                // found through isCancelled and hasFailed below, not through an exception.
                playlistLoader.read(this, filename);

                // Load the playlist if reading was neither cancelled nor failed and the file was
                // not too old
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file written 2 hours ago with a one-day limit has age 7,200,000 ≤
                    // 86,400,000, so it is fresh. A timestamp later than now gives a negative age
                    // and counts as stale.
                    long age = currentTimeMillis - playlistLoader.timestamp;

                    // If the age of the file was enforced and it was out of range, it's stale
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A stale file returns null, and the caller sends PLAYLIST_NOT_LOADED with
                        // STALE. Example: an age of 90,000,000 ms against the default 86,400,000
                        // ends here.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // AudioService is told about the playlist here. This happens before the
                        // LOADED broadcast, and even if onHandleIntent later discards the playlist
                        // because of a cancel.
                        ret = playlistLoader.createPlaylist(this);
                        // If createPlaylist returns null, the status is still FRESH, and the
                        // caller sends PLAYLIST_NOT_LOADED carrying FRESH.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the AudioService class of the loaded playlist
                        AudioService.onPlaylistLoaded(ret);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // Any other read error ends in ERROR_LOADING. The caller then sends
                // PLAYLIST_NOT_LOADED rather than ERROR, because its success flag is still true.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // A failed read that is not cancelled returns null with the status still LOADING. That
        // value reaches PLAYLIST_NOT_LOADED and also stays stored, so isLoading keeps returning
        // true.
        return ret;
    }


    //
    // Handles startCommand requests
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy. The cancelled flag is never
        // cleared, so it stays set for this service instance. The cancel intent is still passed to
        // super and queued, but onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Indicate that the task was cancelled
            cancelled = true;

            // Stop the playlist file loader and the playlist builder
            if (playlistLoader != null) {
                // Unlike onDestroy, this also marks a loader that is writing.
                playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
            }
            // cancel() is called whatever state the builder is in, unlike the pending-or-running
            // test in onDestroy.
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Quit the task
            stopSelf();
        }

        // Required: super queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    //
    // Broadcast status of saving a playlist to disk
    //
    private void broadcastPlaylistSaved(String file) {
        // No status extra is added here; setStatus has already stored SAVED, so receivers can read
        // it through getStatus.
        Intent intent = new Intent();

        // Set the action and category of the intent
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        // Broadcast the name
        broadcastManager.sendBroadcast(intent);
    }


    //
    // Creates an Intent that will invoke this IntentService
    //
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service.
        Intent ret = new Intent(ACTION_LOAD, null, context, Podcast_1589122413_83bce2afd8_PlaylistManager.class);

        // Add the filename as an extra
        ret.putExtra(EXTRA_FILENAME, filename);

        // Add the maximum age (zero milliseconds indicates no limitation) as an extra
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // A maximum age of 0 means playlists loaded through this intent are never treated as
        // stale.
        return ret;
    }

    //
    // Sets the current status
    //
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED intent read it.
        status = newStatus;

        // Store the new status
        putStatus(PREF_STATUS, newStatus);
    }


    //
    // Preferences keys
    //
    private static final String PREFERENCES = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager";

    /**
     * The only key in the PREFERENCES file; putStatus writes it and getStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";


    //
    // Stores a playlist status into the shared preferences
    //
    private void putStatus(String key, PlaylistStatus status) {
        // Get the shared preferences object
        SharedPreferences preferences = getSharedPreferences(PREFERENCES,
                                                             MODE_PRIVATE);

        // Put the preference
        if (preferences != null) {
            // If the preferences object or the editor is null, nothing is stored, while the status
            // field was already updated by setStatus.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is readable through getStatus as
                // soon as setStatus returns. This call runs on the worker thread.
                editor.commit();
            }
        }
    }


    //
    // Returns the stored playlist status
    //
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        // UNKNOWN when no status has been stored yet.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Get the shared preferences object
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
                                                                     MODE_PRIVATE);

        // Get the status
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        // Reads the stored value on every call, so it reflects the latest commit made on the
        // worker thread.
        return ret;
    }


    //
    // Called to broadcast an error message
    //
    private void broadcastError(String filename, String playlistId) {
        // Create an intent
        Intent intentError = new Intent();

        // Set the broadcast action
        intentError.setAction(BROADCAST_ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status to the intent
        intentError.putExtra(EXTRA_STATUS, status.name());

        // Add the file name and playlist ID to the extras
        if (filename != null) {
            // Filename and playlist id are each optional in the error intent, so receivers must
            // handle them being absent.
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the broadcast
        broadcastManager.sendBroadcast(intentError);
    }


    //
    // Returns the action prefix
    //
    public static String getActionPrefix() {
        // Must stay equal to the prefix of the broadcast and action constants above.
        return "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.";
    }


    //
    // Returns whether the playlist is being loaded or expanded
    //
    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // Based on the stored status, not on a running service. A status left at LOADING or
        // EXPANDING keeps this true until the next setStatus.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    //
    // Returns whether the playlist is being expanded
    //
    static boolean isExpanding(android.content.ContextWrapper context) {
        // Only EXPANDING counts. A save started after an expand has already moved the status to
        // EXPANDED and then SAVING, so it does not count here.
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }


    //
    // Returns whether the playlist is being saved or expanded
    //
    static boolean isSaving(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts here as well, because an expand request can end in savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //
    // Returns the loaded playlist
    //
    static Playlist getLoadedPlaylist() {
        // This static field outlives the service instance and is not cleared in onDestroy.
        return loadedPlaylist;
    }


    //
    // Sets a new loaded playlist
    //
    /* package */ static void setLoadedPlaylist(Playlist playlist) {
        // LOAD and EXPAND handling also replace this field; the last write wins.
        loadedPlaylist = playlist;
    }
}
