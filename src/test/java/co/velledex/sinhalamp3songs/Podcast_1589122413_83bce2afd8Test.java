/*
 * Runs the first podcast screen (home row 0) through a ScreenHarness against the stub feed and
 * audio server. Each test opens the screen, acts through the screen's own context-menu, options
 * and button handlers, calls h.run() after each action, and checks the AudioService or
 * AudioCacheService that the harness keeps in h.services. rowText and contextItem let tests reach
 * list rows and menu entries the way a user would. The screen's episode page is also covered.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The first podcast screen, run from the home screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589122413_83bce2afd8Test {
  /**
   * The stub server's URIs for the first and third episodes. The cache is keyed by URI, so these
   * locate downloaded files.
   */
  static final String EPISODE_1 = "http://localhost:8765/audio/83bce2afd8-1.mp3";
  static final String EPISODE_3 = "http://localhost:8765/audio/83bce2afd8-3.mp3";

  private ScreenHarness h;

  @Before
  public void setUp() throws Exception {
    h = new ScreenHarness();
  }

  @After
  public void tearDown() {
    h.close();
  }

  /** The text of a row's view, the list laid out as on a phone. */
  static String rowText(Activity screen, int row, int viewId) {
    // findViewByPosition returns only rows that are laid out. Measuring and laying out on a
    // 1600-pixel-high area first makes all three rows exist.
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(viewId)).getText().toString();
  }

  /** The entry of a row's context menu, built as the screen builds it. */
  static MenuItem contextItem(Activity screen, int row, int titleId) {
    // Entries are matched by their localized title, not by item id. Renaming a string resource
    // changes which entry is found.
    ContextMenuBuilder menu = ScreenHarness.contextMenu(screen, row);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().equals(screen.getString(titleId))) return menu.getItem(i);
    }
    // On a miss, the failure lists every title the menu had, which shows whether the entry is
    // hidden or renamed.
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) all.append(menu.getItem(i).getTitle()).append(", ");
    throw new AssertionError("no " + screen.getString(titleId) + " on row " + row + ": " + all);
  }

  @Test
  public void showsTheFeedsEpisodesSavedAndLoadedOnTheNextStart() throws Exception {
    // Opening the screen loads the feed, shows three rows and must also write the playlist file.
    Activity screen = h.open(0);
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Sinhala Songs Podcast, episode 1", rowText(screen, 0, R.id.title_text));
    File saved = new File(screen.getFilesDir(), "Podcast_1589122413_83bce2afd8_playlist.json");
    assertTrue(saved.exists());

    // the next start loads the saved list (fresh within 24 h) instead of the feed
    String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
    // Only the saved file is changed, to "episode one". Seeing that title after reopening proves
    // the list came from the file and not the feed.
    java.nio.file.Files.write(saved.toPath(), json.replace("episode 1", "episode one").getBytes("UTF-8"));
    Activity again = h.open(0);
    assertEquals("Sinhala Songs Podcast, episode one", rowText(again, 0, R.id.title_text));
  }

  @Test
  public void streamPlaysThroughAudioServiceAndTheControlsWork() throws Exception {
    Activity screen = h.open(0);
    AudioService service = (AudioService) h.services.get(AudioService.class);
    // Each prepared stream reports a 5000 ms duration and prepares with no delay, so playback
    // starts within h.run().
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_stream));
    h.run();
    assertTrue(service.isPlaying());
    assertEquals(EPISODE_1, service.getCurrentItem().uri);

    // Advancing the clock by 2100 ms moves the seekbar and shows "0:02", since 2.1 s is displayed
    // as whole seconds.
    ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

    // Each h.click goes through the screen's button, and the service is asserted after it. Next
    // moves the index from 0 to 1 and prev moves it back.
    h.click(screen, R.id.pause);
    assertTrue(service.isPaused());
    h.click(screen, R.id.next);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    h.click(screen, R.id.prev);
    assertEquals(0, service.getPlaylist().getCurrentIndex());
    // Two taps from the starting repeat mode must land on ALL_TRACKS. A change to the cycle order
    // breaks this.
    h.click(screen, R.id.indicator_repeat);
    h.click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    h.click(screen, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }

  @Test
  public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
    Activity screen = h.open(0);
    AudioCacheService cache = (AudioCacheService) h.services.get(AudioCacheService.class);
    screen.onContextItemSelected(contextItem(screen, 2, R.string.audio_context_menu_download));
    h.run();
    File file = new File(cache.getFilePath(EPISODE_3));
    assertTrue(file.length() > 0);
    // After the download the row's status view reads "Downloaded", so the list refreshes from the
    // cache.
    assertEquals("Downloaded", rowText(screen, 2, R.id.status_text));

    screen.onContextItemSelected(contextItem(screen, 2, R.string.audio_context_menu_delete));
    h.run();
    assertFalse(file.exists());
  }

  @Test
  public void aStreamedEpisodeCanStillBeDownloadedAndThenPlaysItsDownloadedCopy() throws Exception {
    Activity screen = h.open(0);
    AudioService service = (AudioService) h.services.get(AudioService.class);
    screen.onContextItemSelected(contextItem(screen, 1, R.string.audio_context_menu_stream));
    h.run();
    assertTrue(service.isStreaming());
    h.click(screen, R.id.stop);

    // The result is unused. The call fails with AssertionError if streaming has removed the
    // download entry from row 1's menu.
    contextItem(screen, 1, R.string.audio_context_menu_download);
    screen.onContextItemSelected(contextItem(screen, 1, R.string.audio_context_menu_download_and_play));
    h.run();
    // Download-and-play must play the cached file, not restart the stream.
    assertTrue(service.isPlayingCached());
  }

  @Test
  public void trackInfoShareRepeatAndPreferences() throws Exception {
    Activity screen = h.open(0);
    screen.onContextItemSelected(contextItem(screen, 1, R.string.track_info_dialog_title));
    h.run();
    // The track info dialog takes row 1's title and description from the feed.
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Sinhala Songs Podcast, episode 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Songs of episode 2 of Sinhala Songs Podcast.",
        ((TextView) info.findViewById(R.id.description_text)).getText().toString());

    screen.onContextItemSelected(contextItem(screen, 1, R.string.audio_context_menu_share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("episode 2"));

    // The repeat option goes straight to the service's current playlist.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((AudioService) h.services.get(AudioService.class)).getPlaylist().repeatMode);

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aRowsTapOpensItsEpisodePageWhoseControlsWorkOnThatEpisode() throws Exception {
    Activity screen = h.open(0);
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Called for its layout side effect, so findViewByPosition(1) on the next line finds a view.
    rowText(screen, 1, R.id.title_text);
    list.getLayoutManager().findViewByPosition(1).performClick();
    // h.next(screen) returns the episode page that the tap started, for row 1 (episode 2).
    Activity episode = h.next(screen);
    assertEquals("Sinhala Songs Podcast, episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    assertTrue(((TextView) episode.findViewById(R.id.date_text)).getText().length() > 0);
    assertEquals("Songs of episode 2 of Sinhala Songs Podcast.",
        ((TextView) episode.findViewById(R.id.description_text)).getText().toString());

    AudioService service = (AudioService) h.services.get(AudioService.class);
    // The page's play button plays its own episode's URI, not the list's current item.
    h.click(episode, R.id.play);
    assertTrue(service.isPlaying());
    assertEquals("http://localhost:8765/audio/83bce2afd8-2.mp3", service.getCurrentItem().uri);
    h.click(episode, R.id.pause);
    assertTrue(service.isPaused());

    AudioCacheService cache = (AudioCacheService) h.services.get(AudioCacheService.class);
    episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
    h.run();
    File file = new File(cache.getFilePath("http://localhost:8765/audio/83bce2afd8-2.mp3"));
    assertTrue(file.length() > 0);
    // The options menu is built and prepared by hand to check that Delete becomes visible once the
    // episode is cached.
    RoboMenu options = new RoboMenu(episode);
    episode.onCreateOptionsMenu(options);
    episode.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.delete).isVisible());
    episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
    h.run();
    assertFalse(file.exists());
  }
}
