// Stand-in for the online services the app calls (track charts, track search, track streams, the
// top-songs feed and the search-suggest service), none of which is reachable here. A small HTTP
// server (JDK only) that computes every reply from a catalog file. Point the app at it with the
// system property musicplayer.services=http://127.0.0.1:<port> (read by unnamed.HttpHelper.serviceUrl).
//
// Catalog: a JSON array of tracks (an artwork_url or avatar_url starting with "/" is served by this
// server: it is answered with its own address and a generated one-colour PNG)
//   {"id": long, "title": "...", "duration": ms, "artwork_url": "...",
//    "user": {"id": ..., "username": "...", "avatar_url": "..."},
//    "genre": "keyword", "kind": "music" | "audio" (default "music"), "playback_count": long}
//
// Start: java -cp <classes>:<gson jar> standin.OnlineServicesStandIn <port> <catalog.json>
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class OnlineServicesStandIn {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String GENRE_PREFIX = "soundcloud:genres:";
    private static final int DEFAULT_LIMIT = 50;
    private static final int MAX_SUGGESTIONS = 10;
    private static final int WAV_SAMPLE_RATE = 8000;

    private static final Pattern STREAM_PATH = Pattern.compile("^/tracks/(\\d+)/stream$");
    private static final Pattern AUDIO_PATH = Pattern.compile("^/audio/(\\d+)\\.wav$");
    private static final Pattern ART_PATH = Pattern.compile("^/art/[^/]+$");
    private static final Pattern TOP_SONGS_PATH = Pattern.compile("^/([^/]*)/rss/topsongs/limit=(\\d+)/json$");

    private static final Comparator<JsonObject> BY_PLAYBACK_COUNT_DESC = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Long.compare(longOf(b, "playback_count"), longOf(a, "playback_count"));
        }
    };

    private static final Comparator<JsonObject> BY_ID_DESC = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Long.compare(longOf(b, "id"), longOf(a, "id"));
        }
    };

    private final Gson gson = new Gson();
    private final List<JsonObject> tracks;
    private final HttpServer server;
    private final ExecutorService executor;

    private OnlineServicesStandIn(HttpServer server, List<JsonObject> tracks) {
        this.server = server;
        this.tracks = tracks;
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (NumberFormatException e) {
                    send(exchange, 400, "text/plain; charset=utf-8", "bad number".getBytes(UTF8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
    }

    /**
     * Reads the catalog and starts serving on 127.0.0.1:port (port 0 picks a free port).
     */
    public static OnlineServicesStandIn start(int port, File catalog) throws IOException {
        List<JsonObject> tracks = readCatalog(catalog);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OnlineServicesStandIn standIn = new OnlineServicesStandIn(server, tracks);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: standin.OnlineServicesStandIn <port> <catalog.json>");
            System.exit(2);
        }
        OnlineServicesStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + standIn.tracks.size() + " tracks on http://127.0.0.1:" + standIn.getPort());
    }

    private static List<JsonObject> readCatalog(File catalog) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(catalog), UTF8);
        try {
            JsonArray array = new Gson().fromJson(reader, JsonArray.class);
            if (array == null) {
                throw new IOException("Catalog is empty: " + catalog);
            }
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement element : array) {
                JsonObject track = element.getAsJsonObject();
                if (!track.has("id")) {
                    throw new IOException("Catalog track without id: " + track);
                }
                if (!track.has("kind")) {
                    track.addProperty("kind", "music");
                }
                list.add(track);
            }
            return Collections.unmodifiableList(list);
        } finally {
            reader.close();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(UTF8));
            return;
        }
        // The path is cut from the request target as sent: an empty country segment gives
        // "//rss/...", which URI parsing would read as a host name.
        String target = exchange.getRequestURI().toString();
        int queryStart = target.indexOf('?');
        String path = queryStart < 0 ? target : target.substring(0, queryStart);
        // No key or client id is checked, so every request is answered, whereas the real track API
        // refuses calls without a registered client id.
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher m;
        if ("/charts".equals(path)) {
            charts(exchange, query);
        } else if ("/tracks.json".equals(path)) {
            searchTracks(exchange, query);
        } else if ((m = STREAM_PATH.matcher(path)).matches()) {
            stream(exchange, Long.parseLong(m.group(1)));
        } else if ((m = AUDIO_PATH.matcher(path)).matches()) {
            audio(exchange, Long.parseLong(m.group(1)));
        } else if (ART_PATH.matcher(path).matches()) {
            art(exchange, path);
        } else if ((m = TOP_SONGS_PATH.matcher(path)).matches()) {
            // The country segment is matched but never used, so every country gets the same list,
            // unlike the real top-songs feed, which differs by store country.
            topSongs(exchange, Integer.parseInt(m.group(2)));
        } else if ("/complete/search".equals(path)) {
            suggestions(exchange, query);
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
        }
    }

    /**
     * /charts: genre "all-music" / "all-audio" selects by kind, any other genre by the track's
     * genre; kind=top orders by playback_count, kind=trending by id, both descending.
     */
    private void charts(HttpExchange exchange, Map<String, String> query) throws IOException {
        String genre = valueOf(query, "genre", "");
        if (genre.startsWith(GENRE_PREFIX)) {
            genre = genre.substring(GENRE_PREFIX.length());
        }
        List<JsonObject> selected = new ArrayList<JsonObject>();
        for (JsonObject track : tracks) {
            boolean match;
            if ("all-music".equals(genre)) {
                match = "music".equals(stringOf(track, "kind"));
            } else if ("all-audio".equals(genre)) {
                match = "audio".equals(stringOf(track, "kind"));
            } else {
                match = genre.equals(stringOf(track, "genre"));
            }
            if (match) {
                selected.add(track);
            }
        }
        Collections.sort(selected, "trending".equals(valueOf(query, "kind", "top")) ? BY_ID_DESC : BY_PLAYBACK_COUNT_DESC);
        JsonArray collection = new JsonArray();
        for (JsonObject track : page(selected, query)) {
            JsonObject item = new JsonObject();
            item.add("track", withAddress(track));
            collection.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("collection", collection);
        sendJson(exchange, reply);
    }

    /**
     * /tracks.json: every word of q must be found in the title or the username (ignoring case).
     */
    private void searchTracks(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = valueOf(query, "q", "").trim().toLowerCase(Locale.US);
        String[] words = q.isEmpty() ? new String[0] : q.split("\\s+");
        List<JsonObject> selected = new ArrayList<JsonObject>();
        for (JsonObject track : tracks) {
            String title = stringOf(track, "title").toLowerCase(Locale.US);
            String username = usernameOf(track).toLowerCase(Locale.US);
            boolean match = true;
            for (String word : words) {
                if (!title.contains(word) && !username.contains(word)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                selected.add(track);
            }
        }
        Collections.sort(selected, BY_PLAYBACK_COUNT_DESC);
        JsonArray reply = new JsonArray();
        for (JsonObject track : page(selected, query)) {
            reply.add(withAddress(track));
        }
        sendJson(exchange, reply);
    }

    private void stream(HttpExchange exchange, long id) throws IOException {
        if (findTrack(id) == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
            return;
        }
        // The redirect always points at this server's generated WAV for the id, while the real
        // stream redirects to the track's own hosted audio file.
        exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + "/audio/" + id + ".wav");
        send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
    }

    private void audio(HttpExchange exchange, long id) throws IOException {
        if (findTrack(id) == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
            return;
        }
        // Every known track plays the same one second of silence, whatever the catalog gives as
        // its duration, instead of the track's recording that the real service streams.
        send(exchange, 200, "audio/wav", silentWav(WAV_SAMPLE_RATE));
    }

    /**
     * The top-songs feed: the limit tracks with the highest playback_count.
     */
    private void topSongs(HttpExchange exchange, int limit) throws IOException {
        List<JsonObject> sorted = new ArrayList<JsonObject>(tracks);
        Collections.sort(sorted, BY_PLAYBACK_COUNT_DESC);
        JsonArray entries = new JsonArray();
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            JsonObject track = withAddress(sorted.get(i));
            JsonObject entry = new JsonObject();
            entry.add("im:name", label(stringOf(track, "title")));
            entry.add("im:artist", label(usernameOf(track)));
            JsonArray images = new JsonArray();
            // Only one image is listed per entry, whereas the real feed lists the artwork at
            // several sizes.
            images.add(label(stringOf(track, "artwork_url")));
            entry.add("im:image", images);
            JsonObject attributes = new JsonObject();
            attributes.addProperty("im:id", String.valueOf(longOf(track, "id")));
            JsonObject idObject = new JsonObject();
            idObject.add("attributes", attributes);
            entry.add("id", idObject);
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.add("entry", entries);
        JsonObject reply = new JsonObject();
        reply.add("feed", feed);
        sendJson(exchange, reply);
    }

    /**
     * The suggest service: distinct lower-cased titles containing q, most played first, at most 10.
     */
    private void suggestions(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = valueOf(query, "q", "").toLowerCase(Locale.US);
        List<JsonObject> sorted = new ArrayList<JsonObject>(tracks);
        Collections.sort(sorted, BY_PLAYBACK_COUNT_DESC);
        Set<String> titles = new LinkedHashSet<String>();
        for (JsonObject track : sorted) {
            String title = stringOf(track, "title").toLowerCase(Locale.US);
            // Suggestions come only from catalog titles that contain q; the real suggest service
            // completes from its own search data, so it can offer phrases that are not track
            // titles.
            if (titles.size() < MAX_SUGGESTIONS && !title.isEmpty() && title.contains(q)) {
                titles.add(title);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String title : titles) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escapeXml(title)).append("\"/></CompleteSuggestion>");
        }
        xml.append("</toplevel>");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(UTF8));
    }

    /**
     * A copy of the track whose artwork and avatar paths starting with "/" carry this server's
     * address.
     */
    private JsonObject withAddress(JsonObject track) {
        JsonObject copy = track.deepCopy();
        JsonObject user = copy.has("user") && copy.get("user").isJsonObject() ? copy.getAsJsonObject("user") : null;
        String base = "http://127.0.0.1:" + getPort();
        if (stringOf(copy, "artwork_url").startsWith("/")) {
            copy.addProperty("artwork_url", base + stringOf(copy, "artwork_url"));
        }
        if (user != null && stringOf(user, "avatar_url").startsWith("/")) {
            user.addProperty("avatar_url", base + stringOf(user, "avatar_url"));
        }
        return copy;
    }

    /**
     * /art/<name>: a 64 x 64 PNG in one colour taken from the name, so each picture differs.
     */
    private void art(HttpExchange exchange, String path) throws IOException {
        // The picture is a plain square whose colour depends only on the path, where the real
        // service serves the uploaded artwork or avatar itself.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private JsonObject findTrack(long id) {
        for (JsonObject track : tracks) {
            if (longOf(track, "id") == id) {
                return track;
            }
        }
        return null;
    }

    private static List<JsonObject> page(List<JsonObject> list, Map<String, String> query) {
        int offset = Math.max(0, Integer.parseInt(valueOf(query, "offset", "0")));
        int limit = Math.max(0, Integer.parseInt(valueOf(query, "limit", String.valueOf(DEFAULT_LIMIT))));
        if (offset >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList(offset, (int) Math.min((long) offset + limit, list.size()));
    }

    /**
     * A mono 16-bit PCM WAV of one second of silence at the given sample rate.
     */
    static byte[] silentWav(int sampleRate) {
        int dataSize = sampleRate * 2;
        byte[] wav = new byte[44 + dataSize];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + dataSize);
        putAscii(wav, 8, "WAVE");
        putAscii(wav, 12, "fmt ");
        putInt(wav, 16, 16);          // fmt chunk size
        putShort(wav, 20, 1);         // PCM
        putShort(wav, 22, 1);         // mono
        putInt(wav, 24, sampleRate);
        putInt(wav, 28, sampleRate * 2); // byte rate
        putShort(wav, 32, 2);         // block align
        putShort(wav, 34, 16);        // bits per sample
        putAscii(wav, 36, "data");
        putInt(wav, 40, dataSize);
        // samples stay 0: silence
        return wav;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static JsonObject label(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("label", value);
        return o;
    }

    private static String escapeXml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(name, value);
        }
        return map;
    }

    private static String valueOf(Map<String, String> query, String name, String fallback) {
        String value = query.get(name);
        return value != null ? value : fallback;
    }

    private static String stringOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsString() : "";
    }

    private static long longOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsLong() : 0L;
    }

    private static String usernameOf(JsonObject track) {
        JsonElement user = track.get("user");
        return user != null && user.isJsonObject() ? stringOf(user.getAsJsonObject(), "username") : "";
    }

    private void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
