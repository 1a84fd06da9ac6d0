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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Episode list of the podcast; controls playback through {@link AudioService} and downloads
 * through {@link AudioCacheService}.
 */
public class Podcast_1589260863_75c0f36497 extends AndromoActivity implements
        View.OnClickListener, RecyclerItemListeners.EpisodeClickListener,
        RecyclerItemListeners.EpisodeContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextMenuListener {

    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Static and initialized to true; onItemContextMenu offers the download and download-and-play
     * entries only while it is true, and this class never changes it.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 marks it unset; onCreate fills it from AppUtils.getDefaultSourceId, and both share paths
     * pass it to AppUtils.getSourceName to build the fallback share text when an item gives no
     * description.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * trackTitle through trackInfoScrollY hold the contents of track info dialog 2:
     * prepareTrackInfo fills them, onPrepareDialog copies them into the dialog's views, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can come back
     * with the same text and scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress: set before showDialog(3) and read by onPrepareDialog
     * to choose the task. It is cleared by prepareTrackInfo, by cancelling the progress dialog and
     * in onDestroy, and saved as "GettingTrackInfo" so a recreated activity knows a lookup was
     * pending.
     */
    AudioItem pendingTrack;
    /**
     * Ringtone request waiting on a permission step: the menu group (1 ringtone, 2 notification, 3
     * alarm) and the row position, both -1 when nothing is pending. Neither is written to the
     * saved instance state.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;
    /**
     * The page a live stream's server answered when its info fetch failed (ERROR_HTTP) or it isn't
     * Shoutcast (ERROR_NOT_SHOUTCAST); set by its StreamStatusListener.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK and cancel handlers reset it, and onSaveInstanceState
     * reads it to decide whether to record the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Background task behind progress dialog 3; it is cancelled with interruption when that dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * The list the adapter shows; replaced by the service's own object when that one has the same
     * source, and by the manager's list when a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    private int toolbarSwatch;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int unsetTrackIndex = -536870913;
    private int unsetPlayIndex = -536870913;
    /**
     * These three gate the ringtone, notification and alarm groups 1 to 3 in
     * onContextItemSelected; all start false and this class never sets them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed controls the row share entry and its handler; shareMenuShown decides in
     * onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Last text written by setStatusText, kept so onSaveInstanceState can save it and onCreate can
     * put it back on the title view.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Next visibility for the blinking time label: true means the next blinkTask run shows it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it, such
     * as the dialog work in prepareTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Local receivers, created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field means its receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set by playerConnection once bound; null before the first connection and after onDestroy.
     * Most playback paths check it and do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set by cacheConnection and nulled in onStop after unbinding. Download,
     * delete and rewind paths fall back to explicit service intents or skip the step while it is
     * null.
     */
    private AudioCacheService audioCache;
    private AudioCacheManager cacheSource;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Toolbar refresh item, kept only when needsRefresh is set; its action view is expanded to
     * show the busy spinner.
     */
    private MenuItem refreshItem;
    /**
     * Row to start once the service and list are ready, read from the "AutoPlayTrack" intent
     * extra; -1 means none. playerConnection and refreshList reset it to -1 once they have acted
     * on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable on the track resource arrays; it decides between going
     * through the playlist manager and building the list locally, and whether onStop and onRestart
     * talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts row 0, unless autoPlayTrack
     * names a row.
     */
    private boolean refreshPending;
    /**
     * Spinner requested before refreshItem existed; onCreateOptionsMenu starts it once the item is
     * created, and it survives recreation in the saved state.
     */
    private boolean progressPending;
    private CacheUpdateTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceRequested marks a bind in flight, so onStart and playTrack don't bind again before
     * onServiceConnected sets serviceBound; the two cache flags do the same for cacheConnection.
     * onStop clears both pairs after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceRequested = false;
    private boolean cacheBoundFlag;
    private boolean cacheRequestedFlag;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Reconciles the activity's list with the bound AudioService's playlist, then starts a cache
     * pass and any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; a binder of another type would fail this cast.
            Podcast_1589260863_75c0f36497.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast_1589260863_75c0f36497.this.serviceBound = true;
            // Nothing is reconciled while the activity has no list yet; when the list arrives
            // later, PlaylistManagerReceiver calls syncServicePlaylist instead.
            if (Podcast_1589260863_75c0f36497.this.playlist != null && Podcast_1589260863_75c0f36497.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1589260863_75c0f36497.this.audioService.getPlaylist();
                // A non-empty service list from the same source is adopted as the activity's own
                // object, so the adapter shows the service's current index and playback state. A
                // non-empty list from another source is left alone, so that other playback keeps
                // its list and cache use isn't switched on.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1589260863_75c0f36497.this.playlist.hasSameSource(servicePlaylist)) {
                        Podcast_1589260863_75c0f36497.this.playlist = servicePlaylist;
                        Podcast_1589260863_75c0f36497.this.audioService.playerType = 2;
                        Podcast_1589260863_75c0f36497.this.audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An absent or empty service playlist takes this activity's list, with player
                    // type 2 and cache use on.
                    Podcast_1589260863_75c0f36497.this.audioService.setPlaylist(Podcast_1589260863_75c0f36497.this.playlist);
                    Podcast_1589260863_75c0f36497.this.audioService.playerType = 2;
                    Podcast_1589260863_75c0f36497.this.audioService.setUseCache(true);
                }
                Podcast_1589260863_75c0f36497.this.startCacheUpdate();
                // autoPlayTrack takes precedence over refreshPending; whichever branch runs clears
                // refreshPending so a later refreshList won't start a second track.
                if (Podcast_1589260863_75c0f36497.this.autoPlayTrack >= 0) {
                    Podcast_1589260863_75c0f36497.this.playTrack(Podcast_1589260863_75c0f36497.this.autoPlayTrack);
                    Podcast_1589260863_75c0f36497.this.autoPlayTrack = -1;
                    Podcast_1589260863_75c0f36497.this.refreshPending = false;
                } else if (Podcast_1589260863_75c0f36497.this.refreshPending) {
                    Podcast_1589260863_75c0f36497.this.playTrack(0);
                    Podcast_1589260863_75c0f36497.this.refreshPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            Podcast_1589260863_75c0f36497.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays, and onStop skips unbinding
            // while the flag is false.
            Podcast_1589260863_75c0f36497.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1589260863_75c0f36497.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast_1589260863_75c0f36497.this.cacheBoundFlag = true;
            // audio_cache.dat is selected first and this screen's own cache file is loaded and
            // merged after it; onStart repeats the same pair when the service is already bound,
            // and the LOADED broadcast for either name starts another cache pass.
            Podcast_1589260863_75c0f36497.this.audioCache.switchFile("audio_cache.dat");
            Podcast_1589260863_75c0f36497.this.audioCache.loadAndMerge("Podcast_1589260863_75c0f36497_cache.dat");
            // Cache use is switched on here only when the service already plays this list's
            // source.
            if (Podcast_1589260863_75c0f36497.this.audioService != null && Podcast_1589260863_75c0f36497.this.playlist != null
                    && Podcast_1589260863_75c0f36497.this.playlist.hasSameSource(Podcast_1589260863_75c0f36497.this.audioService.getPlaylist())) {
                Podcast_1589260863_75c0f36497.this.audioService.setUseCache(true);
            }
            // Gives the adapter the cache so rows can show download and play state.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(Podcast_1589260863_75c0f36497.this.audioCache);
            }
            Podcast_1589260863_75c0f36497.this.startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1589260863_75c0f36497.this.cacheBoundFlag = false;
            // Only cacheSource and the adapter's cache are cleared here; the audioCache field
            // itself is cleared in onStop.
            Podcast_1589260863_75c0f36497.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((AudioCacheManager) null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkRunnable blinkTask = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has found and cached the time label.
            if (Podcast_1589260863_75c0f36497.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // blinkOn picks the state to apply and is flipped afterwards, so successive runs
                // alternate between shown and hidden.
                if (Podcast_1589260863_75c0f36497.this.blinkOn) {
                    view = Podcast_1589260863_75c0f36497.this.currentTimeView;
                    // INVISIBLE keeps the label's space, so the layout doesn't shift on each
                    // blink.
                    visibility = View.VISIBLE;
                } else {
                    view = Podcast_1589260863_75c0f36497.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Podcast_1589260863_75c0f36497.this.blinkOn = !Podcast_1589260863_75c0f36497.this.blinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label; while the service is playing
     * it posts itself on the seek bar again one second later, so updates stop by themselves once
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1589260863_75c0f36497.this.audioService != null) {
                if (Podcast_1589260863_75c0f36497.this.seekBar != null) {
                    int position = Podcast_1589260863_75c0f36497.this.audioService.getPosition();
                    // A position of -1 sets the label to 0:00 while the bar still receives -1.
                    if (position != -1) {
                        Podcast_1589260863_75c0f36497.this.seekBar.setProgress(position);
                        Podcast_1589260863_75c0f36497.this.setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        Podcast_1589260863_75c0f36497.this.seekBar.setProgress(position);
                        Podcast_1589260863_75c0f36497.this.setCurrentTimeText("0:00");
                    }
                    // onStop nulls seekBar, so a run after that posts nothing and the loop ends.
                    if (Podcast_1589260863_75c0f36497.this.audioService.isPlaying()) {
                        Podcast_1589260863_75c0f36497.this.seekBar.postDelayed(Podcast_1589260863_75c0f36497.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent for later delivery as a download's autoplay action. Callers pass a
     * fresh request code from IdGenerator; with flags 0, a PendingIntent that matches an earlier
     * one in action, component and request code would be the earlier one with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, itemIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2 (the value this
     * class passes everywhere), the playlist id when there is a list, the manager's action prefix,
     * an optional title, and a PendingIntent for the manager's load intent of the playlist JSON
     * file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String trackTitle) {
        Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589260863_75c0f36497_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("co.velledex.sinhalamp3songs.extra.TITLE", trackTitle);
        }
        Intent i = Podcast_1589260863_75c0f36497_PlaylistManager.createLoadIntent(context, "Podcast_1589260863_75c0f36497_playlist.json");
        // Each call takes a new id, so this nested PendingIntent doesn't reuse the extras of one
        // made earlier.
        intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), i, 0));
        return intent;
    }

    /**
     * Builds the "listening to" share text for one item: the title, then in parentheses whichever
     * of artist, album and publication date are non-empty, joined with ", " in that order, then a
     * space and the uri. Example: title "Morning Show", no artist, album "Season 2", no date and
     * uri "ep.mp3" give "Morning Show (Season 2) ep.mp3". With no title the uri alone is used, and
     * a null item fills the string resource with an empty description.
     */
    private String describeItem(AudioItem trackInfo) {
        String description = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = trackInfo.artist != null && trackInfo.artist.length() > 0;
                boolean hasAlbum = trackInfo.album != null && trackInfo.album.length() > 0;
                boolean hasDate = trackInfo.pubDate != null && trackInfo.pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String parenPart = title + " (";
                    if (hasArtist) {
                        parenPart = parenPart + trackInfo.artist;
                        if (hasAlbum) {
                            parenPart = parenPart + ", " + trackInfo.album;
                        }
                        if (hasDate) {
                            // The pubDate text is parsed by DateParser, and its millisecond time
                            // is formatted by DateUtils for the device's locale with the flags
                            // given here.
                            parenPart = parenPart + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackInfo.pubDate).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        parenPart = parenPart + trackInfo.album;
                        if (hasDate) {
                            parenPart = parenPart + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackInfo.pubDate).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        parenPart = parenPart + DateUtils.formatDateTime(this, DateParser.parse(trackInfo.pubDate).getTime(), 524304);
                    }
                    title = parenPart + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                description = title + trackInfo.uri;
            } else if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
                description = trackInfo.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Continues a ringtone request once the settings permission is settled: it records the group
     * and row, then asks for WRITE_EXTERNAL_STORAGE, or sets the sound at once when that is
     * already granted. The permission request code is the group itself, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void handleStoragePermission(int group, int item) {
        this.pendingGroup = group;
        this.pendingItem = item;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, a confirm dialog explains first; only its
            // OK button (which == -1, BUTTON_POSITIVE) goes on to the request, using pendingGroup
            // as the request code. Cancel (-2), any other button and dismissal clear the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                                Podcast_1589260863_75c0f36497.this.pendingItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast_1589260863_75c0f36497.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1589260863_75c0f36497.this.pendingGroup);
                                return;
                            default:
                                Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                                Podcast_1589260863_75c0f36497.this.pendingItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                        Podcast_1589260863_75c0f36497.this.pendingItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Group to ringtone type: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3 gives 4
        // (alarm), the RingtoneManager type values that getRingtoneLabel also expects. Any other
        // group sets nothing.
        switch (group) {
            case 1:
                setRingtone(item, 1);
                break;
            case 2:
                setRingtone(item, 2);
                break;
            case 3:
                setRingtone(item, 4);
                break;
            default:
                break;
        }
        // The pending pair is cleared here on the granted path; the request and dialog paths leave
        // it for their callbacks.
        this.pendingGroup = -1;
        this.pendingItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.LOAD", null, this, Podcast_1589260863_75c0f36497_PlaylistManager.class);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589260863_75c0f36497_playlist.json");
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields and swaps progress dialog 3 for info dialog 2. The work is
     * posted to handler, so the dialog calls run on the UI thread whichever thread calls this. The
     * server text lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line.
     */
    void prepareTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        // Cleared at once, before the posted work runs, so cancelling dialog 3 in between finds no
        // task to cancel.
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast_1589260863_75c0f36497.this.removeDialog(3);
                    String shoutcast = "";
                    String nl;
                    // == compares references: only null or the instance returned by
                    // StreamStatus.empty() skips the server details.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        Podcast_1589260863_75c0f36497.this.trackTitle = item.title;
                    } else {
                        nl = System.getProperty("line.separator");
                        // Example: item title "Night Mix" and stream title "Track A" give "Night
                        // Mix", two line separators, then "Track A"; an empty stream title leaves
                        // just "Night Mix".
                        Podcast_1589260863_75c0f36497.this.trackTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + nl + nl + trackInfo.getStreamTitle() : item.title;
                        // online is an int, and any non-zero value reads as online.
                        shoutcast = Podcast_1589260863_75c0f36497.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + nl + Podcast_1589260863_75c0f36497.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl + Podcast_1589260863_75c0f36497.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl + Podcast_1589260863_75c0f36497.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl + Podcast_1589260863_75c0f36497.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Podcast_1589260863_75c0f36497.this.trackShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows, and
                    // the scroll offset is reset for the new content.
                    Podcast_1589260863_75c0f36497.this.trackArtist = "";
                    Podcast_1589260863_75c0f36497.this.trackAlbum = "";
                    Podcast_1589260863_75c0f36497.this.trackYear = "";
                    Podcast_1589260863_75c0f36497.this.trackDescription = item.description;
                    Podcast_1589260863_75c0f36497.this.trackInfoScrollY = 0;
                    Podcast_1589260863_75c0f36497.this.showingTrackInfo = true;
                    Podcast_1589260863_75c0f36497.this.showDialog(2);
                    Podcast_1589260863_75c0f36497.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's list, stores the enum name under
     * REPEAT_MODE in the named preferences file, and shows message in the reused toast when it is
     * non-empty. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("co.velledex.sinhalamp3songs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons call the same listener, which tells them apart
     * by which (-1 for OK, -2 for Cancel); back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True when uri is non-null and not equal to lastBadHtml; onPrepareDialog queries a live
     * stream's server only in that case and otherwise opens the info dialog with an empty status.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Starts the ringtone path when the app can't yet write system settings: it records the
     * request and, on OK, opens the system MANAGE_WRITE_SETTINGS screen for this package with
     * request code 50. onActivityResult resumes through handleStoragePermission if the permission
     * was granted there; Cancel or dismissal clears the request.
     */
    private void requestSettingsPermission(int group, int item) {
        this.pendingGroup = group;
        this.pendingItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                        Podcast_1589260863_75c0f36497.this.pendingItem = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:co.velledex.sinhalamp3songs"));
                        Podcast_1589260863_75c0f36497.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                        Podcast_1589260863_75c0f36497.this.pendingItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1589260863_75c0f36497.this.pendingGroup = -1;
                Podcast_1589260863_75c0f36497.this.pendingItem = -1;
            }
        });
    }

    // Points the service at the freshly loaded playlist, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. Both callers assign newPlaylist to
        // this.playlist before calling, so isEqualTo below compares the service's list with the
        // new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = this.audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.checkState();
                if (!previousPlaylist.isEqualTo(this.playlist)) {
                    // A service list from another source belongs to other playback, so the method
                    // returns without touching the service.
                    if (!previousPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when it still names the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by uri. Example: the service plays "ep3.mp3", the old index no longer
                    // matches, and indexOfUri finds it at 4, so row 4 becomes current. Not found
                    // leaves the new list's index unchanged.
                    int index = previousPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(previousPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, its playback state is copied into the new one,
                // so the rows show the right state after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached with no service list at all, or with one from the same source; either way
            // the service now plays from the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Shows text in the track title view, finding and caching the view on first use; statusText
     * keeps the text even when the view isn't found yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current time label; blinkTask toggles this same reference.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts row trackIndex on the service: it marks the row current in the activity's list, hands
     * that list to the service with cache use on, and sends the PLAY action with the index. The
     * current index still moves when nothing is sent because the adapter has no item there or the
     * service isn't bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", trackIndex);
            if (this.audioCache != null) {
                // The value the cache keeps per uri, which the rewind entry resets to 0, is sent
                // as SEEK_TO when it is 0 or more. Example: a stored 90000 sends SEEK_TO 90000,
                // while a negative value sends no extra.
                int seekTo = this.audioCache.getDownloadProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            this.trackTitleView = null;
            // Binds with the same PLAY intent and flag 1 (BIND_AUTO_CREATE) when no bind exists
            // yet, so playerConnection receives the service reference.
            if (!this.serviceBound) {
                this.serviceRequested = true;
                bindService(intent, this.playerConnection, 1);
            }
        }
    }

    /**
     * Hands a row to SetRingtoneService as the given type after checking, in order, that external
     * storage is mounted, a list exists, the row is valid and not a live stream, and for type 1
     * that the device has telephony. Each failed check shows its own long toast instead.
     * SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.AUDIO_ITEM", item);
                        // The list's folder goes with the item; onPrepareDialog builds asset paths
                        // from the same folder.
                        intent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the toast texts; 1, 2 and 4 are the only types accepted and any other throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a full playlist and save
     * it as the JSON file. The new list's settings travel through the manager's static
     * current-playlist slot, set here before the service starts, while the intent carries only
     * resource ids and flags. The spinner stays until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1589260863_75c0f36497_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id and settings as the list onCreate builds locally, so both paths describe the
        // same playlist.
        builder.id = "Podcast_1589260863_75c0f36497/podcast_playlist_3";
        builder.expandSource = Playlist.ExpandSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497_Episode";
        Podcast_1589260863_75c0f36497_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589260863_75c0f36497_track_files);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589260863_75c0f36497_track_titles);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589260863_75c0f36497_track_descriptions);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589260863_75c0f36497_track_types);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589260863_75c0f36497_playlist.json");
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Puts this.playlist on screen: the first call creates the adapter with the row layout, later
     * calls swap in the new list and the cache if bound, then the saved row is scrolled to. With a
     * bound service it then handles a pending autoplay: the row starts only when the service is
     * stopped, or paused on another source, so a paused episode of this list isn't restarted. A
     * used autoPlayTrack is reset even when nothing played.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast_1589260863_75c0f36497));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCache != null) {
                        adapter.setCacheManager(this.audioCache);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist;
                if (this.autoPlayTrack >= 0) {
                    isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.refreshPending) {
                    isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL; the playlist builders and PlaylistManagerReceiver take their shuffle
     * mode from here.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Scrolls to the row saved as "listIndex" in this activity's private preferences, or to 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (reported as -1), plus
     * the list's playback state name and current index. onPause and the refresh action call it, so
     * restoreScrollPosition finds the row after the list is reloaded.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list from the same source as this one, whether or not
     * audio is playing; prev/next and AudioServiceReceiver use it to decide whether the service's
     * state concerns this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so the
     * check passes; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having a phone; only phone type 0 (PHONE_TYPE_NONE) means
     * none.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists, progressPending
     * records the request so onCreateOptionsMenu starts it.
     */
    private void showRefreshSpinner() {
        boolean startSpinner = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startSpinner = false;
        }
        this.progressPending = startSpinner;
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Writes the activity's list to the JSON file through the manager, which reads the list from
     * the static slot set just before the service starts; onStop and the PLAYLIST_LOADED handler
     * call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.action.SAVE", null, this, Podcast_1589260863_75c0f36497_PlaylistManager.class);
        intent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589260863_75c0f36497_playlist.json");
        Podcast_1589260863_75c0f36497_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts a new CacheUpdateTask; AsyncTask.execute runs tasks one after another on a single
     * background thread, so passes started close together queue rather than overlap. cacheTask
     * holds the latest one, which onStop cancels.
     */
    private void startCacheUpdate() {
        this.cacheTask = new CacheUpdateTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute();
        }
    }

    /**
     * Opens the episode screen for a tapped row; the list goes through the manager's static slot,
     * and the launch is wrapped in an ActivityLauncher passed to AdManager.showInterstitial.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an episode screen already in the task
     * instead of stacking another one.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent showAudio = new Intent(this, Podcast_1589260863_75c0f36497_Episode.class);
            showAudio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showAudio.putExtra("TRACK_INDEX", position);
            Podcast_1589260863_75c0f36497_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, showAudio));
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and its action
     * as its group id (4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete), which onContextItemSelected dispatches
     * on. Playback and cache entries need the cache bound; info, and share when allowed, are added
     * for any valid row.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCache != null) {
                boolean isCurrent;
                // Remote rows not yet on disk get the download and stream set; local or downloaded
                // rows get the plain play set in the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCache.isDownloaded(item.uri)) {
                    CacheItem.CacheState cacheState;
                    if (downloadEnabled) {
                        // Downloads are offered unless the cache has the uri queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while it
                        // streams. Example: a STREAMING row shows "download" but not "download and
                        // play".
                        boolean startDownload = this.audioCache != null
                                && (cacheState = this.audioCache.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (startDownload) {
                            if (this.audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCache != null && this.audioCache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered in any state other than streaming, downloading,
                    // downloaded and playing, so a QUEUED row can still be streamed.
                    boolean canStream = this.audioCache != null
                            && (cacheState = this.audioCache.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent means the service plays this list's source and this row is the
                    // list's current index.
                    isCurrent = this.audioService != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current row, rewind needs a player position above 0; other rows
                    // qualify when the cache holds a stored position above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = this.audioService != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    // Here the state comes from the list's playbackState, which
                    // syncServicePlaylist copies from the service, rather than from service calls.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this row is current and Playing; pause while Playing
                    // or Preparing; stop in any state but Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for files the cache reports as downloaded.
                    if (item != null && this.audioCache.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589260863_75c0f36497_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission. If
     * the permission is now held and a request is pending, it moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingGroup == -1 || this.pendingItem == -1)) {
                    handleStoragePermission(this.pendingGroup, this.pendingItem);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service when it is bound and
     * are ignored otherwise. Prev and next go to the service when it holds this list's source;
     * else they only move the activity's list cursor and redraw, and with no list they show an
     * error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Plays the list's current index, or 0 without a list; the list is handed
                        // to the service first so the index refers to it.
                        playIntent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast_1589260863_75c0f36497");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newShuffleMode;
                    String newShuffleText;
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        newShuffleText = getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newShuffleText = getString(R.string.audio_shuffle_is_off);
                    return;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step; without a playlist the cycle starts from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode playlistRepeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (playlistRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onItemContextMenu; -1 falls through to the
        // superclass. Every known group returns true, even when its preconditions fail and nothing
        // happens.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            Intent downloadIntent;
            int result;
            boolean logPlayEvent = false;
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Each needs its
                // allowed flag; without write-settings permission the settings request comes first
                // and onActivityResult continues to the storage step.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, index);
                            break;
                        }
                        handleStoragePermission(1, index);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, index);
                            break;
                        }
                        handleStoragePermission(2, index);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, index);
                            break;
                        }
                        handleStoragePermission(3, index);
                        break;
                    }
                    break;
                // Share sends describeItem's text as plain text through ACTION_SEND; an empty
                // description falls back to the source name. A missing list or row shows an error
                // toast and starts nothing.
                case 4:
                    if (this.shareAllowed) {
                        int errorStringId = 0;
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem row = this.playlist.getItem(index);
                            if (row != null) {
                                String describeText = describeItem(row);
                                if (describeText.length() == 0) {
                                    describeText = getString(R.string.listening_to, AppUtils.getSourceName(this, this.accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", describeText);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                        }
                        if (errorStringId != 0) {
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                // Info: the row becomes pendingTrack and progress dialog 3 opens, and
                // onPrepareDialog then starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null) {
                            this.pendingTrack = trackInfo;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download and play, for remote rows that aren't live streams: this row's play
                // PendingIntent goes along as the autoplay intent. With the cache unbound, the
                // same request is sent to the cache service as a DOWNLOAD intent with AUTOPLAY set
                // and the PendingIntent as AUTOPLAY_INTENT.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null && trackInfo.isRemote() && !trackInfo.trackType.isLiveStream()) {
                            // A new id per request keeps each row's play PendingIntent separate.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, index, trackInfo.title, requestCode);
                            if (playIntent != null) {
                                if (this.audioCache != null) {
                                    this.audioCache.startDownload(trackInfo.uri, false, true, playIntent);
                                } else {
                                    downloadIntent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", trackInfo.uri);
                                    downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                logPlayEvent = true;
                                break;
                            }
                            // Reached when createPlayPendingIntent returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                // Download only: the same row checks as group 11 without autoplay; downloadFile on
                // the bound cache, else a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null && trackInfo.isRemote() && !trackInfo.trackType.isLiveStream()) {
                            if (this.audioCache == null) {
                                downloadIntent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", trackInfo.uri);
                                downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                break;
                            }
                            this.audioCache.downloadFile(trackInfo.uri, false);
                            break;
                        }
                    }
                    break;
                case 13:
                    if (!(this.playlist == null || this.audioCache == null)) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null) {
                            this.audioCache.cancelDownload(trackInfo.uri);
                            break;
                        }
                    }
                    break;
                // Stream and play both start the row through playTrack, and logPlayEvent adds the
                // analytics event after the switch.
                case 14:
                case 15:
                    playTrack(index);
                    logPlayEvent = true;
                    break;
                // Pause and stop act only on the service's current row of this list, the same test
                // as the menu's isCurrent, repeated here at selection time.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind. On the current row the player seeks to 0 and the stored position is
                // reset; on any other row only the stored position is reset, so the next playTrack
                // sends SEEK_TO 0. Example: a row with 90000 stored gets 0. The list redraws when
                // either reset happened.
                case 18:
                    result = 0;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            this.audioService.seekTo(0);
                            if (this.audioCache != null) {
                                this.audioCache.setDownloadProgress(this.playlist.getUri(index), 0);
                            }
                            result = 1;
                        } else if (this.audioCache != null) {
                            this.audioCache.setDownloadProgress(this.playlist.getUri(index), 0);
                            result = 1;
                        }
                        if (result != 0) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Delete removes the cached file; without a bound cache a DELETE intent goes to
                // the cache service, whose DELETED broadcast shows a toast when the uri is in this
                // list.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null) {
                            if (this.audioCache == null) {
                                downloadIntent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", trackInfo.uri);
                                startService(downloadIntent);
                                break;
                            }
                            this.audioCache.deleteCachedFile(trackInfo.uri);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups 11, 14 and 15 log a Podcast/Play analytics event.
            if (logPlayEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1589260863_75c0f36497");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view, restores track info and menu state, and decides how the playlist
     * arrives: wait for a manager already loading or expanding, load through the manager when
     * expandable, or build it locally from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589260863_75c0f36497_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't change the RecyclerView's own size, which lets it skip relayout of
        // itself when the adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getDefaultSourceId(this);
        }
        // Restores what onSaveInstanceState wrote; the keys match the ones used there, including
        // "LastBad7Html". A pending lookup counts as open track info, which makes the playlist
        // load below use an age limit of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                hasTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row to play once the service connects or the list is shown; -1 when the extra is
            // absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // A busy manager will deliver its list by broadcast. Expandability is computed here only
        // on a first creation, since a recreated activity restored it from the saved state.
        if (Podcast_1589260863_75c0f36497_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589260863_75c0f36497_track_types, R.array.Podcast_1589260863_75c0f36497_track_files);
                // needsRefresh follows expandability, so the refresh item appears only for lists
                // the manager can expand.
                this.needsRefresh = this.playlistExpandable;
            }
            // An expansion in progress shows the spinner at once, deferred through progressPending
            // until the menu exists.
            if (Podcast_1589260863_75c0f36497_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589260863_75c0f36497_track_types, R.array.Podcast_1589260863_75c0f36497_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Age limit 0 when the track info dialog was open or pending, otherwise one day
                // (DateUtils.DAY_IN_MILLIS, 86400000 ms).
                long maxAgeMillis = (this.showingTrackInfo || hasTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built directly from the four resource arrays and shown
                // at once; repeat starts OFF and shuffle comes from getPlayOrder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589260863_75c0f36497/podcast_playlist_3";
                builder = builder.fromResources(this, R.array.Podcast_1589260863_75c0f36497_track_files, R.array.Podcast_1589260863_75c0f36497_track_titles, R.array.Podcast_1589260863_75c0f36497_track_descriptions, R.array.Podcast_1589260863_75c0f36497_track_types);
                builder.expandSource = Playlist.ExpandSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497_Episode";
                this.playlist = builder.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * during a lookup. Dialog 2's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog's scroll offset.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1589260863_75c0f36497.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1589260863_75c0f36497.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the lookup task with interruption and removes the dialog, so
                // the next showDialog(3) builds a fresh one; with no task running, cancel only
                // dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast_1589260863_75c0f36497.this.pendingTask != null) {
                            Podcast_1589260863_75c0f36497.this.pendingTask.cancel(true);
                            Podcast_1589260863_75c0f36497.this.pendingTask = null;
                            Podcast_1589260863_75c0f36497.this.pendingTrack = null;
                            Podcast_1589260863_75c0f36497.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, keeps share as an always-shown action with its icon when shareMenuShown
     * is set, and keeps refresh only when needsRefresh is set. A spinner requested earlier starts
     * once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuShown) {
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
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content layout again after the base class's delayed-ad
        // callback.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle items and the repeat items without a playlist,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Opens the episode screen at the service's current row of this list; otherwise shows
            // that there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentList = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (isCurrentList && currentTrack != -1) {
                        Intent showAudio = new Intent(this, Podcast_1589260863_75c0f36497_Episode.class);
                        showAudio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showAudio.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1589260863_75c0f36497_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(showAudio);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            // Saves the scroll row before the expansion replaces the adapter's list, then starts
            // the expansion and logs a Refresh event.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1589260863_75c0f36497");
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share text: with an active service, the listening_to text for its now-playing string
            // when that is set and isn't the no_track text, followed by a space and the current
            // item's uri; else the description of the list's current item; else the source name.
            // Example: now playing "Ep 5" with uri "ep5.mp3" gives the listening_to text for "Ep
            // 5", a space, then "ep5.mp3".
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getSourceName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Sends the service's stop action when bound; the item counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, playback state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        this.retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog: dialog 2 copies the stored fields into its
     * view, and dialog 3 starts the lookup that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        TextView valueView;
        View headingView;
        View rowView;
        ScrollView scroll;
        switch (id) {
            case 2:
                // Each optional row (artist, album, year, server details, description) has a
                // heading, a divider line and a text view. All three are hidden with GONE when
                // the value is null or empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                    }
                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    rowView = this.trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    rowView = this.trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    rowView = this.trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear == null || this.trackYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    rowView = this.trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable that runs after the
                        // dialog's views are laid out, since a ScrollView has no content height to
                        // scroll within before layout. This only happens when a description is
                        // shown.
                        scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            final ScrollView scrollView = scroll;
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast_1589260863_75c0f36497.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Chooses the lookup by track kind: non-live tracks read tags, assets through an
            // AssetInfoTask on the asset's file descriptor and other uris through TrackStreamTask.
            // Live streams query their server with ShoutcastInfoTask. Each task reports to a
            // listener built from this activity and the track.
            case 3:
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    if (!track.trackType.isLiveStream()) {
                        this.pendingTrack = track;
                        TrackInfoCallback listener = new Podcast_1589260863_75c0f36497_TagsListener(this, track);
                        // Asset path example: folder "podcasts" and uri "ep1.mp3" open
                        // "podcasts/ep1.mp3". A null or empty folder uses the uri alone. On
                        // IOException the dialog opens with the track's title and description
                        // alone.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.pendingTask = assetTask;
                            try {
                                String filename = track.uri;
                                String folder = this.playlist.folder;
                                if (!(folder == null || "".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Pending state is cleared before the fallback is posted, since no
                                // task will report back for this track.
                                this.pendingTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Podcast_1589260863_75c0f36497_ItemInfoFallback(this, track));
                                    return;
                                }
                                return;
                            }
                        }
                        TrackStreamTask streamTask = new TrackStreamTask(listener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    } else if (isNewTrackHtml(track.uri)) {
                        this.pendingTrack = track;
                        PlaybackCallbacks.ResultListener htmlListener = new Podcast_1589260863_75c0f36497_StreamStatusListener(this, track);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(htmlListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    } else {
                        // For a live stream whose uri equals lastBadHtml, the network is skipped
                        // and the info dialog opens at once with the empty status.
                        prepareTrackInfo(track, StreamStatus.empty());
                        return;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Podcast_1589260863_75c0f36497_NoInfoToast(this));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * goto_current_track is visible only when the service holds this list's source and the list
     * has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
        if (currentTrack != null) {
            boolean hasCurrentTrack = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    hasCurrentTrack = true;
                }
            }
            currentTrack.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the groups passed by handleStoragePermission; each maps to ringtone
     * type 1, 2 or 4 and sets that sound for pendingItem when the first result is 0
     * (PERMISSION_GRANTED). An empty results array sets nothing, and the pending pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingGroup = -1;
        this.pendingItem = -1;
    }

    /**
     * When the screen comes back from stopped, an expandable list is refreshed from the manager's
     * last recorded status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day
     * age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1589260863_75c0f36497_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info dialog state, the pending lookup item, the spinner and refresh flags and
     * the status text under the keys onCreate reads. The dialog's scroll offset is read from its
     * ScrollView only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to both services and registers the local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type from PodcastPreferences on every start, so a change made in the
        // preferences screen is picked up on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Binds AudioService with its START action and BIND_AUTO_CREATE (1) unless it is already
        // bound or a bind is in flight.
        if (!this.serviceBound && !this.serviceRequested) {
            this.serviceRequested = true;
            Intent playIntent = new Intent("co.velledex.sinhalamp3songs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
            bindService(playIntent, this.playerConnection, 1);
        }
        // The cache service is both started and bound, with flags 65 (BIND_AUTO_CREATE plus
        // BIND_IMPORTANT), so it keeps running after onStop unbinds. When already bound, the two
        // cache files are selected and merged again.
        if (!this.cacheBoundFlag && !this.cacheRequestedFlag) {
            this.cacheRequestedFlag = true;
            Intent intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheBoundFlag && this.audioCache != null) {
            this.audioCache.switchFile("audio_cache.dat");
            this.audioCache.loadAndMerge("Podcast_1589260863_75c0f36497_cache.dat");
        }
        // Each receiver is registered once per start, guarded by its null field; they use
        // LocalBroadcastManager, so only broadcasts sent within this app reach them.
        IntentFilter filter;
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioReceiver == null) {
            filter = new IntentFilter("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("co.velledex.sinhalamp3songs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order: save an expandable list unless the manager is already saving or
     * expanding, cancel the cache pass, unbind the player, detach the cache from the adapter, ask
     * the cache service to save, then unbind the cache and unregister all receivers. View
     * references are dropped so the next start finds fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1589260863_75c0f36497_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((AudioCacheManager) null);
        }
        // Runs before audioCache is nulled below and is given that instance.
        AudioCacheService.requestSaveCache(this, this.audioCache);
        if (this.cacheBoundFlag) {
            unbindService(this.cacheConnection);
            this.cacheBoundFlag = false;
            this.cacheRequestedFlag = false;
            this.audioCache = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Keeps the toolbar swatch colour; -1 means none was found and leaves the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "co.velledex.sinhalamp3songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED take the list from the manager's
     * static slot, reset repeat to OFF and shuffle to getPlayOrder, sync it into the service and
     * show it, and LOADED also saves it back. NOT_LOADED falls back to an expansion, and an ERROR
     * whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            boolean isCurrentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: true when the service has no list, or
                // one from the same source as the old list, and then the new list is handed to the
                // service below. Example: when the service plays another source it is false, and
                // that playback keeps its list.
                isCurrentPlaylist = false;
                if (Podcast_1589260863_75c0f36497.this.audioService != null && (Podcast_1589260863_75c0f36497.this.audioService.getPlaylist() == null || Podcast_1589260863_75c0f36497.this.audioService.getPlaylist().hasSameSource(Podcast_1589260863_75c0f36497.this.playlist))) {
                    isCurrentPlaylist = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast_1589260863_75c0f36497.this.getPlayOrder();
                playlist = Podcast_1589260863_75c0f36497_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589260863_75c0f36497.this.playlist = playlist;
                    Podcast_1589260863_75c0f36497.this.playlist.repeatMode = repeatMode;
                    Podcast_1589260863_75c0f36497.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1589260863_75c0f36497.this.syncServicePlaylist(Podcast_1589260863_75c0f36497.this.playlist);
                    Podcast_1589260863_75c0f36497.this.refreshList();
                    // Saving right after a load writes back the reset repeat and shuffle settings.
                    Podcast_1589260863_75c0f36497.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Podcast_1589260863_75c0f36497.this.audioService.setPlaylist(Podcast_1589260863_75c0f36497.this.playlist);
                        Podcast_1589260863_75c0f36497.this.audioService.playerType = 2;
                    }
                    Podcast_1589260863_75c0f36497.this.supportInvalidateOptionsMenu();
                }
                return;
            } else if ("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1589260863_75c0f36497.this.expandPlaylist();
                return;
            } else if ("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = false;
                if (Podcast_1589260863_75c0f36497.this.audioService != null && (Podcast_1589260863_75c0f36497.this.audioService.getPlaylist() == null || Podcast_1589260863_75c0f36497.this.audioService.getPlaylist().hasSameSource(Podcast_1589260863_75c0f36497.this.playlist))) {
                    isCurrentPlaylist = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast_1589260863_75c0f36497.this.getPlayOrder();
                playlist = Podcast_1589260863_75c0f36497_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589260863_75c0f36497.this.playlist = playlist;
                    Podcast_1589260863_75c0f36497.this.playlist.repeatMode = repeatMode;
                    Podcast_1589260863_75c0f36497.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1589260863_75c0f36497.this.syncServicePlaylist(Podcast_1589260863_75c0f36497.this.playlist);
                    Podcast_1589260863_75c0f36497.this.refreshList();
                    if (isCurrentPlaylist) {
                        Podcast_1589260863_75c0f36497.this.audioService.setPlaylist(Podcast_1589260863_75c0f36497.this.playlist);
                        Podcast_1589260863_75c0f36497.this.audioService.playerType = 2;
                    }
                    Podcast_1589260863_75c0f36497.this.supportInvalidateOptionsMenu();
                }
                // Hidden even when the manager's slot held no list.
                Podcast_1589260863_75c0f36497.this.hideRefreshSpinner();
                return;
            } else if (!"co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast_1589260863_75c0f36497.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Reconciles the cache records for this playlist's rows with the files on disk and with the
     * service's current track, off the UI thread, from the fields as they are at its start, so
     * onStop or a new playlist can't reach a pass. Returns whether anything changed; the list is
     * redrawn only then.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = Podcast_1589260863_75c0f36497.this.playlist;
            AudioCacheService audioCache = Podcast_1589260863_75c0f36497.this.audioCache;
            AudioService audioService = Podcast_1589260863_75c0f36497.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCache != null) {
                boolean cacheDirMounted = Utils.isStorageAvailable();
                boolean networkReachable = Utils.isStorageAvailable();
                if (audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // list; otherwise rows are compared with AudioItem.empty().
                    boolean currentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int rowsCount = playlist.size();
                    // isCancelled is checked before every row, so onStop's cancel ends the loop at
                    // the next row.
                    for (int i = 0; i < rowsCount && !isCancelled(); i++) {
                        AudioItem row = playlist.getItem(i);
                        if (row != null) {
                            String trackId = row.uri;
                            boolean rowCurrentItem = row.matches(currentItem);
                            // Rows the cache reports as downloaded are checked against the disk. A
                            // record with downloaded set whose file is missing, or whose storage
                            // isn't available, gets setKeepFlag(false); a DOWNLOADED-state record
                            // without it gets setKeepFlag(true) if its file exists, else its
                            // status drops to NONE.
                            if (audioCache.isDownloaded(trackId)) {
                                CacheItem cached = audioCache.getItem(trackId);
                                boolean fileExists;
                                if (cached.downloaded) {
                                    fileExists = false;
                                    if (cacheDirMounted && audioCache != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(audioCache.getFilePath(cached.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCache.setKeepFlag(trackId, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cacheDirMounted && audioCache != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File downloaded = new File(audioCache.getFilePath(cached.fileName));
                                        if (downloaded.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        audioCache.setKeepFlag(trackId, true);
                                    } else {
                                        audioCache.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // A QUEUED record restarts its download for remote, non-live rows;
                                // a PLAYING or STREAMING record that isn't the service's current
                                // row of this list becomes STOPPED. Example: a row left PLAYING
                                // after the service moved to another row turns STOPPED.
                                if (networkReachable && state == CacheItem.CacheState.QUEUED) {
                                    if (row.isRemote() && !row.trackType.isLiveStream()) {
                                        audioCache.downloadFile(row.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !rowCurrentItem)) {
                                    audioCache.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left unchanged in any other state.
                            if (currentPlaylist && rowCurrentItem) {
                                boolean updateRow = false;
                                CacheItem.CacheState stateToSet = CacheItem.CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    updateRow = true;
                                    if (audioService.isStreaming()) {
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    updateRow = true;
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }
                                if (updateRow) {
                                    audioCache.setStatus(trackId, stateToSet);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int rowsCount = playlist.size();
                    for (int i = 0; i < rowsCount && !isCancelled(); i++) {
                        AudioItem row = playlist.getItem(i);
                        if (row != null) {
                            String trackId = row.uri;
                            if (audioCache.isDownloaded(trackId)) {
                                CacheItem cached = audioCache.getItem(trackId);
                                boolean fileExists;
                                if (cached.downloaded) {
                                    fileExists = false;
                                    if (cacheDirMounted && audioCache != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File file = new File(audioCache.getFilePath(cached.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCache.setKeepFlag(trackId, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cacheDirMounted && audioCache != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        File downloaded = new File(audioCache.getFilePath(cached.fileName));
                                        if (downloaded.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        audioCache.setKeepFlag(trackId, true);
                                    } else {
                                        audioCache.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = audioCache;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, and a cancelled pass never redraws.
            if (!isCancelled() && result && Podcast_1589260863_75c0f36497.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this list's source:
     * STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar and time label to
     * SEEK_POSITION (0 when missing), and ERROR shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1589260863_75c0f36497.this.isCurrentPlaylistPlaying()) {
                if ("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1589260863_75c0f36497.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.SEEK_POSITION", 0);
                        Podcast_1589260863_75c0f36497.this.seekBar.setProgress(seekPos);
                        Podcast_1589260863_75c0f36497.this.setCurrentTimeText(TimeFormat.formatMillis(seekPos));
                    }
                } else if ("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if ("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("co.velledex.sinhalamp3songs.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Podcast_1589260863_75c0f36497.this.setStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast
     * when the uri is in this list, LOADED for either of this screen's cache files starts a new
     * cache pass and redraws, and ERROR shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter cacheUi = Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
                if (cacheUi != null) {
                    cacheUi.notifyDataSetChanged();
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED".equals(action) || "co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1589260863_75c0f36497.this.playlist != null) {
                    int trackIndex = Podcast_1589260863_75c0f36497.this.playlist.indexOfUri(fromUri);
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1589260863_75c0f36497.this.playlist != null) {
                    int index = Podcast_1589260863_75c0f36497.this.playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1589260863_75c0f36497.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILENAME");
                // Only the two file names that cacheConnection and onStart select count; any other
                // file name is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589260863_75c0f36497_cache.dat"))) {
                    Podcast_1589260863_75c0f36497.this.startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast_1589260863_75c0f36497.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1589260863_75c0f36497.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
