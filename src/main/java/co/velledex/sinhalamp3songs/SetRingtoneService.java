/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type; saveSound opens the source with open, writes the copy with copy and registers
 * it through insert; the uri it returns becomes the default. An IOException or RuntimeException at
 * any step becomes an ERROR broadcast carrying the exception text instead of RINGTONE_SET.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (a RingtoneManager type):
 * copies it into the public sounds folder of that kind, registers the copy with MediaStore and
 * sets it as the default. The screens hear the outcome as a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every key except EXTRA_ERROR_MESSAGE carries this prefix; the error message uses the
     * app-wide extra name that the radio screen also reads from error broadcasts.
     */
    private static final String PREFIX = "co.velledex.sinhalamp3songs.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type means TYPE_RINGTONE. An intent without the item leaves item null, and the
        // resulting NullPointerException in saveSound is caught as a RuntimeException and reported
        // as an error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // This is reached only after the copy is written and registered, so the default is
            // never set to a sound that failed to save.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: MediaStore refused the file, or the app may not write settings.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm, TYPE_ALL included, is stored under Ringtones.
     */
    private static String soundsDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the track into the sounds folder of its type and returns its MediaStore uri. The
     * track is opened first, so that one that cannot be read leaves no empty entry behind.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        InputStream track = open(item, folder);
        // The copy keeps the last segment of the source uri as its name: a uri ending in
        // /songs/a.mp3 gives a.mp3, and the MIME type is looked up from its extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // These flags tell MediaStore what kind of sound the entry is. For a type outside the
        // three known ones, all three flags stay false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file and the app writes into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundsDirectory(type));
            // The entry has to exist before it can be opened for writing, so a rejected insert
            // throws before any byte is copied.
            Uri uri = insert(values);
            copy(track, getContentResolver().openOutputStream(uri));
            return uri;
        }
        // Before Q the file is written straight into shared storage, and MediaStore receives its
        // path in DATA only after the copy is complete.
        File dir = Environment.getExternalStoragePublicDirectory(soundsDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File sound = new File(dir, name);
        copy(track, new FileOutputStream(sound));
        values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
        return insert(values);
    }

    /**
     * ContentResolver.insert returns null when the provider rejects the row. Turning that into
     * IllegalStateException sends it to the caller's RuntimeException branch.
     */
    private Uri insert(ContentValues values) {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalStateException("MediaStore did not take " + values);
        }
        return uri;
    }

    /** An asset lies under the playlist's folder; a remote track is downloaded. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "radio" and uri "a.mp3" open the asset radio/a.mp3; a null or empty folder
            // opens "a.mp3" as it is.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // A file: uri is reduced to its path; any other uri string is taken as a plain file path.
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Takes ownership of both streams and closes them even when a read or write fails. Only the n
     * bytes of each read are written, so a short last chunk is copied exactly.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
