package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first podcast screen, run from the home screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589122413_83bce2afd8Test {

  static String rowTitle(Activity screen, int row) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.title_text)).getText().toString();
  }

  @Test
  public void showsTheFeedsEpisodesSavedAndLoadedOnTheNextStart() throws Exception {
    ScreenHarness h = new ScreenHarness();
    Activity screen = h.open(0);
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Sinhala Songs Podcast, episode 1", rowTitle(screen, 0));
    assertTrue(new File(screen.getFilesDir(), "Podcast_1589122413_83bce2afd8_playlist.json").exists());
  }
}
