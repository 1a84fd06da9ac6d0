package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen Podcast_1589122413_8e5849925d (home row 1) and its episode page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1589122413_8e5849925dTest {
  private static final String EPISODE = "http://localhost:8765/audio/8e5849925d-";

  private ScreenHarness h;
  private Podcast_1589122413_8e5849925d screen;
  private AudioService player;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    h = new ScreenHarness();
    screen = (Podcast_1589122413_8e5849925d) h.open(1);
    player = (AudioService) h.services.get(AudioService.class);
    cache = (AudioCacheService) h.services.get(AudioCacheService.class);
  }

  /** Builds row i's context menu as a long press does and picks the entry of that group. */
  private boolean pick(int row, int group) throws Exception {
    RoboMenu menu = new RoboMenu(screen);
    screen.onItemContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ContextMenu.class},
        (self, method, args) -> method.getDeclaringClass() == ContextMenu.class ? self : method.invoke(menu, args)), row);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        h.run();
        return true;
      }
    }
    return false;
  }

  private void click(Activity activity, int id) throws Exception {
    activity.findViewById(id).performClick();
    h.run();
  }

  @Test
  public void listsTheFeedsEpisodesAndPlaysThem() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());

    assertTrue(pick(1, 14)); // stream
    assertEquals(EPISODE + "2.mp3", player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
    click(screen, R.id.pause);
    assertTrue(player.isPaused());
    click(screen, R.id.next);
    assertEquals(EPISODE + "3.mp3", player.getCurrentItem().uri);
    click(screen, R.id.prev);
    assertEquals(EPISODE + "2.mp3", player.getCurrentItem().uri);
    click(screen, R.id.stop);
    assertFalse(player.isPlaying());
  }
}
