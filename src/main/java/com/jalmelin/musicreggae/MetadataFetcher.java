/*
 * Opens the stream URL asking for interleaved metadata and reads the station headers. It then
 * skips the first stretch of audio, reads one metadata block and pulls the stream title out of it.
 * doInBackground records the URL and status in fields that onPostExecute, on the main thread,
 * hands to the listener: status first, then metadata.
 */
package com.jalmelin.musicreggae;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Shoutcast stream for its metadata, off the main thread. The status handed to the
 * listener is 0 when the metadata was read, -1 when the request failed and -3 when the answer has
 * no stream metadata.
 */
final class MetadataFetcher
extends AsyncTask<String, Void, Metadata> {
    private final Listener listener;
    private String url;
    private int status;

    interface Listener {
        void onMetadata(Metadata metadata);

        void onStatus(String url, int status);
    }

    MetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    private static String header(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    @Override
    protected Metadata doInBackground(String... urls) {
        this.url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // Asks the server to interleave metadata blocks with the audio and to state their
            // spacing in icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any non-2xx answer counts as a failed request and yields empty metadata.
            if (connection.getResponseCode() / 100 != 2) {
                this.status = -1;
                return Metadata.EMPTY;
            }
            String stationName = MetadataFetcher.header(connection, "icy-name");
            String genre = MetadataFetcher.header(connection, "icy-genre");
            String bitrate = MetadataFetcher.header(connection, "icy-br");
            String metaint = connection.getHeaderField("icy-metaint");
            // Without the spacing there is no block to find, so the station headers are kept and
            // the title is left empty.
            if (metaint == null) {
                this.status = -3;
                return new Metadata(stationName, genre, bitrate, "");
            }
            // The metadata block follows metaint bytes of audio: a length byte counting 16-byte
            // units, then text such as StreamTitle='...';
            DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
            // The audio before the first block is read and discarded. A header that isn't a number
            // lands in the NumberFormatException catch with status -1, and a stream that ends
            // early throws EOFException, an IOException.
            dataInputStream.readFully(new byte[Integer.parseInt(metaint.trim())]);
            // readUnsignedByte gives 0 to 255, so a block is at most 4,080 bytes; a length byte of
            // 2 reads 32 bytes, and 0 reads none, leaving the title empty with status 0.
            byte[] block = new byte[dataInputStream.readUnsignedByte() * 16];
            dataInputStream.readFully(block);
            String text = new String(block, StandardCharsets.UTF_8);
            String streamTitle = "";
            int start = text.indexOf("StreamTitle='");
            if (start >= 0) {
                // Adding 13 moves start past the 13 characters of "StreamTitle='". For
                // "StreamTitle='Dub Song';", start goes from 0 to 13, end is 21 and the title is
                // "Dub Song"; a title holding "';" is cut there.
                int end = text.indexOf("';", start += 13);
                if (end >= 0) {
                    streamTitle = text.substring(start, end);
                }
            }
            this.status = 0;
            return new Metadata(stationName, genre, bitrate, streamTitle);
        }
        catch (IOException | NumberFormatException exception) {
            this.status = -1;
            return Metadata.EMPTY;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // The status arrives before the metadata, so a listener can act on the outcome before it
        // uses the fields.
        this.listener.onStatus(this.url, this.status);
        this.listener.onMetadata(metadata);
    }
}
