package com.elratec.kasihslowbetrandpeto;

/**
 * Stand-in for the player, which is not part of this code: it only keeps the playlist handed over
 * by {@link PlaylistManager}.
 */
class AudioService {

    /**
     * The playlist last handed over, for the player.
     */
    static Playlist playlist;

    static void notifyLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void notifyExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
