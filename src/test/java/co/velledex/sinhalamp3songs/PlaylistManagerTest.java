/*
 * Exercises one podcast screen's PlaylistManager by calling onHandleIntent directly with the
 * screen's own action, extra and broadcast names. Each request is followed by idling the main
 * looper so local broadcasts arrive, and the test reads the last one. The first test walks the
 * file's life: it is missing, then expanded from the stub feed and saved, then loaded into a
 * waiting AudioService, then too old. The second covers a corrupt file and an unreachable feed.
 * Playlist state passes between steps through the manager's static loaded playlist.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A podcast screen's PlaylistManager, through its own intents, with the feeds of the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name. Extras
   * use the screen-independent EXTRA prefix, so only PREFIX must match the screen's class.
   */
  private static final String PREFIX = "co.velledex.sinhalamp3songs.Podcast_1589122413_83bce2afd8.PlaylistManager.";
  private static final String EXTRA = "co.velledex.sinhalamp3songs.PlaylistManager.extra.";
  private static final String FILENAME = "Podcast_1589122413_83bce2afd8_playlist.json";
  private static final String ID = "Podcast_1589122413_83bce2afd8/podcast_playlist_1";

  private final Context app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private Podcast_1589122413_83bce2afd8_PlaylistManager manager;

  @Before
  public void setUp() throws Exception {
    ScreenHarness.serveStubs();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver listens for all five outcomes, so a request that answers with an unexpected
    // outcome still shows up as the last broadcast.
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // The service is only created, never started. Requests reach it through the direct
    // onHandleIntent calls in handle, on the test thread.
    manager = Robolectric.buildIntentService(Podcast_1589122413_83bce2afd8_PlaylistManager.class).create().get();
  }


  /** Runs one request and returns the last broadcast's action, less its prefix. */
  private String handle(String action, Intent intent) {
    broadcasts.clear();
    // Every request names the same FILENAME, so load, save and the corrupt-file test all work on
    // one file in the app's files directory.
    manager.onHandleIntent(intent.setAction(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILENAME));
    // LocalBroadcastManager delivers through a main-thread handler. Without this idle the list
    // would still be empty, and get(size - 1) would throw.
    shadowOf(Looper.getMainLooper()).idle();
    return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
  }

  private String status() {
    // Reads STATUS from the last broadcast only, so it must follow the handle call whose outcome
    // it describes.
    return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
  }

  /** What the screen's Refresh does: stash an empty playlist of its id, then EXPAND its arrays. */
  private String expand() {
    // EXPAND works on the playlist already set as loaded. An empty one carrying the screen's id
    // and MANUAL source is stashed first, so the expanded tracks keep that id.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = ID;
    builder.expandSource = Playlist.ExpandSource.MANUAL;
    Podcast_1589122413_83bce2afd8_PlaylistManager.setLoadedPlaylist(builder.build());
    return handle("EXPAND", new Intent()
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1589122413_83bce2afd8_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1589122413_83bce2afd8_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1589122413_83bce2afd8_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1589122413_83bce2afd8_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  @Test
  public void loadsExpandsSavesAndReloadsThePlaylist() throws Exception {
    // NOT_FOUND holds only if the playlist file does not exist when the test starts.
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle("LOAD", new Intent()));
    assertEquals("NOT_FOUND", status());

    assertEquals("broadcast.PLAYLIST_SAVED", expand());
    // With SAVE_AFTER_EXPANDING the manager broadcasts twice. EXPANDED is first and SAVED is last,
    // which is what handle returned.
    assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
    Playlist expanded = Podcast_1589122413_83bce2afd8_PlaylistManager.getLoadedPlaylist();
    assertEquals(3, expanded.size());
    AudioItem first = expanded.getItem(0);
    assertEquals("http://localhost:8765/audio/83bce2afd8-1.mp3", first.uri);
    assertEquals("Sinhala Songs Podcast, episode 1", first.title);
    assertEquals("Tue, 09 Jun 2026 08:00:00 +0000", first.pubDate);
    assertEquals(1, first.duration);
    assertEquals("Sinhala Songs Podcast", first.album);
    assertTrue(new File(app.getFilesDir(), FILENAME).exists());

    // A PLAY request of the running AudioService that waits for this playlist gets it.
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // Setting the pending id makes this service the one the next LOAD hands its playlist to. The
    // assertSame below checks that it receives the same instance, not a copy.
    service.pendingPlaylistId = ID;
    assertEquals("broadcast.PLAYLIST_LOADED", handle("LOAD", new Intent()));
    assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Podcast_1589122413_83bce2afd8_PlaylistManager.getLoadedPlaylist();
    assertSame(loaded, service.playlist);
    // isEqualTo compares the reloaded playlist with the one before saving, and the pubDate check
    // shows that field also survives the JSON round trip.
    assertTrue(loaded.isEqualTo(expanded));
    assertEquals(first.pubDate, loaded.getItem(0).pubDate);

    // The file was saved at least 5 ms ago, so with MAX_AGE_MILLISECS 1 its age (≥5) exceeds the
    // limit and LOAD reports STALE instead of loading.
    Thread.sleep(5);
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
    assertEquals("STALE", status());
  }

  @Test
  public void unreadableFilesAndFeedsAreReported() throws Exception {
    // Any bytes that do not parse as a playlist must end in PLAYLIST_NOT_LOADED, not an exception
    // escaping onHandleIntent.
    try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle("LOAD", new Intent()));

    // With the stub server stopped the feeds cannot be read, so EXPAND ends with an ERROR
    // broadcast whose status is ERROR_EXPANDING.
    ScreenHarness.stopStubs();
    assertEquals("broadcast.ERROR", expand());
    assertEquals("ERROR_EXPANDING", status());
  }
}
