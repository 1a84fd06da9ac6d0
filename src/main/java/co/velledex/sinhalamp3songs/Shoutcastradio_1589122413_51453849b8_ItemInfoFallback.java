/*
 * Opens the track info dialog for an item when there are no track details. The progress dialog
 * goes, and the title, artist, album and extra fields are blank. The item's own title and
 * description fill the dialog, and the player view is refreshed before DIALOG_TRACK_INFO is shown.
 * The steps are those TagsListener takes with a null result.
 */
package co.velledex.sinhalamp3songs;

//
// Shows the track info dialog without track details
//
final class Shoutcastradio_1589122413_51453849b8_ItemInfoFallback implements Runnable {

   final Shoutcastradio_1589122413_51453849b8 outer;
  private final AudioItem item; 

  Shoutcastradio_1589122413_51453849b8_ItemInfoFallback(Shoutcastradio_1589122413_51453849b8 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item; 
  }

  /**
   * As in TagsListener, infoAvailable is set before refreshPlayerView, so the refresh sees the
   * item's info.
   */
  @Override
  public final void run()
  {
      outer.removeDialog(Shoutcastradio_1589122413_51453849b8.DIALOG_GETTING_TRACK_INFO);
      outer.clearTrackInfo();
      outer.infoItemTitle = item.title;
      outer.infoTrackTitle = "";
      outer.infoTrackArtist = "";
      outer.infoTrackAlbum = "";
      outer.infoTrackExtra = "";
      outer.infoItemSubtitle = item.description;
      outer.updateTrackDisplay();
      outer.infoAvailable = true;
      outer.refreshPlayerView();
      outer.showDialog(Shoutcastradio_1589122413_51453849b8.DIALOG_TRACK_INFO);
  }
}
