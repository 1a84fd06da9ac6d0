/*
 * Takes the tags of a file or an asset and copies them into the Podcast_1589260863_75c0f36497
 * screen's track fields, along with the item's own title and description. It then replaces the
 * progress dialog with the track info dialog.
 */
package co.velledex.sinhalamp3songs;

final class Podcast_1589260863_75c0f36497_TagsListener
  implements TrackInfoCallback
{
  final Podcast_1589260863_75c0f36497 activity;
  final AudioItem item;
  
  Podcast_1589260863_75c0f36497_TagsListener(Podcast_1589260863_75c0f36497 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fills the activity's track fields, then shows dialog 2. The fields must be set first so the
   * dialog reads them.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The lookup is over, so the progress dialog goes and the screen's task reference is dropped.
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.trackTitle = this.item.title;
    // A null TrackInfo means no tags were read, so the fields become empty strings rather than
    // keeping the previous track's values.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Always cleared, since this path has no shoutcast data.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrack = null;
    this.activity.showDialog(2);
  }
}
