/*
 * Base for the app's screens: onCreate asks the subclass for its layout, which setContentView
 * wraps in the toolbar layout when isToolbarEnabled, then installs that toolbar as the action bar,
 * with an Up arrow when isParentReachable says so. After creation it calls onToolbarSwatchReady
 * with -1 for both colours, and Up from the menu finishes the screen. Subclasses supply the layout
 * and the analytics names and may override the default hooks.
 */
package co.velledex.sinhalamp3songs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The base of every screen: it sets the screen's content under a toolbar and offers the hooks
 * the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen's parent is one of the app's activities, so that Up can return to it.
   */
  public static class ParentChecker {
    /**
     * True as soon as one listed parent class name loads through Class.forName; an empty list, or
     * names none of which load, give false.
     */
    public boolean isReachable(AndromoActivity activity, String theme) {
      for (String className : activity.getParentClassNamesArray()) {
        try {
          Class.forName(className);
          return true;
        } catch (ClassNotFoundException e) {
          // not part of this build
        }
      }
      return false;
    }
  }

  /** Sets the screen's own layout through {@link #setContentView(int)}. */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /** Called with the toolbar's colour and its title's colour; -1 means none. */
  protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
  }

  /** Called when ads may be loaded after the screen has started. */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before findViewById, since the toolbar exists only once the layout and its
    // toolbar_activity wrapper are set.
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      // The Up arrow shows only when a subclass overrides isParentReachable to return true.
      if (actionBar != null && isParentReachable()) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  /** Puts the layout under the toolbar when the screen has one. */
  @Override
  public void setContentView(int layoutResID) {
    if (!isToolbarEnabled()) {
      super.setContentView(layoutResID);
      return;
    }
    // The screen's own layout is inflated into the wrapper's content_frame, which is why
    // R.id.toolbar can be found in onCreate.
    super.setContentView(R.layout.toolbar_activity);
    getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    // True when either the framework's own menu handling or showMenu says the menu should show.
    return super.onCreateOptionsMenu(menu) || showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up closes this screen, returning to whatever lies beneath it in the back stack instead of
      // starting a parent screen.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
