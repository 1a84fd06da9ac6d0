/*
 * Carries a finished stream status lookup back to the Podcast_1589260863_75c0f36497 screen. A
 * result goes to prepareTrackInfo with the item captured at construction, and a failure may leave
 * its page on the activity.
 */
package co.velledex.sinhalamp3songs;

final class Podcast_1589260863_75c0f36497_StreamStatusListener
  implements PlaybackCallbacks.ResultListener
{
  final Podcast_1589260863_75c0f36497 activity;
  final AudioItem item;
  
  Podcast_1589260863_75c0f36497_StreamStatusListener(Podcast_1589260863_75c0f36497 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamStatus result)
  {
    // The item is the one fixed when the lookup began, not whatever the screen has selected since.
    this.activity.prepareTrackInfo(this.item, result);
  }
  
  /**
   * Only a page that isn't Shoutcast's and an HTTP error store the returned HTML. Other codes
   * leave lastBadHtml unchanged.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST) || (errorCode == ShoutcastInfoTask.ERROR_HTTP)) {
      this.activity.lastBadHtml = html;
    }
  }
}
