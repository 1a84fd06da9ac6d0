/*
 * Tests the Podcast_1589122413_e7be4fdcc1 screen, opened from home row 3 through a ScreenHarness
 * that is closed after each test. Tests act through numbered context-menu entries via h.pick, the
 * screen's buttons and the episode page, then read the playback state and current title from
 * AudioService and file presence from AudioCacheService.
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
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The e7be4fdcc1 podcast screen, opened from the home screen's row 3 with the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589122413_e7be4fdcc1Test {
  private ScreenHarness h;
  private Podcast_1589122413_e7be4fdcc1 screen;
  private AudioService audio;

  @Before
  public void open() throws Exception {
    h = new ScreenHarness();
    // The cast ties home row 3 to this screen class.
    screen = (Podcast_1589122413_e7be4fdcc1) h.open(3);
    audio = (AudioService) h.services.get(AudioService.class);
  }

  @After
  public void close() {
    h.close();
  }

  @Test
  public void listsItsEpisodesAndPlaysThem() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());

    // Entry 14 on row 1 streams episode 2. The steps below check the state after each control,
    // including play resuming from Paused.
    assertTrue(h.pick(screen, 1, 14)); // Stream
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    assertEquals("Sinhala Baila Songs, episode 2", audio.getCurrentItem().title);
    h.click(screen, R.id.next);
    assertEquals("Sinhala Baila Songs, episode 3", audio.getCurrentItem().title);
    h.click(screen, R.id.prev);
    assertEquals("Sinhala Baila Songs, episode 2", audio.getCurrentItem().title);
    h.click(screen, R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
    h.click(screen, R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    // Two taps from the starting mode must end on ALL_TRACKS, as on the other podcast screens.
    h.click(screen, R.id.indicator_repeat);
    h.click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    h.click(screen, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
  }

  @Test
  public void downloadsAndDeletesAnEpisode() throws Exception {
    AudioCacheService cache = (AudioCacheService) h.services.get(AudioCacheService.class);
    String uri = "http://localhost:8765/audio/e7be4fdcc1-2.mp3";
    // Entry 12 on row 1 must leave the episode cached at the path keyed by its URI, and the file
    // must have exactly the asserted length.
    assertTrue(h.pick(screen, 1, 12));
    File file = new File(cache.getFilePath(uri));
    assertTrue(cache.hasFile(uri));
    assertEquals(15846, file.length());
    // Entry 19 must both drop the cache entry and delete the file from disk.
    assertTrue(h.pick(screen, 1, 19));
    assertFalse(cache.hasFile(uri));
    assertFalse(file.exists());
  }

  @Test
  public void showsTrackInfoAndSharesAnEpisode() throws Exception {
    // Entry 6 on row 2 opens the track info dialog and entry 4 starts a share. Both use episode
    // 3's feed text.
    assertTrue(h.pick(screen, 2, 6));
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Sinhala Baila Songs, episode 3",
        ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Songs of episode 3 of Sinhala Baila Songs.",
        ((TextView) info.findViewById(R.id.description_text)).getText().toString());

    assertTrue(h.pick(screen, 2, 4));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("episode 3"));
  }

  /** A live item's info (StreamStatusListener) is its server's status; with no item (NoInfoToast) a toast says so. */
  @Test
  public void trackInfoOfALiveItemAndOfNone() throws Exception {
    // The item is set on the screen directly, so dialog 3 shows a live stream's server status,
    // with listeners and bitrate, instead of file tags.
    screen.trackInfoItem =
        new AudioItem("http://localhost:8765/live", "Live", "", AudioItem.TrackType.LIVE_STREAM);
    screen.showDialog(3);
    h.run();
    String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text))
        .getText().toString();
    assertTrue(status, status.contains("Listeners: ") && status.contains("Bitrate: "));

    // The second showDialog(3) must end in the unable-to-get-track-info toast, read from the
    // latest toast.
    screen.showDialog(3);
    h.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRowOpensItsEpisodePageWhoseControlsPlayIt() throws Exception {
    ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
        .itemView.performClick();
    // A row's click starts the episode page for that row. The instanceof check fixes which page
    // class the screen uses.
    Activity episode = h.next(screen);
    assertTrue(episode instanceof Podcast_1589122413_e7be4fdcc1_Episode);
    assertEquals("Sinhala Baila Songs, episode 2",
        ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

    // Buttons are clicked directly here, so h.run() follows each one before the service state is
    // read.
    episode.findViewById(R.id.play).performClick();
    h.run();
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    assertEquals("Sinhala Baila Songs, episode 2", audio.getCurrentItem().title);
    episode.findViewById(R.id.pause).performClick();
    h.run();
    assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());

    AudioCacheService cache = (AudioCacheService) h.services.get(AudioCacheService.class);
    String uri = "http://localhost:8765/audio/e7be4fdcc1-2.mp3";
    shadowOf(episode).clickMenuItem(R.id.download);
    h.run();
    assertTrue(cache.hasFile(uri));
    shadowOf(episode).clickMenuItem(R.id.delete);
    h.run();
    assertFalse(cache.hasFile(uri));
  }
}
