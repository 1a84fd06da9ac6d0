/*
 * A Runnable that the Podcast_1589260863_75c0f36497 screen posts when it finds no track info: it
 * closes the progress dialog and shows a long toast.
 */
package co.velledex.sinhalamp3songs;

import android.widget.Toast;

final class Podcast_1589260863_75c0f36497_NoInfoToast
  implements Runnable
{
  final Podcast_1589260863_75c0f36497 activity;
  
  Podcast_1589260863_75c0f36497_NoInfoToast(Podcast_1589260863_75c0f36497 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first so it does not stay up behind the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
