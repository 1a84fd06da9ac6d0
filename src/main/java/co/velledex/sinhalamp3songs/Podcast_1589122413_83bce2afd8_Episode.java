/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel, rewind, delete or share it. onStart loads the screen's playlist, shows a track, binds to
 * AudioService for playback and to AudioCacheService for downloaded files, and registers three
 * local broadcast receivers; onStop saves the cache and undoes all of it. trackIndex is the
 * episode on screen, and most helpers compare it and the playlist's source with the service's
 * playlist and currentIndex to decide whether the shown episode is the one the service holds.
 * Service callbacks and broadcasts feed the seek bar, time and status texts, play/pause buttons
 * and menu items.
 */
package co.velledex.sinhalamp3songs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.velledex.sinhalamp3songs.AudioService.PlaybackState;
import co.velledex.sinhalamp3songs.CacheItem.CacheState;

import java.util.Date;

/**
 * Displays a single episode of a podcast.
 */
public class Podcast_1589122413_83bce2afd8_Episode extends AndromoActivity {

    /**
     * Static, so shared by every instance of this screen. Context-menu download items and the
     * options-menu download, cancel and delete items are offered only while it is true.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static checker shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from a palette swatch in onToolbarSwatchReady, which paints the controls strip and
     * the episode header with it.
     */
    private int toolbarColor;

    /**
     * serviceConnecting is raised when bindService is requested and serviceBound once the binder
     * arrives; onStart binds only when both are false, so a pending bind is not repeated, and
     * onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    /**
     * Same pair of flags as for the audio service, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * Both stay null until their connection delivers a binder and are set back to null in onStop
     * or on disconnect, so every helper that touches them checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while registered: onStart registers when the field is null
     * and onStop unregisters it and nulls it, so a start without a stop never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The playlist shown here; onServiceConnected may swap it for the service's own instance when
     * both share a source, so index and state match what is playing.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate looks it up from this screen's full class name; showTrack uses it to name
     * the podcast in analytics events.
     */
    int listId = -1;

