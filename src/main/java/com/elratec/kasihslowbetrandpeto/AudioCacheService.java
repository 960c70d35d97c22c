package com.elratec.kasihslowbetrandpeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Separate service that handles caching of audio files.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    // Receivers to receive broadcasts from AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private String pendingLoadName = ""; // Cache to load once the running save has finished

    // This field is shared in order to allow other components to read cached files without loading
    // them into a new instance of the map
    static private Map<String, AudioCacheMap> cacheMaps;
    static int getDefaultCacheSize() {
        // The size passed to every new AudioCacheMap in this class.
        return 1024;
    }
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean successful) {
            // A failed deletion is reported as an error message that carries the path.
            if (successful)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    // This field is shared in order to allow other components to easily get a reference on the
    // AudioCacheMap that is currently selected.
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Notification system
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private int activeDownloads;

    // Set of URLs for items that are currently being downloaded
    private Set<String> pendingUrls;

    /**
     * Adds an URL to the set that is currently being downloaded
     */
    private void addPendingUrl(String url) {
        // Created on first use; the receivers set it back to null when the last URL is removed.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }


    /**
     *
     * Gets the progress notification builder. The Builder is created if necessary.
     *
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change only the text and progress of the same
        // builder.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     *
     * Records the change and broadcasts a message indicating that the item status is changing.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String name, CacheItem.Status status) {
            // Every item status change marks the cache as changed, which is what lets
            // saveCurrentCache write it later.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(name, status);
            if (statusListener != null)
                statusListener.onStatusChanged(name, status);
        }
    };

    // Optional listener for cache status changes.
    private AudioCacheApi.StatusListener statusListener;

    // This class handles messages from the AudioCacheSaver service, indicating that the active
    // cache was saved to a persistent file.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Handle saved data
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any other file name belong to an earlier save and are ignored, so
                // savingFileName is cleared only by the save it was set for.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set only on success, so after a cancel or an error
                    // isCacheChanged stays true and the next saveCurrentCache tries again. It is
                    // the save's start, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load requested during a save starts only after the save reports back,
                    // whatever the outcome.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // Load the cache that was requested while saving.
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Handle cancelled saving
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // Load the cache that was requested while saving.
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Handle error from saving the cache
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // Load the cache that was requested while saving.
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // This class handles messages from the FileDownloader about the state of downloads.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast. It is true only when the download was started for the
            // playlist file that is current now; an item of the current cache still matches below
            // through hasItem.
            boolean audioFileCurrent = audioFileName != null && audioFileName.equals(currentFileName);
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Handle started downloading
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignored unless the URL is non-empty and belongs to the current playlist or to
                // the current cache.
                if (fromUri != null && fromUri.length() > 0 && // Invalid URI?
                        (audioFileCurrent || currentCache.hasItem(fromUri))) { // Item of the current cache?
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    // Resend the message
                    broadcastDownloading(fromUri, toPath);
                }

            } else if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Handle downloaded file
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (audioFileCurrent || currentCache.hasItem(fromUri))) { // Item of the current cache?
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // A cancelled PendingIntent is swallowed, so autoplay is skipped without
                    // reporting an error.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        // Autoplay next item
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent was canceled
                            }
                        }
                    }

                    // Only a download that was counted decrements the counter
                    boolean decrementDownloads = audioFileCurrent || isPending(fromUri);

                    // The item is no longer pending
                    if (pendingUrls != null) {
                        // The counted check above must run before this removal, because isPending
                        // reads this set; removed first, a URL from another playlist would never
                        // decrement.
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementDownloads) {
                        activeDownloads--;
                        // Clamped at zero so a surplus finish event cannot push the counter
                        // negative. Reaching zero saves the current cache (only if it changed) and
                        // drops foreground state together with its notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // Update the cache of another playlist if the file is not from the current playlist
                if (!audioFileCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Forwarded only when all three are non-empty. The updater receives the
                    // original extras plus the key and path under its own extra names.
                    if (audioFileName != null && audioFileName.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        // Apply the updated item to the cache for the file name specified in the intent
                        Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", audioFileName);
                        updaterIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                        // The updater's result comes back through AudioCacheUpdaterReceiver, which
                        // settles the pending URL.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Handle download progress
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && // Invalid URI?
                        (audioFileCurrent || currentCache.hasItem(fromUri))) { // Item of the current cache?
                    // Missing extras default to 0, which shows a progress of 0 out of 0.
                    long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    // Update the progress on the notification
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (path != null) {
                        // Takes the text after the last '/', or after the last '\' only when there
                        // is no '/'. Example: "/music/a/track.mp3" gives "track.mp3"; a path with
                        // no separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            fileName = path.substring(pos + 1);
                        else
                            fileName = path;
                    }
                    // Uses the foreground notification id, so progress updates replace that same
                    // notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Handle download cancellation
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && // Invalid URI?
                        (audioFileCurrent || currentCache.hasItem(fromUri))) { // Item of the current cache?
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only counted downloads decrement; an item that is merely present in the
                    // current cache does not.
                    if (audioFileCurrent || isPending(fromUri)) {
                        // The item is no longer pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                // Handle download error
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && // Invalid URI?
                        (audioFileCurrent || currentCache.hasItem(fromUri))) { // Item of the current cache?
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, its text is sent in EXTRA_FILE; without one, the generic
                    // error with an empty EXTRA_FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast that there was an error, with its message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (audioFileCurrent || isPending(fromUri)) {
                        // The item is no longer pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * This class handles updating of the cache by AudioCacheUpdater when a downloaded file item
     * was updated for a non-current playlist.
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Handle saved item
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        // Autoplay next item
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent was canceled
                            }
                        }
                    }
                    // A download this service counted is settled when the updater finishes;
                    // DOWNLOADED is broadcast in both cases.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(url, path);
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Handle cancelled message
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // A cancel or error from the updater matters only for a URL that is still pending;
                // any other URL is ignored.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handle error message
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // This class handles messages from the AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Handle loaded data
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // With the merge flag the loaded file is a temporary one whose items go into
                    // the current cache. Without it the result is applied only when it is for the
                    // current playlist; results for other names are not applied, but end the load.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                        // Add the items to the current cache
                        if (AudioCacheService.mergeAndDeleteTempFile(AudioCacheService.this, fileName)) {
                            // Notify of change
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Notify of change
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Handle cancelled loading
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Handle error loading but ignore it if the merge and delete flag is set
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors for merge loads are ignored, and a missing file for a merge load
                // only records the name in preferences.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Mark the file as not found if the merge and delete flag is set, else report an error
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Merges the current cache into the in-memory cache with the given file name, makes that the
     * current cache and deletes its file.
     * @return true if the cache with the given file name was found
     */
    private static boolean mergeAndDeleteTempFile(AudioCacheService service, String fileName) {
        // Works only for a name other than the current one; returns false for that name, an empty
        // name, or a cache that is not held in memory.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                cache.deleteListener = service.deleteListener;
                cache.statusListener = service.cacheStatusListener;
                // The current cache's items are merged into the loaded map, which then becomes
                // current while currentFileName stays unchanged.
                if (cache != service.currentCache && service.currentCache != null)
                    cache.merge(service.currentCache);
                service.currentCache = cache;
                // Stored under the current file name, and the temporary name's entry is removed
                // below, so the loaded map survives only as the current playlist's cache.
                putCache(service.currentFileName, service.currentCache);
                File file = service.getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                // Deletion runs in the background and its result is ignored; the name is marked
                // not found whether or not the file existed.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // Nothing to do after the file was deleted
                        }
                    }).execute(path);
                }
                markNotFound(service, fileName);
                if (cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts saving the active cache in a background service.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {// Only allow saving one at a time
            // A repeat request for the name already being saved is dropped. A request for another
            // name replaces savingFileName, so only the latest save's result is acted on.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Stored in the static map before the saver starts, because the saver is given
                // only the file name.
                putCache(fileName, cache); // Make sure we stored the cache
                intent.putExtra(EXTRA_FILENAME, fileName);
                // Set before the service starts so its result broadcast finds a match.
                savingFileName = fileName; // Signal we're now saving
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * After the current or designated cache has been saved, it is notified.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * After saving or loading the current or designated cache was cancelled, it is notified.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CACHE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * After an operation results in an error, it is notified.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * After an operation results in a specific error, it is notified.
     * @param fileName Name of the file in error
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * After loading was completed for the current or designated cache, it is notified.
     * @param fileName Name of the loaded file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Action invoked when the download of a url was initiated.
    public static final String ACTION_DOWNLOADING = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADING";

    // Action invoked when the download of a url was complete.
    private static final String ACTION_DOWNLOADED = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED";

    // Action invoked when the deletion of a url was completed.
    private static final String ACTION_DELETED = "com.example.audioplayer.AudioCache.broadcast.DELETED";

    // Action invoked when saving a cache was completed.
    private static final String ACTION_CACHE_SAVED = "com.example.audioplayer.AudioCache.broadcast.SAVED";

    // Action invoked when saving or loading a cache was cancelled.
    private static final String ACTION_CACHE_CANCELLED = "com.example.audioplayer.AudioCache.broadcast.CANCELLED";

    // Action invoked when loading a cache was completed.
    private static final String ACTION_CACHE_LOADED = "com.example.audioplayer.AudioCache.broadcast.LOADED";

    // Action invoked when there was an error.
    public static final String ACTION_ERROR = "com.example.audioplayer.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE";

    // The URL for which the file should be downloaded.
    public static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";

    // The file name for the downloaded file.
    public static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";

    // Indication on whether or not to overwrite the file if it already exists
    public static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";

    // Flag to indicate the finally downloaded file must be played automatically.
    public static final String EXTRA_AUTOPLAY = "com.example.audioplayer.extra.AUTOPLAY";

    // Intent to send to activate playing the downloaded file.
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioplayer.extra.AUTOPLAY_INTENT";

    // Used to display an error message.
    public static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";

    // The status that we're changing to
    public static final String EXTRA_STATUS = "com.example.audioplayer.extra.STATUS";

    // The name of the file that caused an error
    public static final String EXTRA_FILE = "com.example.audioplayer.extra.FILE";

    // Action to start file download in background.
    public static final String ACTION_DOWNLOAD = "com.example.audioplayer.AudioCache.action.DOWNLOAD";

    // Action to delete a file.
    public static final String ACTION_DELETE = "com.example.audioplayer.AudioCache.action.DELETE";

    // Action to save a cache.
    public static final String ACTION_SAVE_CACHE = "com.example.audioplayer.AudioCache.action.SAVE_CACHE";

    // Action to start the service.
    public static final String ACTION_START = "com.example.audioplayer.AudioCache.action.START";

    // Action to load a cache
    private static final String ACTION_LOAD_CACHE = "com.example.audioplayer.AudioCache.action.LOAD_CACHE";

    // Name of the cache file for the save and load actions
    public static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";

    // Option to only save if changes were made since the last save
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioplayer.extra.ONLY_IF_CHANGED";

    // Action to set an item; it is accepted but not handled by this service
    public static final String ACTION_SET_ITEM = "com.example.audioplayer.AudioCache.action.SET_ITEM";

    // Saves the current cache if it changed since the last save
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Broadcast a message indicating that the item/url is already in cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_ALREADY_IN_CACHE = "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE";

    private boolean isCacheChanged() {
        // Both are wall-clock milliseconds. Example: a status change at 5000 and a save at 4000
        // give true; a later save at 6000 gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The flag is stored as "notfound_" followed by the file name in the private
            // "AudioCacheService" preferences; apply() writes it in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Mark that there was an audio cache, but it does not currently exist.
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Each foreground start counts as one active download. The matching decrement comes only
        // from a finished, cancelled or failed broadcast for a counted URL.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry instead, since
     * ConcurrentHashMap accepts no null values.
     */
    public static void putCache(String playlistName, AudioCacheMap cache) {
        if (playlistName != null && playlistName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cache != null)
                cacheMaps.put(playlistName, cache);
            else
                cacheMaps.remove(playlistName);
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Null for a null or empty name, or before any cache was stored.
        return fileName != null && fileName.length() > 0 && cacheMaps != null? cacheMaps.get(fileName) : null;
    }

    /**
     *
     * Delete a previously downloaded file at the given URI.
     * @return Returns true if the item was in cache.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean cacheable = (currentCache != null && uri != null && uri.length() > 0
            && FileUtils.hasStorage() && currentCache.isCached(uri));
        // True means the item was cached, not that the file was deleted; deletion and its
        // broadcast happen later in the task callback.
        if (cacheable) {
            String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                currentCache.setDownloaded(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }
        return cacheable;
    }

    /**
     * After deleting a downloaded file, it is notified.
     * @param fromUri The URL from which the downloaded item is
     * @param toPath The path on the device
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean forceRefresh, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URL returns true without a new notification or download.
        if (isPending(uri)) // Do not queue pending urls
            return true;
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            // Unless forced, an item whose file still exists is only marked READY and reported as
            // already in cache.
            if (!forceRefresh && currentCache.isCached(uri))
            {
                String path = currentCache.getPath(uri);
                if (new File(path).exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (FileUtils.hasStorage()) {
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                // Make sure that the directory exists
                new File(currentCache.getDirectory()).mkdirs();
                // The path is stored on the item first and then read back for the intent.
                String toPath = currentCache.createPath(uri);
                currentCache.setPath(uri, toPath); // Set the path on the item

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri); // The URL from which to download.
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri)); // The file name for the downloaded file.
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*"); // Initiate audio downloads
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current playlist's file name travels with the download, so results can be
                // matched to the playlist they were started for even after another playlist is
                // selected.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent); // The intent to start playing the file once downloaded.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Add the list of unacceptable MIME types
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Counted here, only for a download that is started.
                showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                // Start the service for downloading a file
                startService(intent);
                // Marked pending only after the downloader was started; the DOWNLOADING broadcast
                // adds it again, and the set ignores duplicates.
                addPendingUrl(uri);
                return true;
            }
        }
        // False when there is no cache, the URI is empty, or no storage is available.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public final String getCurrentCacheDir() {
        return currentCache != null? currentCache.getDirectory() : "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; the id "audio_cache" must match the one used
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map created with the field is kept unless it is null or AudioCacheMap.EMPTY.
        boolean createNewCache = currentCache == null || currentCache == AudioCacheMap.EMPTY;
        if (createNewCache)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Cache will notify when the status of an item changes.
        currentCache.statusListener = cacheStatusListener;

        // Create a receiver to receive broadcasts from FileDownloader
        if (downloaderReceiver == null)
        {
            // Each receiver is registered once per instance; onDestroy unregisters and nulls all
            // four.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save is in progress at start, so no saver result matches until startSaving
            // sets a name.
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so the result of this save is not tracked by this
        // instance.
        saveCurrentCache();

        // Listeners are detached because the static cacheMaps can keep this map alive after the
        // service is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do, the service is running
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache to disk
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the current playlist file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                    || isCacheChanged())
                saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load audio cache for a specific playlist
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled by this service
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Download a file
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playableIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, playableIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete a file
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        // The system does not recreate the service after killing it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    public final boolean isCached(String key) {
        // The field is read once, so the null check and the call use the same map even if it is
        // replaced meanwhile.
        AudioCacheMap cache = currentCache;
        return cache != null && cache.isCached(key);
    }

    public final boolean isSaved(String key) {
        AudioCacheMap cache = currentCache;
        return cache != null && cache.hasItem(key);
    }

    public final CacheItem getItem(String key) {
        AudioCacheMap cache = currentCache;
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getFileName(String key) {
        AudioCacheMap cache = currentCache;
        return cache != null ? cache.getFileName(key) : "";
    }

    public final String getFilePath(String key) {
        AudioCacheMap cache = currentCache;
        return cache != null ? cache.getPath(key) : "";
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * False when nothing is pending, since the set is nulled whenever it empties.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * After a file was downloaded, it is notified.
     * @param fromUri The URL from which the file was downloaded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public final void setPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, pinned);
        }
    }

    /**
     *
     * Selects the cache with the given file name. A cache that is not in memory yet is created and
     * loaded from disk.
     * @param fileName
     * @param merge Merge the current cache into the selected cache
     */
    final void selectCache(String fileName, boolean merge) {
        // A cache not yet in memory starts empty and is registered under fileName before its load
        // starts.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // We do want to receive notifications for all changes
            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoading(fileName);
        } else {
            // We do want to receive notifications for all changes
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // With merge, the outgoing cache's items are merged into the selected one; without it
            // the selected map is used as stored.
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set last, after currentCache, in both branches.
        currentFileName = fileName;
    }

    /**
     * Starts loading the given cache in a background service.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
           if (savingFileName != null && savingFileName.length() > 0)
               pendingLoadName = fileName; // Started by the saver receiver once the save reports back
           // A repeat request for the file already loading starts nothing; loadingFileName is
           // cleared when the loader reports back.
           else if (!fileName.equals(loadingFileName)) {
                // Only start a new service when we're not already loading this cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
               // The deferred load for this same name is now running, so it is dropped from
               // pendingLoadName.
               if (fileName.equals(pendingLoadName))
                   pendingLoadName = "";
            }
        }
    }

    public final void setItemIndex(String key, int index) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setIndex(key, index);
        }
    }

    public final void setItemStatus(String key, int index, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setIndexAndStatus(key, index, status);
        }
    }

    final void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     *
     * After a download was started, it is notified.
     * @param fromUri The URL from which the downloaded item is
     * @param toPath The path on the device
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     *
     * After a download item status changed, it is notified.
     * @param uri The URL from which the downloaded item is
     * @param status The new status of the downloaded item
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }
}
