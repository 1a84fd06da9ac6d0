package co.velledex.sinhalamp3songs;

import android.widget.Toast;

//
// user feedback listener for info fetch failed cases
//
final class Shoutcastradio_1589122413_51453849b8$18 implements Runnable {

   final Shoutcastradio_1589122413_51453849b8 outer;
  Shoutcastradio_1589122413_51453849b8$18(Shoutcastradio_1589122413_51453849b8 paramShoutcastradio_1589122413_51453849b8)
  {
    outer = paramShoutcastradio_1589122413_51453849b8;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed first, so a failed fetch does not leave it open behind the
    // toast.
    outer.removeDialog(3); // trackInfoLoadingProgressDialog
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
