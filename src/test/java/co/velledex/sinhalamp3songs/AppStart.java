/*
 * Each screen is dumped by walking its window's decor view depth first. A header line gives the
 * activity's class name and title, then each visible TextView with text gets one indented line, in
 * layout order.
 */
package co.velledex.sinhalamp3songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts the app from the manifest's launcher and
 * prints what its screen shows; with -Dtap=N it taps row N and prints the screen that opens,
 * with the stub server and the app's services running (ScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    ScreenHarness harness = new ScreenHarness();
    Activity activity = HomeActivityTest.startLauncher();
    print(activity);
    String tap = System.getProperty("tap");
    if (tap != null) {
      int row = Integer.parseInt(tap);
      ListView list = (ListView) activity.findViewById(R.id.list);
      // getChildAt counts only the rows laid out on screen, so row N is position N only while the
      // list shows its first row.
      list.performItemClick(list.getChildAt(row), row, row);
      Activity screen = harness.next(activity);
      // Measuring with zero specs and then laying out at a fixed 480 by 1600 gives the new
      // screen's views a size before printing.
      screen.findViewById(android.R.id.content).measure(0, 0);
      screen.findViewById(android.R.id.content).layout(0, 0, 480, 1600);
      print(screen);
    }
  }

  private static void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    // A view that is not VISIBLE is skipped along with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
