/*
 * Stand-in for a Shoutcast/Icecast stream server, for trying the app's live stream, playlist and
 * download entries on this machine. It is not part of the app.
 *
 *   java stubs/StreamServer.java [port] [folder]      (defaults: 8000, stubs/files)
 *
 * /stream   a live WAV stream (a generated beep each second, the same for every listener)
 * /7.html   the Shoutcast status page: current,online,peak,max,unique,bitrate,name
 * other     the file of that path in the folder
 *
 * Settings: -Dstream.name=... (default "Stand-in Radio"), -Dstream.max=... (maximum listeners
 * reported, default 32).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StreamServer {
    static final String NAME = System.getProperty("stream.name", "Stand-in Radio");
    static final int MAX_LISTENERS = Integer.getInteger("stream.max", 32);
    static final int SAMPLE_RATE = 8000;                  // 16-bit mono
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;   // kbit/s
    static final int CHUNK_MS = 100;

    // The source: one chunk of audio every CHUNK_MS, numbered, shared by all listeners.
    static Thread source;
    static byte[] chunk;
    static long chunkNumber;

    // Open listeners by address.
    static final Map<InetAddress, Integer> listeners = new HashMap<>();
    static int current;
    static int peak;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/files").toAbsolutePath().normalize();

        source = new Thread(StreamServer::runSource, "source");
        source.setDaemon(true);
        source.start();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            }
            else if (path.equals("/7.html")) {
                status(exchange);
            }
            else {
                file(exchange, folder);
            }
        });
        server.start();
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + folder);
    }

    static void runSource() {
        int samples = SAMPLE_RATE * CHUNK_MS / 1000;
        long sample = 0;
        long next = System.currentTimeMillis();
        while (true) {
            byte[] data = new byte[samples * 2];
            for (int i = 0; i < samples; i++, sample++) {
                // 440 Hz for the first fifth of each second, silence for the rest.
                double value = (sample % SAMPLE_RATE) < SAMPLE_RATE / 5
                        ? 0.3 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE) : 0;
                short s = (short) (value * Short.MAX_VALUE);
                data[2 * i] = (byte) s;
                data[2 * i + 1] = (byte) (s >> 8);
            }
            synchronized (StreamServer.class) {
                chunk = data;
                chunkNumber++;
                StreamServer.class.notifyAll();
            }
            next += CHUNK_MS;
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    static void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (StreamServer.class) {
            listeners.merge(address, 1, Integer::sum);
            current++;
            peak = Math.max(peak, current);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Answers with an HTTP status line and ignores any Icy-MetaData request header, so it
            // sends no in-band titles; a SHOUTCAST v1 server answers "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            long last;
            synchronized (StreamServer.class) {
                last = chunkNumber;
            }
            while (true) {
                byte[] data;
                synchronized (StreamServer.class) {
                    while (chunkNumber == last) {
                        StreamServer.class.wait();
                    }
                    data = chunk;
                    last = chunkNumber;
                }
                out.write(data);
                out.flush();
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener has gone.
        }
        finally {
            synchronized (StreamServer.class) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    /** A WAV header for 16-bit mono PCM whose data length is as large as the format allows. */
    static byte[] wavHeader() {
        int dataLength = Integer.MAX_VALUE - 36;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    static void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (StreamServer.class) {
            int online = source.isAlive() ? 1 : 0;
            // The last field is the station name here, where a SHOUTCAST status page gives the
            // current song title; online reflects only whether the source thread is alive.
            body = current + "," + online + "," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + BITRATE + "," + NAME;
        }
        send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange, Path folder) throws IOException {
        Path path = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.getFileName().toString().toLowerCase();
        String type = name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".ogg") ? "audio/ogg"
                : URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(path));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
