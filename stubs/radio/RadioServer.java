package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio servers that the playlists point to: a small HTTP server on the
 * loopback address that serves the remote audio files (/files/NAME, a short generated WAV;
 * /slow/NAME, the same WAV sent in small pieces over about four seconds, a download that can be
 * stopped midway), a live stream (/stream, endless audio to a player; a Shoutcast-style HTML status
 * page to a browser-like client, one whose User-Agent names Mozilla) and a plain web page
 * (/page.html). Tests and the start command start it; the playlists' remote addresses name it.
 */
public final class RadioServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = Integer.getInteger("radio.port", 8765);
    public static final String CURRENT_SONG = "Loopback Band - Test Signal";
    // The most a player is sent of the endless stream before the server lets go of it.
    private static final int STREAM_LIMIT_BYTES = 1 << 20;
    private static HttpServer server;

    private RadioServer() {
    }

    /** The server's address of a path, e.g. url("/stream"). */
    public static String url(String path) {
        return "http://" + HOST + ":" + PORT + path;
    }

    /** Starts the server once; a server already listening on the port (another run's) is used as is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "radio-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", exchange -> send(exchange, "audio/wav", wav(8000)));
        server.createContext("/slow/", RadioServer::slow);
        server.createContext("/page.html", exchange -> send(exchange, "text/html",
                "<html><body><p>Not a radio station.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/stream", RadioServer::stream);
        server.start();
    }

    private static void stream(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent != null && agent.contains("Mozilla")) {
            send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Loopback Radio");
        exchange.getResponseHeaders().set("icy-br", "128");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = wav(8000);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < STREAM_LIMIT_BYTES; sent += second.length) {
                out.write(second);
            }
        } catch (IOException listenerLeft) {
            // The player stopped listening.
        }
    }

    private static void slow(HttpExchange exchange) throws IOException {
        byte[] body = wav(8000);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < body.length; sent += 100) {
                out.write(body, sent, Math.min(100, body.length - sent));
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The client stopped the download.
        }
    }

    private static String statusPage() {
        return "<html><head><title>SHOUTcast Administrator</title></head><body>"
                + "<table><tr><td>Current Stream Information</td></tr>"
                + "<tr><td>Server Status: </td><td><b>Server is currently up and public.</b></td></tr>"
                + "<tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with 5 of 100 listeners (3 unique)</b></td></tr>"
                + "<tr><td>Listener Peak: </td><td><b>12</b></td></tr>"
                + "<tr><td>Stream Title: </td><td><b>Loopback Radio</b></td></tr>"
                + "<tr><td>Current Song: </td><td><b>" + CURRENT_SONG + "</b></td></tr>"
                + "</table></body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV file of the given number of 8 kHz, 8-bit mono samples: a 440 Hz tone. */
    static byte[] wav(int samples) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            buffer.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return buffer.array();
    }
}
