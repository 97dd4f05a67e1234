// Stand-in test server: replaces the app's remote hosts (catalog, stream tokens, audio streams, now-playing, analytics pixels) with local data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Serves the station catalog, tokens, generated audio, now-playing data and pixels on 127.0.0.1. */
public final class StubServer {
    private static final String BUILD_ID = "stub-build";
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 180;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final String baseUrl;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> wavCache = new ConcurrentHashMap<>();

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on a free port; data files come from system property stubs.data (default stubs/data). */
    public static StubServer start() {
        try {
            StubServer stub = new StubServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(stub.server::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return stub;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot start stub server", e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public void applySystemProperties() {
        System.setProperty("app.baseUrl", baseUrl);
        System.setProperty("app.nowPlayingUrl", baseUrl + "/api/radio/playlist");
        System.setProperty("app.pixelBaseUrl", baseUrl + "/pixel");
    }

    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    public List<String> requests(String pathContains) {
        List<String> result = new ArrayList<>();
        for (String r : requests()) if (r.contains(pathContains)) result.add(r);
        return result;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer stub = start();
        System.out.println(stub.baseUrl());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        synchronized (requests) { requests.add(method + " " + ex.getRequestURI()); }
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.equals("/stacje-radiowe/radio-eska")) {
                sendText(ex, 200, "text/html; charset=utf-8", page("radio-eska"));
            } else if (path.matches("/stacje-(radiowe|muzyczne)/[^/]+")) {
                sendText(ex, 200, "text/html; charset=utf-8", page(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.equals("/_next/data/" + BUILD_ID + "/stacje-radiowe/radio-eska.json")) {
                sendFile(ex, "next-data.json");
            } else if (path.equals("/radio/api/v2/ofm/stations_slug.json")) {
                sendFile(ex, "legacy-stations.json");
            } else if (path.equals("/api/radio/standalone-stations")) {
                sendFile(ex, "standalone-stations.json");
            } else if (path.equals("/api/radio/playlist")) {
                sendFile(ex, "now-playing.json");
            } else if (path.equals("/api/user/token")) {
                String fp = param(query, "fp");
                if (fp == null || fp.isBlank()) { notFound(ex); return; }
                // The token is only the fp value with a random 16-digit hex t parameter appended,
                // joined with & when fp already holds a query; no other part of the request is
                // checked.
                String token = fp + (fp.contains("?") ? "&" : "?") + "t=" + String.format("%016x", ThreadLocalRandom.current().nextLong());
                sendText(ex, 200, "application/json", "{\"token\":\"" + token.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            } else if (path.startsWith("/api/livestream-redirect/") && path.length() > 25) {
                // Every redirect leads to the generated WAV: the name is everything after the
                // 25-character prefix, lowercased and cut at its last dot, so
                // /api/livestream-redirect/Eska.aac goes to /stream/eska.wav.
                String name = path.substring(25).toLowerCase();
                if (name.contains(".")) name = name.substring(0, name.lastIndexOf('.'));
                ex.getResponseHeaders().set("Location", baseUrl + "/stream/" + name + ".wav");
                ex.sendResponseHeaders(302, -1);
            } else if (path.matches("/stream/[^/]+\\.wav")) {
                sendWav(ex, slugOf(path));
            } else if (path.matches("/stream/[^/]+\\.m3u8")) {
                sendText(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n" + baseUrl + "/stream/" + slugOf(path) + ".ts\n#EXT-X-ENDLIST\n");
            } else if (path.matches("/logos/[^/]+\\.png")) {
                send(ex, 200, "image/png", png(slugOf(path)));
            } else if (path.startsWith("/pixel/") && path.endsWith(".gif")) {
                send(ex, 200, "image/gif", GIF);
            } else {
                notFound(ex); // includes /stream/<slug>.ts: the HLS segments always fail
            }
        } finally {
            ex.close();
        }
    }

    private static String page(String slug) {
        return "<!DOCTYPE html><html><head><title>" + slug + "</title></head><body><div id=\"__next\">" + slug + "</div>"
            + "<script id=\"__NEXT_DATA__\" type=\"application/json\">{\"props\":{\"pageProps\":{}},\"page\":\"/stacje-radiowe/[slug]\","
            + "\"query\":{\"slug\":\"" + slug + "\"},\"buildId\":\"" + BUILD_ID + "\"}</script></body></html>";
    }

    private static String slugOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String param(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve(name);
        if (!Files.isRegularFile(file)) { notFound(ex); return; }
        String body = Files.readString(file, StandardCharsets.UTF_8).replace("{{BASE}}", baseUrl);
        sendText(ex, 200, "application/json; charset=utf-8", body);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendText(ex, 404, "text/plain; charset=utf-8", "Not Found\n");
    }

    private static void sendText(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        sendRange(ex, code, type, body, 0, body.length);
    }

    private static void sendRange(HttpExchange ex, int code, String type, byte[] body, int from, int len) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (OutputStream out = ex.getResponseBody()) { out.write(body, from, len); }
    }

    private void sendWav(HttpExchange ex, String slug) throws IOException {
        byte[] wav = wavCache.computeIfAbsent(slug, StubServer::wav);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single bytes=start-end or bytes=start- range is honoured; a suffix range such as
        // bytes=-500 or a list of ranges does not match and gets the whole file with 200.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) { send(ex, 200, "audio/wav", wav); return; }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? wav.length - 1 : Math.min(Long.parseLong(m.group(2)), wav.length - 1);
        if (start >= wav.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
            sendText(ex, 416, "text/plain", "Range Not Satisfiable\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + wav.length);
        sendRange(ex, 206, "audio/wav", wav, (int) start, (int) (end - start + 1));
    }

    /** 16-bit PCM mono WAV, 8000 Hz, 3 min sine tone (long enough to pass for a live stream); pitch 200..795 Hz chosen by the slug. */
    private static byte[] wav(String slug) {
        int samples = SAMPLE_RATE * SECONDS;
        double freq = 200 + 5 * ((slug.hashCode() & 0x7fffffff) % 120);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 10000));
        return b.array();
    }

    /** 64x64 solid-colour PNG (colour from the slug), written by hand to avoid AWT. */
    private static byte[] png(String slug) {
        int size = 64, rgb = slug.hashCode() & 0xffffff;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < size; x++) { raw[p++] = (byte) (rgb >> 16); raw[p++] = (byte) (rgb >> 8); raw[p++] = (byte) rgb; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
