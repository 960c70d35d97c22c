/*
 * Reads the cache file named in each request on the IntentService worker thread, hands the map to
 * AudioCacheService unless the service is being destroyed, and reports the outcome through a local
 * broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.elratec.kasihslowbetrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file of a cache into a new map, in the background, and stores it with
 * {@link AudioCacheService#putCache}.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.example.audioplayer.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, fileName);
            // Checked only after the whole read, so a stop that comes during reading still
            // discards the map.
            if (cancelled)
                result = "CANCELLED";
            else
                AudioCacheService.putCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            // A bad status name in the file also ends here, because read wraps it as an
            // IOException.
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge-and-delete flag is only passed back to the receiver, false when absent; this
        // class does not act on it.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
