/*
 * Base for the AsyncTasks that read tags for the track info dialog. Subclasses pick the input and
 * result types and share readTags, which turns a MediaMetadataRetriever into a TrackInfo.
 */
package co.velledex.sinhalamp3songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The background task a screen keeps while its track info dialog loads, so that it can cancel
 * it when the dialog is cancelled or the screen goes. A cancelled task answers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags of the retriever's data source, or null when it has none, so that the dialog
     * leaves out the rows of a file without tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only when all four tags are missing is the result null; a file with just a year still
        // yields a TrackInfo with three null fields.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }
}
