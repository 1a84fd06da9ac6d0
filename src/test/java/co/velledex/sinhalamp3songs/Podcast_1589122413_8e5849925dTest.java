/*
 * Tests the Podcast_1589122413_8e5849925d screen, which setUp opens from home row 1 through a
 * ScreenHarness. The player and cache services are kept in fields for every test. h.pick chooses
 * numbered context-menu entries on a row, with numbers labelled by trailing comments. The tests
 * cover streaming and the transport controls, auto-play from a launch intent, download and delete,
 * track info for a file and for a live stream, sharing, and the episode page.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen Podcast_1589122413_8e5849925d (home row 1) and its episode page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589122413_8e5849925dTest {
  /**
   * Prefix of the stub server's episode URIs. Appending n + ".mp3" gives episode n, so row 1
   * corresponds to "2.mp3".
   */
  private static final String EPISODE = "http://localhost:8765/audio/8e5849925d-";

  private ScreenHarness h;
  private Podcast_1589122413_8e5849925d screen;
  private AudioService player;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    h = new ScreenHarness();
    // The cast fixes the screen class for row 1. Reordering the home list makes it fail here, in
    // setup.
    screen = (Podcast_1589122413_8e5849925d) h.open(1);
    player = (AudioService) h.services.get(AudioService.class);
    cache = (AudioCacheService) h.services.get(AudioCacheService.class);
  }

  @Test
  public void listsTheFeedsEpisodesAndPlaysThem() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());

    // Every source prepares at once with a 5000 ms duration, so the stream plays and the seekbar
    // has a range.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    assertTrue(h.pick(screen, 1, 14)); // stream
    assertEquals(EPISODE + "2.mp3", player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
    // 1100 ms of main-looper time must have moved the seekbar past 0.
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    h.click(screen, R.id.pause);
    assertTrue(player.isPaused());
    // Next and prev change the current item's URI between episodes 3 and 2.
    h.click(screen, R.id.next);
    assertEquals(EPISODE + "3.mp3", player.getCurrentItem().uri);
    h.click(screen, R.id.prev);
    assertEquals(EPISODE + "2.mp3", player.getCurrentItem().uri);
    h.click(screen, R.id.indicator_repeat);
    h.click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    h.click(screen, R.id.stop);
    assertFalse(player.isPlaying());
  }

  @Test
  public void aLaunchThatNamesATrackPlaysItOnceTheFeedIsLoaded() throws Exception {
    Activity home = HomeActivityTest.startLauncher();
    // AutoPlayTrack is a zero-based index, so 2 is the third episode. Playback is expected only
    // after h.next lets the new screen load its feed.
    home.startActivity(new Intent(home, Podcast_1589122413_8e5849925d.class).putExtra("AutoPlayTrack", 2));
    h.next(home);
    assertEquals(EPISODE + "3.mp3", player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
  }

  @Test
  public void downloadsAndDeletesAnEpisode() throws Exception {
    assertTrue(h.pick(screen, 0, 12)); // download
    // hasFile and a nonzero file length together show the download completed. After delete,
    // hasFile alone must turn false.
    assertTrue(cache.hasFile(EPISODE + "1.mp3"));
    assertTrue(new File(cache.getFilePath(EPISODE + "1.mp3")).length() > 0);
    assertTrue(h.pick(screen, 0, 19)); // delete download
    assertFalse(cache.hasFile(EPISODE + "1.mp3"));
  }

  private String dialogText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void trackInfoShowsTheFilesTags() throws Exception {
    // Tags are registered for episode 1's URI, so a retriever on that source returns this artist,
    // album and year.
    DataSource source = DataSource.toDataSource(EPISODE + "1.mp3");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nimal");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gee");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
    assertTrue(h.pick(screen, 0, 6)); // track info
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The title and description come from the feed, while artist, album and year come from the
    // file's tags.
    assertEquals("Old Sinhala Songs, episode 1", dialogText(R.id.title_text));
    assertEquals("Nimal", dialogText(R.id.artist_text));
    assertEquals("Gee", dialogText(R.id.album_text));
    assertEquals("1998", dialogText(R.id.year_text));
    assertEquals("Songs of episode 1 of Old Sinhala Songs.", dialogText(R.id.description_text));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
    // no live stream in this screen's arrays: one is asked for as its track info entry does
    screen.gettingTrackInfo = new AudioItem("http://localhost:8765/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM);
    // The dialog is asked for directly with the live item prepared above, bypassing the row menu.
    screen.showDialog(3);
    h.run();
    assertTrue(dialogText(R.id.title_text).startsWith("Radio"));
    // The title must start with the item's name and have something appended.
    assertTrue(dialogText(R.id.title_text).length() > "Radio".length());
    assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
  }

  @Test
  public void sharesARowAndTheScreen() throws Exception {
    assertTrue(h.pick(screen, 2, 4)); // share
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("episode 3"));
    // The shared text names the episode and ends with its URI.
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(EPISODE + "3.mp3"));

    // The screen's own share option also sends an ACTION_SEND intent.
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
  }

  @Test
  public void aRowOpensItsEpisodePageWhoseControlsWork() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The row's view holder is found by adapter position, and its click opens the episode page for
    // row 1 (episode 2).
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    Activity episode = h.next(screen);
    assertTrue(episode instanceof Podcast_1589122413_8e5849925d_Episode);
    assertEquals("Old Sinhala Songs, episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

    h.click(episode, R.id.play);
    assertEquals(EPISODE + "2.mp3", player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
    h.click(episode, R.id.pause);
    assertTrue(player.isPaused());

    shadowOf(episode).clickMenuItem(R.id.download);
    h.run();
    assertTrue(cache.hasFile(EPISODE + "2.mp3"));
    shadowOf(episode).clickMenuItem(R.id.delete);
    h.run();
    assertFalse(cache.hasFile(EPISODE + "2.mp3"));
  }
}
