/*
 * Runs the app under Robolectric the way a device would: one shared stub media server, then the
 * cache and audio services created and wired so bindService gets their binders, then screens
 * opened from the home list. Each user action (open, next, pick, click) ends with run(), which
 * drains started services in order and idles the looper, so tests can assert straight after. The
 * services map and the screens list collect what ran so close() can end it. The constructor must
 * run before any screen opens.
 */
package co.velledex.sinhalamp3songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric as Android would: from the home screen, with the stub
 * server up, the services the screens bind, and the services they start run in order.
 */
final class ScreenHarness {
  /**
   * Shared by every harness. serveStubs starts it only while it is null, and stopStubs clears it.
   */
  private static StubServer server;

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Maps each service class to its instance: the two bound services from the constructor, plus any
   * plain service that run() creates on its first start.
   */
  final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  /**
   * Start ids handed to onStartCommand, counting up from 1 across all services.
   */
  private int startId;

  /**
   * Starts the stub server on the port the shipped arrays name, once for all tests. While another
   * run on this machine holds that port, it waits for it: the tests need this checkout's folder,
   * and a server they can stop.
   */
  static void serveStubs() throws IOException {
    // Allows five minutes of retries at one every 500 ms, which is up to about 600 bind attempts
    // before the BindException is thrown.
    long deadline = System.currentTimeMillis() + 300_000;
    while (server == null) {
      StubServer ours = new StubServer(new File("stubs/media"), StubServer.DEFAULT_PORT);
      try {
        ours.start();
        server = ours;
      } catch (BindException e) {
        if (System.currentTimeMillis() > deadline) throw e;
        try {
          Thread.sleep(500);
        } catch (InterruptedException stop) {
          // An interrupted wait ends the retries with an IOException.
          throw new IOException(stop);
        }
      }
    }
  }

  static void stopStubs() throws IOException {
    if (server != null) server.stop();
    // Cleared so the next serveStubs starts a new server.
    server = null;
  }

  ScreenHarness() throws Exception {
    serveStubs();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTasks then run their background work on the calling thread, so they finish inside the
    // action that started them.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // every track is playable by the host's MediaPlayer, one second long
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // a new process: no cache index registered by an earlier test's services
    Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
    registry.setAccessible(true);
    // A null receiver is accepted because the field is static.
    registry.set(null, null);
    // the cache first, as on a device: AudioService binds it in onCreate
    bindable(AudioCacheService.class, "co.velledex.sinhalamp3songs.AudioCache.action.", "START");
    bindable(AudioService.class, "co.velledex.sinhalamp3songs.audio.action.",
        "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREV");
    // Robolectric records a bind as a start too: AudioService's bind of the cache is no start
    shadowOf(app).clearStartedServices();
  }

  /** Creates the service and hands its binder to every bindService with one of these actions. */
  private void bindable(Class<? extends Service> type, String prefix, String... actions) {
    // create() runs onCreate, so AudioService's bind of the cache happens here and finds the
    // cache's binder, which was registered just before.
    Service service = Robolectric.buildService(type).create().get();
    services.put(type, service);
    ComponentName name = new ComponentName(app, type);
    IBinder binder = service.onBind(new Intent(app, type));
    // The bare intent and one intent per action are each registered, because matching takes the
    // intent's action into account.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
    for (String action : actions) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(prefix + action, null, app, type), name, binder);
    }
  }

  /** Opens row N of the home screen, as a tap there does. */
  Activity open(int row) throws Exception {
    Activity home = HomeActivityTest.startLauncher();
    ListView list = (ListView) home.findViewById(R.id.list);
    // The row number is passed as both the position and the id.
    list.performItemClick(list.getChildAt(row), row, row);
    return next(home);
  }

  /** Starts the activity that the given one asked for last, and lets its work run. */
  Activity next(Activity from) throws Exception {
    Intent intent = shadowOf(from).getNextStartedActivity();
    ActivityController<? extends Activity> screen = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    // Kept so close() can destroy it.
    screens.add(screen);
    run();
    return screen.get();
  }

  /** The row's context menu, built as a long press on the row builds it. */
  static ContextMenuBuilder contextMenu(Activity screen, int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ((PlaylistAdapter.AdapterContextMenuListener) screen).onItemContextMenu(menu, row);
    return menu;
  }

  /** Picks the entry of that group from the row's context menu, as a long press and a tap do. */
  boolean pick(Activity screen, int row, int group) throws Exception {
    ContextMenuBuilder menu = contextMenu(screen, row);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // The first item of that group is selected. If the row has no such item, pick returns false
      // and selects nothing.
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        run();
        return true;
      }
    }
    return false;
  }

  /** Taps a view of the screen and lets the work it starts run. */
  void click(Activity screen, int viewId) throws Exception {
    screen.findViewById(viewId).performClick();
    run();
  }

  /**
   * Ends the screens and services it ran: their receivers stay registered with the one
   * LocalBroadcastManager of the test run otherwise, and answer the tests that follow.
   */
  void close() {
    // Each screen goes through pause, stop and destroy, in that order.
    for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
    for (Service service : services.values()) service.onDestroy();
  }

  /** Runs the services started so far, in order, and those they start, then the main looper. */
  void run() throws Exception {
    // Idles first so that work posted by the last action, which may start services, has already
    // run.
    shadowOf(Looper.getMainLooper()).idle();
    // getNextStartedService consumes one recorded intent at a time, oldest first. The loop ends
    // only when none is left, including intents started while it runs.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        // its own worker thread does the work; wait until that thread is idle
        IntentService service = Robolectric.buildIntentService(
            type.asSubclass(IntentService.class), intent).create().get();
        // onStartCommand only queues the intent on the worker looper. Idling that looper, reached
        // through the private mServiceLooper field, is what runs onHandleIntent.
        service.onStartCommand(intent, 0, ++startId);
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(service)).idle();
      } else if (intent.getAction() == null) {
        // Robolectric records a bindService as a start too; the app starts its services with an action
        continue;
      } else {
        // Plain services are created on their first start and reused after that.
        if (!services.containsKey(type)) {
          services.put(type, Robolectric.buildService(type.asSubclass(Service.class)).create().get());
        }
        services.get(type).onStartCommand(intent, 0, ++startId);
      }
      // Idling after each service lets its broadcasts arrive and its own starts join the queue
      // before the next intent is taken.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
