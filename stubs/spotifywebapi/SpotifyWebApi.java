// Stand-in for the Spotify Web API (https://api.spotify.com/v1), which can't be reached from here;
// not Spotify's service. A small HTTP server on 127.0.0.1 (a free port) holding a small catalogue
// of artists, albums, tracks and playlists and one user. It searches (q: a case-insensitive
// substring of the name) and pages (offset, limit, total, next) for real, and answers 401 to a
// request without a bearer token. Started by tests; the app reaches it through
// HttpHandler.api_base_url.
package spotifywebapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each request goes through handle, which serves generated PNG artwork under /images/ without a
 * token, demands a bearer token for everything else, and lets answer match the path against fixed
 * string tables. Builders for artists, albums, tracks and playlists turn table rows into JSON.
 * Every list then passes through page, which cuts the offset/limit slice and writes next and
 * previous URLs from the server's own base. Bad input becomes a BadRequest and a 400 carrying an
 * error object.
 */
public final class SpotifyWebApi {
    /** The account every token belongs to; "free" makes the app show its licence dialog. */
    public static final String USER_ID = "fun-tester";
    private static final String PRODUCT = "free";

    // id, name, genre, followers
    private static final String[][] ARTISTS = {
            {"moonharbour", "Moon Harbour", "dream pop", "1200"},
            {"copperlanterns", "Copper Lanterns", "folk", "830"},
            {"nadiavale", "Nadia Vale", "jazz", "4100"},
            {"staticmeadow", "Static Meadow", "indie rock", "560"},
            {"orbitchoir", "Orbit Choir", "ambient", "2900"}};
    // id, artist id, name, album_type; every album has TRACKS_PER_ALBUM tracks "<name> Song <n>"
    private static final String[][] ALBUMS = {
            {"moonrise", "moonharbour", "Moonrise", "album"},
            {"tidallights", "moonharbour", "Tidal Lights", "single"},
            {"lanternsongs", "copperlanterns", "Lantern Songs", "album"},
            {"coppersky", "copperlanterns", "Copper Sky", "album"},
            {"bluehours", "nadiavale", "Blue Hours", "album"},
            {"moonlitstandards", "nadiavale", "Moonlit Standards", "album"},
            {"fuzzfields", "staticmeadow", "Fuzz Fields", "album"},
            {"static", "staticmeadow", "Static", "single"},
            {"orbit", "orbitchoir", "Orbit", "album"},
            {"halomoon", "orbitchoir", "Halo Moon", "compilation"}};
    private static final int TRACKS_PER_ALBUM = 6;
    // id, name, owner, track ids
    private static final String[][] PLAYLISTS = {
            {"morningmoonmix", "Morning Moon Mix", USER_ID, "moonrise-1 bluehours-2 orbit-3"},
            {"roadsongs", "Road Songs", USER_ID, "lanternsongs-1 lanternsongs-2 fuzzfields-4 static-1"},
            {"moonlightjazz", "Moonlight Jazz", "night-dj", "moonlitstandards-1 moonlitstandards-2 bluehours-5"},
            {"indiefinds", "Indie Finds", "night-dj", "fuzzfields-1 static-2 coppersky-2"}};
    private static final List<String> FOLLOWED_ARTISTS = Arrays.asList("moonharbour", "nadiavale");
    private static final List<String> SAVED_ALBUMS = Arrays.asList("moonrise", "bluehours");
    // without artwork (an empty "images" array), and a track with an empty "artists" array
    private static final List<String> NO_IMAGES = Arrays.asList("halomoon", "morningmoonmix");
    private static final String NO_ARTISTS = "halomoon-6";

    private final HttpServer server;
    private final String base;

    private SpotifyWebApi(HttpServer server) {
        this.server = server;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static SpotifyWebApi start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final SpotifyWebApi api = new SpotifyWebApi(server);
        server.createContext("/", exchange -> api.handle(exchange));
        server.start();
        return api;
    }

