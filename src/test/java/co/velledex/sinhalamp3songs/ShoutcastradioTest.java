/*
 * Checks the radio screen opened from home row 4 against the stub server's live stream. It covers
 * playing, stopping and sharing its one station, and compares the track info dialog with the
 * server's own status page. Each test gets a new ScreenHarness and closes it afterward. status()
 * reads that page directly, so the dialog can be compared with what the server reports at about
 * the same moment.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioTest {
  /**
   * Uses the same host and port as the harness's stub server.
   */
  private static final String LIVE = "http://localhost:8765/live";
  private ScreenHarness h;

  @Before
  public void setUp() throws Exception {
    h = new ScreenHarness();
  }

  @After
  public void tearDown() {
    h.close();
  }

  /** Picks the entry with this title from the menu the screen builds for its first row. */
  static MenuItem contextItem(Activity screen, String title) {
    ContextMenuBuilder menu = ScreenHarness.contextMenu(screen, 0);
    for (int i = 0; i < menu.size(); i++) {
      // The title must match exactly; a missing entry fails the test.
      if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
    }
    throw new AssertionError("no " + title + " in the menu");
  }

  /** The body fields of the stub server's status page, read as a browser reads it. */
  static List<String> status() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/7.html").openConnection();
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      for (int b = in.read(); b >= 0; b = in.read()) page.write(b);
    }
    String html = page.toString("UTF-8");
    // The text between "<body>" (6 characters long) and "</body>" is split on commas into at most
    // 7 fields, so the last field keeps any commas. For example, "a,b,c,d,e,f,g, h" gives seven
    // fields, the seventh being "g, h".
    return Arrays.asList(html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")).split(",", 7));
  }

  @Test
  public void listsItsStationPlaysStopsAndSharesIt() throws Exception {
    Activity screen = h.open(4);
    AudioService audio = (AudioService) h.services.get(AudioService.class);
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(1, list.getAdapter().getItemCount());

    // Clicks the only row, and run() completes what the click starts; the player panel then shows
    // the station name.
    list.getChildAt(0).performClick();
    h.run();
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    assertEquals(LIVE, audio.getCurrentItem().uri);
    assertEquals("Sinhala Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    screen.findViewById(R.id.stop).performClick();
    h.run();
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

    // Sharing is expected to work while playback is stopped.
    screen.onContextItemSelected(contextItem(screen, "Share"));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Sinhala Radio " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsWhatTheServerReports() throws Exception {
    Activity screen = h.open(4);
    // The open listener keeps at least one listener counted while both the task and status() query
    // the server.
    try (Socket listener = ShoutcastInfoTaskTest.listen(StubServer.DEFAULT_PORT)) {
      // Status is read before and after the task, since the title can change in between; the
      // dialog must match one of the two readings.
      List<String> before = status();
      screen.onContextItemSelected(contextItem(screen, "Track info"));
      h.run();
      List<String> after = status();

      Dialog dialog = ShadowDialog.getLatestDialog();
      String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
      assertTrue(title, title.equals("Sinhala Radio\n\n" + before.get(6)) || title.equals("Sinhala Radio\n\n" + after.get(6)));
      // the player panel shows what is on air
      assertEquals(title, "Sinhala Radio\n\n" + ((TextView) screen.findViewById(R.id.track_title)).getText());
      String shoutcast = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
      // Field 0 is read as the current listener count, and it includes the open socket.
      assertTrue(Integer.parseInt(after.get(0)) >= 1);
      // The dialog text must contain the listener line formatted from fields 0 and 4 of the later
      // reading.
      assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_current_listeners,
          Integer.parseInt(after.get(0)), Integer.parseInt(after.get(4)))));
    }
  }
}
