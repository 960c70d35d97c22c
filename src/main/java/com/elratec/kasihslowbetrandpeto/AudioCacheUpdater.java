/*
 * On the worker thread, records that a key's file is downloaded at a given path in the named
 * cache, taken from memory, from its file or created empty, and writes that cache back to its
 * file. A local broadcast then reports SAVED, CANCELLED or ERROR with the key, and on SAVED also
 * the path and the autoplay flag and PendingIntent from the request.
 */
package com.elratec.kasihslowbetrandpeto;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item in the cache of a playlist that is not the current one and saves that
 * cache, in the background.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_KEY = "com.example.audioplayer.extra.KEY";
    private static final String EXTRA_PATH = "com.example.audioplayer.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        // The same key string that FileDownloader uses for the cache file name.
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as ERROR; only the paths below that succeed replace the action, so an IOException
        // leaves it unchanged.
        Intent resultIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The cache in memory, else the one in its file, else a new one
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A file that exists but cannot be read is not caught here and ends as ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The map is changed even when cancelled; only the write is skipped.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            if (cancelled) {
                resultIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                cache.write(this, fileName);
                resultIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtra(EXTRA_PATH, path);
                resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
