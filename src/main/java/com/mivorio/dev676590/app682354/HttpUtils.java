package com.mivorio.dev676590.app682354;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils {
    /** Told the content length and the bytes received so far; onProgress returns true to stop. */
    interface ProgressListener {
        boolean onProgress(long cumulativeBytes);

        void addTotalBytes(long length);
    }

    private HttpUtils() {
    }

    /** A connection to url asking for acceptHeader (when given), with the extra headers (when given). */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** True when the response's content type (without parameters) is one of mimeTypes. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) throws IOException {
        connection.connect();
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting progress. A transfer that fails or that the
     * listener stops leaves no partial file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long length = connection.getContentLengthLong();
            if (length > 0) {
                listener.addTotalBytes(length);
            }
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (listener.onProgress(total)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
