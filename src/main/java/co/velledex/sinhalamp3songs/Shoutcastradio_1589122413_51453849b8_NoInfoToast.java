/*
 * Ends a failed track info fetch on the outer screen: it closes the progress dialog and shows a
 * long toast with the unable_to_get_track_info string.
 */
package co.velledex.sinhalamp3songs;

import android.widget.Toast;

//
// user feedback listener for info fetch failed cases
//
final class Shoutcastradio_1589122413_51453849b8_NoInfoToast implements Runnable {

   final Shoutcastradio_1589122413_51453849b8 outer;
  Shoutcastradio_1589122413_51453849b8_NoInfoToast(Shoutcastradio_1589122413_51453849b8 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed first, so a failed fetch does not leave it open behind the
    // toast.
    outer.removeDialog(Shoutcastradio_1589122413_51453849b8.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
