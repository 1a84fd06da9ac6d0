/*
 * Runnable bound at construction to an activity and an item. When run, it drops the activity's
 * pending task and track, writes the activity's track fields, and opens the info dialog. It sets
 * the fields and dialog ids directly instead of calling helper methods.
 */
package co.velledex.sinhalamp3songs;

final class Podcast_1589260863_75c0f36497_ItemInfoFallback
  implements Runnable
{
  final Podcast_1589260863_75c0f36497 activity;
  final AudioItem item;
  
  Podcast_1589260863_75c0f36497_ItemInfoFallback(Podcast_1589260863_75c0f36497 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * The fallback when no track info is available. It shows dialog 2 with only the item's title and
   * description.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Both pending references are nulled so that no earlier request is still held when the dialog
    // opens.
    this.activity.pendingTask = null;
    
    this.activity.pendingTrack = null;
    this.activity.trackTitle = this.item.title;
    // Cleared so the dialog does not show values left from an earlier track.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // Resetting the scroll to 0 stops an offset from an earlier dialog from carrying over.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
