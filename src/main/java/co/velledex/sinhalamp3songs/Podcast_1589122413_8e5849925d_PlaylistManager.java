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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.  Static members can be used to check the
 * progress of the operation being handled by the service.
 * 
 * See {@link android.content.SharedPreferences}
 * @see android.app.IntentService
 */
public class Podcast_1589122413_8e5849925d_PlaylistManager extends IntentService {
	
	/**
	 * The action is to load a playlist from file.
	 * Must set the FILENAME extra.
	 * Can also set the MAX_AGE_MILLISECS extra.
	 */
	private static final String ACTION_LOAD  = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.LOAD";
	
	/**
	 * The action is to expand a playlist we just loaded from file.
	 * Can specify the SAVE_AFTER_EXPANDING flag.
	 */
	private static final String ACTION_EXPAND= "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.EXPAND";
	
	/**
	 * The action is to save the current playlist.
	 */
	private static final String ACTION_SAVE  = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.SAVE";
	
	/**
	 * Cancel an in-progress operation
	 */
	private static final String ACTION_CANCEL= "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.CANCEL";
	
	/**
	 * The playlist file name.
	 * Used with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
	 */
	private static final String EXTRA_FILENAME= "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age of a playlist file, in milliseconds; an older
	 * file is not loaded. Zero or less means no limit.
	 * Only used in conjunction with ACTION_LOAD.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS="co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The resource id from which to get the 'files' string array.
	 * Only used in conjunction with ACTION_EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID= "co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource id from which to get the 'titles' string array.
	 * Only used in conjunction with ACTION_EXPAND.
	 */
	private static final String EXTRA_TITLES_RES_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The resource id from which to get the 'track types' string array.
	 * Only used in conjunction with ACTION_EXPAND.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID= "co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The resource id from which to get the 'descriptions' string array.
	 * Only used in conjunction with ACTION_EXPAND.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Boolean extra for ACTION_EXPAND. It only counts when the filename extra is not the empty
	 * string. A missing filename still passes that test, and savePlaylist then reports
	 * ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the PlaylistStatus at the moment of sending, carried by error and not-loaded
	 * broadcasts.
	 */
	private static final String EXTRA_STATUS = "co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS";
	
	/**
	 * Id of the playlist concerned, carried by loaded, expanded and some error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast Intent sent when a playlist has been loaded from file.
	 */
	private static final String BROADCAST_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast Intent sent when no playlist could be loaded from file.
	 */
	private static final String BROADCAST_NOT_LOADED = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast Intent sent when a playlist has been expanded.
	 */
	private static final String BROADCAST_EXPANDED = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast Intent sent when a playlist has been saved.
	 */
	private static final String BROADCAST_SAVED = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast Intent sent when some error occurred.
	 */
	private static final String BROADCAST_ERROR = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.ERROR";
	
	/** Name of the shared preferences file holding the status */
	private static final String PREFS_NAME = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager";
	
	/** Current status of the PlaylistManager */
    private static final String SP_STATUS = "STATUS";
	
    /** Current status of this service */
    private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
    
    /** playlist is the result of loading and/or filling out */
    private static Playlist currentPlaylist    = null;
    
    /** Handles the task of reading playlist from the file */
	private volatile Playlist.PlaylistFileLoader loader            = null;
	
	/** Handles the task of expanding a playlist */
	private volatile Playlist.PlaylistBuilder    expander          = null;
	/**
	 * Set by a cancel request in onStartCommand on the main thread and read on the worker thread,
	 * hence volatile. Nothing here clears it, so it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean               cancelled         = false;
	
	/** For sending broadcast status reports */
	private LocalBroadcastManager broadcastManager = null;
	
	
    
	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Podcast_1589122413_8e5849925d_PlaylistManager() {
		super("Podcast_1589122413_8e5849925d_PlaylistManager");
	}

