/*
 * Drives the podcast screen opened from home row 2 through ScreenHarness and checks it against the
 * stub server's feed. It covers the episode list, AudioService's playback controls, downloads in
 * AudioCacheService, track info, sharing and the episode page. The constructor opens the screen
 * and takes both services from the harness's map, so every test starts on a fresh screen with its
 * services bound. close() must run after each test so the harness ends what it ran.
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
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "New Sinhala Songs" podcast screen (home row 2) and its episode page, on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589260863_75c0f36497Test {
  /**
   * Every episode URI is this prefix plus the episode number and ".mp3"; for example, episode 2 is
   * EPISODE + "2.mp3".
   */
  private static final String EPISODE = "http://localhost:8765/audio/75c0f36497-";

  private final ScreenHarness h;
  private final Podcast_1589260863_75c0f36497 screen;
  private final AudioService player;
  private final AudioCacheService cache;

  public Podcast_1589260863_75c0f36497Test() throws Exception {
    h = new ScreenHarness();
    // open(2) taps home row 2 and returns the activity that tap starts. The cast fails if that row
    // opens any other screen.
    screen = (Podcast_1589260863_75c0f36497) h.open(2);
    player = (AudioService) h.services.get(AudioService.class);
    cache = (AudioCacheService) h.services.get(AudioCacheService.class);
  }

  @After
  public void close() {
    h.close();
  }

  /** A row's context menu, built as Android builds it for a long press. */
  private String playing() {
    // Gives the URI of the item AudioService holds as current, so a test can see which episode a
    // control moved to.
    return player.getCurrentItem().uri;
  }

  @Test
  public void listsTheFeedsEpisodes() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // RecyclerView only creates its row views during layout, and nothing lays this screen out on
    // its own. Without these two calls, findViewByPosition would return null.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("New Sinhala Songs, episode 1", ((TextView) list.getLayoutManager()
        .findViewByPosition(0).findViewById(R.id.title_text)).getText().toString());
    // The screen also writes its playlist to this file in its files folder.
    assertTrue(new File(screen.getFilesDir(), "Podcast_1589260863_75c0f36497_playlist.json").exists());
  }

  @Test
  public void streamsAndItsButtonsPauseStopAndMove() throws Exception {
    // Sets a five-second track, longer than the harness's one-second default, so it is still
    // running after the clock advances 1100 ms below and the seek bar can show progress.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    assertTrue(h.pick(screen, 0, 14));
    assertTrue(player.isPlaying());
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    assertEquals(EPISODE + "1.mp3", playing());
    h.click(screen, R.id.pause);
    assertTrue(player.isPaused());
    h.click(screen, R.id.next);
    assertEquals(EPISODE + "2.mp3", playing());
    h.click(screen, R.id.prev);
    assertEquals(EPISODE + "1.mp3", playing());
    // Two taps on the repeat indicator must leave the playlist in ALL_TRACKS.
    h.click(screen, R.id.indicator_repeat);
    h.click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    h.click(screen, R.id.stop);
    assertTrue(player.isStopped());
  }

  @Test
  public void downloadsAnEpisodeAndDeletesIt() throws Exception {
    String uri = EPISODE + "3.mp3";
    // pick() runs every service the selection starts to completion before it returns, so the
    // downloaded file can be checked straight after.
    assertTrue(h.pick(screen, 2, 12));
    File file = new File(cache.getFilePath(uri));
    assertTrue(cache.hasFile(uri));
    assertTrue(file.length() > 0);
    // Picking group 19 on the same row must remove both the cache entry and the file on disk.
    assertTrue(h.pick(screen, 2, 19));
    assertFalse(cache.hasFile(uri));
    assertFalse(file.exists());
  }

  /** The row's track info, through its TagsListener, and dialog 3 with nothing to fetch, through its NoInfoToast. */
  @Test
  public void showsTrackInfoOrSaysItCannot() throws Exception {
    assertTrue(h.pick(screen, 1, 6));
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("New Sinhala Songs, episode 2",
        ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Songs of episode 2 of New Sinhala Songs.",
        ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    assertTrue(screen.showingTrackInfo);
    // No task may be left pending once the dialog shows.
    assertEquals(null, screen.pendingTask);

    screen.showDialog(3);
    // run() idles the main looper so the toast is posted before its text is read.
    h.run();
    assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sharesARow() throws Exception {
    assertTrue(h.pick(screen, 2, 4));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // Only the start of the text and the trailing URI are fixed; the text between them is not
    // checked.
    assertTrue(text, text.startsWith("Listening to New Sinhala Songs, episode 3 (Sinhala MP3 Songs"));
    assertTrue(text, text.endsWith(" " + EPISODE + "3.mp3"));
  }

  @Test
  public void aRowsTapOpensItsEpisodePageWhoseControlsWork() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    // The tap records a start of the episode activity, and next() builds that activity from the
    // recorded intent.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    Activity page = h.next(screen);
    assertTrue(page instanceof Podcast_1589260863_75c0f36497_Episode);
    assertEquals("New Sinhala Songs, episode 2",
        ((TextView) page.findViewById(R.id.title_text)).getText().toString());
    h.click(page, R.id.play);
    assertTrue(player.isPlaying());
    assertEquals(EPISODE + "2.mp3", playing());
    h.click(page, R.id.pause);
    assertTrue(player.isPaused());
    // The download entry is an options-menu item, passed here as a RoboMenuItem carrying its id.
    // run() then completes the service it starts.
    page.onOptionsItemSelected(new RoboMenuItem(R.id.download));
    h.run();
    assertTrue(cache.hasFile(EPISODE + "2.mp3"));
  }
}
