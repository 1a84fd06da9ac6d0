/*
 * Immutable set of four tag strings filled by package code such as TrackInfoTask.readTags; any of
 * them may be null.
 */
package co.velledex.sinhalamp3songs;

/**
 * A file's tags as the track info dialog shows them. A tag the file lacks is null.
 */
public final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
