package co.velledex.sinhalamp3songs;

//
// Shows the track info dialog without track details
//
final class Shoutcastradio_1589122413_51453849b8$17 implements Runnable {

   final Shoutcastradio_1589122413_51453849b8 outer;
  private final AudioItem item; 

  Shoutcastradio_1589122413_51453849b8$17(Shoutcastradio_1589122413_51453849b8 paramShoutcastradio_1589122413_51453849b8, AudioItem paramAudioItem)
  {
    outer = paramShoutcastradio_1589122413_51453849b8;
    item = paramAudioItem; 
  }

  /**
   * Here refreshPlayerView runs before the fields are filled and infoAvailable is set, so that
   * refresh sees the info still cleared.
   */
  @Override
  public final void run()
  {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.refreshPlayerView();
      outer.infoItemTitle = item.title;
      outer.infoTrackTitle = "";
      outer.infoTrackArtist = "";
      outer.infoTrackAlbum = "";
      outer.infoTrackExtra = "";
      outer.infoItemSubtitle = item.description;
      outer.updateTrackDisplay();
      outer.infoAvailable = true;
      outer.showDialog(2);
  }
}