    /**
     * Index of the episode on screen, -1 when none. Only showTrack changes it, and only for an
     * index that has an item; it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;

    /**
     * Looked up lazily by getSeekBar or again by refreshSeekBar; onStop nulls it so a fresh view
     * is found after restart.
     */
    private SeekBar seekBar;
    private boolean shareEnabled = true;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    /**
     * Flipped by the blink runnable on every tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;

    /**
     * Replaced in every onStart from PodcastPreferences, so a changed preference applies on
     * return; the play button and the "play" context item pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * These four are null until onCreateOptionsMenu finds them, so every code path that updates
     * visibility checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Runs the delayed status restore that follows a deleted-file broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play/pause icons and the time and status texts; applyToolbarColor replaces it
     * from the theme or the swatch.
     */
    private int iconColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Created once and reused: setControlsPlaying swaps them as the click handler of the buttons
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the screen title string resolved at call time.
        return getString(getScreenTitle());
    }

    /**
     * The screen this page shows episodes of. The other podcast screens' episode pages extend this
     * one and override these four.
     */
    protected String getScreenName() {
        return "Podcast_1589122413_83bce2afd8";
    }

    /**
     * Used for the toolbar title in onCreate and for the analytics title.
     */
    protected int getScreenTitle() {
        return R.string.Podcast_1589122413_83bce2afd8_activity_title;
    }

    /**
     * Callers treat a null result as no playlist and leave the screen empty.
     */
    protected Playlist getScreenPlaylist() {
        return Podcast_1589122413_83bce2afd8_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * Delegates to the static builder of Podcast_1589122413_83bce2afd8; the "download and play"
     * context item hands the result to the cache service.
     */
    protected PendingIntent buildPlayPendingIntent(Playlist playlist, int index, String title, int requestCode) {
        return Podcast_1589122413_83bce2afd8.buildPlayPendingIntent(this, playlist, index, title, requestCode);
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // finish runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same container that onCreate loads it into.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns null when the layout has no view with this id; callers check the result and then use
     * the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Does nothing until the cache service is connected, so the status text keeps its previous
     * value.
     */
    private void updateStatus(String filename) {
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(filename);
            setStatusFromCache(status);
        }
    }

    /**
     * The cache's own state wins unless it is NONE. Example: playback reports PLAYING for a file
     * the cache marks DOWNLOADED, so DOWNLOADED is shown; for a file the cache has never seen, the
     * given PLAYING is returned.
     */
    private CacheState resolveStatus(String filename, CacheState givenStatus) {
        CacheState status = (audioCache != null ? audioCache.getStatus(filename) : CacheState.NONE);
        if (status != CacheState.NONE) {
            return status;
        }
        return givenStatus;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no swatch colour; the strip and header keep their colours but the text colour
        // is still applied below.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            // The header gets the same colour as the controls strip so they read as one block.
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // -1 falls back to the foreground colour of the toolbar theme style; if the theme has no
        // such attribute (id 0), iconColor keeps its previous value.
        if (color == -1) {
            int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColors(this, styleResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // SRC_IN keeps the icon's shape and replaces its colour, so both button icons take
        // iconColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The time, status, track-number and date texts share the icon colour so they stay
        // readable on the toolbar-coloured strip.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getScreenTitle());
        // The controls layout is inflated into the music_controls stub; setInflatedId(-1) keeps
        // the id the inflated root has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets its click listener and a context menu, so a long press opens the
        // per-episode audio menu built in onCreateContextMenu.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // The container around the buttons also takes clicks and long presses; setControlsPlaying
        // later swaps its click listener.
        controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Resolved once; the lookup key is the package prefix plus getScreenName.
        if (listId == -1) {
            listId = AppUtils.getActivityIndex(this, "co.velledex.sinhalamp3songs." + getScreenName());
        }

        // Restores the episode index saved in onSaveInstanceState; it is shown here only if a
        // playlist is already set, otherwise onStart shows it after loading the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // With no restored index, TRACK_INDEX from the launching intent picks the episode; -1
        // makes showTrack do nothing if the playlist has no item there.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = getScreenPlaylist();
                    showTrack(index);
                }
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme default colours are applied at once; onToolbarSwatchReady may later override them.
        applyToolbarColor(-1); // apply default

    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes onStart read the new TRACK_INDEX if no track is shown; a null playlist from
     * the manager keeps the current one, and -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;
        setIntent(intent);
        Playlist playlist = getScreenPlaylist();
        if (playlist != null) {
            this.playlist = playlist;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves -1 when no track is shown; onCreate then falls back to the intent.
        outState.putInt("Track", trackIndex);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Loaded lazily because onCreate does not load the playlist when no state was restored.
        if (playlist == null) {
            playlist = getScreenPlaylist();
        }
        if (playlist != null) {
            // An episode already shown or restored takes precedence over the intent, so returning
            // from another screen keeps the same episode.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read again on each start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action carries
        // player type 2.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. If it is already bound, its data files are reloaded instead.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.switchFile("audio_cache.dat");
            audioCache.loadAndMerge(getScreenName() + "_cache.dat");
        }
        if (audioServiceReceiver == null) {
            // State, text, position, track and error broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED");
            filter.addAction("co.velledex.sinhalamp3songs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // Progress, cancellation and error broadcasts from the file downloader.
            IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("co.velledex.sinhalamp3songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("co.velledex.sinhalamp3songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("co.velledex.sinhalamp3songs.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            // Cache status broadcasts, including LOADED, which tells that a cache data file has
            // been read.
            IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED");
            filter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // On the first start the service is not bound yet, so this only looks up the seek bar; the
        // connection callback refreshes it again.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the cache service to persist its data before the binding below is dropped.
        AudioCacheService.requestSaveCache(this, audioCache);
        // Clearing both flags and the reference lets the next onStart bind again; helpers see the
        // service as absent until then.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCache = null;
        }
        // Unregistering and nulling each receiver lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Views cached in these fields are looked up again on the next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reconciles the activity's playlist with the one the audio service holds once the binder
     * arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null, nothing is
            // marked bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Refreshes the bar first, using whatever playlist this screen already has.
                refreshSeekBar();
                Playlist serviceList;
                // When this screen has a playlist, the service's list is adopted if it has the
                // same source, or replaced by ours only when it is not Preparing, Playing or
                // Paused, so audio playing from another screen is not cut off.
                if (playlist != null) {
                    serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.hasSameSource(serviceList)) {
                            playlist = serviceList;
                        } else if (serviceList.playbackState != PlaybackState.Preparing &&
                                serviceList.playbackState != PlaybackState.Playing &&
                                serviceList.playbackState != PlaybackState.Paused) {
                            // Replace the existing service list with the current (saved) playlist
                            //
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // A missing or empty service playlist is replaced by ours with player type
                        // 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto, download and delete items depend on the service, so the menu is
                    // rebuilt.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // If the shown track is the playlist's current one and the service is
                        // paused on the same item, the time text starts blinking to mark the
                        // pause.
                        if (playlist.getCurrentIndex() == trackIndex &&
                                audioService.state == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.matches(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                    // Returning here skips the adoption path below, which is only for a screen
                    // without its own playlist.
                    return;
                }
                // Without a local playlist, the service's list is adopted only if its player type
                // is 2 and it names this activity, by full class name or by a key contained in it;
                // its current track is then shown.
                serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.playerType == 2) {
                    String fullClassName = getClass().getName();
                    if (fullClassName.equals(serviceList.activityClassName) ||
                            fullClassName.contains(serviceList.activityKey)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // serviceConnecting is not cleared here.
            serviceBound = false;
            audioService = null;
        }
    };

    // Service Connection for the Audio File Cache Service
    //
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Loads the cache data and shows the cached state of the shown episode once the cache
        // service binds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even when get() yields null, so onStart will not bind again until
            // onStop clears it.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // Loads the shared cache file and merges this screen's file into it; the same pair
                // runs in onStart when already bound.
                audioCache.switchFile("audio_cache.dat");
                audioCache.loadAndMerge(getScreenName() + "_cache.dat");
                // set status
                if (playlist != null) {
                    // Only an existing item at trackIndex gets its status, position and menu
                    // updated.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // The saved position is drawn only when the service is not on this track;
                        // otherwise refreshSeekBar and progressUpdater show the live position.
                        boolean isPlayingFromService = false;
                        if (audioService != null) {
                            if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                isPlayingFromService = true;
                            }
                        }
                        if (!isPlayingFromService) {
                            showCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Sets the visibility of the download, cancel and delete items and rebuilds the menu only if
     * one of them changed, so frequent broadcasts do not rebuild it each time. The rebuild runs
     * onPrepareOptionsMenu, which applies its own rules, including downloadAllowed and QUEUED for
     * cancel.
     */
    private void updateMenuItems() {
        boolean doInvalidate = false;
        if (audioCache != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A file can be saved only if the item is remote and the cache does not yet hold it.
            boolean canSaveToFile = (item != null && item.isRemote() &&
                    !audioCache.hasFile(filename));
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canSaveToFile && canDownload(filename);
                if (itemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    doInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canSaveToFile && isDownloading(filename);
                if (itemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    doInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCache.hasFile(getCurrentFile());
                if (itemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    doInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doInvalidate = true;
            }
        }
        if (doInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False without a cache service or while the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other state, such as NONE or CANCELLED, allows a download.
     */
    private boolean canDownload(String filename) {
        if (audioCache == null) {
            return false;
        }
        CacheState status = audioCache.getStatus(filename);
        return (status != CacheState.QUEUED &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING);
    }

    /**
     * Only DOWNLOADING counts; a QUEUED file returns false.
     */
    private boolean isDownloading(String filename) {
        if (audioCache == null) {
            return false;
        }
        CacheState status = audioCache.getStatus(filename);
        return (status == CacheState.DOWNLOADING);
    }

    /**
     * Counts both QUEUED and DOWNLOADING; the cancel items use it.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCache == null) {
            return false;
        }
        CacheState status = audioCache.getStatus(filename);
        return (status == CacheState.QUEUED ||
                status == CacheState.DOWNLOADING);
    }

    /**
     * NONE stands for both "no cache service" and "file unknown to the cache".
     */
    private CacheState getCacheStatus(String filename) {
        if (audioCache != null) {
            return audioCache.getStatus(filename);
        }
        return CacheState.NONE;
    }

    /**
     * Looks the bar up lazily and hides it with GONE so it takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers pass
     * that string to the cache as is.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Null or empty names never match, so the empty string from getCurrentFile does not match a
     * broadcast without a file.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile()));
    }

    /**
     * Compares against the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service's playlist has the same source as this one, whatever the playback
     * state, including stopped.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return (playlist.hasSameSource(servicePlaylist));
        }
        return false;
    }

    /**
     * Adds that the service's current index is the shown track; the playback state is still not
     * checked, so callers test isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return (playlist.hasSameSource(servicePlaylist) &&
                    audioService.currentIndex == trackIndex);
        }
        return false;
    }

    /**
     * The bar counts milliseconds, so this is the position to resume from; 0 without a bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The cache keeps a last position per file. Only a value above 0 is drawn, so a stored 0
     * leaves the bar as it is.
     */
    private void showCachedProgress(String filename) {
        if (audioCache != null) {
            int seekPosition = audioCache.getDownloadProgress(filename);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setTimeCurrent(TimeFormat.formatMillis(seekPosition));
            }
        }
    }

    /**
     * An index with no item returns before trackIndex changes, so the current episode stays on
     * screen.
     */
    private void showTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parseable pubDate becomes a relative span measured from now at minute resolution; one
        // DateParser cannot read is shown as the raw string.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.pubDate;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        // The label is one-based: trackIndex 0 in a 12-item playlist fills the x_of_y string with
        // 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            String trackFormat = getString(R.string.x_of_y,
                    (trackIndex + 1),
                    playlist.size());
            if (textView != null) {
                textView.setText(trackFormat);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // Only null falls back to the no_description text; an empty description is shown
            // empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }
        textView = (TextView) findViewById(R.id.artist_heading);
        View rule = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // The progress bar stays visible only while this file is DOWNLOADING.
        updateStatus(item.uri);
        CacheState status = getCacheStatus(item.uri);
        if (status != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Durations are in seconds and the bar in milliseconds: a 90-second item gives a bar
        // maximum of 90000. An item with no duration keeps the bar's previous maximum.
        if (item.duration > 0) {
            setTimeTotal(TimeFormat.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // After setMax, so the saved position isn't clamped to the bar's old maximum.
        showCachedProgress(item.uri);

        // Menu items and playback controls depend on trackIndex, so they are refreshed after it
        // changes.
        updateGotoItem();
        updateMenuItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The event name includes the podcast activity name looked up by listId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, listId) + ")",
                "Show Track", title);

    }

    /**
     * The goto item is shown when the service is bound, a track is on screen, the service has this
     * playlist, and the playlist's current index is another track. Example: viewing index 5 while
     * index 2 is current shows it.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean mustShow = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack());
            if (isVisible != mustShow) {
                gotoTrackItem.setVisible(mustShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Reads the service's overall state without comparing its track with trackIndex. Playing
     * refreshes the bar; Paused blinks and always shows PAUSED; Stopped zeroes the bar; Playing
     * and Stopped let the cache state win.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setControlsPlaying(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            CacheState status;
            if (state == PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                status = CacheState.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
            } else {
                // Preparing and any other state leave the status text as it is, except that
                // Preparing shows "buffering" for a remote item the cache does not hold.
                if (state == PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCache == null || !audioCache.hasFile(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusFromCache(status);
        }
    }

    /**
     * Same mapping as syncPlaybackState, but for a state taken from a broadcast; the receiver has
     * already checked that the broadcast is about the shown track.
     */
    private void applyPlaybackState(PlaybackState state) {
        setControlsPlaying(state == PlaybackState.Playing);
        CacheState status;
        if (state == PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            status = CacheState.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
        } else {
            if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                            && (audioCache == null || !audioCache.hasFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setStatusFromCache(status);
    }

    /**
     * Zeroes the bar and the time text but not the bar's maximum or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Always looks the bar up again. The live position is shown only when the service is prepared
     * and holds this playlist at the shown track; otherwise the cached position or 0 is shown.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean serviceMatches = false;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.hasSameSource(servicePlaylist)) {
                    serviceMatches = true;
                }
            }
            if (serviceMatches && audioService.currentIndex != trackIndex) {
                serviceMatches = false;
            }
            if (!audioService.isPrepared() || !serviceMatches) {
                // Without a cache service or an item, the bar is zeroed but the time text is left
                // as it is.
                AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
                if (audioCache != null && item != null) {
                    int seekPosition = audioCache.getDownloadProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                // In the live case the maximum comes from the service in milliseconds and replaces
                // the one showTrack set from the item.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int totalTime = audioService.getDuration();
                setTimeTotal((totalTime > 0 ? TimeFormat.formatMillis(totalTime) : "0:00"));
                // The first progress tick is posted only while playing; progressUpdater then posts
                // itself again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // The listener is installed again on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean serviceMatches = false;
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.hasSameSource(servicePlaylist)) {
                                    serviceMatches = true;
                                }
                            }
                            if (serviceMatches && audioService.currentIndex != trackIndex) {
                                serviceMatches = false;
                            }
                            if (serviceMatches) {
                                audioService.seekTo(seekPosition);
                            }
                            setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                            if (audioCache != null) {
                                audioCache.setDownloadProgress(getCurrentFile(), seekPosition);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows the pause button only when the service is playing this exact track.
            setControlsPlaying(audioService.isPlaying() && serviceMatches);
        }
    }

    /**
     * Polls the service once a second while it is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Checks Paused too, so the final position is drawn once after a pause.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean serviceMatches = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.hasSameSource(servicePlaylist)) {
                            serviceMatches = true;
                        }
                    }
                    if (serviceMatches && audioService.currentIndex != trackIndex) {
                        serviceMatches = false;
                    }
                    // Only updates the bar when the service is on this playlist and the shown
                    // track.
                    if (serviceMatches) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                    // Posts itself again only while playing; pausing or stopping ends the loop
                    // until refreshSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Starts the audio service with the given intent and binds to it if not bound yet
    private void sendToAudioService(Intent intent) {
        // Starting before binding makes the service act on the intent. When not bound yet, the
        // same intent is used to bind and the refresh is left to onServiceConnected.
        startService(intent);
        if (!serviceBound) {
            serviceConnecting = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Does nothing if the playlist rejects trackIndex as current. A bound service gets this
     * playlist with player type 2 and cache use enabled before any intent is sent.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets are sent straight to the service; remote items that are
                // not live streams go through the cache.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCache != null) {
                            // A cached copy is played with the bar position as SEEK_TO, and the
                            // same position is stored in the cache.
                            if (audioCache.hasFile(item.uri)) {
                                // play the cached copy
                                Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", seekPosition);
                                audioCache.setDownloadProgress(item.uri, seekPosition);
                                // Shows STREAMING only when the service already holds this file as
                                // a stream; otherwise PLAYING.
                                setStatusFromCache(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                sendToAudioService(intent);
                                return;
                            }
                            // In stream mode an uncached file plays over the network; the status
                            // is PLAYING only if the service already plays a cached copy of this
                            // file.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", seekPosition);
                                audioCache.setDownloadProgress(item.uri, seekPosition);
                                setStatusFromCache(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCached() ? CacheState.PLAYING : CacheState.STREAMING);
                                sendToAudioService(intent);
                                return;
                            }
                            // Otherwise the file is downloaded first with the current position
                            // stored; when canDownload is false, for example while it is QUEUED,
                            // nothing happens.
                            if (canDownload(item.uri)) {
                                // download first, playback is started by the cache service
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Without available storage a toast is shown and no download
                                    // starts.
                                    if (Utils.isStorageAvailable()) {
                                        audioCache.setDownloadProgress(item.uri, getSeekPosition());
                                        if (!audioCache.downloadFile(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote item cannot be played without the cache service.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 2);
                    // Local playback also resumes from the bar's position and stores it when a
                    // cache is bound.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setDownloadProgress(item.uri, seekPosition);
                    }
                    setStatusFromCache(CacheState.PLAYING);
                    sendToAudioService(intent);
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist at the shown track; the cache is marked
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.hasSameSource(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent intent = new Intent("co.velledex.sinhalamp3songs.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible, and a click on the container does the same as the
     * visible button.
     */
    private void setControlsPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(
                    playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setTimeCurrent(String value) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(value);
        }
    }

    private void setTimeTotal(String value) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(value);
        }
    }

    /**
     * Free text, used for buffering, byte progress and error messages.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows its own label.
     */
    private void setStatusFromCache(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheState.STOPPED &&
                    status != CacheState.READY) {
                statusText.setText(status.getText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the mode from the preferences, then logs a Play event with the screen name.
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", getScreenName());
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself ignores clicks when the service is on another track.
            pausePlayback();
        }
    }

    // Toggles the current time text to make it blink
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            // Does nothing until timeCurrent has been looked up; each run flips the text between
            // visible and invisible.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Blinking marks a paused track.
     */
    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the text visible, so a blink never leaves it hidden; without
        // timeCurrent neither step runs.
        if (blinkRunnable != null && timeCurrent != null) {
            blinkRunnable.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDuplicateContextMenuItem(
            ContextMenu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        return (item != null);
    }

    /**
     * Adds an item only when its id is not yet in the menu, so each id appears at most once.
     */
    private void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (!isDuplicateContextMenuItem(menu, itemId)) {
            menu.add(Menu.NONE, itemId, 0, resourceId);
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // With no cache service or no playlist, the menu has only its header.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canSaveToFile = (currentItem != null && currentItem.isRemote() &&
                    !audioCache.hasFile(getCurrentFile()));

            // Download: if not downloading or downloaded
            if (canSaveToFile) {
                if (downloadAllowed) {
                    if (canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheState status = getCacheStatus(getCurrentFile());
                boolean canStream = (status != CacheState.STREAMING &&
                        status != CacheState.DOWNLOADING &&
                        status != CacheState.DOWNLOADED &&
                        status != CacheState.PLAYING &&
                        status != CacheState.PAUSED);
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is true only with a bound service, so the calls on
                // audioService below do not run on null.
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying() ||
                            audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying() ||
                            audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the || stops before
                // audioService is used and play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind (18) is offered once the bar is past zero, and delete (19) when the file is
            // cached.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if (audioCache.hasFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids 11 to 19 match the items added in onCreateContextMenu. The play items 11, 14 and 15
        // leave the switch by break and log a Play event below; the others return at once.
        switch (item.getItemId()) {
            case 11:
                // download and play (autoplay)
                //
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code per download keeps each PendingIntent distinct, so
                        // autoplay opens this exact episode.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = buildPlayPendingIntent(
                                playlist, trackIndex,
                                audioItem.title, requestCode);
                        // Without a bound cache service, the download is sent to it as a DOWNLOAD
                        // intent with the autoplay extras.
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", true);
                            intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or item, so nothing is logged.
                return true;
            case 12:
                // download
                if (audioCache != null) {
                    // Plain download without autoplay; the intent path sets AUTOPLAY false.
                    audioCache.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // cancel
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // play streaming
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                // play per preferences
                playTrack(playMode);
                break;
            case 16:
                // pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("co.velledex.sinhalamp3songs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setDownloadProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            case 19:
                // delete
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", getScreenName());
        return true;
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the four dynamic items so other methods can change their visibility
        // later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        boolean retval = super.onCreateOptionsMenu(inflater, menu, true);
        return retval;
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is shown when the service holds this playlist and the playlist's current index is
        // set and differs from the shown track.
        if (gotoTrackItem != null) {
            boolean playlistMatches = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.hasSameSource(servicePlaylist);
            }
            int playingTrackIndex = (playlist != null ? playlist.getCurrentIndex() : -1);
            gotoTrackItem.setVisible(playlistMatches &&
                    playingTrackIndex != -1 && (playingTrackIndex != trackIndex));
        }
        // Download items need downloadAllowed, a cache service and a playlist; unlike
        // updateMenuItems, cancel is also shown while QUEUED.
        if (downloadAllowed && audioCache != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canSaveToFile = (currentItem != null && currentItem.isRemote() &&
                    !audioCache.hasFile(filename));

            if (downloadItem != null) {
                downloadItem.setVisible(canSaveToFile && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canSaveToFile && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.hasFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see co.velledex.sinhalamp3songs.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        // share and preferences set intent and break to startActivity below; other handled ids
        // return at once, and an unknown id leaves intent null and goes to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; -1 gives a toast that tells whether there
                // is no current track or no playlist.
                int index = (playlist != null ? playlist.getCurrentIndex() : -1);
                if (index != -1) {
                    showTrack(index);
                } else {
                    Toast.makeText(this,
                            (playlist != null ?
                                    R.string.no_current_track : R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Text is title, then optionally "(artist, album, date)", a space and the uri,
                // wrapped in listening_to. Example: title "Ep 5", artist "Host", empty album and a
                // parseable date give "Ep 5 (Host, <short date>) <uri>".
                String extra = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        extra = audioItem.title;
                        String artist = audioItem.artist;
                        // The album field goes in the link position of the shared text.
                        String artistUrl = audioItem.album;
                        String dateText = audioItem.pubDate;
                        boolean hasArtistName = (artist != null && artist.length() > 0);
                        boolean hasArtistLink = (artistUrl != null && artistUrl.length() > 0);
                        boolean hasDateText = (dateText != null && dateText.length() > 0);
                        if (hasArtistName || hasArtistLink || hasDateText) {
                            extra += " (";
                            if (hasArtistName) {
                                extra += artist;
                                if (hasArtistLink) {
                                    extra += ", " + artistUrl;
                                }
                                if (hasDateText) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        extra += ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtistLink) {
                                extra += artistUrl;
                                if (hasDateText) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        extra += ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateText) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    extra += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            extra += ")";
                        }
                        extra += " ";
                        extra += audioItem.uri;
                    } else {
                        // A playlist without an item at trackIndex shares an empty text; no
                        // playlist shares the activity title.
                        extra = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, extra));
                break;
            case R.id.download:
                if (audioCache != null) {
                    // Same download, cancel, delete, rewind and stop actions as the context-menu
                    // items with ids 12, 13, 19, 18 and 17.
                    audioCache.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setDownloadProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("co.velledex.sinhalamp3songs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // BroadcastReceiver for audioService messages
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name a PlaybackState constant, since valueOf throws on a null or
                // unknown name.
                String state = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.STATE");
                int playerType = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 0);
                AudioItem audioItem =
                        (AudioItem) intent.getParcelableExtra("co.velledex.sinhalamp3songs.extra.CURRENT_ITEM");
                // The state is applied only for player type 2 when the playlist's current index is
                // the shown track and the broadcast item matches it; any other state resets the
                // bar and shows the play button.
                if (playerType == 2 &&
                        playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.matches(playlist.getCurrentItem())) {
                    applyPlaybackState(PlaybackState.valueOf(state));
                    // Starting playback can change which track is current, so the goto item is
                    // re-checked.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    setControlsPlaying(false);
                    stopBlinking();
                }
            } else if ("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILE");
                // Positions for the shown file update the bar and are saved in the cache, so the
                // position survives a restart.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setDownloadProgress(filename, seekPosition);
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED".equals(action)) {
                // The playing track has changed so show it
                //
                int index = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track; showTrack ignores an index with
                // no item.
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("co.velledex.sinhalamp3songs.broadcast.ERROR".equals(action)) {
                // The error is shown only while the service is bound.
                if (audioService != null) {
                    setStatusFromCache(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error broadcasts; only broadcasts for the shown file
     * are used.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.velledex.sinhalamp3songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("co.velledex.sinhalamp3songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("co.velledex.sinhalamp3songs.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows done of total and the bar uses
                        // TimeFormat progress units for both values; the bar hides once progress
                        // reaches the maximum.
                        if (totalBytes > 0) {
                            String text = TimeFormat.formatByteProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(text);
                            int progress = TimeFormat.toProgressUnits(progressBytes);
                            int maxSize = TimeFormat.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxSize);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < maxSize ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total (0) shows only the bytes received so far, without
                            // the bar.
                            String text = TimeFormat.formatByteCount(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(text);
                        }
                        // Download items depend on the download state, so the menu is re-checked
                        // on each progress tick.
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusFromCache(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown; otherwise the
                        // generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String messageText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(messageText);
                        } else {
                            setStatusFromCache(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts; apart from LOADED, only broadcasts for the shown file are
     * used.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a menu update.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals(getScreenName() + "_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the menu updated and the status set to DOWNLOADED.
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusFromCache(CacheState.DOWNLOADED);
                        if (audioCache != null) {
                            if (playlist != null) {
                                // -1 marks that no service is bound or that it is on another
                                // track. In that case only the status is stored and the position
                                // is kept.
                                int seekPosition = -1;
                                // If the service is on the shown track, its live position is
                                // stored together with the DOWNLOADED state.
                                if (isCurrentTrackPlaying()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCache.setProgressAndStatus(fromUri,
                                            seekPosition, CacheState.DOWNLOADED);
                                } else {
                                    audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A "deleted" message is shown first, then after 4500 ms the status goes
                        // back to the playback state, or to the cache state when nothing plays or
                        // is paused.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusFromCache(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusFromCache(CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            CacheState status = audioCache.getStatus(getCurrentFile());
                                            setStatusFromCache(status);
                                        }
                                    } else if (audioCache != null) {
                                        CacheState status = audioCache.getStatus(getCurrentFile());
                                        setStatusFromCache(status);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independent of the delayed status restore.
                        String messageText = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast_1589122413_83bce2afd8_Episode.this, messageText, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Shows the cancellation and makes download available again in the menu.
                        setStatusFromCache(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
                        // Same message rule as downloader errors: the broadcast's text if any,
                        // else the generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String messageText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(messageText);
                        } else {
                            setStatusFromCache(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusText = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.STATUS");
                        if (statusText != null) {
                            // STATUS must name a CacheState constant, since valueOf throws on an
                            // unknown name; a missing STATUS extra is ignored.
                            CacheState status = CacheState.valueOf(statusText);
                            setStatusFromCache(status);
                            updateMenuItems();
                        }
                    }
                }

            }
        }
    }

}
