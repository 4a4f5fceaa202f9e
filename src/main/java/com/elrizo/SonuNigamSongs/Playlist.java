/*
 * Defines the serializable playlist value and two helpers around it. PlaylistFile writes a
 * timestamp and then the Playlist with Java serialization, reads them back in the same order, and
 * takes the result only when no cancel arrived. PlaylistExpander gathers Track objects from four
 * parallel arrays and copies them into a new Playlist on build. Each helper keeps a volatile state
 * field that its work checks for CANCELLED.
 */
package com.elrizo.SonuNigamSongs;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile keeps one in the app's files folder; PlaylistExpander
 * builds one from the app's track arrays.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String source = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String artwork = "";
    public final List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * Copies the fields and the track list of the file's playlist; the Track objects are shared,
     * not copied. The file must hold a playlist: one built with the no-arg constructor and never
     * loaded throws NullPointerException here.
     */
    public Playlist(PlaylistFile file, Context context) {
        id = file.playlist.id;
        source = file.playlist.source;
        title = file.playlist.title;
        description = file.playlist.description;
        author = file.playlist.author;
        artwork = file.playlist.artwork;
        tracks.addAll(file.playlist.tracks);
    }

    public static class Track implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist file: the time it was saved, then the playlist.
     */
    public static class PlaylistFile {

        public enum LoadState {
            READY,
            RUNNING,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the thread running load.
         */
        public volatile LoadState state = LoadState.READY;
        /**
         * Milliseconds since the epoch, taken from System.currentTimeMillis when the file is
         * saved.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that holds no playlist
         * leaves the state FAILED, and a cancel during the load leaves it CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            // Set before the file is opened, so a missing file or another IOException that
            // propagates leaves the state RUNNING.
            state = LoadState.RUNNING;
            try (InputStream file = context.openFileInput(name);
                 ObjectInputStream in = new ObjectInputStream(file)) {
                // Same order as save: the long first, then the object.
                long savedAt = in.readLong();
                Playlist loaded = (Playlist) in.readObject();
                // After a cancel the read still finishes, but its result is discarded; the
                // previous timestamp and playlist stay, and the state stays CANCELLED.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = LoadState.READY;
                }
            } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            // Set before the write, so a failed write still changes the timestamp and leaves the
            // state RUNNING.
            timestamp = System.currentTimeMillis();
            try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
                 ObjectOutputStream out = new ObjectOutputStream(file)) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
            }
            state = LoadState.READY;
        }

        public boolean isCancelled() {
            return (state == LoadState.CANCELLED);
        }
    }

    /**
     * Builds a playlist with the given id and source, one track per entry of the arrays given to
     * expand.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            READY,
            RUNNING,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.READY;
        public String title = "";
        public String description = "";
        public String author = "";
        public String artwork = "";
        private final String id;
        private final String source;
        /**
         * Tracks build up across expand calls, so calling expand twice appends the arrays a second
         * time.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Stops at the first entry after a cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // All four arrays must be at least as long as files; a cancel between entries keeps
            // the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Moves to READY only when there was no cancel; a cancelled expander stays CANCELLED,
            // and build still returns what was added.
            if (!isCancelled()) {
                state = ExpandState.READY;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            // The list is copied, so later expand calls do not change a playlist already built,
            // though the Track objects are shared.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == ExpandState.CANCELLED);
        }
    }
}
