package com.elratec.kasihslowbetrandpeto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, read and written as JSON in the app's private files.
 */
class Playlist {

    String playlistId;
    String source;
    String title;
    String category;
    String folder;
    String tags;
    /**
     * Filled by {@link PlaylistExpander#expand}.
     */
    final List<Track> tracks = new ArrayList<Track>();

    private Playlist() {
    }

    /**
     * Makes a playlist from what the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        playlistId = read.playlistId;
        source = read.source;
        title = read.title;
        category = read.category;
        folder = read.folder;
        tags = read.tags;
        tracks.addAll(read.tracks);
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from a file, or writes one to a file.
     */
    static class PlaylistLoader {

        enum LoaderState { LOADING, PARSING, PARSED, FAILED, CANCELLED }

        /**
         * Volatile because the manager sets CANCELLED from the main thread while load() runs.
         */
        public volatile LoaderState state;
        /**
         * When the file read was saved, in milliseconds since the epoch.
         */
        public long loadedAt;
        /**
         * The playlist to write, or the one read; left empty when cancelled.
         */
        private final Playlist playlist;

        /**
         * A loader that reads a file.
         */
        PlaylistLoader() {
            playlist = new Playlist();
        }

        /**
         * A loader that writes the given playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once load() has read and parsed its file.
         */
        boolean isLoaded() {
            return state == LoaderState.PARSED;
        }

        /**
         * Reads the app's private file filename; stops when cancelled, ends FAILED when the
         * file cannot be parsed.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            state = LoaderState.PARSING;
            try {
                JSONObject json = new JSONObject(text.toString());
                playlist.playlistId = json.optString("playlistId", null);
                playlist.source = json.optString("source", null);
                playlist.title = json.optString("title", null);
                playlist.category = json.optString("category", null);
                playlist.folder = json.optString("folder", null);
                playlist.tags = json.optString("tags", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                loadedAt = json.getLong("savedAt");
                state = LoaderState.PARSED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist, its tracks and the current time to the app's private file filename.
         */
        void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                text = new JSONObject().put("playlistId", playlist.playlistId).put("source", playlist.source)
                        .put("title", playlist.title).put("category", playlist.category)
                        .put("folder", playlist.folder).put("tags", playlist.tags)
                        .put("tracks", tracks).put("savedAt", System.currentTimeMillis()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Builds a new playlist from a template's id and source plus the tracks of the given arrays.
     */
    static class PlaylistExpander {

        enum ExpanderState { STARTED, EXPANDING, EXPANDED }

        public volatile ExpanderState state = ExpanderState.STARTED;
        String title;
        String category;
        String folder;
        String tags;
        private final String playlistId;
        private final String source;
        private final List<Track> tracks = new ArrayList<Track>();
        private volatile boolean cancelled;

        PlaylistExpander(String playlistId, String source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Takes one track per entry of files, the other arrays giving the same index; stops when
         * cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            state = ExpanderState.EXPANDED;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.source = source;
            playlist.title = title;
            playlist.category = category;
            playlist.folder = folder;
            playlist.tags = tags;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
