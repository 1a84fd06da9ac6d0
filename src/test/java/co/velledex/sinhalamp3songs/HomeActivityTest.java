/*
 * Checks the app's entry point as a user meets it. startLauncher resolves and starts whichever
 * activity the manifest marks as launcher, and the test reads that screen's list and taps a row.
 * The podcast-screen tests reuse startLauncher to begin from the real start.
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  /** Starts the activity that the manifest names as the launcher, as Android would. */
  static Activity startLauncher() throws Exception {
    // getLaunchIntentForPackage returns null when the manifest declares no launcher activity, so
    // the getComponent call below fails first in that case.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The launcher is found by class name at run time, so renaming or replacing the home activity
    // in the manifest needs no change here.
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start and resume, so its views are inflated
    // before the test reads them.
    return Robolectric.buildActivity(launcher, intent).setup().get();
  }

  @Test
  public void launcherListsTheScreensAndOpensTheTappedOne() throws Exception {
    Activity home = startLauncher();
    ListView list = (ListView) home.findViewById(R.id.list);
    // The home list holds five rows and row 4 is the radio entry. Adding or reordering screens
    // changes both numbers.
    assertEquals(5, list.getAdapter().getCount());
    assertEquals("Sinhala Radio", ((TextView) list.getChildAt(4)).getText().toString());

    // Position 2 and id 2 name the third row. getNextStartedActivity pops the intent the tap
    // started, and the test expects the Podcast_1589260863_75c0f36497 screen.
    list.performItemClick(list.getChildAt(2), 2, 2);
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals("co.velledex.sinhalamp3songs.Podcast_1589260863_75c0f36497",
        started.getComponent().getClassName());
  }
}
