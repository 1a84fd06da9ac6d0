/*
 * Holds a screen's tracks and its current position. next and previous move through either the list
 * order or a shuffle permutation built when first needed. All of this is meant for the main
 * thread, which checkState enforces wherever it is called. PlaylistBuilder makes a Playlist from
 * resource arrays, expanding podcast feeds over the network on its caller's thread.
 * PlaylistFileLoader saves and restores a Playlist as JSON together with the time it was written.
 * The builder and the loader each carry a FileState that a cancel from another thread makes final,
 * and running work notices it at its next check or state change.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks and the track it is on. The screen and AudioService share one
 * instance: the service moves the current track with next and previous, following the repeat
 * and shuffle modes, and the screen reads it to mark its rows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Who expands the podcast feeds of a builder's tracks: AUTOMATIC, build itself; MANUAL, a
     * PlaylistManager's EXPAND (the screen's Refresh), so the screens' own builds never wait on
     * the network.
     */
    public enum ExpandSource { AUTOMATIC, MANUAL }

    /**
     * Why the player moves on: MANUAL, a next button; COMPLETED, the track ended, which repeats a
     * track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The playlist's source: the same id means the same playlist, whatever its contents. */
    public String id;
    public String title;
    public String author;
    public String description;
    public String category;
    public String artwork;
    /** The asset folder of the ASSET tracks; null for the assets' root. */
    public String folder;
    /** The class name of the page that shows one track (the screen's Episode page). */
    public String activityClassName;
    /** The screen's part of the id ("Podcast_1589122413_83bce2afd8" of its ".../podcast_playlist_1"). */
    public String activityKey;
    /**
     * Defaults for a playlist built without modes. A playlist read back from a file also keeps
     * them, since the JSON holds no modes.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list handed to the constructor, kept without copying, so changes made to that list show
     * up here.
     */
    private final List<AudioItem> items;
    /**
     * Set to 0, or to -1 for an empty list, by the constructor. After that it is set only by
     * setCurrentIndex, next and previous.
     */
    private int currentIndex;
    /** The play order under ShuffleMode.SHUFFLE: a permutation of the indexes, made when needed. */
    private List<Integer> shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // The part of id before the first "/": "a/b" gives "a", and an id with no "/" is used
        // whole.
        this.activityKey = id != null ? id.split("/")[0] : null;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlists are shared between the screens and the service on the main thread only.
     */
    public static void checkState() {
        // Looper.myLooper() is null on a thread without a looper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * Whether a screen's arrays name a podcast feed, so that its playlist comes from a
     * PlaylistManager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indexes present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry counts only if its type is PODCAST and its file is non-empty. A type name
            // that isn't a TrackType makes valueOf throw IllegalArgumentException.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSameSource(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, or the same source with the same tracks in the same order.
     */
    public boolean isEqualTo(Object object) {
        // Checked first, so a playlist with a null id still equals itself.
        if (object == this) return true;
        if (!(object instanceof Playlist) || !hasSameSource((Playlist) object)) return false;
        Playlist other = (Playlist) object;
        if (other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        // Finds the track by equals, so the result depends on AudioItem's equality.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** -1 for an empty playlist. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded, so an empty playlist never reports a current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Returns false, and keeps the current track, for an index out of range. */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) return false;
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the next track of the play order. Returns false, staying put, at the end of the
     * order with repeat off. An ended track is played again under RepeatMode.ONE_TRACK; a manual
     * next leaves it. With repeat on, the order starts again from its first track (a new order
     * when shuffling).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Returning true without moving lets the caller play the same track again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // In sequential mode the position is the index. With 3 tracks on index 1, the next index
        // is 2. On index 2 the position becomes 3, which equals the size, so the end has been
        // reached.
        int position = orderPosition() + 1;
        if (position == items.size()) {
            if (repeatMode == RepeatMode.OFF) return false;
            // Dropping the permutation makes indexAt build a new one, so each repeat round gets a
            // fresh order.
            shuffleOrder = null;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order. At its first track, goes to
     * its last with repeat on; else returns false and stays put.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) return false;
            // Unlike next, this keeps the existing shuffle order and moves to its last track.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Where the current track stands in the play order.
    private int orderPosition() {
        // Sequential order is the list order, so the position is the index.
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        // A permutation made for a different track count is rebuilt, so it never points past the
        // list or leaves tracks out.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
            Collections.shuffle(shuffleOrder);
            // The track playing when shuffle begins comes first, so all the others follow it.
            if (currentIndex != -1) {
                // The cast selects remove(Object), which removes the value currentIndex rather
                // than the element at that position.
                shuffleOrder.remove((Integer) currentIndex);
                shuffleOrder.add(0, currentIndex);
            }
        }
        // The current track's position in the permutation; this is 0 right after a rebuild.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        // Called for its side effect of building shuffleOrder, which next may just have cleared.
        orderPosition();
        return shuffleOrder.get(position);
    }


    /**
     * Builds a playlist: on a screen from its resource arrays, in a PlaylistManager from the
     * arrays with each podcast feed expanded into its episodes (RSS 2.0 over HTTP). The
     * expansion runs on the caller's thread; cancel, from any thread, stops it.
     */
    public static class PlaylistBuilder {
        /**
         * The namespace of the iTunes podcast tags. readFeed gives elements in it an "itunes:"
         * prefix so they can be matched by name.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String author;
        public String description;
        public String category;
        public String artwork;
        public String detailActivityClass;
        public ExpandSource expandSource = ExpandSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so the isCancelled, isPending and isRunning checks on other threads see changes
         * made under the lock by moveTo and cancel.
         */
        private volatile PlaylistFileLoader.FileState state = PlaylistFileLoader.FileState.PENDING;
        /**
         * The feed connection in progress, kept here so cancel on another thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder: it sets id and the modes, and adds its arrays with fromResources. */
        public PlaylistBuilder(Context context) {
        }

        /** A PlaylistManager's builder, for the playlist of this source. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel arrays: uri, title, description and TrackType name. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The loop runs over files' length, so any shorter array throws
            // ArrayIndexOutOfBoundsException. An unknown type name makes valueOf throw
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Returns null when cancelled or when a feed can't be read or parsed.
         */
        public Playlist build() {
            // Fails only after a cancel, which build then reports as null.
            if (!moveTo(PlaylistFileLoader.FileState.RUNNING)) return null;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem track : tracks) {
                    // With MANUAL, a podcast track is kept as one unexpanded entry.
                    if (track.trackType == AudioItem.TrackType.PODCAST && expandSource == ExpandSource.AUTOMATIC) {
                        items.addAll(readFeed(track.uri));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed read broken off by cancel's disconnect also ends up here if the read
                // throws. moveTo then leaves CANCELLED in place.
                e.printStackTrace();
                moveTo(PlaylistFileLoader.FileState.FAILED);
                return null;
            }
            // Catches a cancel that arrived while the last feeds were read, so a cancelled build
            // never returns a playlist.
            if (!moveTo(PlaylistFileLoader.FileState.DONE)) return null;
            // folder is not set here; activityKey is derived from id in the constructor.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.activityClassName = detailActivityClass;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        // The feed's items with an enclosure become URL tracks; the channel's title is their album
        // and its author their artist where they name none. Its image becomes the artwork, unless
        // the builder has one.
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before reading so cancel can disconnect it.
            connection = conn;
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = null, channelAuthor = null;
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Tags outside the iTunes namespace, including tags with no namespace, give
                    // the bare local name.
                    String name = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : "") + parser.getName();
                    // An item ends here; an item without an enclosure url is dropped.
                    if (event == XmlPullParser.END_TAG && name.equals("item")) {
                        if (episode.uri != null) episodes.add(episode);
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (name.equals("item")) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    } else if (name.equals("enclosure") && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (name.equals("itunes:image")) {
                        // The first image found, at channel or item level, becomes the artwork
                        // when none is set yet.
                        if (artwork == null) artwork = parser.getAttributeValue(null, "href");
                    } else if (episode == null) {
                        // Outside an item only the first title is kept, while each later
                        // itunes:author replaces the one before.
                        if (name.equals("title") && channelTitle == null) channelTitle = parser.nextText().trim();
                        if (name.equals("itunes:author")) channelAuthor = parser.nextText().trim();
                    } else if (name.equals("title")) {
                        episode.title = parser.nextText().trim();
                    } else if (name.equals("description")) {
                        episode.description = parser.nextText().trim();
                    } else if (name.equals("pubDate")) {
                        episode.pubDate = parser.nextText().trim();
                    } else if (name.equals("itunes:author")) {
                        episode.artist = parser.nextText().trim();
                    } else if (name.equals("itunes:duration")) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                }
                for (AudioItem item : episodes) {
                    // Every episode takes the channel title as its album, replacing any it had.
                    // Its artist falls back to the channel author only when missing.
                    item.album = channelTitle;
                    if (item.artist == null) item.artist = channelAuthor;
                }
            } finally {
                conn.disconnect();
            }
            return episodes;
        }

        // "1:02:03", "62:03" or "3723" seconds; 0 when it is none of these.
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60 before adding itself. "1:02:03"
                // gives (1×60+2)×60+3 = 3723, and "62:03" gives 62×60+3 = 3723. An empty or
                // non-numeric part, as in "", gives 0.
                for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            // The state changes under the lock so it can't interleave with moveTo; the disconnect
            // happens after the lock is released.
            synchronized (this) {
                state = PlaylistFileLoader.FileState.CANCELLED;
            }
            // Read once into a local, so the null check and the disconnect use the same
            // connection.
            HttpURLConnection conn = connection;
            if (conn != null) conn.disconnect();
        }

        // A cancel is final: returns false, changing nothing, once cancelled.
        private synchronized boolean moveTo(PlaylistFileLoader.FileState newState) {
            if (state == PlaylistFileLoader.FileState.CANCELLED) return false;
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == PlaylistFileLoader.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileLoader.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileLoader.FileState.RUNNING;
        }
    }


    /**
     * Reads or writes a playlist as a JSON file in the app's files, with the time it was written
     * (timestamp, in ms), which the PlaylistManagers check against the age they accept. A
     * PlaylistManager cancels it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistFileLoader {
        /**
         * Shared with PlaylistBuilder, whose moveTo treats only CANCELLED as final.
         */
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on the main thread is seen by a read or write running on
         * another thread.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file read was written; set by read. */
        public long timestamp;
        private Playlist playlist;

        /** For read. */
        public PlaylistFileLoader() {
        }

        /** For write. */
        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that isn't a playlist
         * leaves the loader failed.
         */
        public void read(Context context, String filename) throws IOException {
            // Fails for a loader already ended or cancelled, so each loader reads at most once.
            if (!moveTo(FileState.RUNNING)) return;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        // Checked before each chunk of up to 8192 chars is appended. Returning
                        // here leaves the state CANCELLED, because the finally's moveTo can't
                        // change it.
                        if (isCancelled()) return;
                        text.append(buffer, 0, n);
                    }
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // optString with a null fallback turns fields that write left out for null
                    // values back into null.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.pubDate = o.optString("pubDate", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                // Only the fields that write stores come back; repeat, shuffle and folder keep
                // their defaults.
                Playlist read = new Playlist(json.optString("id", null), items);
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                read.activityClassName = json.optString("activityClassName", null);
                timestamp = json.getLong("timestamp");
                // Assigned before the move to DONE, so a cancel just before that move leaves
                // playlist set while the state is CANCELLED.
                playlist = read;
                moveTo(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Anything but DONE or a cancel, an exception included, leaves the loader failed.
                moveTo(FileState.FAILED);
            }
        }

        /** The playlist read. */
        public Playlist createPlaylist(Context context) {
            // Returns the playlist that was read, or for a write loader the one it was given.
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            // As with read, this runs at most once per loader.
            if (!moveTo(FileState.RUNNING)) return;
            try {
                JSONArray items = new JSONArray();
                // Reads the playlist's private list directly, which a nested class is allowed to
                // do.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are absent
                    // from the file.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("pubDate", item.pubDate)
                            .put("duration", item.duration).put("trackType", item.trackType.name()));
                }
                // The write time, in ms since the epoch, which read restores as timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("activityClassName", playlist.activityClassName)
                        .put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(json.toString());
                }
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type; the finally then marks the
                // loader FAILED.
                throw new IOException(e);
            } finally {
                // Anything but DONE or a cancel, an exception included, leaves the loader failed.
                moveTo(FileState.FAILED);
            }
        }

        // A cancel is final, and so is an end: DONE or FAILED isn't left.
        private synchronized boolean moveTo(FileState newState) {
            if (state == FileState.CANCELLED || state == FileState.DONE || state == FileState.FAILED) return false;
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }
}