    /** What https://api.spotify.com becomes, e.g. http://127.0.0.1:40123. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", image(path.substring(8)));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token is accepted and never checked or expired, unlike Spotify,
            // which also answers 401 to an invalid or expired token.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                sendJson(exchange, 401, error(401, "No token provided"));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // The request method is never read, so a POST, PUT or DELETE gets the same answer as a
            // GET, unlike Spotify, where several of these paths accept writes.
            JSONObject answer = answer(path, query);
            if (answer == null)
                sendJson(exchange, 404, error(404, "Service not found"));
            else
                sendJson(exchange, 200, answer);
        } catch (BadRequest e) {
            sendJson(exchange, 400, error(400, e.getMessage()));
        } catch (JSONException e) {
            sendJson(exchange, 500, error(500, e.getMessage()));
        }
    }

    /** The answer to a GET of path, or null for an unknown path. */
    private JSONObject answer(String path, Map<String, String> query) throws JSONException, BadRequest {
        String[] parts = path.split("/");
        if (path.equals("/v1/me"))
            return new JSONObject().put("id", USER_ID).put("display_name", "Fun Tester")
                    .put("product", PRODUCT).put("type", "user").put("uri", "spotify:user:" + USER_ID);
        if (path.equals("/v1/me/playlists")) {
            List<JSONObject> own = new ArrayList<>();
            for (String[] p : PLAYLISTS)
                if (p[2].equals(USER_ID))
                    own.add(playlist(p));
            return page(path, query, own);
        }
        if (path.equals("/v1/me/following")) {
            List<JSONObject> followed = new ArrayList<>();
            for (String id : FOLLOWED_ARTISTS)
                followed.add(artist(find(ARTISTS, id)));
            // Spotify's followed-artists endpoint requires type=artist and pages by cursor (after,
            // with a cursors object) rather than offset; this stub ignores type and pages by
            // offset like the other lists.
            return new JSONObject().put("artists", page(path, query, followed));
        }
        if (path.equals("/v1/me/albums")) {
            List<JSONObject> saved = new ArrayList<>();
            for (String id : SAVED_ALBUMS)
                saved.add(album(find(ALBUMS, id)));
            // Spotify wraps each saved album in an object holding added_at and album; here the
            // items are bare album objects.
            return page(path, query, saved);
        }
        if (path.equals("/v1/search"))
            return search(path, query);
        if (parts.length == 5 && parts[1].equals("v1") && parts[2].equals("albums") && parts[4].equals("tracks")) {
            String[] album = find(ALBUMS, parts[3]);
            if (album == null)
                return null;
            List<JSONObject> tracks = new ArrayList<>();
            for (int n = 1; n <= TRACKS_PER_ALBUM; n++)
                tracks.add(track(album, n, false));
            return page(path, query, tracks);
        }
        if (parts.length == 5 && parts[1].equals("v1") && parts[2].equals("artists") && parts[4].equals("albums")) {
            if (find(ARTISTS, parts[3]) == null)
                return null;
            List<JSONObject> albums = new ArrayList<>();
            for (String[] a : ALBUMS)
                if (a[1].equals(parts[3]))
                    albums.add(album(a));
            return page(path, query, albums);
        }
        if (parts.length == 5 && parts[1].equals("v1") && parts[2].equals("playlists") && parts[4].equals("tracks")) {
            String[] playlist = find(PLAYLISTS, parts[3]);
            if (playlist == null)
                return null;
            List<JSONObject> items = new ArrayList<>();
            for (String trackId : playlist[3].split(" ")) {
                int dash = trackId.lastIndexOf('-');
                // Spotify's playlist items also carry added_at, added_by and is_local; here each
                // item holds only track.
                items.add(new JSONObject().put("track",
                        track(find(ALBUMS, trackId.substring(0, dash)), Integer.parseInt(trackId.substring(dash + 1)), true)));
            }
            return page(path, query, items);
        }
        return null;
    }

    /** /v1/search: one paging object per requested type, under "artists", "albums", ... */
    private JSONObject search(String path, Map<String, String> query) throws JSONException, BadRequest {
        String q = query.get("q");
        String types = query.get("type");
        if (q == null || q.trim().isEmpty())
            throw new BadRequest("No search query");
        if (types == null)
            throw new BadRequest("Missing parameter type");
        String needle = q.trim().toLowerCase(Locale.ROOT);
        JSONObject result = new JSONObject();
        for (String type : types.split(",")) {
            List<JSONObject> found = new ArrayList<>();
            switch (type) {
                case "artist":
                    for (String[] a : ARTISTS)
                        if (matches(a[1], needle))
                            found.add(artist(a));
                    break;
                case "album":
                    for (String[] a : ALBUMS)
                        if (matches(a[2], needle))
                            found.add(album(a));
                    break;
                case "track":
                    for (String[] a : ALBUMS)
                        for (int n = 1; n <= TRACKS_PER_ALBUM; n++)
                            if (matches(trackName(a, n), needle))
                                found.add(track(a, n, true));
                    break;
                case "playlist":
                    for (String[] p : PLAYLISTS)
                        if (matches(p[1], needle))
                            found.add(playlist(p));
                    break;
                default:
                    // Spotify also accepts show, episode and audiobook as search types; here they
                    // give a 400.
                    throw new BadRequest("Bad search type field " + type);
            }
            result.put(type + "s", page(path, query, found));
        }
        return result;
    }

