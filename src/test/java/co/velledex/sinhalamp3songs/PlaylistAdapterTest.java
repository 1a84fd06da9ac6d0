/*
 * Drives PlaylistAdapter inside a real RecyclerView on a bare activity. It checks that a built
 * Playlist becomes one row per track and that a tap and a long press on a row each reach the right
 * listener with the row's adapter position.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

  @Test
  public void drawsRowsAndPassesTapsAndLongPresses() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> calls = new ArrayList<String>();
    // One local object implements both listener interfaces and is passed twice. Both kinds of call
    // land in one list, in the order they happened.
    class Listener implements PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {
      @Override
      public void onItemClick(int position) {
        calls.add("click " + position);
      }

      @Override
      public void onItemContextMenu(ContextMenu menu, int position) {
        calls.add("menu " + position);
      }
    }
    Listener listener = new Listener();
    // The four arrays are parallel, and index i of each one describes track i. Here that gives
    // three ASSET tracks titled One, Two and Three.
    Playlist playlist = new Playlist.PlaylistBuilder("test/list", "List")
        .addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"One", "Two", "Three"},
            new String[] {"1", "2", "3"}, new String[] {"ASSET", "ASSET", "ASSET"})
        .build();
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new PlaylistAdapter(activity, listener, listener, playlist, null,
        R.layout.podcast_list_row_podcast_1589122413_83bce2afd8));
    activity.setContentView(list);
    // Measuring with zero specs asks for the natural size. The 480×800 layout then gives room for
    // all three rows, which the child count below depends on.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);

    assertEquals(3, list.getChildCount());
    assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
    list.getChildAt(1).performClick();
    list.getChildAt(1).performLongClick();
    // The expected string fixes the order, tap then long press, and both carry position 1, the row
    // that was touched.
    assertEquals("[click 1, menu 1]", calls.toString());
  }
}
