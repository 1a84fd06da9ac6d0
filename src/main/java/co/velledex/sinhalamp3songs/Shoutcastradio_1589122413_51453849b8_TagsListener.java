/*
 * Fills the outer screen's track info fields from the tags read for one item and swaps the
 * progress dialog for the track info dialog. Title, artist and album come from the tags, and the
 * heading and subtitle come from the item. The extra field is always blank. ItemInfoFallback
 * follows the same order of steps without tags.
 */
package co.velledex.sinhalamp3songs;

//
// TrackInfoCallback
//
final class Shoutcastradio_1589122413_51453849b8_TagsListener implements TrackInfoCallback {

  final Shoutcastradio_1589122413_51453849b8 outer;
 private final AudioItem item;

  Shoutcastradio_1589122413_51453849b8_TagsListener(Shoutcastradio_1589122413_51453849b8 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item; 
  }

  /**
   * Replaces the progress dialog with the track info dialog whether or not track details arrived.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(Shoutcastradio_1589122413_51453849b8.DIALOG_GETTING_TRACK_INFO);
    outer.clearTrackInfo();
    outer.infoItemTitle = item.title;
    // A null trackInfo still opens the dialog, with empty track fields, so the item title and
    // subtitle are still shown.
    if ( trackInfo != null ) {
      outer.infoTrackTitle = trackInfo.title;
      outer.infoTrackArtist = trackInfo.artist;
      outer.infoTrackAlbum = trackInfo.album;
    } else {
      outer.infoTrackTitle = "";
      outer.infoTrackArtist = "";
      outer.infoTrackAlbum = "";
    }
    // The year in the tags is not shown; the extra field is blank for every item.
    outer.infoTrackExtra = "";
    outer.infoItemSubtitle = item.description;
    outer.updateTrackDisplay();
    // infoAvailable is set before refreshPlayerView, so this refresh already sees the new info.
    outer.infoAvailable = true;
    outer.refreshPlayerView();
    outer.showDialog(Shoutcastradio_1589122413_51453849b8.DIALOG_TRACK_INFO);
  }
}
