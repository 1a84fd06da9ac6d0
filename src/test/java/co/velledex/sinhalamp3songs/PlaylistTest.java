/*
 * Unit test with no Android runtime for Playlist's current-index moves under each repeat and
 * shuffle mode.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The moves of the current track that AudioService's next and previous rest on. */
public class PlaylistTest {

  /**
   * Four URL tracks whose URIs also serve as titles and descriptions, so indices 0 to 3 are the
   * only thing that tells them apart.
   */
  private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
    String[] uris = {"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3", "http://h/4.mp3"};
    String[] types = {"URL", "URL", "URL", "URL"};
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen/list", "List");
    builder.repeatMode = repeat;
    builder.shuffleMode = shuffle;
    return builder.addTracks(uris, uris, uris, types).build();
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffle() {
    Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
    assertEquals(0, p.getCurrentIndex());
    // With repeat OFF, previous at index 0 and next at index 3 both return false and leave the
    // index unchanged.
    assertFalse(p.previous());
    p.setCurrentIndex(3);
    assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(3, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(3);
    // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
    assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(3, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK repeats only on COMPLETED. A MANUAL next still moves on, here wrapping from 3 to
    // 0.
    assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(3, p.getCurrentIndex());
    assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    // Shuffled, each track plays once from the current one, and previous retraces the order.
    Playlist s = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
    s.setCurrentIndex(2);
    Set<Integer> played = new HashSet<>();
    int[] order = new int[4];
    order[0] = 2;
    played.add(2);
    for (int i = 1; i < 4; i++) {
      assertTrue(s.next(Playlist.AdvanceReason.MANUAL));
      order[i] = s.getCurrentIndex();
      played.add(order[i]);
    }
    assertEquals(4, played.size());
    // After all four shuffled tracks have played with repeat OFF, next returns false. Previous
    // then steps back to order[2], the track before the last one played.
    assertFalse(s.next(Playlist.AdvanceReason.MANUAL));
    assertTrue(s.previous());
    assertEquals(order[2], s.getCurrentIndex());
  }
}
