/*
 * Runs load, expand and save requests for playlists one at a time on the worker thread of an
 * IntentService, records each step as a PlaylistStatus in a private SharedPreferences file, and
 * reports results through LocalBroadcastManager. A cancel intent is handled at once in
 * onStartCommand on the main thread: it sets volatile flags and marks the current loader or
 * expander cancelled, which onHandleIntent checks again after the slow work. The static
 * loadedPlaylist links the requests: a load or expand stores its result there, an expand uses it
 * as its template, and a save writes it out. The static helpers read the persisted status back so
 * that other components can ask whether work is in progress.
 */
package com.elratec.kasihslowbetrandpeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, save and expand tracks resources from/to files in background.
 */
public class PlaylistManager extends IntentService {

    /**
     * These select the branch taken in onHandleIntent. Each one starts with the string returned by
     * getActionPrefix.
     */
    static final String ACTION_LOAD = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.action.CANCEL";

    /**
     * These are sent through the in-process LocalBroadcastManager. Every intent built here also
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.broadcast.ERROR";

    /**
     * Integer resource id extras read with getIntExtra fall back to 0 when absent. The boolean
     * save flag falls back to false.
     */
    static final String EXTRA_FILENAME = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratec.kasihslowbetrandpeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is the file that holds the persisted status. The enum constant's name is stored under
     * STATUS_KEY, so that readStatus can turn it back with valueOf.
     */
    static final String SHARED_PREFERENCES_NAME = "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    /**
     * Being static, it outlives a single service instance in the process. It is set after a
     * successful load or expansion and by setLoadedPlaylist, and it is read as the expansion
     * template and as the playlist to save.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or write them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is never reset in this instance. Once a cancel arrives, any later load or expand handled
     * by the same instance is reported as cancelled. Saves do not consult it.
     */
    private volatile boolean cancelled;
    /**
     * The loader is replaced by every load and every save. Its state is set to CANCELLED from the
     * main thread, and onHandleIntent rechecks that after loading.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * Creates an intent for {@link PlaylistManager} pre-filling it with the
     * filename and the max age (delegating the service to check if it has expired).
     *
     * @param context The caller.
     * @param filename The filename to use.
     * @return An intent for launching the Playlist Manager with an {@link PlaylistManager#ACTION_LOAD}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent is explicit, so it reaches this service with ACTION_LOAD as its action.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
        // would use a one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never expire playlists unless explicitly asked
        return loadIntent;
    }

    /**
     * Loads the given filename and notifies the current status while loading.
     * Iff the {@link Playlist} is loaded from filename and the existing loaded "main" playlist is older of maxAgeMillisecs
     * (iff maxAgeMillisecs > 0), then returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // loads a Playlist into a PlaylistLoader.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is read before loading, so age is measured from the start of this request
            // and not from its end.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // If the loader returns without being loaded, or ends in FAILED, no status is set
            // here. The status then stays LOADING, as set by onHandleIntent, and null is returned.
            if (playlistLoader.isLoaded()) {
                if (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // loaded, so not failed
                    long age = now - playlistLoader.loadedAt;
                    // Example: with maxAge 86400000 and loadedAt 1000 ms before now, age is 1000,
                    // which is within range, so the playlist is FRESH. A loadedAt later than now
                    // gives a negative age, which counts as STALE. A maxAge of 0 or less skips the
                    // test entirely.
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        // loaded, not failed and not expired
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation. It is therefore notified even when the load is later
                        // reported as cancelled.
                        AudioService.notifyLoaded(playlist);
                    } else {
                        // expired
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException. It has to be caught first so
            // that NOT_FOUND is reported apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null after not found, an I/O error, a FAILED or CANCELLED loader or a stale playlist;
        // status tells these cases apart.
        return playlist;
    }

    /**
     * Stores the given status and persists it.
     *
     * @param status The {@link PlaylistStatus} to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting. A broadcast built right after this call therefore
        // carries the same value that readStatus returns.
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Report the most recent {@link PlaylistStatus} set by {@link PlaylistManager} to {@link SharedPreferences}.
     */
    private void storeStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences storage = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current {@link PlaylistStatus}.
     *
     * @param filename the filename (playlist source).
     * @param playlistId the unique id for this {@link Playlist}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever setStatus stored last. Every caller sets the failure status just
        // before calling this method.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the given playlist to filename notifying the current status while saving.
     *
     * @param playlist The {@link Playlist} to save.
     * @param filename The filename to use.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
        // IOException thrown while saving ends up on the same path.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader also replaces the field. During a save, a
            // cancel in onStartCommand marks this loader, while onDestroy leaves it alone because
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // This return skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts the {@link PlaylistStatus#SAVED} event.
     *
     * @param filename The filename used to save the playlist.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Retrieves the most recently reported {@link PlaylistStatus} by {@link PlaylistManager} from {@link SharedPreferences}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the key was never written. valueOf throws
        // IllegalArgumentException if the stored text is not the name of a PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((storage != null) && storage.contains(STATUS_KEY)) {
            //noinspection ResourceType
            status = PlaylistStatus.valueOf(storage.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.elratec.kasihslowbetrandpeto.Audioplayer_1593944776_e9f5c4df75.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        PlaylistManager.loadedPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Both LOADING and EXPANDING count as loading here.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Both SAVING and EXPANDING count as saving here.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any onHandleIntent call, so the manager is ready when the worker starts
        // broadcasting.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding is still in progress
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // A loader still LOADING or PARSING is marked CANCELLED, unless a save is under way.
            // An expander that is STARTED or EXPANDING is cancelled.
            if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
                    playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PARSING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. The cancel intent itself is then passed
        // on to super, and if it reaches onHandleIntent its branch does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // remember the cancellation for the intents still to be handled
            cancelled = true;
            // notify delegates loading (and we check it later)
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stop the service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // should test again, because if they have cancelled we've an inconsistent state
                    if (!cancelled && ((playlistLoader == null) || (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.CANCELLED)) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            // broadcast loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            // broadcast NOT loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed: NOT_FOUND,
                            // ERROR_LOADING or STALE. It stays LOADING when the loader returned
                            // without loading anything.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename ends the load here, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or expansion as its template.
                // Without one, the error is broadcast with no filename and no id.
                Playlist template = PlaylistManager.loadedPlaylist;
                if (template != null) {
                    String templatePlaylistId = template.playlistId;

                    Playlist expanded = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty test. If the flag is set, savePlaylist is
                    // then reached and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // should test again, because if they have cancelled we've an inconsistent state
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so that
                            // onStartCommand and onDestroy can cancel it meanwhile. Title,
                            // category, folder and tags are copied over from the template.
                            playlistExpander = new Playlist.PlaylistExpander(template.playlistId, template.source);
                            String[] filesList = resources.getStringArray(filesId);
                            String[] titlesList = resources.getStringArray(titlesId);
                            String[] descriptionsList = resources.getStringArray(descriptionsId);
                            String[] typesList = resources.getStringArray(typesId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.title = template.title;
                            expander.category = template.category;
                            expander.folder = template.folder;
                            expander.tags = template.tags;
                            // The arrays are passed in a fixed order: files, titles, descriptions,
                            // then types.
                            expanded = expander.expand(filesList, titlesList, descriptionsList, typesList).build();
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if expand returned a playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyExpanded(expanded);
                        // broadcast expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template, so the next expand or save
                        // works on it.
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an error.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    // notify error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever loadedPlaylist holds, and a null leads to ERROR_SAVING. The
                // cancelled flag is not consulted on this path.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
