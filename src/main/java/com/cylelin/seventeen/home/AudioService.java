/*
 * Keeps the latest playlist from a load or an expansion in one static volatile field, so a reader
 * on any thread sees the newest one.
 */
package com.cylelin.seventeen.home;

/**
 * The audio side's hooks for the playlist manager. The player itself is not part of this code; it
 * plays the playlist that was last handed to it here.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
