/*
 * A Playlist is made in two ways. PlaylistFile.load reads the binary file form and builds through
 * an Expander, and Expander.expand merges string-array tracks into existing lists before the
 * caller builds. The PlaylistFile(Playlist) constructor wraps an existing playlist for writeTo.
 * PlaylistFile and Expander each carry a volatile state that another thread may set to CANCELLED,
 * and their loops poll it between records or items. Lists pass by reference between Playlist,
 * Expander and PlaylistFile, copied only where expand makes new ones.
 */
package com.cylelin.seventeen.home;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its tracks as parallel lists of titles, files and track types, the descriptions
 * that its last expansion was given, and the mode in which an Expander merges more tracks in.
 */
public class Playlist {
    public final String playlistId;
    public final String sourceName;
    public final Expander.Mode expanderMode;
    /**
     * The fields are final, but the lists themselves are not copied, so a change made through any
     * other holder of one of these lists shows here.
     */
    public final List<String> titleList;
    public final List<String> fileList;
    public final List<String> trackTypeList;
    public final List<String> descriptionList;

    private Playlist(String playlistId, String sourceName, Expander.Mode expanderMode, List<String> titleList,
                     List<String> fileList, List<String> trackTypeList, List<String> descriptionList) {
        this.playlistId = playlistId;
        this.sourceName = sourceName;
        this.expanderMode = expanderMode;
        this.titleList = titleList;
        this.fileList = fileList;
        this.trackTypeList = trackTypeList;
        this.descriptionList = descriptionList;
    }

    /**
     * The playlist that playlistFile has loaded.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // playlistFile.playlist must already be set, either by a finished load or by the
        // PlaylistFile(Playlist) constructor. The new Playlist shares its lists.
        this(playlistFile.playlist.playlistId, playlistFile.playlist.sourceName, playlistFile.playlist.expanderMode,
                playlistFile.playlist.titleList, playlistFile.playlist.fileList,
                playlistFile.playlist.trackTypeList, playlistFile.playlist.descriptionList);
    }

    /**
     * A playlist's file among the app's private files: its id, source name and mode, then the
     * number of tracks and each track's title, file and track type, then the number of
     * descriptions and each description.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * The file's modification time in milliseconds as File.lastModified reports it, taken once
         * the file has been opened.
         */
        public long lastModified;
        /**
         * Set by the constructor, or by a load that reads to the end. A cancelled or failed load
         * leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is missing.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING. Any other state is kept, so a file already marked
            // CANCELLED stops at the first check inside a loop.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                // The header is read in writeTo's order: playlistId, sourceName, then the mode's
                // name. An unknown mode name throws IllegalArgumentException rather than an
                // IOException.
                Expander loaded = new Expander(in.readUTF(), in.readUTF());
                loaded.mode = Expander.Mode.valueOf(in.readUTF());
                for (int tracks = in.readInt(); tracks > 0; tracks--) {
                    // Checked once per record. A cancel returns with playlist unchanged and state
                    // CANCELLED, and try-with-resources still closes the stream.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    loaded.titles.add(in.readUTF());
                    loaded.files.add(in.readUTF());
                    loaded.trackTypes.add(in.readUTF());
                }
                for (int descriptions = in.readInt(); descriptions > 0; descriptions--) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    loaded.descriptions.add(in.readUTF());
                }
                playlist = loaded.build();
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * True when a cancel ended the load before the whole playlist was read, so there is
         * nothing to report as loaded.
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Mirrors load's order exactly. The track count comes from fileList, so titleList and
         * trackTypeList must be at least as long.
         */
        public void writeTo(DataOutputStream out) throws IOException {
            out.writeUTF(playlist.playlistId);
            out.writeUTF(playlist.sourceName);
            out.writeUTF(playlist.expanderMode.name());
            out.writeInt(playlist.fileList.size());
            for (int i = 0; i < playlist.fileList.size(); i++) {
                out.writeUTF(playlist.titleList.get(i));
                out.writeUTF(playlist.fileList.get(i));
                out.writeUTF(playlist.trackTypeList.get(i));
            }
            out.writeInt(playlist.descriptionList.size());
            for (String description : playlist.descriptionList) {
                out.writeUTF(description);
            }
        }
    }

    /**
     * Builds a playlist from its tracks and those of string-array resources.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * MERGE adds the resource tracks whose file the list lacks after the others; REPLACE puts
         * the resource tracks in place of the lists.
         */
        public enum Mode { MERGE, REPLACE }

        /**
         * volatile because cancel() may be called from another thread while expand runs on the
         * worker.
         */
        public volatile State state = State.PENDING;
        public Mode mode = Mode.MERGE;
        public List<String> titles = new ArrayList<>();
        public List<String> files = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();
        /**
         * expand replaces the descriptions as a whole; they are never merged.
         */
        private List<String> descriptions = new ArrayList<>();
        private final String playlistId;
        private final String sourceName;

        public Expander(String playlistId, String sourceName) {
            this.playlistId = playlistId;
            this.sourceName = sourceName;
        }

        /**
         * Merges the tracks of the four arrays, item i of each being one track, into new lists as
         * mode says. A cancel stops it and leaves the lists as they were.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // As in PlaylistFile.load, only PENDING moves to RUNNING, so a cancel made before the
            // call still holds.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            boolean replace = mode == Mode.REPLACE;
            // MERGE starts from copies of the current lists and REPLACE starts from empty ones, so
            // the current lists are untouched until the swap below.
            List<String> newTitles = replace ? new ArrayList<String>() : new ArrayList<>(this.titles);
            List<String> newFiles = replace ? new ArrayList<String>() : new ArrayList<>(this.files);
            List<String> newTrackTypes = replace ? new ArrayList<String>() : new ArrayList<>(this.trackTypes);
            // Walks files, and titles and trackTypes must be at least as long. In MERGE, a file
            // already in the list, including one added earlier in this call, is skipped: files {a,
            // b, a} over existing {b} give {b, a}. REPLACE keeps every item, so the same input
            // gives {a, b, a}.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                if (replace || !newFiles.contains(files[i])) {
                    newTitles.add(titles[i]);
                    newFiles.add(files[i]);
                    newTrackTypes.add(trackTypes[i]);
                }
            }
            // This check also catches a cancel that arrived after the last item was added.
            if (state != State.CANCELLED) {
                this.titles = newTitles;
                this.files = newFiles;
                this.trackTypes = newTrackTypes;
                // Copied into its own ArrayList, because Arrays.asList is fixed-size and backed by
                // the caller's array.
                this.descriptions = new ArrayList<>(Arrays.asList(descriptions));
                state = State.DONE;
            }
            // Returns this so a call can chain straight into build().
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            // The Playlist shares these list objects. A later expand swaps in new lists and leaves
            // those of an already built playlist alone.
            return new Playlist(playlistId, sourceName, mode, titles, files, trackTypes, descriptions);
        }
    }
}
