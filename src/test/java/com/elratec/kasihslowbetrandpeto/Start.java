package com.elratec.kasihslowbetrandpeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric plays Android, the host of these services, and this class does Android's
 * part. It starts and binds AudioCacheService, selects a cache, asks for each URL of -Durls to be
 * downloaded and loads the playlist file of -Dplaylist, handing each intent that the services
 * start to the service class it names, and prints each broadcast that they send.
 * mvn -B -q test -Dtest=Start -Durls=URL,URL -Dplaylist=FILE [-Dcache=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String[][] BROADCASTS = {
        {"com.example.audioplayer.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED",
            "CANCELLED", "LOADED", "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE"},
        {"com.example.audioplayer.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
        {"com.example.audioplayer.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {"com.example.audioplayer.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
        {"com.example.audioplayer.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {PlaylistManager.getActionPrefix() + "broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    private static int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> broadcasts = listen(app);
        AudioCacheService service = startCacheService(app);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        binder.getService().selectCache(System.getProperty("cache", "audio.cache"), false);
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.length() > 0)
                app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        }
        String playlist = System.getProperty("playlist", "");
        if (playlist.length() > 0) {
            File file = new File(playlist);
            Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            app.startService(PlaylistManager.createLoadIntent(app, file.getName()));
        }
        handOn(service);
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
    }

    /**
     * Creates AudioCacheService and starts it with ACTION_START, as Android does.
     */
    static AudioCacheService startCacheService(Context context) {
        return Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class)).create().startCommand(0, ++startId).get();
    }

    /**
     * Records the services' broadcasts, in the order they are delivered.
     */
    static List<Intent> listen(Context context) throws ReflectiveOperationException {
        // A new application is a new process: its LocalBroadcastManager starts with no receivers
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] kind : BROADCASTS) {
            for (int i = 1; i < kind.length; i++)
                filter.addAction(kind[0] + kind[i]);
        }
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Hands each started intent to the service class it names until none is left: those for
     * AudioCacheService to the running one, the others to a new instance of their IntentService,
     * which handles it and stops. Broadcasts are delivered after each.
     */
    static void handOn(AudioCacheService cacheService) throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(cacheService.getApplication()).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class)
                cacheService.onStartCommand(intent, 0, ++startId);
            else
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        }
    }
}
