/*
 * Runs a podcast playlist screen. Episodes are shown in a RecyclerView, playback goes to
 * AudioService and downloads to AudioCacheService, both bound in onStart and unbound in onStop,
 * while Podcast_1589122413_e7be4fdcc1_PlaylistManager loads, expands and saves the list in the
 * background and hands it over through its static playlist slot. Results return as local
 * broadcasts to three receivers that replace the shared playlist field, redraw rows and start a
 * CacheRefreshTask to reconcile cache entries with files. A track info lookup runs from the
 * progress dialog to the info dialog, and its fields survive configuration changes through the
 * saved instance state.
 */
package co.velledex.sinhalamp3songs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Also acts as the listener for its own list and buttons: bindAdapter passes this activity to
 * PlaylistAdapter as context and as both the click and the context menu listener, and onClick
 * dispatches the player buttons by view id.
 */
public class Podcast_1589122413_e7be4fdcc1 extends AndromoActivity implements View.OnClickListener, RecyclerItemListeners.EpisodeClickListener,
    RecyclerItemListeners.EpisodeContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {

  /**
   * Static, so one value is shared by every instance of this screen; when false, onItemContextMenu
   * leaves out Download and Download and play for remote tracks, while the cancel, stream and
   * rewind entries stay.
   */
  private static boolean downloadEnabled = true;

  // Variables to preserve across configuration changes
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
  private static final String SAVED_REFRESH_SPINNING = "StartProgressWhenActionReady";
  private static final String SAVED_FAILED_URL = "LastBad7Html";
  private static final String SAVED_TRACK_INFO_ITEM = "GettingTrackInfo";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Saved because onCreate recomputes playlistExpandable only when PlaylistManager is idle or
   * there is no bundle; a restore during a load or expansion takes the value from here.
   */
  private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SAVED_STATUS_TEXT = "StatusText";

  // Dialog types
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * The two ids must differ: onCreateDialog and onPrepareDialog switch on them, and any other id
   * goes to the base class.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Preferences file
  private static final String PREFS_NAME = "co.velledex.sinhalamp3songs.SoundBoardActivity";

  // Other constants
  private static final String TRACK_INDEX = "TRACK_INDEX";
  /**
   * The same file name is used for load, expand, save and the load intent inside buildPlayIntent.
   * All of them must agree.
   */
  private static final String FILENAME = "Podcast_1589122413_e7be4fdcc1_playlist.json";
  /**
   * Loaded together with the shared "audio_cache.dat". The LOADED broadcast is matched against
   * both names.
   */
  private static final String CACHE_FILENAME = "Podcast_1589122413_e7be4fdcc1_cache.dat";
  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86 400 000 ms.
   */
  private static final long MIN_REFRESH_TIME = 86400000L;    // 24 hours, in millisecs
  /**
   * Serves as the analytics activity type and as the event category passed to Analytics.logEvent;
   * trackAnalyticsEvent lowercases it.
   */
  private static final String TYPE = "Podcast";
  /**
   * Key in the PREFS_NAME preferences file under which setRepeatMode stores the mode's enum name,
   * for example "ALL_TRACKS".
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Last toolbar color from onToolbarSwatchReady; it stays 0 until a swatch other than -1 arrives.
   */
  private int toolbarSwatch;

  /**
   * Obtained in onCreate; onStop must unregister, through this same instance, the receivers that
   * onStart registered.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it with this activity and
   * the string "material".
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Set by cacheConnection and set back to null in onStop; every use checks it for null, since the
   * list can be drawn and menus opened before the binding completes.
   */
  private AudioCacheService cacheService;

  /**
   * -1 means no track to autoplay. It is filled from the "AutoPlayTrack" extra in onCreate.
   */
  private int autoPlayTrack = -1;
  /**
   * -1 until onCreate fills in the default source id; share text falls back to that source's name
   * when no track gives any text.
   */
  int shareSourceId = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * The list shared by the adapter, the receivers and the service connection. It is replaced on
   * each PlaylistManager load or expansion, built from resources in onCreate for a non-expandable
   * list, and swapped for the service's own object in onServiceConnected when both have the same
   * source; it is null until one of these happens.
   */
  private Playlist playlist;
  /**
   * Looked up in onStart and nulled in onStop, so the progress updater and position broadcasts
   * leave the seek bar alone while the screen is stopped.
   */
  private SeekBar seekBar;
  private Toast toast = null;
  private AudioCacheManager loadingSnapshot;

  // Service binding for audio
  private AudioService audioService;
  /**
   * startRequested blocks a second bindService while the first is still connecting. onStop resets
   * both flags.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStartRequested = false;

  // Service binding for cache
  private boolean cacheBound = false;
  /**
   * Same pairing as for the audio service: the request flag stops a second onStart from starting
   * and binding the cache again before cacheConnection reports, and onStop resets both flags.
   */
  private boolean cacheStartRequested = false;

  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // Audio cache refresh task
  private CacheRefreshTask cacheSyncTask;

  /**
   * The running track info lookup. It is stored before execute, so cancelling the progress dialog
   * or onDestroy can cancel it, and openTrackInfo sets it to null once a live stream's result is
   * handled.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The error page (StreamStatusListener) of the last failed lookup, read by isNewFailure. volatile
   * makes the latest write visible to the reading thread.
   */
  volatile String lastErrorHtml;

  /**
   * The track info dialog is filled from these fields rather than from the item, so it can be
   * rebuilt after a configuration change from the values saved in onSaveInstanceState.
   */
  AudioItem trackInfoItem;
  /**
   * True while the info dialog should be up. onPrepareDialog fills the views only while it is set,
   * the dialog's OK and cancel handlers clear it, and it is saved so a restored dialog gets its
   * content again.
   */
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog; null until the first info dialog is created, which makes
   * onPrepareDialog and onSaveInstanceState skip their work.
   */
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog's ScrollView in pixels: read from the live view in
   * onSaveInstanceState, restored in onCreate, and applied after layout in onPrepareDialog; 0
   * opens the text at its top.
   */
  int trackInfoScrollY;

  /**
   * Gates both the Share context menu entry and the handler that builds the share intent for it.
   */
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the options menu.
   */
  private boolean shareMenuEnabled = true;

  // Other values - local, or saved/restored across config changes
  private boolean playlistExpandable;
  /**
   * When set and no autoPlayTrack is pending, the next audio service connection or adapter binding
   * plays track 0 if nothing blocks it; both places clear it once they act, and onCreate resets it
   * to false.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  /**
   * Records that the spinner should turn on once the refresh menu item exists.
   */
  private boolean refreshSpinning;
  /**
   * Non-null only while the options menu holds a refresh item, that is when refreshNeeded was true
   * at the last onCreateOptionsMenu; the spinner methods check it before touching the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * True for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh item,
   * and is saved across configuration changes.
   */
  private boolean refreshNeeded;
  /**
   * Rotation of the default display read in onCreate; stays -1 when no display was returned.
   */
  private int displayRotationValue = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Looked up lazily by the progress updater or the position broadcast, whichever runs first.
   */
  private TextView currentTimeView;
  /**
   * Cached lookup for showStatusText; playTrack and onStop clear it so the next call finds the
   * view again.
   */
  private TextView trackTitleView;
  /**
   * Last text given to showStatusText; saved in onSaveInstanceState and shown again in onCreate
   * after a restore.
   */
  private String statusText;

  /**
   * Created with the activity, so posted runnables run on the UI thread, where dialogs can be
   * shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Binding to AudioService. If the service has no playlist, it gets this one. If it already plays
   * the same source, this screen adopts the service's playlist object so the list shows the live
   * state. A playlist from another source is left alone. Only after that is the cache synced and
   * any pending autoplay run.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder is cast to ServiceBinder and the service taken from its serviceRef, so the
      // connection only works with a binder of that type; any other would throw ClassCastException
      // here.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      audioServiceBound = true;

      // If the playlist is loaded, check to see that the service has the playlist loaded, too.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A service with no playlist, or one whose list has no items, is given this screen's list,
        // so a first bind while the service is idle makes this playlist the active one.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        } else if (playlist.hasSameSource(serviceList)) {
          // Adopting the service's object makes the rows show the service's live current index and
          // play state instead of a separate copy; the adapter is repointed so it reads that same
          // object.
          playlist = serviceList;
          audioService.playerType = 2;
          audioService.setUseCache(true);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(serviceList);
        }

        // Sync the audio cache with the playlist.
        cacheSyncTask = new CacheRefreshTask();
        // A new task replaces the field each time; a pass already running is not cancelled here
        // and finishes with the fields it read at its start.
        if (cacheSyncTask != null) cacheSyncTask.execute();

        // Autoplay is consumed once. autoPlayTrack goes back to -1 and pendingAutoPlay to false,
        // so a later rebind does not start the track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // The goto_current_track item depends on audioService, so the menu is rebuilt once it is
      // known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // playTrack binds again when it sees this flag false.
      audioServiceBound = false;
    }
  };

  /**
   * Binding to AudioCacheService. It loads the shared cache file first and then this podcast's own
   * file. LOADED broadcasts for either file start another sync in AudioCacheServiceReceiver.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;

      // Load the shared cache file and the cache file of this podcast.
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge(CACHE_FILENAME);

      // If already connected to the audio service, and the playlists match, sync cache state.
      if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist())) {
        // The two bindings can complete in either order, so when the audio service connected first
        // and holds this playlist's source, its cache use is switched on from here as well.
        audioService.setUseCache(true);
      }
      // An adapter built in bindAdapter before this binding completed was given a null cache
      // manager, so it is handed the service now.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setCacheManager(cacheService);

      // Sync the audio cache.
      cacheSyncTask = new CacheRefreshTask();
      if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      loadingSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The adapter stops reading cache state from a service that is gone.
      if (adapter != null) adapter.setCacheManager((AudioCacheManager) null);
    }
  };

  /**
   * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after a
   * pause or stop. A position of -1 means no position, and the label then reads 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Both checks matter after the screen stops: onStop nulls seekBar and onDestroy nulls
      // audioService, and a run already posted then does nothing and does not repost.
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        String timeString;
        // Both branches pass the position to the seek bar, including -1; only the label differs.
        if (position != -1) {
          seekBar.setProgress(position);
          timeString = TimeFormat.formatMillis(position);
        } else {
          seekBar.setProgress(position);
          timeString = "0:00";
        }
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
        if (audioService.isPlaying()) {
          // The repost goes through the seek bar's own posting, so each tick runs on the UI
          // thread. Once isPlaying is false, that run is the last and the label keeps its final
          // position.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Runs every time a managed dialog is shown. For DIALOG_TRACK_INFO, each optional field's
   * heading, line and text are shown only when the field is non-empty and are set GONE otherwise,
   * so no empty rows appear. For DIALOG_GETTING_TRACK_INFO it starts the lookup, and the progress
   * dialog stays up until its track info listener removes it.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == DIALOG_TRACK_INFO) {
      // With showingTrackInfo false the views keep whatever they last held; trackInfoView is
      // checked because preparation works only on the view inflated by onCreateDialog.
      if (showingTrackInfo && trackInfoView != null) {
        // Fill in the dialog with the saved track info.
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // A null or empty title shows the track_has_no_title text, so the title line is never
          // blank.
          title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View heading;
        TextView text;
        View headingContainer;
        // Artist, album, year, Shoutcast and description all use this show-or-hide pattern over
        // three views: heading, line and text. Each view is null-checked, so a layout without one
        // of them still works for the others. Example: artist "Host" with an empty album shows the
        // artist row and hides the album row.
        heading = trackInfoView.findViewById(R.id.artist_heading);
        headingContainer = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (headingContainer != null) headingContainer.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (headingContainer != null) headingContainer.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        headingContainer = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (headingContainer != null) headingContainer.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (headingContainer != null) headingContainer.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        headingContainer = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (headingContainer != null) headingContainer.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (headingContainer != null) headingContainer.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        headingContainer = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (headingContainer != null) headingContainer.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (headingContainer != null) headingContainer.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        headingContainer = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (headingContainer != null) headingContainer.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // This has to be done in a separate runnable to get it executed after the layout.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.post(new Runnable() {
              @Override
              public void run() {
                // trackInfoScrollY is read when the posted runnable runs, after layout, so a value
                // restored from the bundle is applied. The scroll is posted only inside the
                // description branch, so without a description the saved offset is not applied.
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (headingContainer != null) headingContainer.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
      // The track info listeners end the lookup: they remove this dialog and show the info.
      final AudioItem pendingItem = trackInfoItem;

      // A managed dialog is prepared again when the activity restores it after a configuration
      // change, so a progress dialog that was up restarts its lookup here with the trackInfoItem
      // read from the saved state. The null case posts the toast runnable rather than acting
      // inline, so it runs after this preparation returns.
      if (pendingItem == null) {
        // Nothing to look up, for example after a restore without an item.
        handler.post(new Podcast_1589122413_e7be4fdcc1_NoInfoToast(this));
      } else if (pendingItem.trackType.isLiveStream()) {
        // A live stream whose server failed last time is not asked again.
        if (isNewFailure(pendingItem.uri)) {
          // The task is stored in trackInfoTask before it starts, so cancelling the progress
          // dialog can cancel it at any point; its listener gets the item captured here, not the
          // field.
          ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Podcast_1589122413_e7be4fdcc1_StreamStatusListener(this, pendingItem));
          trackInfoTask = streamTask;
          streamTask.execute(new String[] { pendingItem.uri });
        } else {
          // For a stream whose uri matched the last failure no request is made: openTrackInfo with
          // StreamStatus.empty() shows the item's title and description without status lines.
          openTrackInfo(pendingItem, StreamStatus.empty());
        }
      } else if (pendingItem.isAsset()) {
        // An asset is read through its file descriptor, under the playlist's folder if any.
        AssetInfoTask assetTask = new AssetInfoTask(new Podcast_1589122413_e7be4fdcc1_TagsListener(this, pendingItem));
        trackInfoTask = assetTask;
        try {
          String folder = playlist.folder;
          // Example: folder "audio" and uri "ep1.mp3" open the asset "audio/ep1.mp3"; a null or
          // empty folder opens "ep1.mp3" as it stands.
          String path = (folder != null && !"".equals(folder)) ? folder + "/" + pendingItem.uri : pendingItem.uri;
          // openFd runs here on the calling thread and only reading the tags happens in the task;
          // an unreadable path lands in the IOException branch below.
          assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
        } catch (IOException e) {
          e.printStackTrace();
          // The dialog still opens, with the item's own title and description.
          handler.post(new Podcast_1589122413_e7be4fdcc1_ItemInfoFallback(this, pendingItem));
        }
      } else {
        // A file or an episode is read from its path or url.
        TrackStreamTask fileTask = new TrackStreamTask(new Podcast_1589122413_e7be4fdcc1_TagsListener(this, pendingItem));
        // Same order as the other branches: the task is stored first and then started with the
        // item's uri, path or url alike.
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { pendingItem.uri });
      }
    }
  }

  /**
   * All broadcasts are ignored unless the service holds this playlist's source, so another
   * playlist's position and errors do not show here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Only process broadcasts if this is currently the active playlist.
      if (!isPlayingPlaylist()) return;

      if ("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("co.velledex.sinhalamp3songs.extra.STATE");
        intent.getIntExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 0);
        // A state change redraws every row rather than only the current one.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A broadcast without SEEK_POSITION reads as 0 and moves the bar and the label to the
          // start.
          int position = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
          if (currentTimeView != null) currentTimeView.setText(TimeFormat.formatMillis(position));
        }
      } else if ("co.velledex.sinhalamp3songs.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The message replaces the track title text and is kept in statusText, so it is shown
          // again after a configuration change.
          showStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Not limited to the playing playlist, because download state matters for every row.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Any status change redraws every row, whichever playlist the changed uri belongs to.
      if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          playlist.indexOfUri(uri);
        }
      } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          int index = playlist.indexOfUri(uri);
          // The toast appears only when the deleted URI belongs to this playlist.
          if (index != -1) {
            Toast.makeText(Podcast_1589122413_e7be4fdcc1.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILENAME");
        // Only loads of the shared cache or this podcast's cache trigger a sync.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
          // The cache is loaded, so sync it with the playlist.
          cacheSyncTask = new CacheRefreshTask();
          if (cacheSyncTask != null) cacheSyncTask.execute();

          // The list is redrawn right away without waiting for the sync; the sync redraws once
          // more in onPostExecute only if it changed an entry.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
        // A null or empty message shows no toast.
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast_1589122413_e7be4fdcc1.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reacts to PlaylistManager results for this podcast. isPlayingPlaylist is computed against the
   * old playlist before it is replaced. It is also true when the service has no playlist, so the
   * new list is pushed to the service in that case too.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Get the playlist, and if a service is playing, sync it with the new playlist.
        boolean isPlayingPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
        // Every load resets repeat to OFF and takes the shuffle mode from getShuffleMode. The
        // repeat mode stored in preferences is not read here.
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
        // The manager hands the loaded list over through its static slot rather than in the
        // broadcast, the same slot that expandPlaylist, savePlaylist and onItemClick use.
        Playlist loadedList = Podcast_1589122413_e7be4fdcc1_PlaylistManager.getCurrentPlaylist();

        // An empty slot leaves the current playlist, the adapter and the menu unchanged.
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          // Called before bindAdapter so that the service's current track is carried into the new
          // list before its rows are drawn.
          setPlaylistFromService(playlist);
          bindAdapter();
          // A loaded playlist is saved back. The EXPANDED branch skips this because expandPlaylist
          // already asks the manager to save after expanding.
          savePlaylist();
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When nothing could be loaded, the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPlayingPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
        Playlist loadedList = Podcast_1589122413_e7be4fdcc1_PlaylistManager.getCurrentPlaylist();

        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          setPlaylistFromService(playlist);
          bindAdapter();
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }

        // The spinner is hidden even when the slot was empty, since the expansion has ended either
        // way.
        hideRefreshSpinner();
      } else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do, other than know that the saving completed.
      } else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        final String svalue = intent.getStringExtra(
            "co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS");
        if (svalue != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant. Only ERROR_EXPANDING hides the spinner; other errors leave it as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(svalue);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist and stores it with a synchronous commit. A
   * null or empty status shows no toast. One Toast is reused, so quick taps replace the text
   * instead of queueing toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String status) {
    // Both the service and this screen's list are updated, because the service may hold another
    // list object; each call is skipped when its target is missing.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(REPEAT_MODE, mode.name());
        ed.commit();
      }
    }

    if (status != null && status.length() > 0) {
      if (status != null && status.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(status);
          toast.show();
        }
      }
    }
  }

  /**
   * Builds the share text. Example: title "Ep 1", artist "Host", no album or year, uri "ep1.mp3"
   * gives "Ep 1 (Host) ep1.mp3". With no title, the text is the uri alone. The result is always
   * wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      String artist = item.artist;
      String album = item.album;
      // The item's pubDate fills the year role and is parsed as a date rather than shown as
      // stored.
      String year = item.pubDate;
      boolean haveTitle = (title != null && title.length() > 0);
      boolean haveArtist = (artist != null && artist.length() > 0);
      boolean haveAlbum = (album != null && album.length() > 0);
      boolean haveYear = (year != null && year.length() > 0);

      if (!haveTitle) {
        if (item.uri != null && item.uri.length() > 0) text = item.uri;
      } else {
        if (haveArtist || haveAlbum || haveYear) {
          Date date;
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              // DateParser.parse must return a date for any non-empty pubDate, because getTime is
              // called on its result without a check.
              date = DateParser.parse(year);
              // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date in the device's locale.
              // Example: title "Ep 1", artist "Host", a pubDate and uri "ep1.mp3" give "Ep 1
              // (Host, <date>) ep1.mp3".
              title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            if (haveAlbum) {
              title += album;
              if (haveYear) {
                date = DateParser.parse(year);
                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            } else {
              if (haveYear) {
                date = DateParser.parse(year);
                // With neither artist nor album, the date stands alone inside the parentheses,
                // with no leading comma.
                title += DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }
          title += ")";
        }
        // title is non-empty on this path, so one space always separates it from the uri.
        if (title.length() > 0) title += " ";
        text = title + item.uri;
      }
    }

    // A null item gives the listening_to text with an empty argument.
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts a background load of FILENAME. maxAge is passed through unchanged; this screen passes
   * either MIN_REFRESH_TIME or 0.
   */
  private void requestPlaylistLoad(long maxAge) {
    // Load the playlist in a background thread.
    Intent mintent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.LOAD",
        null, this, Podcast_1589122413_e7be4fdcc1_PlaylistManager.class);
    // The outcome is handled in PlaylistManagerReceiver: PLAYLIST_LOADED installs the list, and
    // PLAYLIST_NOT_LOADED makes it expand the list from resources instead.
    mintent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", FILENAME);
    mintent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(mintent);
  }

  /**
   * Shows the info dialog for a live stream's item (StreamStatusListener), with its server's
   * status if there is one. The task and item are cleared first, so the cancel listener and
   * onDestroy do not cancel a finished task.
   */
  void openTrackInfo(final AudioItem pendingItem, final StreamStatus newTrackInfo) {
    // Both are cleared before the runnable is posted, so a cancel of the progress dialog in
    // between finds no task and leaves it alone, and a state save in between stores no item.
    clearTrackInfoTask();
    clearTrackInfoItem();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed in the same runnable that opens the info dialog, so the
          // two changes happen together on the handler's thread.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String message = "";
          StreamStatus icyInfo = newTrackInfo;
          // The check compares by reference with StreamStatus.empty(), the value onPrepareDialog
          // passes for a stream that failed before.
          if (icyInfo != null && icyInfo != StreamStatus.empty()) {
            // line.separator is "\n" on Android, so each status value lands on its own line.
            String pn = System.getProperty("line.separator");
            // With stream info, the title becomes the item title, a blank line, and the stream
            // title, for example "Live" + "\n\n" + "Now on air". Without stream info, it is the
            // item title alone.
            trackInfoTitle = (icyInfo.getStreamTitle().length() > 0)
                ? pendingItem.title + pn + pn + icyInfo.getStreamTitle()
                : pendingItem.title;
            // online is an int and any non-zero value reads as online; current and unique
            // listeners, peak, max and bitrate follow, each through its own string resource.
            message = getString(icyInfo.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + pn + getString(R.string.metadata_current_listeners, icyInfo.currentListeners,
                icyInfo.uniqueListeners)
                + pn + getString(R.string.metadata_peak_listeners, icyInfo.peakListeners)
                + pn + getString(R.string.metadata_max_listeners, icyInfo.maxListeners)
                + pn + getString(R.string.metadata_bitrate, icyInfo.bitrate);
          } else {
            trackInfoTitle = pendingItem.title;
          }
          // Without stream status this is the empty string, which makes onPrepareDialog hide the
          // Shoutcast row.
          trackInfoShoutcast = message;
          // Empty strings make onPrepareDialog hide the artist, album and year rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;
          resetTrackInfoScroll();
          // Set before showDialog because onPrepareDialog fills the views only while it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /** The lookup has ended: the cancel listener and onDestroy leave the finished task alone. */
  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  /** The lookup's item is done with, so a restore does not start it again. */
  void clearTrackInfoItem() {
    trackInfoItem = null;
  }

  /** A new track's info opens at its top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Example: with lastErrorHtml "x", "x" gives false and "y" gives true. A null uri always gives
   * false.
   */
  private boolean isNewFailure(String uri) {
    return uri != null && !uri.equals(lastErrorHtml);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Hands a freshly loaded playlist to the audio service without breaking what it is already
   * doing. If the service holds a playlist from another source, it is left untouched. If it holds
   * the same source as a different object, the current track carries over to the new list: first
   * the service's own index, if it still points at the service's current item; otherwise the
   * current item is looked up in the new list, by item and then by URI. The index is applied only
   * when loadedList says it is valid.
   */
  private void setPlaylistFromService(Playlist loadedList) {
    // Move the playlist to the service.
    if (audioService != null && loadedList != null) {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null) {
        Playlist.checkState();
        if (!serviceList.isEqualTo(playlist)) {
          // Leave the service alone if it is playing another playlist.
          if (!serviceList.hasSameSource(loadedList)) {
            return;
          }
          int currentIndex = serviceList.getCurrentIndex();
          // Example: the service's index is 3 but its current item is not the one at 3 in its
          // list, so that current item is searched in loadedList, first as an item and then by
          // uri; if found at 5, the index carried over is 5.
          if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // First, try to match the item, and if that fails use URI.
              currentIndex = loadedList.indexOfItem(currentItem);
              if (currentIndex == -1) currentIndex = loadedList.indexOfUri(currentItem.uri);
            } else {
              currentIndex = -1;
            }
          }
          // The found index is applied only if loadedList accepts it as valid; otherwise the new
          // list keeps the current index it already had.
          if (loadedList.isValidIndex(currentIndex)) {
            loadedList.setCurrentIndex(currentIndex);
          }
        }

        // Always take the existing play state, since the audio service is already running.
        loadedList.playbackState = audioService.getPlaybackState();
      }

      // Also reached when the service had no playlist at all, so the new list is installed there
      // with no index carried over.
      audioService.setPlaylist(loadedList);
      audioService.playerType = 2;
    }
  }

  /**
   * Keeps the text for onSaveInstanceState and shows it in the track_title view, looking the view
   * up only when the cached reference was cleared; a missing view leaves only the field set.
   */
  private void showStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Plays the track at a list position. The playlist's current index is set before the item is
   * read from the adapter. The service gets the whole playlist, and the play intent carries the
   * track index plus SEEK_TO when the cache holds a saved offset of 0 or more, so playback resumes
   * where it stopped.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      // Moved first so the list handed to the service below already points at the chosen track.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter, not from the playlist. Without an adapter or a bound
    // service nothing is started, although the playlist's current index has already moved.
    final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);

      // Action and class come from the bound service object, so the play intent targets the same
      // service that is bound.
      Intent mintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      mintent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", position);

      if (cacheService != null) {
        String uri = item.uri;
        int offset = cacheService.getDownloadProgress(uri);
        if (offset >= 0) {
          mintent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", offset);
        }
      }

      // The service is started before it is bound, so it keeps running after onStop unbinds it.
      startService(mintent);

      // Cleared so that showStatusText looks the view up again.
      trackTitleView = null;
      // The play intent doubles as the bind intent, and binding happens only when no connection is
      // active.
      if (!audioServiceBound) {
        audioServiceStartRequested = true;
        Context containerContext = this;
        containerContext.bindService(mintent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Lowercases TYPE with the default locale, giving "podcast_event".
   */
  private static String trackAnalyticsEvent() {
    return (TYPE.toLowerCase() + "_event");
  }

  /**
   * Asks PlaylistManager to build the playlist from the resource arrays and save it after
   * expanding. An empty playlist with the same id, shuffle, repeat and detail class as in onCreate
   * is stashed first, because the service reads it from the static slot. The spinner stays until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    // This intent is built on the application context, while savePlaylist and requestPlaylistLoad
    // use the activity; both reach the same manager service class.
    Intent intent = new Intent(
        "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast_1589122413_e7be4fdcc1_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast_1589122413_e7be4fdcc1/podcast_playlist_1";
    builder.expandSource = Playlist.ExpandSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1_Episode";

    // Stash the playlist where the PlaylistManager service can get at it.
    Podcast_1589122413_e7be4fdcc1_PlaylistManager.setCurrentPlaylist(builder.build());

    // Only resource ids travel in the intent; the manager reads the files, titles, descriptions
    // and track types arrays itself.
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1589122413_e7be4fdcc1_track_files);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1589122413_e7be4fdcc1_track_titles);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast_1589122413_e7be4fdcc1_track_descriptions);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1589122413_e7be4fdcc1_track_types);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", FILENAME);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps in the current playlist and cache.
   * Autoplay needs both a playlist and audioService; without them it waits for onServiceConnected.
   */
  private void bindAdapter() {
    // Nothing runs, autoplay included, until onCreate has found the RecyclerView.
    if (recyclerView == null) return;

    // Bind the playlist to the adapter.
    if (recyclerView.getAdapter() == null) {
      // The activity is passed as context and as both listeners; cacheService may still be null
      // here, and cacheConnection supplies it when the cache binding completes.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
          R.layout.podcast_list_row_podcast_1589122413_e7be4fdcc1));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) adapter.setCacheManager(cacheService);
      }
    }

    // The saved scroll position is applied on every binding, including after each reload or
    // expansion, so a refresh returns to the row saved before it.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on another playlist. It
        // never takes over something playing, nor a paused track of this playlist. The requested
        // track is dropped either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(0);
        }
      } else {
        // With nothing to autoplay, pendingAutoPlay is left unchanged.
        return;
      }
      // Reached after either autoplay branch, whether or not a track actually started.
      pendingAutoPlay = false;
    }
  }

  /**
   * Uses the activity's own preferences file. With no saved value the list scrolls to position 0.
   */
  private void restoreListPosition() {
    int listPosition = 0;
    // getPreferences uses a file named after this activity's class, separate from the PREFS_NAME
    // file that holds the repeat mode.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      listPosition = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }
  }

  /**
   * Writes the first fully visible row, the playlist's playback state name and its current index
   * to the activity's preferences with a synchronous commit; restoreListPosition reads back only
   * listIndex. Without a layout manager nothing is written.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 when no row is fully visible, and it is saved as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this playlist's source, whether or not it is playing.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
  }

  /**
   * Before onCreateOptionsMenu the item does not exist yet. The request is then kept in
   * refreshSpinning and acted on when the menu is built.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // Cleared once applied, so onCreateOptionsMenu does not expand the item a second time.
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Also drops a request still waiting for the menu to be built.
    refreshSpinning = false;
  }

  /**
   * The playlist has to be stashed before the service starts, because the SAVE action carries only
   * the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.action.SAVE", null, this,
        Podcast_1589122413_e7be4fdcc1_PlaylistManager.class);
    intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", FILENAME);
    // The slot is overwritten with this screen's list, replacing whatever was stashed there
    // before.
    Podcast_1589122413_e7be4fdcc1_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Checks that the cached file exists on storage.
  private boolean isCachedFileOnDisk(String fileName) {
    // Copied to a local because this runs on the CacheRefreshTask thread while onStop may null the
    // field; the local keeps the check and the use on the same object. Only the existence of the
    // path from getFilePath is tested.
    AudioCacheService cacheService = this.cacheService;
    // False when the cache service is unbound or the name is null or empty.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Reconciles the cache entries of this playlist with the files on storage and with the audio
   * service. It runs on a background thread and reads the activity's fields once, at its start, so
   * onStop clearing them can't reach a pass. It returns true only if it changed an entry, so the
   * list is redrawn only when needed.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

    public CacheRefreshTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Playlist playlist = Podcast_1589122413_e7be4fdcc1.this.playlist;
      AudioCacheService cacheService = Podcast_1589122413_e7be4fdcc1.this.cacheService;
      AudioService audioService = Podcast_1589122413_e7be4fdcc1.this.audioService;
      boolean updated = false;
      boolean isPlayingPlaylist;
      boolean isCurrentTrack;
      if (playlist != null && cacheService != null) {
        // When storage is unavailable, checkFiles is false and no file can be confirmed, so in
        // this pass every stored entry loses its keep flag and every DOWNLOADED entry drops to
        // NONE.
        boolean checkFiles = Utils.isStorageAvailable();
        boolean isDownloading = Utils.isStorageAvailable();
        if (audioService != null) {
          isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
          AudioItem compareTo =
              isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int ii = 0; ii < itemCount; ++ii) {
            // Checked on every item so that the cancel(true) in onStop ends the loop early instead
            // of touching a service that is being unbound.
            if (isCancelled()) break;

            AudioItem item = playlist.getItem(ii);
            if (item == null) continue;

            String uri = item.uri;
            isCurrentTrack = item.matches(compareTo);

            // Only entries the cache reports as downloaded are reconciled; other tracks reach only
            // the current-track step further down.
            if (cacheService.isDownloaded(uri)) {
              boolean fileExists;
              // getItem must return an entry whenever isDownloaded is true, since cacheItem is
              // used without a null check.
              CacheItem cacheItem = cacheService.getItem(uri);
              // A stored entry whose file is gone is marked not stored. A DOWNLOADED entry not yet
              // marked stored becomes stored if its file exists, and otherwise falls back to NONE
              // with the entry kept.
              if (cacheItem.downloaded) {
                fileExists = checkFiles && isCachedFileOnDisk(cacheItem.fileName);
                if (!fileExists) {
                  cacheService.setKeepFlag(uri, false);
                  updated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                fileExists = checkFiles && isCachedFileOnDisk(cacheItem.fileName);
                if (fileExists) {
                  cacheService.setKeepFlag(uri, true);
                } else {
                  // Don't delete, just update status
                  cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
              CacheItem.CacheState state = cacheItem.state;

              // While downloads are allowed, a QUEUED entry is handed to download again, but only
              // for remote tracks that are not live streams. In every other case, a PLAYING or
              // STREAMING state left on a track that is not the service's current track is reset
              // to STOPPED.
              if (!isDownloading || state != CacheItem.CacheState.QUEUED) {
                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingPlaylist ||
                      !isCurrentTrack) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              } else if (item.isRemote() && !item.trackType.isLiveStream()) {
                cacheService.downloadFile(item.uri, false);
              }
            }

            // The current track's state is taken from the service on every run: STREAMING or
            // PLAYING while playing, PAUSED while paused. When the service holds another playlist,
            // compareTo is an empty item, so no track counts as current.
            if (isPlayingPlaylist && isCurrentTrack) {
              // This step runs for every item, cached or not, so the current track gets STREAMING,
              // PLAYING or PAUSED even without a downloaded file. When the service is neither
              // playing nor paused, nothing is written and the earlier status stays.
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                updated = true;
              } else if (audioService.isPaused()) {
                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }

          }
        } else {
          // If we are not bound to the audio service, update download status.
          int itemCount = playlist.size();
          // Without an audio service only the file checks run; play states are left as they are,
          // since there is no current track to compare with.
          for (int ii = 0; ii < itemCount; ++ii) {
            if (isCancelled()) break;

            AudioItem item = playlist.getItem(ii);
            if (item == null) continue;

            String uri = item.uri;
            boolean fileExists;
            if (cacheService.isDownloaded(uri)) {
              CacheItem cacheItem = cacheService.getItem(uri);
              if (cacheItem.downloaded) {
                fileExists = checkFiles && isCachedFileOnDisk(cacheItem.fileName);
                if (!fileExists) {
                  cacheService.setKeepFlag(uri, false);
                  updated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                fileExists = checkFiles && isCachedFileOnDisk(cacheItem.fileName);
                if (fileExists) {
                  cacheService.setKeepFlag(uri, true);
                } else {
                  // Don't delete, just update status
                  cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }

      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Runs on the UI thread, where the adapter may be touched; a false result skips the redraw.
      if (!isCancelled() && result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  // Open the episode page of the clicked track.
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    Intent intent;
    intent = new Intent(this, Podcast_1589122413_e7be4fdcc1_Episode.class);
    // CLEAR_TOP closes any activities above an existing episode screen in the task, so repeated
    // clicks do not stack episode pages.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Only the index travels in the intent; the playlist goes through the static slot set next, so
    // the index refers to that same list.
    intent.putExtra(TRACK_INDEX, position);

    // Stash the playlist where the PlaylistManager service can get at it.
    Podcast_1589122413_e7be4fdcc1_PlaylistManager.setCurrentPlaylist(playlist);

    // The episode screen is started by the ActivityLauncher handed to AdManager.showInterstitial,
    // not directly from here.
    AdManager.showInterstitial(this,
        new ActivityLauncher(this, intent));
  }

  /**
   * Each menu entry uses the action as its group id and the list position as its item id;
   * onContextItemSelected reads them that way. The MENU_ITEM_* values here must match the ones
   * declared there.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    final int MENU_ITEM_SHARE = 4;
    final int MENU_ITEM_TRACK_INFO = 6;
    final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    final int MENU_ITEM_DOWNLOAD = 12;
    final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    final int MENU_ITEM_PLAY = 14;
    final int MENU_ITEM_PLAY_ALTERNATE = 15;
    final int MENU_ITEM_PAUSE = 16;
    final int MENU_ITEM_STOP = 17;
    final int MENU_ITEM_REWIND = 18;
    final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    // An invalid position adds nothing, not even a header, so the menu comes out empty.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);

      if (selectedItem != null) menu.setHeaderTitle(selectedItem.title);
      else menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Add items based on whether or not the selected track is a remote track not yet downloaded
      if (cacheService != null) {
        // Remote tracks not yet downloaded get download and stream options. Local or downloaded
        // tracks get play, pause, stop, rewind and delete.
        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile()
            && !cacheService.isDownloaded(selectedItem.uri)) {
          // downloadEnabled removes only the two download entries; cancel, stream, pause, stop and
          // rewind below are still offered.
          if (downloadEnabled) {
            String uri = selectedItem.uri;

            // Add the option to download the stream/file to cache.
            boolean showDownload = false;
            if (cacheService != null) {
              CacheItem.CacheState cacheState = cacheService.getStatus(uri);
              // Download is hidden while the track is queued, downloading, downloaded or playing.
              showDownload = cacheState != CacheItem.CacheState.QUEUED
                  && cacheState != CacheItem.CacheState.DOWNLOADING
                  && cacheState != CacheItem.CacheState.DOWNLOADED
                  && cacheState != CacheItem.CacheState.PLAYING;
            }
            // Example: a track in state NONE gets both Download and play and Download; one in
            // STREAMING gets Download only.
            if (showDownload) {
              // If we are streaming, do not offer to download and play.
              if (cacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(MENU_ITEM_DOWNLOAD, position, 0,
                  R.string.audio_context_menu_download);
            }
          }

          // Offer the cancel option if we are downloading currently.
          boolean showCancel = (cacheService != null
              && cacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING);
          if (showCancel) {
            menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0,
                R.string.audio_context_menu_cancel_download);
          }

          // Offer the stream option if we are not already playing or downloading currently.
          boolean enableStream = false;
          if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(selectedItem.uri);
            // Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so a QUEUED or
            // PAUSED track can still be streamed.
            enableStream = (cacheState != CacheItem.CacheState.STREAMING
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING);
          }
          if (enableStream) {
            menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_stream);
          }

          // Add the remaining items if this track is playing or paused.
          boolean thisTrack = (audioService != null && playlist.hasSameSource(audioService.getPlaylist()))
              && playlist.isCurrentIndex(position);
          // This branch asks the service for its live state.
          if (thisTrack && audioService.isPlaying()) {
            menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }
          if (thisTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getDownloadProgress(selectedItem.uri) > 0) {
            // For a track that is not current, Rewind appears when its saved offset is above 0.
            menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // Inhibit the "Play" option if this track is playing.
          boolean thisTrack = (audioService != null && playlist.hasSameSource(audioService.getPlaylist()))
              && playlist.isCurrentIndex(position);
          // These entries follow the playlist's recorded playbackState rather than asking the
          // service.
          AudioService.PlaybackState state = playlist.playbackState;
          // Play is offered unless this exact track is recorded as Playing, so a Preparing or
          // Paused current track still gets it.
          if (!thisTrack || state != AudioService.PlaybackState.Playing) {
            menu.add(MENU_ITEM_PLAY_ALTERNATE, position, 0, R.string.audio_context_menu_play);
          }
          if (thisTrack) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getDownloadProgress(selectedItem.uri) > 0) {
            menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          if (selectedItem != null && cacheService.isDownloaded(selectedItem.uri)) {
            // The item is in a download folder.  Enable delete option.
            menu.add(MENU_ITEM_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Its lookup runs in onPrepareDialog; onContextItemSelected opens it.
      menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
      // Track info and Share are the only entries added when the cache service is not bound.
      if (shareEnabled) {
        menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Only for expandable playlists. EXPANDED status expands again; SAVED reloads when the saved
   * file is older than MIN_REFRESH_TIME. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast_1589122413_e7be4fdcc1_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(MIN_REFRESH_TIME);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1589122413_e7be4fdcc1_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
    // -1 means no swatch, and the previous color is kept.
    if (toolbarSwatch != -1) {
      this.toolbarSwatch = toolbarSwatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Overridden menu methods
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Prev and next go to the service only when it holds this playlist. Otherwise they move the
   * local cursor and redraw the list. Play uses the current index, or 0 without a playlist.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;

    int id = view.getId();
    // Play hands the whole list to the service whatever it held before and starts at the current
    // index; without a playlist, null is passed and index 0 is sent.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent mintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        mintent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        // PLAYER_TYPE 2 matches the playerType value this class sets on the service object in
        // every place it sets one.
        mintent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
        startService(mintent);
        trackAnalyticsEvent();
        getActivityTitleForAnalytics();
        // Play is logged only when a service was bound and the intent was sent.
        Analytics.logEvent(TYPE, "Play", "Podcast_1589122413_e7be4fdcc1");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        // Pause and stop go to the service whatever playlist it holds, unlike prev and next.
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        // previous and next move only this screen's list; the service is not told, and the redraw
        // shows the new current row.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast. Without
      // a playlist the cycle reads OFF, so the first tap sets ONE_TRACK on the service and stores
      // it.
      Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * The group id selects the action and the item id is the list position. An item id of -1 and
   * unknown groups go to super. Where the cache service is unbound, an explicit service intent is
   * built and sent at the end. Analytics are logged only for actions that start playback.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int MENU_ITEM_SHARE = 4;
    final int MENU_ITEM_TRACK_INFO = 6;
    final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    final int MENU_ITEM_DOWNLOAD = 12;
    final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    final int MENU_ITEM_PLAY = 14;
    final int MENU_ITEM_PLAY_ALTERNATE = 15;
    final int MENU_ITEM_PAUSE = 16;
    final int MENU_ITEM_STOP = 17;
    final int MENU_ITEM_REWIND = 18;
    final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info is handled before the switch because it opens a dialog rather than building a
    // service intent; the lookup itself starts when DIALOG_GETTING_TRACK_INFO is prepared.
    if (groupId == MENU_ITEM_TRACK_INFO) {
      if (playlist != null) {
        final AudioItem selected = playlist.getItem(index);
        if (selected != null) {
          // Set before showDialog, since onPrepareDialog reads trackInfoItem to choose the lookup.
          trackInfoItem = selected;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    Intent intent = null;
    boolean playStarted = false;
    switch (groupId) {
      case MENU_ITEM_SHARE:
        if (shareEnabled) {
          Intent activityIntent = null;
          // Display an error if the playlist or the item is not available.
          int errorId = 0;
          if (playlist != null) {
            final AudioItem selected = playlist.getItem(index);
            if (selected != null) {
              String string = describeTrack(selected);
              if (string.length() == 0) {
                string = getString(R.string.listening_to, AppUtils.getSourceName(this, shareSourceId));
              }

              activityIntent = new Intent(Intent.ACTION_SEND);
              activityIntent.setType("text/plain");
              activityIntent.putExtra(Intent.EXTRA_TEXT, string);
            } else {
              errorId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorId = R.string.error_no_playlist;
          }

          if (errorId != 0) {
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
          }
          if (activityIntent != null) startActivity(activityIntent);
        }
        break;

      case MENU_ITEM_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          final AudioItem selected = playlist.getItem(index);
          // Live streams and non-remote tracks are skipped without a message.
          if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
            // A fresh request code keeps each autoplay PendingIntent distinct, since an equal
            // intent with the same code would return an existing PendingIntent.
            int requestCode = IdGenerator.nextId();

            // The download is handed a ready play PendingIntent for this index and title, which
            // also carries its own playlist load intent from buildPlayIntent.
            PendingIntent autoplayPendingIntent =
                buildPlayPendingIntent(this, playlist, index, selected.title, requestCode);
            if (autoplayPendingIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(selected.uri, false, true, autoplayPendingIntent);
              } else {
                // When the cache service is not bound, the same request goes as an explicit
                // DOWNLOAD intent started after the switch, with the PendingIntent as an extra.
                intent = new Intent(
                    "co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", selected.uri);
                intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", true);
                intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
              }
              // Counted as a play for analytics even though playback waits on the download.
              playStarted = true;
            } else {
              Toast.makeText(Podcast_1589122413_e7be4fdcc1.this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case MENU_ITEM_DOWNLOAD:
        if (playlist != null) {
          final AudioItem selected = playlist.getItem(index);
          if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(selected.uri, false);
            } else {
              intent = new Intent(
                  "co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", selected.uri);
              intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", false);
            }
          }
        }
        break;

      case MENU_ITEM_CANCEL_DOWNLOAD:
        // Cancel needs the bound service; without it nothing is sent.
        if (playlist != null && cacheService != null) {
          final AudioItem selected = playlist.getItem(index);
          if (selected != null) {
            cacheService.cancelDownload(selected.uri);
          }
        }
        break;

      case MENU_ITEM_PLAY:
      case MENU_ITEM_PLAY_ALTERNATE:
        // Both play entries go through playTrack, which starts the service at this index and
        // resumes from a saved offset.
        playTrack(index);
        playStarted = true;
        break;

      case MENU_ITEM_PAUSE:
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the chosen row is this playlist's current track in the
          // service; otherwise the entry does nothing.
          final boolean isTrackPlaying = (playlist.hasSameSource(audioService.getPlaylist())
              && playlist.isCurrentIndex(index));
          if (isTrackPlaying) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          }
        }
        break;

      case MENU_ITEM_STOP:
        if (audioService != null && playlist != null) {
          final boolean isTrackPlaying = (playlist.hasSameSource(audioService.getPlaylist())
              && playlist.isCurrentIndex(index));
          if (isTrackPlaying) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          }
        }
        break;

      case MENU_ITEM_REWIND:
        if (audioService != null && playlist != null) {
          final boolean isTrackPlaying = (playlist.hasSameSource(audioService.getPlaylist())
              && playlist.isCurrentIndex(index));
          boolean refreshList = false;

          // For the current track, the service seeks to 0 and the saved position is reset. For any
          // other track only the saved position is reset, and only when the cache is bound.
          if (isTrackPlaying) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // seekTo(0) moves the live player, and setDownloadProgress with 0 clears the saved
            // offset that playTrack would otherwise send as SEEK_TO, so the next play also starts
            // at the beginning.
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setDownloadProgress(playlist.getUri(index), 0);
            }
            refreshList = true;
          } else {
            if (cacheService != null) {
              cacheService.setDownloadProgress(playlist.getUri(index), 0);
              refreshList = true;
            }
          }

          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;

      case MENU_ITEM_DELETE_DOWNLOAD:
        if (playlist != null) {
          final AudioItem selected = playlist.getItem(index);
          if (selected != null) {
            // Deleting goes through the service directly when bound, otherwise through a DELETE
            // intent started after the switch.
            if (cacheService != null) {
              cacheService.deleteCachedFile(selected.uri);
            } else {
              intent = new Intent(
                  "co.velledex.sinhalamp3songs.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", selected.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Only paths that left an intent here start a service: the unbound cache cases and pause or
    // stop.
    if (intent != null) {
      startService(intent);
    }
    if (playStarted) {
      trackAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent(TYPE, "Play", "Podcast_1589122413_e7be4fdcc1");
    }

    // true marks the entry handled for every known group, even when a check above made it do
    // nothing.
    return true;
  }

  /**
   * flags 0 with the caller's requestCode, which keeps this PendingIntent apart from others built
   * for the same intent.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist pl, int position,
                                                String title, int requestCode) {
    PendingIntent pi = null;
    Intent mintent = buildPlayIntent(context, pl, position, title);
    // When fired, the PendingIntent starts AudioService with the play intent and all the extras
    // buildPlayIntent put in.
    pi = PendingIntent.getService(context, requestCode, mintent, 0);
    return pi;
  }

  /**
   * Play intent for AudioService. It carries a PendingIntent that loads FILENAME through
   * PlaylistManager, so the service can get the playlist back when the activity is gone. The title
   * is added only when non-empty.
   */
  private static Intent buildPlayIntent(Context context, Playlist pl, int position,
                                          String title) {
    Intent mintent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null, context, AudioService.class);
    mintent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", position);
    mintent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
    // PLAYLIST_ID is left out for a null playlist; the index and player type are still sent.
    if (pl != null) mintent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_ID", pl.id);
    mintent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1589122413_e7be4fdcc1_PlaylistManager.getActionPrefix());

    if (title != null && !title.isEmpty()) {
      mintent.putExtra("co.velledex.sinhalamp3songs.extra.TITLE", title);
    }

    // We also send a PendingIntent for PlaylistManager to load the playlist.
    Intent plIntent = Podcast_1589122413_e7be4fdcc1_PlaylistManager.createLoadIntent(context, FILENAME);
    // Each call draws a fresh request code, so every play intent carries its own load
    // PendingIntent instead of matching an earlier one built from an equal intent.
    mintent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, IdGenerator.nextId(), plIntent, 0));
    return mintent;
  }

  /**
   * Saved state is read before the load request so that maxAge can depend on it. When
   * PlaylistManager is already loading, no second request is made. The flags then come from the
   * bundle, or are recomputed on a fresh start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1589122413_e7be4fdcc1_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that content changes do not change the view's own size,
    // so it need not request a layout of its parent for each change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // shareSourceId starts at -1, so a new instance always fills it here.
    if (shareSourceId == -1) shareSourceId = AppUtils.getDefaultSourceId(this);

    boolean playNow = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      // playNow ends up true when the info dialog was showing or a lookup item was saved.
      playNow = showingTrackInfo;
      lastErrorHtml = savedInstanceState.getString(SAVED_FAILED_URL);
      trackInfoItem = savedInstanceState.getParcelable(SAVED_TRACK_INFO_ITEM);
      if (trackInfoItem != null) playNow = true;
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null) showStatusText(statusText);
      refreshSpinning = savedInstanceState.getBoolean(SAVED_REFRESH_SPINNING);
      refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
    }

    // Check the intent for a track to play automatically.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Track 0 autoplay is off on every creation; only an AutoPlayTrack extra in the launching
    // intent can start a track.
    pendingAutoPlay = false;

    // On this path playlist stays null until a PlaylistManagerReceiver broadcast installs one,
    // because no request is made and nothing is built from resources.
    if (!Podcast_1589122413_e7be4fdcc1_PlaylistManager.isLoadingOrExpanding(this)) {
      // isExpandable decides from the track types and files arrays whether the list must come
      // through the manager or can be built here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589122413_e7be4fdcc1_track_types,
          R.array.Podcast_1589122413_e7be4fdcc1_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAge;
        // Restoring a track info dialog or a pending item passes 0 instead of the 24-hour age.
        maxAge = (!showingTrackInfo && !playNow) ? MIN_REFRESH_TIME : 0L;
        requestPlaylistLoad(maxAge);
      } else {
        // If the playlist does not need to be expanded, build it from the resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1589122413_e7be4fdcc1/podcast_playlist_1";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
            R.array.Podcast_1589122413_e7be4fdcc1_track_files,
            R.array.Podcast_1589122413_e7be4fdcc1_track_titles,
            R.array.Podcast_1589122413_e7be4fdcc1_track_descriptions,
            R.array.Podcast_1589122413_e7be4fdcc1_track_types);
        trackBuilder.expandSource = Playlist.ExpandSource.MANUAL;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1_Episode";
        // A non-expandable list is built synchronously from the four resource arrays and bound at
        // once, without a round trip through the manager.
        playlist = trackBuilder.build();
        bindAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast_1589122413_e7be4fdcc1_track_types,
            R.array.Podcast_1589122413_e7be4fdcc1_track_files);
      }

      if (Podcast_1589122413_e7be4fdcc1_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Make sure volume shortcut keys change relevant volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Store the value of the device's display rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // getRotation gives one of the Surface.ROTATION_* constants.
      displayRotationValue = display.getRotation();
    }
  }

  /**
   * The refresh item exists only when refreshNeeded is set. A spinner requested before the menu
   * was built is turned on here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh is on for the playlist.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) showRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner is loaded again into the same layout that onCreate used.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the track info task so that its callback does not post dialogs to a destroyed
   * activity.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // Dropping audioService makes a progress update that is still posted do nothing.
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent mintent = null;
    boolean processed = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      // The repeat entries apply silently, with no toast, and only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.preferences:
        mintent = new Intent(this, PodcastPreferences.class);
        startActivity(mintent);
        processed = true;
        break;

      case R.id.share:
        String action = "";
        // While the service is active, its now-playing text and URI are shared, even when it plays
        // another playlist. If nothing gives any text, the source name is used.
        if (audioService != null && audioService.isActive()) {
          String status = audioService.getNowPlayingText();
          // The no_track text counts as no text, so an idle service does not produce a share line
          // about that placeholder.
          if (status != null && status.length() > 0 && !status.equals(
              getString(R.string.no_track)))
            action = getString(R.string.listening_to, status);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            String url = audioItem.uri;
            // Example: now-playing "Ep 1" and uri "ep1.mp3" give the listening_to text for "Ep 1"
            // followed by " ep1.mp3"; with no now-playing text only the uri is shared.
            if (action.length() > 0) action += " ";
            action += url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          action = describeTrack(playlist.getCurrentItem());
        }
        if (action.length() == 0)
          action = getString(R.string.listening_to, AppUtils.getSourceName(this, shareSourceId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, action);
        startActivity(shareIntent);
        processed = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          mintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(mintent);
        }
        // processed is true even without a service, so the item is never passed on to super.
        processed = true;
        break;

      case R.id.goto_current_track:
        Intent intent = null;
        boolean isPlayingPlaylist = (playlist != null && audioService != null && playlist.hasSameSource(
            audioService.getPlaylist()));
        int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
        // Opens the episode only when the service holds this playlist and a current track exists.
        if (isPlayingPlaylist && currentTrack != -1) {
          intent = new Intent(this, Podcast_1589122413_e7be4fdcc1_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra(TRACK_INDEX, currentTrack);

          // Stash the playlist where the PlaylistManager service can get at it.
          Podcast_1589122413_e7be4fdcc1_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }
        processed = true;
        break;

      case R.id.refresh:
        // The list position is saved first so the list can be put back after expanding.
        saveListPosition();
        expandPlaylist();
        trackAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(TYPE, "Refresh", "Podcast_1589122413_e7be4fdcc1");
        processed = true;
        break;
    }

    // Unknown items, the shuffle items, and the repeat items without a playlist fall back to
    // super.
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Written on every pause, so restoreListPosition can return to it after any later reload.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // onServiceConnected and the playlist receiver invalidate the menu, so this visibility follows
    // the binding and each new list.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      // This item is visible if this playlist is playing and has a current track
      boolean isEnabled = (playlist != null && audioService != null && playlist.hasSameSource(
          audioService.getPlaylist()))
          && (playlist.getCurrentIndex() != -1);
      item.setVisible(isEnabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Set here and cleared again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(SAVED_TRACK_INFO_ITEM, trackInfoItem);
    }
    // A null lastErrorHtml is stored as null and restored as null.
    outState.putString(SAVED_FAILED_URL, lastErrorHtml);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view. trackInfoItem is saved only
    // when non-null, so it restores as null otherwise.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_REFRESH_SPINNING, refreshSpinning);
    outState.putBoolean(SAVED_NEED_REFRESH, refreshNeeded);
    outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }

  /**
   * Binds AudioService with BIND_AUTO_CREATE without starting it; only playTrack starts it. The
   * cache service is both started and bound, so it outlives the unbind in onStop. When it is
   * already bound, both cache files are loaded again. Each receiver is registered only if null and
   * is released in onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    // Looked up again on every start because onStop drops it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (!audioServiceBound && !audioServiceStartRequested) {
      audioServiceStartRequested = true;
      // PLAYER_TYPE 2 rides on the bind intent, matching the playerType set on the service after
      // it connects.
      Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
      Context containerContext = this;
      containerContext.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheStartRequested) {
      cacheStartRequested = true;
      Context containerContext;
      Intent intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.START", null, getApplicationContext(),
          AudioCacheService.class);
      containerContext = this;
      containerContext.startService(intent);
      // BIND_IMPORTANT asks the system to rank the cache service as important as this client while
      // bound.
      containerContext.bindService(intent, cacheConnection,
          Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else if (cacheBound && cacheService != null) {
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge(CACHE_FILENAME);
    }

    // Start listening for notifications from AudioCacheService.
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR");
      // CATEGORY_DEFAULT in the filter still matches broadcasts that carry no category, since a
      // filter only needs to contain every category the intent has.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new Podcast_1589122413_e7be4fdcc1.AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        // Registered with LocalBroadcastManager, so the receiver sees only broadcasts sent through
        // it inside this process.
        broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    // Start listening for notifications from AudioService.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Podcast_1589122413_e7be4fdcc1.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Start listening for notifications from PlaylistManager.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_e7be4fdcc1.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new Podcast_1589122413_e7be4fdcc1.PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }

  /**
   * Saves the playlist unless a save is already running, cancels the cache sync, unbinds both
   * services and unregisters every receiver. View references are dropped so they are looked up
   * again on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Podcast_1589122413_e7be4fdcc1_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound) {
      // unbindService does not call onServiceDisconnected, so the flags are reset here; the
      // service keeps running if playTrack started it.
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStartRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter stops reading from the cache service before the binding is released below.
    if (adapter != null) adapter.setCacheManager((AudioCacheManager) null);

    // Called before cacheService is cleared so it gets the live service. It can already be null
    // when the binding never completed.
    AudioCacheService.requestSaveCache(this, cacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStartRequested = false;
      cacheService = null;
    }

    // Stop listening for notifications from AudioCacheService.
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Stop listening for notifications from AudioService.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Stop listening for notifications from PlaylistManager.
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    // Hiding also clears refreshSpinning, so the next menu build does not turn the spinner back
    // on.
    hideRefreshSpinner();
  }

  /**
   * A managed dialog is created once per id until removeDialog. trackInfoView is kept for
   * onPrepareDialog and onSaveInstanceState. Closing the info dialog either way clears
   * showingTrackInfo, so it is not reopened after rotation. Cancelling the progress dialog stops a
   * running lookup and removes the dialog, so the next request builds it fresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Inflate the dialog layout to get the views.
        LayoutInflater li = LayoutInflater.from(this);
        // Each created info dialog replaces trackInfoView with its freshly inflated layout.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);

        // Attaches the dialog layout to the dialog
        android.support.v7.app.AlertDialog.Builder wl = new android.support.v7.app.AlertDialog.Builder(this);
        wl.setTitle(R.string.track_info_dialog_title);
        wl.setView(trackInfoView);
        wl.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        wl.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = wl.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Only a running lookup is cancelled and removed; otherwise the cancelled dialog stays
            // among the activity's managed dialogs and is reused next time.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        // Ids other than the two track info dialogs are left to the base class.
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }
}
