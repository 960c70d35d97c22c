/*
 * Handles one download request at a time on the IntentService worker: it streams a URL into a
 * .part file beside the target path and renames it into place when done. Each stage is announced
 * through a local broadcast named by the prefix plus a kind (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR), and each carries the source URL, target path and cache file name of the
 * request. Stopping the service sets a flag that the copy loop checks before each read.
 */
package com.elratec.kasihslowbetrandpeto;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads one URL at a time into a file, in the background, and reports on it through local
 * broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME";

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        send(result(intent, "DOWNLOADING"));
        // An existing file counts as done unless overwrite is asked for, and then no connection is
        // opened.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendDownloaded(intent);
            return;
        }
        // Written to a part file first, so no partial file is left at the path
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (connection.getResponseCode() >= 400) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error = "Unacceptable content type " + type;
            } else {
                download(intent, connection, part);
                if (cancelled) {
                    part.delete();
                    send(result(intent, "CANCELLED"));
                } else if (part.renameTo(file)) {
                    sendDownloaded(intent);
                } else {
                    part.delete();
                    send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Unable to write " + toPath));
                }
                // The finally block still disconnects after this return.
                return;
            }
        } catch (IOException e) {
            // The exception's text becomes the error message, and the part file, if begun, is
            // removed.
            part.delete();
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached for an HTTP error, a refused content type or an IOException.
        send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
    }

    /**
     * Reads the answer into the file, reporting the progress at most twice a second, until it
     * ends or the service is stopped.
     */
    private void download(Intent intent, HttpURLConnection connection, File part) throws IOException {
        // This is -1 when the server sends no length; then progress never equals total, and only
        // the timer triggers reports.
        long total = connection.getContentLengthLong();
        long progress = 0;
        long lastReport = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // The flag is checked before each read, so a stop takes effect within one 64 KiB
            // chunk; read returns -1 at the end of the stream.
            for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                progress += count;
                long now = SystemClock.elapsedRealtime();
                // lastReport starts at 0, so the first chunk is normally reported. Example: with
                // chunks arriving 100 ms apart, every fifth one is reported, and the chunk that
                // brings progress to total is always reported.
                if (now - lastReport >= 500 || progress == total) {
                    lastReport = now;
                    send(result(intent, "PROGRESS")
                            .putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total));
                }
            }
        }
    }

    private void sendDownloaded(Intent intent) {
        // Passes the autoplay flag (false when absent) and the PendingIntent back unchanged for
        // the receiver.
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        send(result(intent, "DOWNLOADED")
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent));
    }

    // A broadcast of the given kind naming the download it is about
    private static Intent result(Intent intent, String kind) {
        return new Intent(BROADCAST_PREFIX + kind)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH))
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