	/** The activity can use this to get an Intent to fire 
	 *  to begin loading a playlist from the specified filename,
	 *  whatever the age of the file.
	 */
    static Intent createLoadIntent(Context cw, String filename) {
    	// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
    	// onHandleIntent would use its default of one day.
    	Intent intent = new Intent(ACTION_LOAD, null, cw, Podcast_1589122413_8e5849925d_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    /**
     * Returns null when the file is missing, too old, cancelled or unreadable. The loader is kept
     * in a field so that onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFileLoader();
    	
    	if(loader != null) {
	    	try {
		    	final long nowTimestamp = System.currentTimeMillis();
		    	loader.read(this, filename);
		    	// If read leaves the loader cancelled or failed, nothing is changed here. The
		    	// status stays LOADING and null is returned.
		    	if(!loader.isCancelled() && !loader.hasFailed()) {
		    		final long playlistAgeMilliseconds = nowTimestamp - loader.timestamp;
		    		// With a limit of one day, a file written 25 hours ago is too old. A
		    		// negative age, from a file timestamp in the future, also counts as too old. A
		    		// limit of 0 or less skips both checks.
		    		final boolean fileTooOld = (maxAgeMilliseconds > 0) && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds);
		    		if(!fileTooOld) {
			    		playlist = loader.createPlaylist(this);
			    		// AudioService is told here, before onHandleIntent broadcasts the load.
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else {
			    		// The playlist stays null, so the caller sends BROADCAST_NOT_LOADED with
			    		// status STALE.
			    		setStatus(PlaylistStatus.STALE);
		    		}
		    	}
	    	}
	    	catch(FileNotFoundException fnfE) {
	    		// This catch must stay before the IOException catch, because FileNotFoundException
	    		// is a subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
    	}
		return playlist;
    }
    
    
    /**
     * Returns the last known status of the PlaylistManager
     * as stored in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Reads the value the service last persisted, so it is visible from other components. A
    	// stored name that is not a PlaylistStatus constant makes valueOf throw
    	// IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(sp != null && sp.contains(SP_STATUS)) {
    		String statusName = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    
    
    /**
     * Returns the prefix of this manager's names
     */
    public static String getPrefix() {
    	// Matches the ACTION_ and BROADCAST_ names only. The EXTRA_ names use a shorter prefix.
    	return "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.";
    }
    
    
    

    /**
     * Sets the playlist held by the manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by every caller and outlives any one service instance.
        currentPlaylist = playlist;
    }
    
    
    /**
     * Saves the specified playlist to the file with the given filename.
     * Concurrent executions are QUEUED.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written for a null playlist or an empty filename. It is reported as
		// ERROR_SAVING with the filename, if any.
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field. onDestroy checks for SAVING and will not cancel this write.
		loader = new Playlist.PlaylistFileLoader(playlist);
		if(loader == null) 
			return;
		
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * Update and save the status to SharedPreferences
     */
    private void setStatus(PlaylistStatus newstatus) {
    	// Every change is both kept in memory and persisted, so the static is... helpers and the
    	// broadcasts agree.
    	status = newstatus;
    	saveStatus(SP_STATUS, status);
    }
    
    /**
     * Broadcasts a BROADCAST_SAVED message with the
     * name of the saved file.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(sp != null) {
	    	SharedPreferences.Editor ed = sp.edit();
	    	if(ed != null) {
	    		ed.putString(key, value.name());
	    		// commit writes synchronously on the worker thread, so readStatus sees the new
	    		// value as soon as setStatus returns.
	    		ed.commit();
	    	}
    	}
    }
    
    /**
     * Broadcasts a failure message. The caller specifies
     * both the filename and playlist id so the caller can
     * decide which if either is appropriate to reveal to the
     * user, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    
    
    /**
     * Returns the playlist held by the manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Can be used in the activity to determine if the expander service
     * is currently running or not, so it can update the UI appropriately.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	// Reflects the last persisted status, even if the service that wrote it has since stopped.
    	PlaylistStatus status = readStatus(cw);
    	if(status == PlaylistStatus.EXPANDING)
            return true;
        else
        	return false;
    }
    
    /**
     * Can be used in the activity to determine if the playlist is loading or 
     * expanding   so we can update the UI appropriately.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	if((status == PlaylistStatus.LOADING) || 
           (status == PlaylistStatus.EXPANDING)
          )
            return true;
        else
        	return false;
    }
    
    /**
     * Can be used in the activity to determine if the playlist is saving or 
     * expanding so we can update the UI appropriately.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	if((status == PlaylistStatus.SAVING) || 
           (status == PlaylistStatus.EXPANDING)
          )
            return true;
        else
        	return false;    	
    }
    
    
    
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so only receivers in this process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// Stop an unfinished load unless a save is in progress.
    	if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
    	}
    	// Stop an unfinished expansion.
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }
    
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String  filename  = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent.
        		// createLoadIntent always supplies 0.
        		long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		if(filename != null && !"".equals(filename)) {
        			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        			// A cancel wins over a successful load, and the loaded playlist is dropped
        			// without replacing currentPlaylist. An expander cancelled earlier in this
        			// instance also counts.
        			if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			return;
        			}
        			else if(playlist == null) {
        	            // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
        	            // the loader cancelled or failed without throwing.
        	            Intent bintent = new Intent();
        	            bintent.setAction(BROADCAST_NOT_LOADED);
        	            bintent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	    bintent.putExtra(EXTRA_STATUS, status.name());
        	    		bintent.putExtra(EXTRA_FILENAME, filename);
        	            broadcastManager.sendBroadcast(bintent);
        	            return;
        			}
        			broadcastLoaded(filename, playlist);
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        	} 
        	else if (ACTION_EXPAND.equals(action)) {
        		// Set before checking currentPlaylist, so a missing playlist goes from EXPANDING
        		// to ERROR_EXPANDING.
        		setStatus(PlaylistStatus.EXPANDING);

        		// The loaded and/or generated playlist to expand
        		// Use the same playlist id for the expansion
        		// Use the same filename in case we want to save the expansion
        		// Use the resources specified in the intent
        		Playlist playlist = currentPlaylist;
        		if(playlist != null) {
            		String playlistId       = playlist.id;
            		// All four resource ids must be supplied. getStringArray(0) throws
            		// Resources.NotFoundException, which is not caught here.
            		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            		int titlesResourceId= intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            		int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            		int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            		String filename     = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = false;
            		if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            			saveAfterExpanding = true;
            		
            		Playlist expanded;
            		// A cancel that arrives before the build skips building entirely.
            		if(cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			expanded = null;
            			return;
            		}
            		else if(playlist != null) {
            			final Resources resources = getResources();
            			if(resources != null) {
                    		// The builder takes the source id and title, so the expansion keeps
                    		// the same playlist id. The other metadata is copied below.
                    		expander    = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                			if(expander != null) {
                    			String[] files      = resources.getStringArray(filesResourceId);
                    			String[] titles     = resources.getStringArray(titlesResourceId);
                    			String[] descs      = resources.getStringArray(descsResourceId);
                    			String[] types      = resources.getStringArray(typesResourceId);
                    			expander.description =  playlist.description;
                    			expander.artwork    =  playlist.artwork;
                    			expander.author      =  playlist.author;
                    			expander.category    =  playlist.category;
                        		expanded = expander.addTracks(files, titles, descs, types).build();
                			}
                			else {
                				expanded = null;
                			}
            			}
            			else {
            				expanded = null;
            			}
            		}
            		else {
            			expanded = null;
            		}
            		// Checked after the build, so a cancel during addTracks or build discards the
            		// result.
            		if((expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		else if(expanded != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService gets the expanded playlist. currentPlaylist becomes the
            			// expanded one only in broadcastExpanded.
            			AudioService.onPlaylistExpanded(expanded);
                		broadcastExpanded(expanded);
                		if(saveAfterExpanding) {
                			// Saving comes after the broadcast, so the status moves EXPANDED, then
                			// SAVING, then SAVED or ERROR_SAVING.
                			savePlaylist(expanded, filename);
                		}
            		}
            		else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	} 
        	else if (ACTION_SAVE.equals(action)) {
        		// Saves currentPlaylist as it is when this intent is handled, not as it was when
        		// the intent was queued.
        		setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(currentPlaylist, filename);
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand.
        	}
        }
    }
    
   
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A cancel request stops any running load or expansion
    	// and then the service.
    	if(intent != null) {
    		String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action)) {
    			// This runs on the main thread even while the worker thread is busy, so a cancel
    			// reaches a running load or expansion.
    			cancelled = true;
    			if(loader != null) {
        			loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
    			}
    			if(expander != null) {
        			expander.cancel();
    			}
    			// stopSelf() without a start id stops the service even with other requests still
    			// queued.
    			this.stopSelf();
    		}
    	}
        // The cancel intent is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * We are done loading the playlist. Keep it as the current
     * playlist and broadcast this to any receivers.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
    	if(playlist != null) {
	    	Intent intent = new Intent();
	        intent.setAction(BROADCAST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // currentPlaylist changes only here and in broadcastExpanded, so a failed or cancelled
	        // load leaves it as it was.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }
    
    /**
     * We are done expanding the playlist. Keep it as the current
     * playlist and broadcast this to any receivers.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
    	if(expandedPlaylist != null) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    currentPlaylist = expandedPlaylist;
		    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(intent);
    	}
    }
}
