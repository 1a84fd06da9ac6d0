/*
 * doInBackground does the network work and the parsing. On failure it records a code, and for some
 * failures the page, in fields, then returns null. onPostExecute then gives the listener either
 * the status or those recorded values. The fields are written before doInBackground returns, so
 * onPostExecute always reports the values of this run.
 */
package co.velledex.sinhalamp3songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its Shoutcast v1 server's status page, /7.html on the
 * stream's host, whose body holds seven comma-separated fields: current listeners, stream status
 * (1 online), peak listeners, max listeners, unique listeners, bitrate and song title.
 * Answers {@link PlaybackCallbacks.ResultListener}; the screens keep the html of the failures
 * that have one (ERROR_HTTP, ERROR_NOT_SHOUTCAST).
 */
class ShoutcastInfoTask extends TrackInfoTask<String, StreamStatus> {

    /** The server answered with an HTTP error status; the html is its error page. */
    static final int ERROR_HTTP = -1;
    /** No answer: the host can't be reached or the connection broke; no html. */
    static final int ERROR_CONNECTION = -2;
    /** The answer is not a Shoutcast status page; the html is the page. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final PlaybackCallbacks.ResultListener listener;
    /**
     * Written only on failure. errorHtml stays null for ERROR_CONNECTION.
     */
    private String errorHtml;
    private int errorCode;

    ShoutcastInfoTask(PlaybackCallbacks.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        String html;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A Shoutcast v1 server sends its stream instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // A non-200 answer is read from the error stream. That stream can be null when the
                // server sent no body, and the page is then empty.
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                html = in != null ? read(in) : "";
                if (!ok) {
                    errorHtml = html;
                    errorCode = ERROR_HTTP;
                    return null;
                }
            } finally {
                // The connection is closed on both outcomes and also when reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, including a malformed uri and a 15 s connect or read timeout, ends
            // as ERROR_CONNECTION.
            errorCode = ERROR_CONNECTION;
            return null;
        }
        StreamStatus info = parse(html);
        if (info == null) {
            errorHtml = html;
            errorCode = ERROR_NOT_SHOUTCAST;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(errorHtml, errorCode);
        }
    }

    /** The status in the page's body, or null when the body is not the seven fields. */
    private static StreamStatus parse(String html) {
        // The tags are found in a lowercased copy, and those positions cut the original, so the
        // title keeps its case.
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or </body> before <body>, means the page is not a status page.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may hold commas itself.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Numbers are trimmed of surrounding spaces but the title is kept as it is. One field
            // that is not an integer fails the whole parse.
            return new StreamStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
