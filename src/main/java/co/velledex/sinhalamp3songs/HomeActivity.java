/*
 * Shows the screen titles from R.array.activity_titles. A tapped row starts the activity whose
 * class name sits at the same position in R.array.activity_classes.
 */
package co.velledex.sinhalamp3songs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"): lists the app's screens by title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.app_name);
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.activity_titles)));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must stay the same length and in the same order. A name with no matching
        // activity makes startActivity throw ActivityNotFoundException.
        String className = getResources().getStringArray(R.array.activity_classes)[position];
        startActivity(new Intent().setClassName(HomeActivity.this, className));
      }
    });
  }

  @Override
  protected void setContentView() {
    // R.layout.home must contain the R.id.list view that onCreate looks up.
    setContentView(R.layout.home);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.app_name);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Home";
  }
}
