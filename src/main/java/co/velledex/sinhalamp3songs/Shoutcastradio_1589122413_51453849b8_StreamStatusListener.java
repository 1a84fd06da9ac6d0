/*
 * Delivers the outcome of one item's stream status fetch to the outer screen. A result goes to
 * applyTrackInfo along with the item given at construction, so the screen knows which item it
 * belongs to. An error changes nothing on screen, and for two codes it only leaves its message in
 * trackInfoError.
 */
package co.velledex.sinhalamp3songs;

//
// Track info result listener
//
final class Shoutcastradio_1589122413_51453849b8_StreamStatusListener implements PlaybackCallbacks.ResultListener {

  final Shoutcastradio_1589122413_51453849b8 outer;
 private final AudioItem item; 

  Shoutcastradio_1589122413_51453849b8_StreamStatusListener(Shoutcastradio_1589122413_51453849b8 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item; 
  }

  @Override
  public final void onResult(StreamStatus trackInfo)
  {
    // Passes the result to the outer class together with the item captured when this listener was
    // created.
    outer.applyTrackInfo(item, trackInfo); 
  }
  
  @Override
  public final void onError(String errorMessage, int errorCode) {
      // Only an HTTP error and a page that isn't Shoutcast's store the message in
      // trackInfoError. Every other failure is dropped without feedback.
      if ( errorCode == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST || errorCode == ShoutcastInfoTask.ERROR_HTTP ) {
          outer.trackInfoError = errorMessage;
      }
  }
}
