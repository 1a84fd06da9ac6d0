/*
 * Reads the tags of one uri. doInBackground opens it in a MediaMetadataRetriever off the main
 * thread, reads it through readTags and always releases the retriever. onPostExecute then hands
 * the result, possibly null, to the callback on the main thread.
 */
package co.velledex.sinhalamp3songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file on the device or a remote file, by its
 * uri. Answers {@link TrackInfoCallback#onTrackInfo} with null when the track has no tags or
 * can't be read.
 */
class TrackStreamTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackStreamTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes remote uris as well as file paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Reaching here means setDataSource threw, for example IllegalArgumentException for a
            // bad uri. It also covers a call with no uri, since uris[0] is read inside the try;
            // either way the callback gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
