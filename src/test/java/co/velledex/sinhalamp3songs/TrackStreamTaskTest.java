/*
 * Feeds canned tags to Robolectric's ShadowMediaMetadataRetriever for a given data source, runs a
 * TrackInfoTask on that source, and checks what reaches the TrackInfoCallback. run() waits for the
 * background part, idles the main looper so the callback fires, and fails if the callback never
 * ran. The shadow answers only for the exact data source registered, so a path or descriptor that
 * the task sets differently finds no tags.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The tag tasks: TrackStreamTask for files and remote tracks, AssetInfoTask for assets. */
@RunWith(RobolectricTestRunner.class)
public class TrackStreamTaskTest {

  TrackInfo answer;
  /**
   * Reset before each run, so a null answer can be told apart from no answer at all.
   */
  boolean answered;

  final TrackInfoCallback callback = new TrackInfoCallback() {
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      answer = trackInfo;
      answered = true;
    }
  };

  @SafeVarargs
  final <P> TrackInfo run(TrackInfoTask<P, TrackInfo> task, P... params) throws Exception {
    answered = false;
    // Blocks for at most 30 seconds until the background part is done; onTrackInfo only runs once
    // the main looper is idled below.
    task.execute(params).get(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(true, answered);
    return answer;
  }

  static void tag(DataSource source) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sanda");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nimal");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gee");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
  }

  static void assertTags(TrackInfo info) {
    assertEquals("Sanda", info.title);
    assertEquals("Nimal", info.artist);
    assertEquals("Gee", info.album);
    assertEquals("1998", info.year);
  }

  @Test
  public void fileTagsAreHandedBack() throws Exception {
    tag(DataSource.toDataSource("/sdcard/Music/sanda.mp3"));
    assertTags(run(new TrackStreamTask(callback), "/sdcard/Music/sanda.mp3"));
  }

  @Test
  public void assetTagsAreReadThroughItsDescriptor() throws Exception {
    File file = File.createTempFile("asset", ".mp3");
    final boolean[] closed = {false};
    // Closing a real descriptor needs java.io opened to Robolectric on this JDK; this one notes it.
    AssetFileDescriptor descriptor = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    // The tags are keyed to this descriptor with offset 0 and the full length, so the task finds
    // them only if it reads through the descriptor with those same values.
    tag(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, file.length()));
    assertTags(run(new AssetInfoTask(callback), descriptor));
    // The task must also close the descriptor once it has read it.
    assertEquals(true, closed[0]);
  }

  @Test
  public void filesWithoutTagsOrUnreadableAnswerNull() throws Exception {
    // A path with no registered tags answers null.
    assertNull(run(new TrackStreamTask(callback), "/sdcard/Music/untagged.mp3"));

    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IllegalArgumentException());
    // A retriever that throws on the source also answers null, and the callback still runs.
    assertNull(run(new TrackStreamTask(callback), "/sdcard/Music/broken.mp3"));
  }
}
