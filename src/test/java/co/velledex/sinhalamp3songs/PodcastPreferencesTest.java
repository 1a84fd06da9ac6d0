/*
 * Checks that the player type chosen on the preferences screen is the value
 * PodcastPreferences.getPlayerType returns to the other screens. STREAM is the default.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @SuppressWarnings("deprecation")
  @Test
  public void aChangedPlayerTypeIsWhatTheScreensRead() {
    PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
    assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(screen));

    ListPreference playerType =
        (ListPreference) screen.findPreference(PodcastPreferences.KEY_PLAYER_TYPE);
    // The list value is the enum's name(). getPlayerType then reads DOWNLOAD back through the
    // persisted preference.
    playerType.setValue(PlayerType.DOWNLOAD.name());
    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(screen));
  }
}
