/*
 * Keeps only the last playlist handed over, whether it came from a load or from an expansion; the
 * field is volatile, so a reader on another thread sees the latest assignment.
 */
package com.elrizo.SonuNigamSongs;

/**
 * Stand-in for the player's side of the app, which this slice lacks: it keeps the playlist that
 * PlaylistManager hands it, for the player.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
