/*
 * Runs SetRingtoneService directly on one file with the notification ringtone type. It checks both
 * what the service broadcasts on LocalBroadcastManager and what RingtoneManager then holds as the
 * notification sound. listen() registers before each test, so outcomes holds the action suffixes
 * received, in order.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "co.velledex.sinhalamp3songs.SetRingtoneService.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Action names with PREFIX removed; for example, PREFIX + "ERROR" is recorded as "ERROR".
   */
  private final List<String> outcomes = new ArrayList<>();

  /** Listens as the screens' SetRingtoneReceiver does. */
  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    // A filter matches an intent only if it lists every category the intent carries, so this lets
    // intents tagged DEFAULT through as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        outcomes.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  private void setAsNotificationSound(File file) {
    AudioItem item = new AudioItem(file.getAbsolutePath(), "Song one", null, AudioItem.TrackType.FILE);
    Intent intent = new Intent(context, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "")
        .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    // handleIntent runs the service's work on the test thread, so its outcome is known when this
    // call returns.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
  }

  @Test
  public void aFileBecomesTheNotificationSound() throws Exception {
    File song = new File("stubs/media/audio/83bce2afd8-1.mp3");
    setAsNotificationSound(song);

    assertEquals("[RINGTONE_SET]", outcomes.toString());
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    try (InputStream in = context.getContentResolver().openInputStream(sound)) {
      byte[] buffer = new byte[8192];
      // Copies the stored sound 8192 bytes at a time until read returns -1.
      for (int n; (n = in.read(buffer)) != -1; ) copy.write(buffer, 0, n);
    }
    // The notification sound must be a byte-for-byte copy of the song file.
    assertArrayEquals(Files.readAllBytes(song.toPath()), copy.toByteArray());
  }

  @Test
  public void aMissingFileIsAnErrorAndChangesNothing() {
    setAsNotificationSound(new File("stubs/media/audio/no-such-song.mp3"));

    assertEquals("[ERROR]", outcomes.toString());
    // After the error, no default notification sound is set.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
  }
}
