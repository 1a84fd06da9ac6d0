/*
 * Stand-in for the hosts the app reaches, which can't be had here: its podcast feed host, its
 * audio host and its Shoutcast radio server. A small HTTP server on this machine (loopback only)
 * that serves the files of a folder (RSS feeds, audio files, pages) and one live stream, /live,
 * which loops the audio files of the folder's live/ subfolder with ICY metadata (its stream title
 * is the name of the track playing), with its Shoutcast v1 status page /7.html whose listener
 * counts come from the stream connections it has.
 *
 * Start it from the project's root (the shipped arrays point at localhost:8765):
 *   java stubs/server/stubserver/StubServer.java [folder, default stubs/media] [port, default 8765]
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    /** The live stream's bit rate in kbit/s; the stream is sent at this pace. */
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    static final int META_INTERVAL = 8192;

    private final File root;
    private final int port;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private final long startTime = System.currentTimeMillis();
    private File[] liveTracks = new File[0];
    private long liveLength;
    private int peakListeners;
    private ServerSocket serverSocket;

    public StubServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new StubServer(folder, port).start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }

    public void start() throws IOException {
        File[] tracks = new File(root, "live").listFiles();
        if (tracks != null) {
            Arrays.sort(tracks);
            liveTracks = tracks;
            for (File track : tracks) liveLength += track.length();
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "StubServer:" + port);
        acceptor.setDaemon(false);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket listener : listeners) listener.close();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean wantsMetadata = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1")) {
                    wantsMetadata = true;
                }
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2) {
                respond(out, "400 Bad Request", "text/plain", "bad request".getBytes(StandardCharsets.UTF_8), true);
            } else if (parts[1].equals("/live")) {
                stream(socket, out, wantsMetadata);
            } else if (parts[1].equals("/7.html")) {
                respond(out, "200 OK", "text/html", status().getBytes(StandardCharsets.UTF_8), true);
            } else {
                File file = new File(root, parts[1].replaceFirst("\\?.*", ""));
                if (parts[1].contains("..") || !file.isFile()) {
                    respond(out, "404 Not Found", "text/html",
                            "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), true);
                } else {
                    // Every file is sent whole with 200 OK and any Range header is ignored, so the
                    // partial (206) replies that common web servers give when a player seeks
                    // within an audio file are not imitated here.
                    respond(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()),
                            !parts[0].equals("HEAD"));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            listeners.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean withBody)
            throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** The Shoutcast v1 status: current, status, peak, max, unique listeners, bit rate, song title. */
    String status() {
        Set<InetAddress> unique = new HashSet<InetAddress>();
        for (Socket listener : listeners) unique.add(listener.getInetAddress());
        return "<html><body>" + listeners.size() + "," + (liveLength > 0 ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + streamTitle() + "</body></html>";
    }

    /** The stream plays on a clock: every listener hears the same place of the looped tracks. */
    private long streamPosition() {
        return (System.currentTimeMillis() - startTime) * BITRATE / 8 % liveLength;
    }

    String streamTitle() {
        if (liveLength == 0) return "";
        long position = streamPosition();
        for (File track : liveTracks) {
            if (position < track.length()) return track.getName().replaceFirst("\\.[^.]*$", "");
            position -= track.length();
        }
        return "";
    }

    private void stream(Socket socket, OutputStream out, boolean withMetadata) throws IOException {
        if (liveLength == 0) {
            respond(out, "503 Service Unavailable", "text/html",
                    "<html><body>Stream offline</body></html>".getBytes(StandardCharsets.UTF_8), true);
            return;
        }
        // A Shoutcast v1 server starts its stream reply with the status line ICY 200 OK; this stub
        // sends HTTP/1.0 200 OK with the icy- headers instead.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Live\r\nicy-br: " + BITRATE
                + (withMetadata ? "\r\nicy-metaint: " + META_INTERVAL : "") + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        synchronized (this) {
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        byte[] chunk = new byte[META_INTERVAL];
        while (!socket.isClosed()) {
            long position = streamPosition();
            int filled = 0;
            for (int i = 0; filled < chunk.length; i = (i + 1) % liveTracks.length) {
                File track = liveTracks[i];
                if (position >= track.length()) {
                    position -= track.length();
                    continue;
                }
                try (RandomAccessFile file = new RandomAccessFile(track, "r")) {
                    file.seek(position);
                    filled += file.read(chunk, filled, (int) Math.min(chunk.length - filled, track.length() - position));
                }
                position = 0;
            }
            out.write(chunk);
            if (withMetadata) {
                byte[] title = ("StreamTitle='" + streamTitle() + "';").getBytes(StandardCharsets.UTF_8);
                int blocks = (title.length + 15) / 16;
                out.write(blocks);
                out.write(Arrays.copyOf(title, blocks * 16));
            }
            out.flush();
            try {
                Thread.sleep(META_INTERVAL * 8L / BITRATE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
