/*
 * Stand-in for the radio content server, the radio streams and the cover-art search, for local
 * runs and tests. It listens on localhost only and answers from its own data file,
 * stubs/server/radios-server.json (read relative to the project root):
 *   /api/featured, /api/genre?id=, /api/search?q=, /api/themes  (offset, count)  and /api/genres,
 *     each with key=; answers {"status":200,"msg":"","datas":[...]}, or status 403 and a message
 *     for a wrong key;
 *   /stream/<id>           endless silent MP3 (128 kbit/s) with ICY metadata when asked for;
 *   /playlist/<id>.m3u|pls a playlist pointing at /stream/<id>;
 *   /cover/search?term=    {"count":n,"results":[{"artist","title","artwork_url"}]};
 *   /image/<name>.png      a small PNG in a colour made from the name.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.annotation.internal.DoNotInstrument;

// Not rewritten by Robolectric when run beside the app: the server keeps real time.
@DoNotInstrument
public final class ContentServer {
    /** Audio bytes between two metadata blocks: one second at 128 kbit/s. */
    private static final int METAINT = 16000;
    /**
     * Each stream ends after this many seconds of audio, whereas a live radio stream keeps sending
     * until the listener disconnects.
     */
    private static final long MAX_STREAM_SECONDS = 120;
    private static final byte[] FRAME = new byte[417];

    static {
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: with empty side info it decodes as silence.
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final String base;

    private ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + port() + "/";
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/radios-server.json")), StandardCharsets.UTF_8);
        data = JsonParser.parseString(json).getAsJsonObject();
        for (String list : new String[]{"radios", "genres", "themes"}) {
            for (JsonElement item : data.getAsJsonArray(list)) {
                for (String field : new String[]{"url", "image"}) {
                    JsonObject object = item.getAsJsonObject();
                    if (object.has(field) && object.get(field).getAsString().startsWith("/")) {
                        object.addProperty(field, base + object.get(field).getAsString().substring(1));
                    }
                }
            }
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ContentServer start(int port) throws IOException {
        ContentServer contentServer = new ContentServer(port);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ContentServer contentServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Content server stand-in on " + contentServer.base);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                api(exchange, path.substring(5), query);
            } else if (path.startsWith("/stream/")) {
                stream(exchange, path.substring(8));
            } else if (path.startsWith("/playlist/")) {
                playlist(exchange, path.substring(10));
            } else if (path.equals("/cover/search")) {
                cover(exchange, query.getOrDefault("term", ""));
            } else if (path.startsWith("/image/")) {
                send(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server is stopping
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String route, Map<String, String> query) throws IOException {
        if (!data.get("key").getAsString().equals(query.get("key"))) {
            sendJson(exchange, 403, result(403, "Invalid API key", new JsonArray()));
            return;
        }
        JsonArray radios = data.getAsJsonArray("radios");
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JsonArray items;
        switch (route) {
            case "featured":
                items = filter(radios, radio -> radio.get("featured").getAsInt() == 1);
                break;
            case "genre":
                JsonPrimitive id = new JsonPrimitive(Long.parseLong(query.getOrDefault("id", "-1")));
                items = filter(radios, radio -> radio.getAsJsonArray("genre_ids").contains(id));
                break;
            case "search":
                items = filter(radios, radio -> !text.isEmpty()
                        && radio.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text));
                break;
            case "genres":
                sendJson(exchange, 200, result(200, "", data.getAsJsonArray("genres")));
                return;
            case "themes":
                items = data.getAsJsonArray("themes");
                break;
            default:
                sendJson(exchange, 404, result(404, "Unknown route " + route, new JsonArray()));
                return;
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "10"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
            JsonObject item = items.get(i).getAsJsonObject().deepCopy();
            item.remove("songs");
            page.add(item);
        }
        sendJson(exchange, 200, result(200, "", page));
    }

    private void stream(HttpExchange exchange, String id) throws IOException, InterruptedException {
        JsonArray songs = data.getAsJsonArray("default_songs");
        for (JsonElement radio : data.getAsJsonArray("radios")) {
            if (radio.getAsJsonObject().get("id").getAsString().equals(id)) {
                songs = radio.getAsJsonObject().getAsJsonArray("songs");
            }
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "128");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int songSeconds = data.get("song_seconds").getAsInt();
        long start = System.currentTimeMillis();
        byte[] audio = new byte[METAINT];
        for (long second = 0; second < MAX_STREAM_SECONDS; second++) {
            for (int i = 0; i < audio.length; i++) {
                audio[i] = FRAME[(int) ((second * METAINT + i) % FRAME.length)];
            }
            out.write(audio);
            // The title goes into every metadata block, once a second, whereas Icecast and
            // SHOUTcast servers send a zero-length block while the title is unchanged.
            if (icy) {
                String song = songs.get((int) (second / songSeconds % songs.size())).getAsString();
                byte[] text = ("StreamTitle='" + song + "';").getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) ((text.length + 15) / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
            }
            out.flush();
            Thread.sleep(Math.max(0, start + (second + 1) * 1000 - System.currentTimeMillis()));
        }
    }

    private void playlist(HttpExchange exchange, String file) throws IOException {
        String id = file.replaceAll("\\..*", "");
        String url = base + "stream/" + id;
        String body = file.endsWith(".pls")
                ? "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=Radio " + id + "\nLength1=-1\nVersion=2\n"
                : "#EXTM3U\n#EXTINF:-1,Radio " + id + "\n" + url + "\n";
        send(exchange, 200, file.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private void cover(HttpExchange exchange, String term) throws IOException {
        JsonArray songs = data.getAsJsonArray("default_songs").deepCopy();
        for (JsonElement radio : data.getAsJsonArray("radios")) {
            songs.addAll(radio.getAsJsonObject().getAsJsonArray("songs"));
        }
        JsonArray results = new JsonArray();
        for (JsonElement song : songs) {
            String[] parts = song.getAsString().split(" - ", 2);
            if (results.size() == 0 && normalize(parts[0] + " " + parts[1]).equals(normalize(term))) {
                JsonObject found = new JsonObject();
                found.addProperty("artist", parts[0]);
                found.addProperty("title", parts[1]);
                found.addProperty("artwork_url", base + "image/cover_" + normalize(term).replaceAll("[^a-z0-9]+", "_") + ".png");
                results.add(found);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", results.size());
        answer.add("results", results);
        sendJson(exchange, 200, answer);
    }

    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonArray filter(JsonArray items, Predicate<JsonObject> keep) {
        JsonArray kept = new JsonArray();
        for (JsonElement item : items) {
            if (keep.test(item.getAsJsonObject())) {
                kept.add(item);
            }
        }
        return kept;
    }

    private static JsonObject result(int status, String message, JsonArray items) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("msg", message);
        result.add("datas", items);
        return result;
    }

    private static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
