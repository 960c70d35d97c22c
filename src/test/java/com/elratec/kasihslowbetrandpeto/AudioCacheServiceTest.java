/*
 * Robolectric tests drive AudioCacheService through intents, direct calls and its binder,
 * downloading from a local HTTP server that setUp starts on a free loopback port. setUp also marks
 * external storage as mounted, takes the broadcast list from Start.listen and starts the service.
 * Most tests queue work, run it with Start.handOn or by idling the main looper, then check files
 * on disk, item statuses, saved cache files and which broadcasts arrived. Broadcast actions are
 * matched as the CACHE prefix plus a suffix such as DOWNLOADED or ERROR.
 */
package com.elratec.kasihslowbetrandpeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.example.audioplayer.AudioCache.broadcast.";
    /**
     * Both bodies are longer than the 13-byte HTML page, so the handler serves them as audio/mpeg
     * with status 200.
     */
    private static final byte[] A = new byte[200000];
    private static final byte[] B = new byte[3000];

    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Fixed seeds fill the arrays with the same bytes on every run, so the downloaded files
        // can be compared byte for byte.
        new Random(1).nextBytes(A);
        new Random(2).nextBytes(B);
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than the two audio files gets the 13-byte HTML body.
            byte[] body = path.equals("/a.mp3") ? A : path.equals("/b.mp3") ? B : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", body.length > 13 ? "audio/mpeg" : "text/html");
            // Worked cases: /a.mp3 has 200000 bytes, so it gets 200 and audio/mpeg. /missing.mp3
            // gets the HTML body, so it gets 404 and text/html. /page.mp3 also gets the HTML body
            // but is forced to 200, so it tests the content-type check rather than the status
            // check.
            exchange.sendResponseHeaders(body.length > 13 || path.equals("/page.mp3") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = Start.listen(app);
        service = Start.startCacheService(app);
    }

    @After
    public void tearDown() {
        // Stops with no delay so each test's server releases its port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startDownloads(String... paths) throws Exception {
        for (String path : paths)
            app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url(path)));
        // A single handOn follows all the intents, so the queued downloads run together.
        Start.handOn(service);
    }

    // Downloads a and b, then puts at the given one's path a folder that holds a file, which can't
    // be deleted as a file
    private void downloadBothMakingUndeletable(String path) throws Exception {
        startDownloads("/a.mp3", "/b.mp3");
        File undeletable = new File(service.getFilePath(url(path)));
        // File.delete cannot remove a directory that still holds a file, so any later delete of
        // this path fails and reports an error.
        undeletable.delete();
        new File(undeletable, "x").mkdirs();
    }

    /**
     * The value is added even when the extra is absent, so the list size also counts broadcasts
     * that lack that key.
     */
    private List<String> extras(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action))
                values.add(intent.getStringExtra(key));
        }
        return values;
    }

    // Delivers broadcasts until the given number of the action came, or two seconds passed
    private void await(String action, int count) throws InterruptedException {
        // At most 200 rounds of 10 ms. Each round idles the main looper so that pending broadcasts
        // reach the list.
        for (int i = 0; i < 200 && extras(action, AudioCacheService.EXTRA_FROM_URI).size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadsIntoTheCurrentCacheAndSavesItAfterTheLast() throws Exception {
        // The second argument is passed as false here and in the other selectCache calls.
        service.selectCache("downloads", false);
        // FLAG_IMMUTABLE is needed because the PendingIntent is only sent, never filled in.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        startDownloads("/b.mp3");

        assertArrayEquals(A, Files.readAllBytes(new File(service.getFilePath(url("/a.mp3"))).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getFilePath(url("/b.mp3"))).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/b.mp3")).status);
        // One DOWNLOADING broadcast per file. DOWNLOADED keeps the order in which the downloads
        // were started.
        assertEquals(2, extras(CACHE + "DOWNLOADING", AudioCacheService.EXTRA_FROM_URI).size());
        assertEquals(List.of(url("/a.mp3"), url("/b.mp3")), extras(CACHE + "DOWNLOADED", AudioCacheService.EXTRA_FROM_URI));
        // The autoplay PendingIntent for a is the first broadcast the app sends.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Only one SAVED broadcast comes after both downloads, and it is the last broadcast, so
        // the cache is saved once, after b.
        assertEquals(CACHE + "SAVED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(1, extras(CACHE + "SAVED", AudioCacheService.EXTRA_FILENAME).size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(app, "downloads").isCached(url("/b.mp3")));

        // A cached URL and an empty one start no download and count none, so the next one that is
        // started saves the cache when it ends; an existing file is kept
        Thread.sleep(2); // the cache's change and save times are in milliseconds
        broadcasts.clear();
        assertTrue(service.download(url("/a.mp3")));
        assertFalse(service.download(""));
        Start.handOn(service);
        assertEquals(1, extras(CACHE + "ALREADY_IN_CACHE", AudioCacheService.EXTRA_FROM_URI).size());
        File fileA = new File(service.getFilePath(url("/a.mp3")));
        // The file is overwritten with B so the check below can show that the existing file was
        // not downloaded again.
        Files.write(fileA.toPath(), B);
        assertTrue(service.download(url("/a.mp3"), true, false, null));
        Start.handOn(service);
        assertArrayEquals(B, Files.readAllBytes(fileA.toPath()));
        assertEquals(1, extras(CACHE + "SAVED", AudioCacheService.EXTRA_FILENAME).size());
    }

    @Test
    public void downloadForAnotherPlaylistIsRecordedInItsCache() throws Exception {
        // The download is queued under "first", but "second" is selected before it runs.
        service.selectCache("first", false);
        service.download(url("/a.mp3"));
        service.selectCache("second", false);
        Start.handOn(service);

        // The result lands in the in-memory cache and saved file of "first", not in the
        // now-current "second".
        assertTrue(AudioCacheService.getCache("first").isCached(url("/a.mp3")));
        assertTrue(AudioCacheMap.read(app, "first").isCached(url("/a.mp3")));
        assertFalse(service.isSaved(url("/a.mp3")));
        assertEquals(List.of(url("/a.mp3")), extras(CACHE + "DOWNLOADED", AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws Exception {
        downloadBothMakingUndeletable("/b.mp3");
        String pathA = service.getFilePath(url("/a.mp3"));
        String pathB = service.getFilePath(url("/b.mp3"));
        for (String path : new String[] {"/a.mp3", "/b.mp3"})
            app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url(path)));
        Start.handOn(service);
        // handOn alone is not relied on here. await keeps idling until the ERROR for b and the
        // DELETED for a have arrived.
        await(CACHE + "ERROR", 1);
        await(CACHE + "DELETED", 1);

        assertFalse(new File(pathA).exists());
        assertFalse(service.isCached(url("/a.mp3")));
        // The deleted item stays in the cache with status READY but is no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);
        assertEquals(List.of(url("/a.mp3")), extras(CACHE + "DELETED", AudioCacheService.EXTRA_FROM_URI));
        assertEquals(List.of(app.getString(R.string.unable_to_delete_file, pathB)),
                extras(CACHE + "ERROR", AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void savesLoadsAndMergesCaches() throws Exception {
        service.setStatus("key", CacheItem.Status.QUEUED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "saved")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        app.startService(save);
        Start.handOn(service);
        app.startService(save);
        Start.handOn(service);
        assertEquals(List.of("saved"), extras(CACHE + "SAVED", AudioCacheService.EXTRA_FILENAME));

        // Selected while it is not in memory, the cache comes from its file
        AudioCacheService.putCache("saved", null);
        service.selectCache("saved", false);
        Start.handOn(service);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("key").status);
        assertEquals(List.of("saved"), extras(CACHE + "LOADED", AudioCacheService.EXTRA_FILENAME));

        // A load asked for while a save runs starts once the save reports back; its file isn't there
        service.saveCache("saved");
        service.selectCache("missing", false);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        Start.handOn(service);
        assertEquals(List.of("missing"), extras("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                AudioCacheService.EXTRA_FILENAME));
        // The missing file also produces one ERROR broadcast that carries EXTRA_FILE.
        assertEquals(1, extras(CACHE + "ERROR", AudioCacheService.EXTRA_FILE).size());

        // A temporary cache file is merged into the current cache and deleted
        AudioCacheMap temp = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        temp.setDownloaded("downloaded", true);
        temp.write(app, "temp");
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "temp")
                .putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true));
        Start.handOn(service);
        assertTrue(service.isCached("downloaded"));
        // The earlier load of "saved" stays in the list, so the merge adds "temp" after it.
        assertEquals(List.of("saved", "temp"), extras(CACHE + "LOADED", AudioCacheService.EXTRA_FILENAME));
        // The temp file is removed asynchronously, so this polls up to about two seconds before
        // checking.
        for (int i = 0; i < 200 && app.getFileStreamPath("temp").exists(); i++)
            Thread.sleep(10);
        assertFalse(app.getFileStreamPath("temp").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_temp", false));
    }

    @Test
    public void boundClientsReadAndSetItems() {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        api.setPinned("key", true);
        api.setItemStatus("key", 3, CacheItem.Status.QUEUED);
        ShadowLooper.idleMainLooper();
        assertTrue(api.isCached("key"));
        assertEquals(3, api.getItem("key").index);
        // The status travels as the enum name, "QUEUED", in EXTRA_STATUS.
        assertEquals(List.of("QUEUED"), extras(AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.EXTRA_STATUS));
        api.setItemIndex("key", 4);
        assertEquals(4, api.getItem("key").index);
        assertFalse(api.isSaved("other"));
        // For a key the cache does not hold, isSaved is false and getFileName returns an empty
        // string.
        assertEquals("", api.getFileName("other"));
        // The directory lies under external storage, which setUp marked as mounted.
        assertTrue(api.getCurrentCacheDir().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void theOldestItemPastTheCapacityLeavesWithItsFile() throws Exception {
        downloadBothMakingUndeletable("/a.mp3");
        String pathA = service.getFilePath(url("/a.mp3"));
        String pathB = service.getFilePath(url("/b.mp3"));
        // Adding as many new items as the default size pushes a and b, the two oldest, out of the
        // cache.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setStatus("key" + i, CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();

        assertFalse(service.isSaved(url("/a.mp3")));
        assertFalse(service.isSaved(url("/b.mp3")));
        // b's file is removed and reported as DELETED. a's path is the directory from
        // downloadBothMakingUndeletable, so it yields the ERROR instead.
        assertFalse(new File(pathB).exists());
        assertEquals(List.of(url("/b.mp3")), extras(CACHE + "DELETED", AudioCacheService.EXTRA_FROM_URI));
        assertEquals(List.of(app.getString(R.string.unable_to_delete_file, pathA)),
                extras(CACHE + "ERROR", AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        int closedPort;
        // The socket is bound and closed at once, leaving a port with no listener, so connecting
        // to it fails.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        service.download("http://127.0.0.1:" + closedPort + "/a.mp3");
        startDownloads("/missing.mp3", "/page.mp3");

        List<String> messages = extras(CACHE + "ERROR", AudioCacheService.EXTRA_FILE);
        // The three errors come in start order: refused connection, then the 404 for /missing.mp3,
        // then the text/html type for /page.mp3.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("ConnectException"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        assertTrue(messages.get(2), messages.get(2).contains("text/html"));
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getFilePath(url(path))).exists());
            // No partial file with the .part suffix is left behind after a failure.
            assertFalse(new File(service.getFilePath(url(path)) + ".part").exists());
        }
    }

    @Test
    public void aDownloaderStoppedMidwayCancelsAndLeavesNoFile() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 6000 bytes, twice B, but only the first 3000 are sent before
            // the handler blocks on the latch.
            exchange.sendResponseHeaders(200, 2 * B.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(B);
                body.flush();
                stopped.await();
                body.write(B);
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the server thread.
                Thread.currentThread().interrupt();
            }
        });
        service.download(url("/slow.mp3"));
        String path = service.getFilePath(url("/slow.mp3"));
        Intent intent = shadowOf(app).getNextStartedService();
        // FileDownloader is built by hand from the started intent and run on its own thread, so
        // the test can destroy it while the transfer is stalled.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(intent));
        worker.start();
        // Waits up to about two seconds for the first bytes to reach the .part file, which proves
        // the download is midway.
        for (int i = 0; i < 200 && new File(path + ".part").length() == 0; i++)
            Thread.sleep(10);
        downloader.destroy();
        // Releasing the latch lets the server finish, so the worker thread can return and be
        // joined.
        stopped.countDown();
        worker.join();
        // Idling delivers the status change that the stopped downloader reported.
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/slow.mp3")).status);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }
}
