/*
 * Handles two kinds of intents. CANCEL is caught in onStartCommand on the main thread and recorded
 * at once in the static cancelTimes map. Every download request is queued and handled one at a
 * time on the IntentService worker thread in onHandleIntent. The worker checks cancelTimes before
 * connecting, between reads and after the last read, so a cancel reaches a request that is waiting
 * or running. A request gets DOWNLOADING, then PROGRESS broadcasts, then one final answer, except
 * when it fails or is cancelled before DOWNLOADING is sent.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and answers AudioCacheService
 * with DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry the request's
 * own extras back. The file is written under TEMP_SUFFIX and renamed when complete, so a
 * cancelled or failed download leaves no partial file under the cached name.
 */
public class FileDownloader extends IntentService {

    static final String TEMP_SUFFIX = ".part";
    static final String ACTION_CANCEL = AudioCacheService.BROADCAST_PREFIX_DOWNLOADER + ".action.CANCEL";
    /**
     * The minimum gap in ms between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;
    /**
     * The time of each URI's last CANCEL. A CANCEL arrives on the main thread while the download
     * it stops runs, or waits, on the worker thread; downloads requested before it stop.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here rather than in onHandleIntent because the worker may be busy
        // with the very download being cancelled. Waiting in the queue behind it would come too
        // late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without a timestamp uses the current time, which stops every request
                // for that URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes into the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stops when the URI's last cancel is at or after its own timestamp. A cancel at
        // 1000 stops requests stamped 1000 or earlier, while one stamped 1200 still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void answer(String name, Intent request, String errorMessage) {
        // The action is the downloader prefix plus ".broadcast." and the outcome name, so each
        // outcome is its own action.
        Intent intent = new Intent(AudioCacheService.BROADCAST_PREFIX_DOWNLOADER + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets the receiver match each answer to its request.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            answer("ERROR", intent, null);
            return;
        }
        // Checked before connecting, so a request that was cancelled while it waited behind
        // another download never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            answer("CANCELLED", intent, null);
            return;
        }
        File file = new File(toPath);
        File temp = new File(toPath + TEMP_SUFFIX);
        answer("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            // If the file already exists and EXTRA_OVERWRITE isn't set, the request ends as ERROR,
            // after DOWNLOADING has already been sent.
            if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                throw new IOException(toPath + " exists");
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR; for example, a 404 gives a message
            // starting with "HTTP 404".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            // "text/html; charset=utf-8" becomes "text/html". A missing type becomes "", which is
            // refused only if "" itself is listed.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                answer("ERROR", intent, getString(R.string.unacceptable_mime_type, type, fromUri));
                // Nothing has been written yet, so there is no temp file to remove.
                return;
            }
            // An unknown length (-1) is reported as 0 total bytes.
            long total = Math.max(connection.getContentLength(), 0);
            // Creates the target directory if needed, since FileOutputStream doesn't create
            // missing parent folders.
            file.getParentFile().mkdirs();
            long bytes = 0;
            // reported starts at 0, so the first chunk always sends PROGRESS; later chunks send it
            // only once 500 ms have passed.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Breaking out closes both streams through try-with-resources; the check after
                    // the loop then answers CANCELLED.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        // Progress goes on a copy of the request, so the byte counts don't appear
                        // in later answers that reuse intent.
                        Intent progress = new Intent(intent);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        answer("PROGRESS", progress, null);
                    }
                }
            }
            // This second check also catches a cancel that arrived after the last chunk was read.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                answer("CANCELLED", intent, null);
            } else if (temp.renameTo(file)) {
                answer("DOWNLOADED", intent, null);
            } else {
                // Thrown so the catch below removes the temp file and answers ERROR.
                throw new IOException("cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Deleting the temp file here keeps a partial body from lingering after an ERROR.
            temp.delete();
            answer("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                // Releases the connection on every path, including the early return for a refused
                // type.
                connection.disconnect();
            }
        }
    }
}
