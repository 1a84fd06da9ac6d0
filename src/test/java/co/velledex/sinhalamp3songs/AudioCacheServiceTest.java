/*
 * Drives AudioCacheService on Robolectric. Each test calls its binder methods or onStartCommand,
 * runs the IntentServices it started by hand in start order, then checks broadcasts, cache states
 * and files. A local StubServer serves files under stubs/media, and AsyncTasks run inline. A
 * receiver records each broadcast by the last part of its action, so expectations read like
 * DOWNLOADING, DOWNLOADED.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.StubServer;

/** The cache job through AudioCacheService's intents and binder methods, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /** A port of its own, so the stub server of another test run on this machine doesn't clash. */
  private static final String HOST = "http://localhost:8779";
  private static final String AUDIO = HOST + "/audio/83bce2afd8-1.mp3";

  private final List<String> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The greedy pattern removes everything up to the last dot, so an action such as
      // a.b.DOWNLOADED is recorded as DOWNLOADED.
      broadcasts.add(intent.getAction().replaceFirst(".*\\.", ""));
    }
  };
  private StubServer server;
  private Application app;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Port 8779 matches HOST; test 1 expects AUDIO's bytes to equal
    // stubs/media/audio/83bce2afd8-1.mp3, so request paths map onto files under stubs/media.
    server = new StubServer(new File("stubs/media"), 8779);
    server.start();
    // Reports external storage as mounted, the state Utils.isStorageAvailable checks for.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTasks run their background work inline on the calling thread, so their results are in
    // place when the call returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // An intent that carries categories matches only a filter listing all of them, so the default
    // category is added in case the broadcasts carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED)) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    service = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() throws Exception {
    service.onDestroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop();
  }

  /** Runs an IntentService's work on this thread, as its worker thread would, then delivers what it broadcast. */
  private static void run(Intent intent) throws Exception {
    // The intent must name its component; the class is loaded from that name, and asSubclass
    // throws unless it is an IntentService.
    Class<? extends IntentService> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    // onHandleIntent is protected, so it is reached by reflection and invoked synchronously on a
    // freshly created instance.
    work.setAccessible(true);
    work.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
    // LocalBroadcastManager delivers through the main looper, so broadcasts reach the receiver
    // only once it is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs every service started since the last call, in order, and the ones those start. */
  private void runStarted() throws Exception {
    // Services started by a running one join the same queue and are picked up before the loop
    // ends; the loop stops at the first null.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      run(intent);
    }
  }

  @Test
  public void downloadStoresTheServedFileAndDeleteRemovesIt() throws Exception {
    service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, AUDIO), 0, 1);
    runStarted();
    assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
    assertTrue(service.hasFile(AUDIO));
    File file = new File(service.getFilePath(AUDIO));
    assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
    assertArrayEquals(Files.readAllBytes(new File("stubs/media/audio/83bce2afd8-1.mp3").toPath()), Files.readAllBytes(file.toPath()));
    // a request for the stored file sends no download and keeps the service out of foreground
    assertTrue(service.downloadFile(AUDIO, false));
    assertTrue(shadowOf(service).isForegroundStopped());

    // Delete is handled by idling the main looper only; no started service is run for it.
    service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, AUDIO), 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
    assertFalse(service.hasFile(AUDIO));
    assertEquals("DELETED", broadcasts.get(2));
  }

  @Test
  public void anHtmlAnswerEndsInErrorAndCancelStopsADownload() throws Exception {
    String page = HOST + "/index.html";
    // A page that is HTML is expected to end the download in ERROR, with no file left behind.
    service.downloadFile(page, false);
    runStarted();
    assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts);
    assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
    assertFalse(new File(service.getFilePath(page)).exists());

    String audio = HOST + "/audio/83bce2afd8-2.mp3";
    service.downloadFile(audio, false);
    // The download intent is taken from the queue but not run yet, so the cancel can arrive first.
    Intent download = shadowOf(app).getNextStartedService();
    service.cancelDownload(audio);
    Intent cancel = shadowOf(app).getNextStartedService();
    // The cancel goes to a FileDownloader's onStartCommand rather than through run, and only then
    // does the captured download run. The download is expected to end CANCELLED with no file.
    Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
    run(download);
    assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(audio));
    assertFalse(service.hasFile(audio));
    assertFalse(new File(service.getFilePath(audio)).exists());
  }

  @Test
  public void aDownloadThatEndsAfterASwitchIsWrittenIntoItsOwnIndex() throws Exception {
    String audio = HOST + "/audio/8e5849925d-1.mp3";
    service.switchFile("test_first_cache.dat");
    runStarted();
    service.downloadFile(audio, false);
    Intent download = shadowOf(app).getNextStartedService();
    // The switch happens while the first index's download is still queued, so that download ends
    // after the second index is active.
    service.switchFile("test_second_cache.dat");
    runStarted();
    run(download);
    runStarted();
    assertFalse(service.hasFile(audio));

    // registerCache with null, which the restart below uses to leave nothing registered, drops the
    // first index's map before switching back. The entry is then expected in that index.
    AudioCacheService.registerCache("test_first_cache.dat", null);
    service.switchFile("test_first_cache.dat");
    runStarted();
    assertTrue(service.hasFile(audio));
    assertTrue(new File(service.getFilePath(audio)).exists());
  }

  @Test
  public void saveCacheWritesTheIndexThatANewServiceLoadsAndMerges() throws Exception {
    String first = HOST + "/audio/75c0f36497-1.mp3";
    String second = HOST + "/audio/75c0f36497-2.mp3";
    service.switchFile("test_shared_cache.dat");
    service.setKeepFlag(second, true);
    service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
    service.switchFile("test_screen_cache.dat");
    service.setStatus(first, CacheItem.CacheState.PAUSED);
    service.setDownloadProgress(first, 40);
    runStarted();
    service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
    runStarted();

    // A new service, as after a restart, with nothing registered.
    service.onDestroy();
    AudioCacheService.registerCache("test_shared_cache.dat", null);
    AudioCacheService.registerCache("test_screen_cache.dat", null);
    // Both variables now point at the new service, so tearDown destroys this one.
    AudioCacheService restarted = service = Robolectric.buildService(AudioCacheService.class).create().get();
    restarted.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "test_screen_cache.dat"), 0, 1);
    runStarted();
    restarted.switchFile("test_screen_cache.dat");
    assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus(first));
    assertEquals(40, restarted.getDownloadProgress(first));
    assertFalse(restarted.isDownloaded(second));

    // Merging the shared index is expected to make second known as a file and delete the shared
    // index file. first keeps its PAUSED state from the screen index.
    restarted.loadAndMerge("test_shared_cache.dat");
    runStarted();
    assertTrue(restarted.hasFile(second));
    assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus(first));
    assertFalse(app.getFileStreamPath("test_shared_cache.dat").exists());

    // a change made while a save is being written is still pending when that save ends
    restarted.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
    // The sleeps place the status change strictly after the save was started and before its work
    // runs.
    SystemClock.sleep(5);
    restarted.setStatus(first, CacheItem.CacheState.STOPPED);
    SystemClock.sleep(5);
    runStarted();
    restarted.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 3);
    // Even with EXTRA_ONLY_IF_CHANGED set, a new AudioCacheSaver is expected, showing the STOPPED
    // change is still pending.
    assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
