/*
 * Holds a playlist's id, name, tracks, position and shuffle and repeat flags in final fields. A
 * playlist is built either from a PlaylistLoader that read the saved file or from a
 * PlaylistExpander that gathered tracks from parallel arrays. PlaylistLoader writes and reads the
 * fields in one fixed order. Both helpers keep a volatile state that can be set to CANCELLED to
 * stop their loop between tracks.
 */
package com.jalmelin.musicreggae;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the position in them and the play modes.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * The list is kept as passed in, not copied, so later changes to the source list show here.
     */
    final List<AudioItem> tracks;
    final int position;
    final boolean shuffle;
    final boolean repeat;

    private Playlist(String id, String name, List<AudioItem> tracks, int position, boolean shuffle, boolean repeat) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.position = position;
        this.shuffle = shuffle;
        this.repeat = repeat;
    }

    /**
     * Makes a playlist from what a loader read. The context and the last argument are not used by
     * this code.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Fields come straight from the loader, so tracks is null if the read stopped before
        // reaching the track list.
        this(loader.id, loader.name, loader.tracks, loader.position, loader.shuffle, loader.repeat);
    }

    /**
     * writeUTF throws NullPointerException on null, so missing values are stored as empty strings
     * and read back as "" rather than null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads a playlist from the app's private file, or writes one there. The file starts with a
     * format mark and the time of writing, which is read back as timestamp.
     */
    static final class PlaylistLoader {
        /**
         * The first int of every file written here; read rejects a file starting with any other
         * value as FAILED.
         */
        private static final int FORMAT = 0x4D525031;

        enum LoadState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Starts as LOADING and stays so if read throws partway. read sets DONE or FAILED, and any
         * code in the package can set CANCELLED through this volatile field.
         */
        volatile LoadState state = LoadState.LOADING;
        /**
         * Milliseconds since the epoch at the moment of writing, filled in by read.
         */
        long timestamp;
        private final Playlist playlist;
        private String id;
        private String name;
        private List<AudioItem> tracks;
        private int position;
        private boolean shuffle;
        private boolean repeat;

        PlaylistLoader() {
            this.playlist = null;
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. A file without the format mark leaves the
         * state FAILED, and a CANCELLED state stops the read between tracks.
         */
        void read(Context context, String fileName) throws IOException {
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // A loader cancelled before reading starts reads nothing and keeps CANCELLED; the
                // stream is already open, and the finally block still closes it.
                if (this.isCancelled()) {
                    return;
                }
                if (dataInputStream.readInt() != FORMAT) {
                    this.state = LoadState.FAILED;
                    return;
                }
                this.timestamp = dataInputStream.readLong();
                this.id = dataInputStream.readUTF();
                this.name = dataInputStream.readUTF();
                this.position = dataInputStream.readInt();
                this.shuffle = dataInputStream.readBoolean();
                this.repeat = dataInputStream.readBoolean();
                int count = dataInputStream.readInt();
                this.tracks = new ArrayList<>();
                // Cancellation is checked before each track, so a cancel keeps the tracks read so
                // far and leaves the state CANCELLED rather than DONE.
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    // Java evaluates arguments left to right, so the four strings are taken in the
                    // order write stored them: file, title, description, type.
                    this.tracks.add(new AudioItem(dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF()));
                }
                if (!this.isCancelled()) {
                    this.state = LoadState.DONE;
                }
            }
            finally {
                dataInputStream.close();
            }
        }

        /**
         * Needs a loader built with a playlist, because the no-argument constructor leaves
         * playlist null. The fields go out in exactly the order read takes them back.
         */
        void write(DataOutputStream dataOutputStream) throws IOException {
            dataOutputStream.writeInt(FORMAT);
            dataOutputStream.writeLong(System.currentTimeMillis());
            dataOutputStream.writeUTF(Playlist.text(this.playlist.id));
            dataOutputStream.writeUTF(Playlist.text(this.playlist.name));
            dataOutputStream.writeInt(this.playlist.position);
            dataOutputStream.writeBoolean(this.playlist.shuffle);
            dataOutputStream.writeBoolean(this.playlist.repeat);
            dataOutputStream.writeInt(this.playlist.tracks.size());
            for (AudioItem track : this.playlist.tracks) {
                dataOutputStream.writeUTF(Playlist.text(track.file));
                dataOutputStream.writeUTF(Playlist.text(track.title));
                dataOutputStream.writeUTF(Playlist.text(track.description));
                dataOutputStream.writeUTF(Playlist.text(track.type));
            }
        }
    }

    /**
     * Adds the tracks of the parallel resource arrays to a playlist.
     */
    static final class PlaylistExpander {
        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so a cancel made on another thread is seen by the loop in expand.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String name;
        /**
         * The caller sets position, shuffle and repeat before toPlaylist; left unset, they stay 0
         * and false.
         */
        List<AudioItem> tracks = new ArrayList<>();
        int position;
        boolean shuffle;
        boolean repeat;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * Synchronized with cancel, so RUNNING or DONE can never overwrite a cancel: once
         * CANCELLED, the state stays so.
         */
        private synchronized void moveTo(ExpandState next) {
            if (!this.isCancelled()) {
                this.state = next;
            }
        }

        /**
         * A linear scan of the tracks, so expanding n new files costs on the order of n squared
         * comparisons.
         */
        private boolean holds(String file) {
            for (AudioItem track : this.tracks) {
                if (file.equals(track.file)) {
                    return true;
                }
            }
            return false;
        }

        private static String entry(String[] values, int index) {
            // A titles, descriptions or types array shorter than files yields "" for the missing
            // entries; entries past the length of files are ignored.
            return index < values.length ? values[index] : "";
        }

        /**
         * Appends a track for each entry whose file the playlist doesn't hold yet, until cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.moveTo(ExpandState.RUNNING);
            for (int i = 0; i < files.length && !this.isCancelled(); ++i) {
                // Each added track joins this.tracks at once, so a file repeated within files is
                // also added only once.
                if (!this.holds(files[i])) {
                    this.tracks.add(new AudioItem(files[i], PlaylistExpander.entry(titles, i), PlaylistExpander.entry(descriptions, i), PlaylistExpander.entry(trackTypes, i)));
                }
            }
            this.moveTo(ExpandState.DONE);
            return this;
        }

        Playlist toPlaylist() {
            // The new playlist shares this expander's track list, so a later expand call also
            // changes that playlist's tracks.
            return new Playlist(this.id, this.name, this.tracks, this.position, this.shuffle, this.repeat);
        }
    }
}
