/*
 * Keeps a single MediaPlayer for the current track of the playlist, driven by intent actions in
 * onStartCommand and by the player's prepared, completion and error callbacks. startTrack picks
 * the data source, sets Preparing and prepares asynchronously; onPrepared starts playback unless a
 * pause came in between. Every state change goes through setState, which mirrors it into the
 * playlist, manages the foreground notification and the once-a-second position loop, and
 * broadcasts it. Positions are stored in the bound AudioCacheService so a track can resume where
 * it was left.
 */
package co.velledex.sinhalamp3songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist through MediaPlayer. The screens hand it their playlist through
 * the binder, send it the PLAY, PAUSE, STOP, NEXT and PREV actions, and follow it through the
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR local broadcasts. A PLAY that comes
 * without the playlist it names (its screen is gone) sends the PLAYLIST_LOAD_INTENT it carries and
 * plays once that PlaylistManager's load reaches onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "co.velledex.sinhalamp3songs.audio.action.PLAY";
    static final String ACTION_PAUSE = "co.velledex.sinhalamp3songs.audio.action.PAUSE";
    static final String ACTION_STOP = "co.velledex.sinhalamp3songs.audio.action.STOP";
    static final String ACTION_NEXT = "co.velledex.sinhalamp3songs.audio.action.NEXT";
    static final String ACTION_PREV = "co.velledex.sinhalamp3songs.audio.action.PREV";
    static final String BROADCAST_STATE_CHANGED = "co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "co.velledex.sinhalamp3songs.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "co.velledex.sinhalamp3songs.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = "co.velledex.sinhalamp3songs.extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = "co.velledex.sinhalamp3songs.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "co.velledex.sinhalamp3songs.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "co.velledex.sinhalamp3songs.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "co.velledex.sinhalamp3songs.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "co.velledex.sinhalamp3songs.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "co.velledex.sinhalamp3songs.extra.CURRENT_ITEM";
    static final String EXTRA_FILE = "co.velledex.sinhalamp3songs.extra.FILE";
    static final String EXTRA_SEEK_POSITION = "co.velledex.sinhalamp3songs.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /** The running service, which the PlaylistManagers reach through the static calls below. */
    private static volatile AudioService runningService;

    /** The id of the playlist a PLAY request waits for; null when none waits. */
    volatile String pendingPlaylistId;

    /** The PLAY request that waits for its playlist, played when onPlaylistLoaded brings it. */
    private Intent pendingPlay;

    /** The playlist being played. */
    volatile Playlist playlist;

    /** The PLAYER_TYPE of the screen that plays; each STATE_CHANGED carries it back. */
    public int playerType;

    /** The playlist index of the track in the player; -1 before the first. */
    public int currentIndex = -1;

    PlaybackState state = PlaybackState.Stopped;

    private AudioItem currentItem;
    private String requestTitle;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; getPosition, getDuration and seekTo
     * consult the player only while it holds.
     */
    private boolean prepared;
    /**
     * Whether the current track was opened from its downloaded copy; fixed when the track starts.
     */
    private boolean playingCached;
    private boolean useCache;
    /**
     * Milliseconds to seek to once the player is prepared; 0 starts from the beginning.
     */
    private int seekOnPrepare;
    private AudioCacheService cache;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the position loop and a waiting PLAY always run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Tells the screens the position once a second while a track plays. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, and setState also removes it
            // on every change.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_FILE, currentItem.uri);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                // Reposting itself every 1000 ms keeps the updates going until the state changes.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** The cache gives the downloaded copies and keeps each track's position for resume. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder leaves cache null; every use of cache checks it, so playback works
            // without the cache.
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only on API 26 and later; startForeground posts on this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Binding creates the cache service if needed; until it connects cache is null, so tracks
        // started before then never play a cached copy and store no position.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // Drops the position loop and any posted PLAY so neither runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            requestPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer(true);
            setState(PlaybackState.Stopped);
            // Runs on only while a screen is bound to it.
            stopSelf();
        } else if ((ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                || (ACTION_PREV.equals(action) && playlist != null && playlist.previous())) {
            startTrack(playlist.getCurrentIndex(), 0);
        }
        // If the process is killed, the system doesn't recreate the service until a new start
        // request comes.
        return START_NOT_STICKY;
    }

    /**
     * A PlaylistManager loaded a playlist file: the PLAY request waiting for that playlist gets it,
     * and plays it on the main thread (the managers call from their worker thread).
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        // Only the load whose id matches the waiting request is taken; loads of other playlists,
        // and repeats after the match, are ignored.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.playlist = loaded;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where requestPlay also sets it, and cleared
                    // after play so the request runs once.
                    if (service.pendingPlay != null) {
                        service.play(service.pendingPlay);
                        service.pendingPlay = null;
                    }
                }
            });
        }
    }

    /**
     * A PlaylistManager replaced the playlist of this source by its expansion: a PLAY request
     * waiting for it is dropped, since the track it names belonged to the list replaced.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = runningService;
        if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
            // pendingPlay is kept, but with its id cleared no later load can release it; the next
            // PLAY replaces it.
            service.pendingPlaylistId = null;
        }
    }

    /**
     * Plays at once when the service holds the playlist the request names. Otherwise the request
     * waits, and its PLAYLIST_LOAD_INTENT has the screen's PlaylistManager load that playlist.
     */
    private void requestPlay(Intent intent) {
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        requestTitle = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waits only when a load intent came and there is no playlist, an empty one, or one with
        // another id. Example: a request for "b" while "a" is held waits; a request with no id
        // while "a" is held plays "a" at once.
        if (load != null && (playlist == null || playlist.size() == 0 || (id != null && !id.equals(playlist.id)))) {
            pendingPlay = intent;
            pendingPlaylistId = id;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // The load could not be sent, so no playlist will match; the request stays
                // unplayed until a later one replaces it.
                pendingPlaylistId = null;
            }
            return;
        }
        play(intent);
    }

    /**
     * Resumes the paused track when the request names it; otherwise starts the named track, or the
     * playlist's current one, at SEEK_TO.
     */
    private void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            // Without TRACK_INDEX the playlist's current track plays, or the first when the
            // current index is negative.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Resuming needs a player on the same index and uri in a state other than Stopped;
        // anything else starts the track afresh.
        if (player != null && index == currentIndex && currentItem.matches(playlist.getItem(index))
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // The player is still preparing, so going back to Preparing lets onPrepared
                    // start it.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // A missing SEEK_TO (-1) becomes 0, the start of the track.
        startTrack(index, Math.max(seekTo, 0));
    }

    /**
     * Prepares a new player on the track: the cache's downloaded copy when setUseCache(true) and
     * the cache holds the file, the asset for ASSET tracks, else the uri itself (a stream).
     */
    private void startTrack(int index, int seekTo) {
        // Must come before currentItem changes, so that the kept position is stored under the
        // track being left.
        releasePlayer(true);
        // An index the playlist refuses stops playback and leaves the previous item as current.
        if (!playlist.setCurrentIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentIndex = index;
        currentItem = playlist.getItem(index);
        seekOnPrepare = seekTo;
        // Decided once per track; a later setUseCache affects only the next track.
        playingCached = useCache && cache != null && currentItem.isRemote() && cache.hasFile(currentItem.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before prepareAsync so that onPrepared, seeing Preparing, starts playback.
        setState(PlaybackState.Preparing);
        try {
            if (playingCached) {
                player.setDataSource(cache.getFilePath(currentItem.uri));
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(
                        playlist.folder != null ? playlist.folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Position 0 needs no seek, since a prepared player starts at the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        // A PAUSE that came while preparing leaves the prepared player paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The ended track starts again from its beginning next time; the playlist moves on by its
     * repeat and shuffle modes (ONE_TRACK stays), and playback stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        keepPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            // false, so the 0 just stored isn't replaced by the player's end position.
            releasePlayer(false);
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Stops, and tells the screens which track could not be played. */
    private void fail() {
        releasePlayer(false);
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message names the track through getNowPlayingText, so it has a name even for a track
        // without a title.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Stored before the state change, so the position is kept even if the service is
            // stopped while paused.
            keepPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Still preparing: only the state changes, and onPrepared, seeing Paused, doesn't
            // start. In Stopped or Paused nothing happens.
            setState(PlaybackState.Paused);
        }
    }

    private void releasePlayer(boolean keepPosition) {
        if (player != null) {
            // The position is read only from a prepared player, and only when the caller asks to
            // keep it.
            if (keepPosition && prepared) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared never outlives its player.
        prepared = false;
    }

    /** The cache keeps where a track was left, which the screens send back as SEEK_TO. */
    private void keepPosition(int position) {
        if (cache != null && currentItem != null && !currentItem.isLiveStream()) {
            // Positions go through setDownloadProgress, so the cache's progress value for the uri
            // carries the playback position. Live streams are skipped, having no position to
            // resume.
            cache.setDownloadProgress(currentItem.uri, position);
        }
    }

    /**
     * Records the state in the playlist too (the rows read it there), keeps the service in the
     * foreground with its notification while a track plays, and tells the screens.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Removing first means at most one position loop runs, whatever the new state.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // Posted again on every Playing or Preparing, which also refreshes the title to the
            // current track.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentText(getString(R.string.app_name))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
            handler.post(positionUpdater);
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it too.
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Never null: AudioItem.empty() is sent before any track has started.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track in play goes on until the next PLAY, NEXT or PREV names one of this list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is in play: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlayingCached() {
        return isActive() && playingCached;
    }

    /** The track in play comes over the network rather than from a download or the device. */
    public boolean isStreaming() {
        // Active means startTrack has set currentItem, so the call on it is reached only with an
        // item.
        return isActive() && !playingCached && currentItem.isRemote();
    }

    /** In milliseconds. */
    public int getPosition() {
        // Before preparation, or with no player, the position reads 0.
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** In milliseconds; 0 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /** Before the track is prepared, the position is taken once it is. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            seekOnPrepare = position;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The track's title, else the title its PLAY request gave, else the no_track text. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return requestTitle != null && requestTitle.length() > 0 ? requestTitle : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the mode reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when no playlist is held; the mode lives in the playlist, so a new playlist
            // brings its own.
            playlist.repeatMode = mode;
        }
    }
}
