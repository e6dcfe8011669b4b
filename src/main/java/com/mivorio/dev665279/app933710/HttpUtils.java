/*
 * Connection setup, content-type screening and a streaming download for HTTP URLs. A caller opens
 * a connection with openConnection(), may reject it with isContentTypeUnacceptable(), then passes
 * it to downloadToFile(). That method reads the body, reports progress through DownloadListener
 * and always disconnects.
 */
package com.mivorio.dev665279.app933710;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader and StreamInfoTask.
 */
public final class HttpUtils {

    /** Told the size, asked for the buffer size, and told the bytes so far after each filled buffer; returning true cancels. */
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /** Opens a GET connection with the Accept header (when given), any extra headers and the timeouts. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Schemes such as file: or ftp: produce other URLConnection types and are refused here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /** True when the response's MIME type, without parameters, is one of mimeTypes. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type is never treated as unacceptable.
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // For example "text/html; charset=UTF-8" becomes "text/html", which is then compared
        // ignoring case.
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to target. The body goes to target + ".part" first and replaces
     * target only when complete; on a cancel or an error the part file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File target, DownloadListener listener)
            throws IOException {
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            // A length of -1, meaning the server sent none, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            OutputStream out = new FileOutputStream(part);
            try {
                boolean end = false;
                while (!end) {
                    int filled = 0;
                    // Keeps reading until the buffer is full or the stream ends, so progress is
                    // reported once per full buffer: with an 8192-byte buffer and a 20000-byte
                    // body, the listener sees 8192, 16384 and 20000.
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        if (count < 0) {
                            end = true;
                            break;
                        }
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    progress += filled;
                    // A cancel returns before the rename, so complete stays false and the outer
                    // finally deletes the part file.
                    if (listener.onProgress(progress)) {
                        return;
                    }
                }
            } finally {
                // Both streams are closed here, on every exit from the loop, so the part file is
                // closed before it is moved or deleted.
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            complete = true;
        } finally {
            if (!complete) {
                part.delete();
            }
            connection.disconnect();
        }
    }
}
