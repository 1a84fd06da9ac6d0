/*
 * Loads the stations through its PlaylistManager service, which replies with local broadcasts. A
 * fresh saved file is shown directly; otherwise expandPlaylist has the list built from the arrays,
 * and it is shown once expanded. While started, the screen binds AudioService and listens for its
 * state broadcasts, and showPlaylist lets screen and service share one playlist object. Track info
 * runs through two managed dialogs: preparing the progress dialog starts a lookup whose listener
 * fills the info fields and shows the info dialog. Those fields feed both the dialog and the
 * player panel.
 */
package co.velledex.sinhalamp3songs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Shoutcast radio screen: lists its stations, plays and stops a live stream through
 * AudioService, shows what a station's Shoutcast server reports in the track info dialog (through
 * its track info listeners) and shares a station. It has no episode page: a tap plays the station.
 */
public class Shoutcastradio_1589122413_51453849b8 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {

  // Dialog types; the track info listeners use them too.
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Context menu groups, as on the podcast screens.
  private static final int MENU_ITEM_SHARE = 4;
  private static final int MENU_ITEM_TRACK_INFO = 6;
  private static final int MENU_ITEM_PLAY = 14;
  private static final int MENU_ITEM_STOP = 17;

  /** AudioService hands it back in its state broadcasts; the podcast screens use 2. */
  private static final int PLAYER_TYPE = 1;
  /**
   * Serves as the analytics activity type and as the category of play events.
   */
  private static final String TYPE = "Shoutcastradio";
  private static final String PLAYLIST_ID = "Shoutcastradio_1589122413_51453849b8/radio_playlist_1";
  /**
   * The file in which the PlaylistManager looks for a saved playlist and where it saves the
   * expanded one.
   */
  private static final String FILENAME = "Shoutcastradio_1589122413_51453849b8_playlist.json";
  /** A saved playlist older than a day is built again from the arrays. */
  private static final long MIN_REFRESH_TIME = 86400000L;
  /**
   * Prefixes of the PlaylistManager's actions, broadcasts and extras; the names built from them
   * must match the ones that service uses.
   */
  private static final String MANAGER = "co.velledex.sinhalamp3songs.Shoutcastradio_1589122413_51453849b8.PlaylistManager.";
  private static final String EXTRA = "co.velledex.sinhalamp3songs.PlaylistManager.extra.";

  private LocalBroadcastManager broadcastManager;
  /**
   * Null until the binding connects, and set back to null when the service disconnects.
   */
  private AudioService audioService;
  /** Set from bindService, so that onStop unbinds even a binding not yet connected. */
  private boolean audioServiceBound;
  /**
   * After showPlaylist this may be the very object the service holds, so changes made to it here
   * also reach the service.
   */
  private Playlist playlist;
  private RecyclerView recyclerView;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /** Runs the fallbacks ItemInfoFallback and NoInfoToast after the dialog being prepared is up. */
  private final Handler handler = new Handler();

  /** The lookup under way, cancelled with the progress dialog or the screen. */
  TrackInfoTask trackInfoTask;
  /** The station whose info the progress dialog fetches when it is prepared. */
  AudioItem trackInfoItem;
  /**
   * Inflated once, when the info dialog is first created, then reused; null before that.
   */
  private View trackInfoView;

  // What the track info dialog shows: the station, what it plays and its server's status.
  String infoItemTitle;
  String infoTrackTitle;
  String infoTrackArtist;
  String infoTrackAlbum;
  String infoTrackExtra;
  String infoItemSubtitle;
  /** Set once a lookup has filled the fields; the player panel then shows what is on air. */
  boolean infoAvailable;
  /** The page of the last status lookup that failed with one (an HTTP error or not Shoutcast). */
  volatile String trackInfoError;

