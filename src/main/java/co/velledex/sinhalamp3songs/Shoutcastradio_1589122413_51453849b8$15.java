package co.velledex.sinhalamp3songs;

//
// Track info result listener
//
final class Shoutcastradio_1589122413_51453849b8$15 implements PlaybackCallbacks.ResultListener {

  final Shoutcastradio_1589122413_51453849b8 outer;
 private final AudioItem item; 

  Shoutcastradio_1589122413_51453849b8$15(Shoutcastradio_1589122413_51453849b8 paramShoutcastradio_1589122413_51453849b8, AudioItem paramAudioItem)
  {
    outer = paramShoutcastradio_1589122413_51453849b8;
    item = paramAudioItem; 
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    // Passes the result to the outer class together with the item captured when this listener was
    // created.
    outer.applyTrackInfo(item, trackInfo); 
  }
  
  @Override
  public final void onError(String errorMessage, int httpCode) {
      // Only the -1 and -3 codes store the message in trackInfoError. Every other failure is
      // dropped without feedback.
      if ( httpCode == -3 || httpCode == -1 ) {
          outer.trackInfoError = errorMessage;
      }
  }
}