    private static boolean matches(String name, String needle) {
        return name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** The slice [offset, offset + limit) of all, with total and the URL of the next slice. */
    private JSONObject page(String path, Map<String, String> query, List<JSONObject> all)
            throws JSONException, BadRequest {
        int offset = number(query, "offset", 0);
        int limit = number(query, "limit", 20);
        if (offset < 0)
            throw new BadRequest("Invalid offset");
        if (limit < 1 || limit > 50)
            throw new BadRequest("Invalid limit");
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++)
            items.put(all.get(i));
        return new JSONObject().put("href", pageUrl(path, query, offset, limit)).put("items", items)
                .put("limit", limit).put("offset", offset).put("total", all.size())
                .put("next", offset + limit < all.size() ? pageUrl(path, query, offset + limit, limit) : JSONObject.NULL)
                .put("previous", offset > 0 ? pageUrl(path, query, Math.max(0, offset - limit), limit) : JSONObject.NULL);
    }

    private String pageUrl(String path, Map<String, String> query, int offset, int limit) {
        StringBuilder url = new StringBuilder(base).append(path).append('?');
        for (Map.Entry<String, String> e : query.entrySet())
            if (!e.getKey().equals("offset") && !e.getKey().equals("limit"))
                url.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
        return url.append("offset=").append(offset).append("&limit=").append(limit).toString();
    }

    private JSONObject artist(String[] a) throws JSONException {
        return new JSONObject().put("id", a[0]).put("name", a[1]).put("type", "artist")
                .put("uri", "spotify:artist:" + a[0]).put("href", base + "/v1/artists/" + a[0])
                .put("genres", new JSONArray().put(a[2]))
                .put("followers", new JSONObject().put("total", Integer.parseInt(a[3])))
                .put("images", images(a[0]));
    }

    private JSONObject album(String[] a) throws JSONException {
        String[] artist = find(ARTISTS, a[1]);
        return new JSONObject().put("id", a[0]).put("name", a[2]).put("album_type", a[3]).put("type", "album")
                .put("uri", "spotify:album:" + a[0]).put("href", base + "/v1/albums/" + a[0])
                .put("artists", new JSONArray().put(new JSONObject().put("id", artist[0]).put("name", artist[1])))
                .put("images", images(a[0]));
    }

    private static String trackName(String[] album, int n) {
        return album[2] + " Song " + n;
    }

    /** Track n of album; an album's own track list leaves the album object out. */
    private JSONObject track(String[] album, int n, boolean withAlbum) throws JSONException {
        String[] artist = find(ARTISTS, album[1]);
        String id = album[0] + "-" + n;
        JSONObject track = new JSONObject().put("id", id).put("name", trackName(album, n)).put("type", "track")
                .put("uri", "spotify:track:" + id).put("href", base + "/v1/tracks/" + id)
                .put("track_number", n).put("duration_ms", 150000 + 10000 * n).put("preview_url", JSONObject.NULL)
                .put("artists", id.equals(NO_ARTISTS) ? new JSONArray()
                        : new JSONArray().put(new JSONObject().put("id", artist[0]).put("name", artist[1])));
        if (withAlbum)
            track.put("album", album(album));
        return track;
    }

    private JSONObject playlist(String[] p) throws JSONException {
        return new JSONObject().put("id", p[0]).put("name", p[1]).put("type", "playlist")
                .put("uri", "spotify:playlist:" + p[0]).put("href", base + "/v1/playlists/" + p[0])
                .put("owner", new JSONObject().put("id", p[2]))
                .put("tracks", new JSONObject().put("href", base + "/v1/playlists/" + p[0] + "/tracks")
                        .put("total", p[3].split(" ").length))
                .put("images", images(p[0]));
    }

    private JSONArray images(String id) throws JSONException {
        if (NO_IMAGES.contains(id))
            return new JSONArray();
        return new JSONArray().put(new JSONObject().put("url", base + "/images/" + id + ".png")
                .put("width", 64).put("height", 64));
    }

    /** A 64 x 64 square in a colour of its own for each id. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String[] find(String[][] table, String id) {
        for (String[] row : table)
            if (row[0].equals(id))
                return row;
        return null;
    }

    private static int number(Map<String, String> query, String key, int fallback) throws BadRequest {
        String value = query.get(key);
        if (value == null)
            return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new BadRequest("Invalid " + key);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
