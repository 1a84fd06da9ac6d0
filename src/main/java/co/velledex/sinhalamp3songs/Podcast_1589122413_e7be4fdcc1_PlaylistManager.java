/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll progress through the static is… helpers. Results go out as local broadcasts
 * and, for loads and expansions, through AudioService callbacks and the static current playlist. A
 * CANCEL intent is caught in onStartCommand so it takes effect while earlier intents are still
 * being handled.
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

public class Podcast_1589122413_e7be4fdcc1_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is read by other classes through
   * getCurrentPlaylist without binding to the service.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and flag this loader
   * while onHandleIntent uses it on the worker thread; savePlaylist also reuses it for writing.
   */
  private volatile Playlist.PlaylistFileLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent; it is checked between steps of LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Also persisted by setStatus; broadcastError reads this field, so it must be set before any
   * error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1589122413_e7be4fdcc1_PlaylistManager()
  {
    super("Podcast_1589122413_e7be4fdcc1_PlaylistManager");
  }
  
  /**
   * Stores a maximum age of 0, which loadPlaylist treats as "accept any age", rather than the
   * one-day default that applies when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(
      "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.LOAD", null, context, Podcast_1589122413_e7be4fdcc1_PlaylistManager.class);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on a missing file, an I/O error, a cancelled or failed read, or a stale file;
   * callers then tell these cases apart by the status it leaves behind.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistFileLoader();
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long loadStartTime = System.currentTimeMillis();
        this.playlistLoader.read(this, filename);
        if ((!this.playlistLoader.isCancelled()) && 
          (!this.playlistLoader.hasFailed()))
        {
          // Example: a one-day limit (86,400,000 ms) with a file stamped two days before the load
          // began gives an age of 172,800,000, so the file is STALE.
          long age = loadStartTime - this.playlistLoader.timestamp;
          // A positive maximum age rejects files that are older or dated in the future
          if ((maxAgeInMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeInMilliSecs)))
          {
            playlist = this.playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told here, before onHandleIntent checks for cancellation, so it can
            // receive a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
        setStatus(errorStatus);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(errorStatus);
      }
    }
    return playlist;
  }
  
  /**
   * Static and context-based, so any component can read the persisted status; Enum.valueOf throws
   * if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching disk.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    // Replaces the loader reference with a writer, which is why onDestroy avoids cancelling it
    // while the status is SAVING.
    this.playlistLoader = new Playlist.PlaylistFileLoader(playlist);
    if (this.playlistLoader == null) {
      return;
    }
    try
    {
      this.playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the in-memory field first, then writes the same value to preferences synchronously.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the next step runs and the
        // static readers see it.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The broadcast manager is needed by every broadcast helper, so it must exist before any intent
   * is handled.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader still pending or running is marked cancelled unless a save is in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService calls this on one worker thread, one intent at a time, so a queued SAVE never
   * overlaps a running LOAD or EXPAND in this instance.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME");
      // A missing extra falls back to one day; createLoadIntent always supplies 0, which disables
      // the age check.
      long maxAgeInMilliSecs = intent.getLongExtra(
        "co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
      // Cancellation can come from the flag or from either worker being cancelled by
      // onStartCommand or onDestroy, and it wins over a loaded playlist.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || 
        ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          
          // The static playlist is replaced only after the cancellation check, so a cancelled load
          // leaves the previous playlist in place.
          currentPlaylist = playlist;
          
          broadcastIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a failed read
      // that threw nothing leaves it at LOADING.
      broadcastIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS", this.status.name());
      broadcastIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", filename);
      
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      String playlistId = null;
      Playlist expandedPlaylist = null;
      
      // Expansion works on whatever playlist a previous LOAD, EXPAND or setCurrentPlaylist left
      // behind.
      Playlist playlist = getCurrentPlaylist();
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        playlistId = playlist.id;
        // Each of these ids is passed to getStringArray below, so every one must name a
        // string-array resource.
        int filesResId = intent.getIntExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
          "co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, because "".equals(null) is false; savePlaylist then
        // rejects it as ERROR_SAVING.
        boolean savePlaylist = (!"".equals(filename)) && (intent.getBooleanExtra(
          "co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder copies only id and title here; author, artwork, description and category
            // are copied next, and the new tracks come from the four arrays.
            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              this.playlistExpander.author = playlist.author;
              this.playlistExpander.artwork = playlist.artwork;
              this.playlistExpander.description = playlist.description;
              this.playlistExpander.category = playlist.category;
              
              expandedPlaylist = this.playlistExpander
                .addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives during build is seen here and reported with the playlist id
        // captured earlier.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService is told before the broadcast and before currentPlaylist changes, so a
          // receiver of PLAYLIST_EXPANDED reads the expanded playlist from getCurrentPlaylist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            
            currentPlaylist = expandedPlaylist;
            
            broadcastIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (savePlaylist) {
            // Saving runs inside the same intent, so the final status is SAVED or ERROR_SAVING
            // rather than EXPANDED.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE stores whatever playlist is current; if none exists, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      
      Playlist playlist = getCurrentPlaylist();
      
      String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
    else
    {
      // Cancellation is handled in onStartCommand
      "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches the worker objects
   * while onHandleIntent is still busy with earlier work.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf ends the service, which leads to onDestroy.
      stopSelf();
    }
    // The CANCEL intent is still passed to the base class, so it is queued and later reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
