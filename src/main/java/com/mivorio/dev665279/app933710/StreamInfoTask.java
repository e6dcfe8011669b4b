/*
 * Fetches a live stream's status page on a background thread and parses it. The result is handed
 * to a ResultListener on the main thread. The url and errorCode fields carry doInBackground's
 * outcome to onPostExecute. Failures to connect and pages that do not parse are told apart by the
 * two error codes.
 */
package com.mivorio.dev665279.app933710;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads the Shoutcast status page (/7.html on the stream's host and port) of a live stream. The
 * page holds seven comma-separated fields: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate and song title.
 */
final class StreamInfoTask extends AudioInfoTask<String, StreamInfo> {

    /**
     * Called on the main thread. When the page cannot be read (code -1) or is not a status page
     * (code -3), onError first gets the stream URL whose 7.html was bad, then onResult gets null.
     */
    interface ResultListener {
        void onResult(StreamInfo streamInfo);

        void onError(String badHtml, int streamParserResultCode);
    }

    static final int UNREACHABLE = -1;
    static final int MALFORMED = -3;

    private final ResultListener listener;
    private String url;
    /**
     * Stays 0 when parsing succeeds, and is only passed on when the result is null.
     */
    private int errorCode;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept. A URL without a port
            // gives -1, which makes the new URL use the protocol's default port.
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            errorCode = MALFORMED;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            // On failure onError comes first, then onResult still gets called with null.
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    private static String read(URL statusUrl) throws IOException {
        // Shoutcast servers answer browsers with the page and everyone else with the stream.
        HttpURLConnection connection = HttpUtils.openConnection(statusUrl.toString(), null,
                Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer is treated like a network failure, so it ends up as
                // UNREACHABLE.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The fields of a status page, or null if it does not hold them. */
    static StreamInfo parse(String page) {
        // Html.fromHtml removes the page's markup. The limit of 7 keeps commas inside the song
        // title. For example, "12,1,40,100,30,128,Band - Song, Live" gives seven fields, the last
        // being "Band - Song, Live".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // A page with fewer than seven fields is not a status page.
        if (fields.length != 7) {
            return null;
        }
        try {
            // Any of the six numeric fields failing to parse makes the whole page count as
            // malformed.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
