package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

  @Test
  public void anInterstitialGoesStraightOnToTheScreenItOpens() {
    Activity home = Robolectric.setupActivity(HomeActivity.class);
    Intent episode = new Intent(home, PodcastPreferences.class);
    AdManager.showInterstitial(home, new ActivityLauncher(home, episode));
    assertEquals(episode, shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void theScreensLayoutsAndMenusInflate() {
    Activity home = Robolectric.setupActivity(HomeActivity.class);
    LayoutInflater inflater = home.getLayoutInflater();
    FrameLayout parent = new FrameLayout(home);
    int[] layouts = {R.layout.audio_main, R.layout.audio_track_info,
        R.layout.podcast_list_row_podcast_1589122413_83bce2afd8,
        R.layout.podcast_list_row_podcast_1589122413_8e5849925d,
        R.layout.podcast_list_row_podcast_1589260863_75c0f36497};
    for (int layout : layouts) {
      assertNotNull(inflater.inflate(layout, parent, false));
    }
    // The Episode page swaps its stub for the controls, which keep the stub's id.
    View episode = inflater.inflate(R.layout.audio_episode_main, parent, false);
    ViewStub stub = (ViewStub) episode.findViewById(R.id.music_controls);
    stub.setLayoutResource(R.layout.episode_controls);
    stub.setInflatedId(-1);
    stub.inflate();
    assertNotNull(episode.findViewById(R.id.music_controls).findViewById(R.id.seekbar));

    MenuBuilder menu = new MenuBuilder(home);
    new SupportMenuInflater(home).inflate(R.menu.podcast_list_options_menu, menu);
    assertNotNull(menu.findItem(R.id.refresh).getActionView());
    new SupportMenuInflater(home).inflate(R.menu.podcast_episode_options_menu, menu);
    assertNotNull(menu.findItem(R.id.cancel_download));
  }

  @Test
  public void feedDatesAndPlayTimesReadAsShown() {
    Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    expected.clear();
    expected.set(2020, Calendar.MAY, 10, 14, 30, 0);
    assertEquals(expected.getTime(), DateParser.parse("Sun, 10 May 2020 14:30:00 +0000"));
    assertEquals(expected.getTime(), DateParser.parse("10 May 2020 14:30:00 GMT"));
    assertNull(DateParser.parse("last Tuesday"));

    assertEquals("0:00", TimeFormat.formatMillis(999));
    assertEquals("1:15", TimeFormat.formatMillis(75000));
    assertEquals("1:02:05", TimeFormat.formatSeconds(3725));
  }

  @Test
  public void theEpisodePageFindsItsScreenInTheAppsList() {
    Activity home = Robolectric.setupActivity(HomeActivity.class);
    int index = AppUtils.getActivityIndex(home, "co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497");
    assertEquals(2, index);
    assertEquals("New Sinhala Songs", AppUtils.getActivityName(home, index));
    assertEquals(-1, AppUtils.getActivityIndex(home, "no.such.Screen"));
  }
}
