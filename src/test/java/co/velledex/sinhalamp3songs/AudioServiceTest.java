/*
 * Exercises AudioService on Robolectric's ShadowMediaPlayer. Three stub tracks of 5000 ms each are
 * registered with no preparation delay. The service is taken from its binder, and commands go
 * through onStartCommand with the main looper idled after each. Every player the service creates
 * is recorded, so playing() reads the newest one's data source, and a receiver records state and
 * error broadcasts in order.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through AudioService's own intents and binder, on the host's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix of the three track uris; setUp appends 0, 1 or 2 and .mp3.
   */
  private static final String URI = "http://localhost:8779/audio/83bce2afd8-";
  /**
   * Duration in milliseconds of every stubbed track; idling the looper this long lets a track
   * reach its end.
   */
  private static final int LENGTH = 5000;

  private final List<String> broadcasts = new ArrayList<>();
  private final List<MediaPlayer> players = new ArrayList<>();
  private Application app;
  private Playlist playlist;
  private AudioService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Every MediaPlayer created from now on is added to players, in creation order.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      items.add(new AudioItem(URI + i + ".mp3", "Track " + i, null, AudioItem.TrackType.URL));
      // MediaInfo(LENGTH, 0) gives each source a 5000 ms duration and no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI + i + ".mp3"), new MediaInfo(LENGTH, 0));
    }
    playlist = new Playlist("Podcast_1589122413_83bce2afd8/podcast_playlist_1", items);
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(AudioService.EXTRA_STATE);
        // A state change carries EXTRA_STATE; otherwise the error message is recorded, so both
        // kinds share one ordered list.
        broadcasts.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
      }
    }, filter);
  }

  /** Creates the service and takes it from its binder, as the screens do. */
  private void bind() {
    AudioService created = Robolectric.buildService(AudioService.class).create().get();
    // onBind returns a ServiceBinder whose serviceRef gives the service itself.
    service = (AudioService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceRef.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, int index) {
    // Every command carries player type 2 and the given track index, with -1 where the action
    // takes none. The looper is then idled so the resulting broadcasts are delivered.
    service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index)
        .putExtra(AudioService.EXTRA_PLAYER_TYPE, 2), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private DataSource playing() {
    // Only the newest player counts, since changing track can create another.
    return shadowOf(players.get(players.size() - 1)).getDataSource();
  }

  @Test
  public void playPauseNextPrevAndStopMoveTheTrackAndState() {
    bind();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 1);
    assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts);
    assertEquals(DataSource.toDataSource(URI + "1.mp3"), playing());
    assertTrue(players.get(0).isPlaying());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    assertEquals("Track 1", service.getNowPlayingText());
    assertTrue(service.isStreaming());
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    assertFalse(players.get(0).isPlaying());
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    assertEquals("the paused track resumes in its player", 1, players.size());

    // playing() follows next and prev from track 1 to 2 and back to 1.
    send(service.getNextAction(), -1);
    assertEquals(DataSource.toDataSource(URI + "2.mp3"), playing());
    assertEquals(2, service.currentIndex);
    send(service.getPrevAction(), -1);
    assertEquals(DataSource.toDataSource(URI + "1.mp3"), playing());
    assertTrue(service.isPlaying());

    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    assertFalse(service.isActive());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals("Stopped", broadcasts.get(broadcasts.size() - 1));
  }

  @Test
  public void aTrackEndAdvancesRepeatsUnderOneTrackAndStopsAtTheListEnd() {
    bind();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 1);
    // Advancing the clock by one track's length lets track 1 finish, and the service moves on to
    // track 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    assertEquals(DataSource.toDataSource(URI + "2.mp3"), playing());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    // Repeating one track creates a third player for the same uri: one for track 1, one for track
    // 2, one for the repeat.
    assertEquals(3, players.size());
    assertEquals(DataSource.toDataSource(URI + "2.mp3"), playing());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    // With repeat off, the end of the last track stops playback and leaves the index at 2.
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void aDownloadedTrackPlaysFromItsFileAndKeepsItsPositionInTheCache() {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    String uri = URI + "0.mp3";
    // A map holding one entry marked downloaded, whose file path the map itself made.
    AudioCacheMap map = new AudioCacheMap(10, null);
    String path = map.createFilePath(uri);
    map.setFilePath(uri, path);
    map.setDownloaded(uri, true);
    AudioCacheService.registerCache("test_audio_cache.dat", map);
    cache.switchFile("test_audio_cache.dat");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(LENGTH, 0));
    // bindService for AudioCacheService now hands back this instance's binder, so the playing
    // service reaches the prepared cache.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    bind();
    service.setPlaylist(playlist);
    service.setUseCache(true);

    service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
        .putExtra(AudioService.EXTRA_SEEK_TO, 1000), 0, 1);
    // Playback starts at the 1000 ms seek point and the clock runs 1000 ms more, so the position
    // is 1000 + 1000 = 2000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(DataSource.toDataSource(path), playing());
    assertTrue(service.isPlayingCached());
    assertFalse(service.isStreaming());
    assertEquals(2000, service.getPosition());

    send(service.getPauseAction(), -1);
    // Pausing is expected to store the position, 2000, as the entry's download progress in the
    // cache.
    assertEquals(2000, cache.getDownloadProgress(uri));
  }

  @Test
  public void playWithoutItsPlaylistLoadsItFirstAndAFailingSourceEndsInError() throws Exception {
    bind();
    // The load intent the service should start when it lacks the playlist, wrapped below in a
    // PendingIntent.
    Intent load = Podcast_1589122413_83bce2afd8_PlaylistManager.createLoadIntent(app, "Podcast_1589122413_83bce2afd8_playlist.json");
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
    List<Intent> started = shadowOf(app).getAllStartedServices();
    // The newest started service must be the playlist load, and nothing plays until the playlist
    // arrives.
    assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
    assertTrue(service.isStopped());
    // Handing over the loaded playlist carries out the waiting request, so track 2 starts.
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(DataSource.toDataSource(URI + "2.mp3"), playing());
    assertTrue(service.isPlaying());

    // setDataSource for track 0 now throws IOException, so the attempt fails after Preparing.
    ShadowMediaPlayer.addException(DataSource.toDataSource(URI + "0.mp3"), new IOException("refused"));
    // Cleared so the list holds only this attempt's broadcasts.
    broadcasts.clear();
    send(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Track 0"), broadcasts);
  }
}
