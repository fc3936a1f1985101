package com.mivorio.dev676590.app682354;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the Shoutcast status page of a live stream; execute(streamUrl). The stream URL is asked
 * for as a web browser asks for it, and a Shoutcast server answers a browser with its HTML status
 * page instead of the audio.
 */
final class Fetcher extends TrackInfoTask<String, ShoutcastInfo> {

    /** Told on the UI thread how the fetch ended: on failure onError first, then onResult once. */
    interface FetchListener {
        /** The parsed status page; null when the fetch failed. */
        void onResult(ShoutcastInfo info);

        /**
         * Why the fetch of the stream URL failed: NOT_STATUS_PAGE or HTTP_ERROR (the address gives
         * no status page, so it is not worth asking again) or NO_ANSWER (it may answer later).
         */
        void onError(String url, int code);
    }

    static final int NOT_STATUS_PAGE = -1;
    static final int NO_ANSWER = -2;
    static final int HTTP_ERROR = -3;
    private static final String BROWSER = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 15000;

    private final FetchListener listener;
    private String url;
    private int error;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", BROWSER);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = HTTP_ERROR;
                    return null;
                }
                // Anything but a page (the audio itself, say) is not read.
                String type = connection.getContentType();
                ShoutcastInfo info = type != null && type.startsWith("text/html")
                        ? ShoutcastInfo.fromHTML(read(connection.getInputStream())) : null;
                if (info == null) {
                    error = NOT_STATUS_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException noAnswer) {
            error = NO_ANSWER;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onResult(info);
    }
}