  /**
   * On connect, the list is shown again so showPlaylist can swap in the service's playlist or hand
   * over this one. A playlist that is still null is accepted and simply shows nothing.
   */
  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // serviceRef.get() can return null, and audioService then stays null.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      showPlaylist(playlist);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      audioService = null;
    }
  };

  /** Redraws the rows and the player panel while the service plays this screen's stations. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts about another screen's playlist are ignored, and so is everything before the
      // service connects.
      if (!isPlayingPlaylist()) return;
      // Only STATE_CHANGED and ERROR are registered, so the else branch handles a state change.
      if ("co.velledex.sinhalamp3songs.broadcast.ERROR".equals(intent.getAction())) {
        ((TextView) findViewById(R.id.track_title)).setText(
            intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE"));
      } else {
        recyclerView.getAdapter().notifyDataSetChanged();
        refreshPlayerView();
      }
    }
  }

  /** The stations come from the saved playlist file, or, when none is fresh, from the arrays. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both success broadcasts take the playlist the manager holds statically, not anything from
      // the intent.
      String action = intent.getAction();
      if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
          || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        showPlaylist(Shoutcastradio_1589122413_51453849b8_PlaylistManager.getLoadedPlaylist());
      } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1589122413_51453849b8_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The screen is the click listener and the context menu listener for its own rows.
    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null,
        R.layout.podcast_list_row_podcast_1589122413_83bce2afd8));
    // A radio has no shuffle or repeat.
    findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
    findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

    // The receiver is registered here, before the load it answers starts.
    playlistReceiver = new PlaylistManagerReceiver();
    IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
    filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(playlistReceiver, filter);

    Intent load = new Intent(MANAGER + "action.LOAD", null, this,
        Shoutcastradio_1589122413_51453849b8_PlaylistManager.class);
    load.putExtra(EXTRA + "FILENAME", FILENAME);
    load.putExtra(EXTRA + "MAX_AGE_MILLISECS", MIN_REFRESH_TIME);
    startService(load);

    // While this screen is in front, the volume keys adjust the music stream even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStart() {
    super.onStart();
    // The START action and PLAYER_TYPE go with the bind, and BIND_AUTO_CREATE creates the service
    // if it is not running.
    Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.START", null, this, AudioService.class);
    intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", PLAYER_TYPE);
    audioServiceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

    // A new receiver is made on each start and removed in onStop, so the panel listens only while
    // the screen is started.
    audioServiceReceiver = new AudioServiceReceiver();
    IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED");
    filter.addAction("co.velledex.sinhalamp3songs.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(audioServiceReceiver, filter);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (audioServiceBound) {
      // audioService keeps its value after unbinding; the next connection replaces it.
      unbindService(audioConnection);
      audioServiceBound = false;
    }
    broadcastManager.unregisterReceiver(audioServiceReceiver);
  }

  /** Cancels the lookup so that its listener shows no dialog on a screen that is gone. */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) trackInfoTask.cancel(true);
    // The playlist receiver lives from onCreate to onDestroy, so a load that finishes while the
    // screen is stopped is still shown.
    broadcastManager.unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  /**
   * Lists the stations. While the service holds this screen's playlist its own copy is shown, so
   * the rows show what plays; a service with none gets this one.
   */
  private void showPlaylist(Playlist loaded) {
    // If the service already plays this list from an earlier visit, the loaded copy is dropped and
    // the service's, with its current index, is shown. If the service plays another screen's list,
    // the loaded one is shown but not handed over.
    if (audioService != null && loaded != null) {
      if (loaded.hasSameSource(audioService.getPlaylist())) {
        loaded = audioService.getPlaylist();
      } else if (audioService.getPlaylist() == null) {
        audioService.setPlaylist(loaded);
      }
    }
    playlist = loaded;
    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    refreshPlayerView();
  }

  /**
   * Has the PlaylistManager build the playlist from the arrays and save it. The empty playlist
   * stashed first gives it the id.
   */
  private void expandPlaylist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = PLAYLIST_ID;
    builder.title = getString(R.string.Shoutcastradio_1589122413_51453849b8_activity_title);
    Shoutcastradio_1589122413_51453849b8_PlaylistManager.setLoadedPlaylist(builder.build());

    Intent intent = new Intent(MANAGER + "action.EXPAND", null, this,
        Shoutcastradio_1589122413_51453849b8_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1589122413_51453849b8_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1589122413_51453849b8_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1589122413_51453849b8_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1589122413_51453849b8_track_types);
    intent.putExtra(EXTRA + "FILENAME", FILENAME);
    // The expanded list is saved to FILENAME, so a load within the next day finds it and skips
    // this step.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  private boolean isPlayingPlaylist() {
    // False until the service is bound and the list is loaded.
    return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
  }

  /** Hands the service this screen's playlist and plays the station at the position. */
  private void playTrack(int position) {
    // Does nothing until both the service and the playlist exist, and ignores a position outside
    // the list.
    if (audioService == null || playlist == null || !playlist.isValidIndex(position)) return;
    // The index is set before the list is handed over, so the service's list already points at the
    // station; the intent carries the same position.
    playlist.setCurrentIndex(position);
    audioService.setPlaylist(playlist);
    audioService.playerType = PLAYER_TYPE;
    Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
    intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", position);
    intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", PLAYER_TYPE);
    startService(intent);
    Analytics.logEvent(TYPE, "Play", "Shoutcastradio_1589122413_51453849b8");
  }

  private void shareTrack(AudioItem item) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, item.title + " " + item.uri));
    startActivity(intent);
  }

  @Override
  public void onItemClick(int position) {
    playTrack(position);
  }

  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    // A position outside the list leaves the menu empty.
    if (playlist == null || !playlist.isValidIndex(position)) return;
    menu.setHeaderTitle(playlist.getItem(position).title);
    // Stop is offered only on the row the service is playing from this list while it is active;
    // every other row offers Play.
    if (isPlayingPlaylist() && playlist.isCurrentIndex(position) && audioService.isActive()) {
      menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
    } else {
      menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
    }
    menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
  }

  /** The group is the action and the item id the list position, as onItemContextMenu adds them. */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    AudioItem selected = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    // A position no longer in the list, for example after the list was replaced, goes to the
    // superclass.
    if (selected == null) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case MENU_ITEM_PLAY:
        playTrack(index);
        return true;
      case MENU_ITEM_STOP:
        startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        return true;
      case MENU_ITEM_TRACK_INFO:
        // The station is kept for onPrepareDialog, which starts the lookup when the progress
        // dialog is shown.
        trackInfoItem = selected;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
      case MENU_ITEM_SHARE:
        shareTrack(selected);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /** The player's buttons; prev and next move only the service's own playing of this list. */
  @Override
  public void onClick(View view) {
    if (audioService == null || playlist == null) return;
    int id = view.getId();
    String action = null;
    if (id == R.id.play) {
      // A negative current index, such as -1 when none is set, becomes 0, so Play starts at the
      // first station.
      playTrack(Math.max(playlist.getCurrentIndex(), 0));
    } else if (id == R.id.pause) {
      action = audioService.getPauseAction();
    } else if (id == R.id.stop) {
      action = audioService.getStopAction();
    } else if (id == R.id.prev && isPlayingPlaylist()) {
      action = audioService.getPrevAction();
    } else if (id == R.id.next && isPlayingPlaylist()) {
      action = audioService.getNextAction();
    }
    // Pause and stop are sent whichever list the service is playing.
    if (action != null) startService(new Intent(action, null, this, AudioService.class));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.audio_context_menu_share)
        .setIcon(R.drawable.ic_share_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
  }

  /** Shares the station the list points at: the one playing, else the first. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.share && playlist != null && playlist.getCurrentItem() != null) {
      shareTrack(playlist.getCurrentItem());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Managed dialogs are created once and then only prepared, so the view kept here is
        // refilled in onPrepareDialog each time the dialog shows.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, null)
            .create();

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and forgets it. It then
        // removes the dialog so the next showing builds a new one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) trackInfoTask.cancel(true);
            trackInfoTask = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
        return dialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Dialog 2 shows the fields. Dialog 3 starts the lookup of its station: a live stream's status
   * page (StreamStatusListener), else a file's or an asset's tags (TagsListener, and
   * ItemInfoFallback when the asset can't be opened); with no station it goes at once
   * (NoInfoToast).
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Prepare runs on every showDialog, so each showing of dialog 3 starts one lookup for the
    // station stored just before it.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      updateTrackDisplay();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      AudioItem item = trackInfoItem;
      // The stored station is cleared at once, so showing the dialog again without a new choice
      // finds no station and falls back to NoInfoToast.
      trackInfoItem = null;
      if (item == null) {
        handler.post(new Shoutcastradio_1589122413_51453849b8_NoInfoToast(this));
      } else if (item.isLiveStream()) {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new Shoutcastradio_1589122413_51453849b8_StreamStatusListener(this, item));
        trackInfoTask = task;
        task.execute(item.uri);
      } else if (item.isAsset()) {
        // Folder "radio" and uri "one.mp3" give the asset path radio/one.mp3.
        String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
        try {
          AssetInfoTask task = new AssetInfoTask(new Shoutcastradio_1589122413_51453849b8_TagsListener(this, item));
          trackInfoTask = task;
          // openFd throws for a missing asset and also for one stored compressed in the APK;
          // either way the lookup goes to ItemInfoFallback.
          task.execute(getAssets().openFd(path));
        } catch (IOException e) {
          trackInfoTask = null;
          handler.post(new Shoutcastradio_1589122413_51453849b8_ItemInfoFallback(this, item));
        }
      } else {
        // Any other item has its tags read by TrackStreamTask from its uri.
        TrackStreamTask task = new TrackStreamTask(new Shoutcastradio_1589122413_51453849b8_TagsListener(this, item));
        trackInfoTask = task;
        task.execute(item.uri);
      }
    }
  }

  /**
   * Shows a live stream's status as its server reports it: what it plays and, as the extra info,
   * whether it is on air, its listeners and its bitrate.
   */
  void applyTrackInfo(AudioItem item, StreamStatus trackInfo) {
    // The progress dialog goes and the old fields are cleared first, so no artist or album from an
    // earlier file lookup appears next to a station's status.
    removeDialog(DIALOG_GETTING_TRACK_INFO);
    clearTrackInfo();
    String nl = System.getProperty("line.separator");
    infoItemTitle = item.title;
    infoTrackTitle = trackInfo.getStreamTitle();
    // Any non-zero online counts as on air. For example, 12 current listeners of 40 unique, peak
    // 55, max 100 and bitrate 128 give five lines.
    infoTrackExtra = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
        + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
        + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
        + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    infoItemSubtitle = item.description;
    updateTrackDisplay();
    // The flag is set after the fields, so refreshPlayerView appends the on-air title.
    infoAvailable = true;
    refreshPlayerView();
    showDialog(DIALOG_TRACK_INFO);
  }

  /** Forgets the last lookup, whose task is done. */
  void clearTrackInfo() {
    // Also drops the task reference, so onDestroy does not cancel a lookup that has finished.
    trackInfoTask = null;
    infoItemTitle = null;
    infoTrackTitle = null;
    infoTrackArtist = null;
    infoTrackAlbum = null;
    infoTrackExtra = null;
    infoItemSubtitle = null;
    infoAvailable = false;
  }

  /**
   * Fills the track info dialog: the station's title with what it plays below it, then each row
   * that has a value; the others are hidden. The dialog's view exists once it was first created.
   */
  void updateTrackDisplay() {
    if (trackInfoView == null) return;
    // A station without a title shows track_has_no_title. Title "Radio One" playing "Song" gives
    // "Radio One", a blank line, then "Song".
    String title = infoItemTitle != null && infoItemTitle.length() > 0 ? infoItemTitle
        : getString(R.string.track_has_no_title);
    if (infoTrackTitle != null && infoTrackTitle.length() > 0) {
      String nl = System.getProperty("line.separator");
      title += nl + nl + infoTrackTitle;
    }
    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
    showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoTrackArtist);
    showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoTrackAlbum);
    // This screen keeps no year, so null hides the year row every time.
    showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
    showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoItemSubtitle);
    showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoTrackExtra);
  }

  private void showInfoRow(int headingId, int lineId, int textId, String text) {
    // Null and empty both hide the heading, the line and the text together.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  /**
   * The player panel: the station the service plays from this list and, once a lookup found it,
   * what is on air.
   */
  void refreshPlayerView() {
    // findViewById gives null when the layout has no track_title, and nothing is drawn then.
    TextView view = (TextView) findViewById(R.id.track_title);
    if (view == null) return;
    // The text is empty unless the service plays this list and is active. A found on-air title is
    // added after " - ", so now-playing text X and title Song give "X - Song"; with no now-playing
    // text, the title stands alone.
    String text = isPlayingPlaylist() && audioService.isActive() ? audioService.getNowPlayingText() : "";
    if (infoAvailable && infoTrackTitle != null && infoTrackTitle.length() > 0) {
      text += (text.length() > 0 ? " - " : "") + infoTrackTitle;
    }
    view.setText(text);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1589122413_51453849b8_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return TYPE;
  }

  @Override
  protected boolean isParentReachable() {
    return new AndromoActivity.ParentChecker().isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
