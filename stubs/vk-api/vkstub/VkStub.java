/*
 * Answers only the methods named in call's switch, one request at a time, because api, upload and
 * the sign-in path all lock on the instance; any other method gets error 3 here even where VK has
 * it.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

/**
 * Stand-in for the VK API server (https://api.vk.com/method/), the upload servers it hands out, the
 * pictures it links to, and the OAuth sign-in page (https://oauth.vk.com/authorize). It runs
 * in-process on 127.0.0.1 on a port chosen at start, for tests and the start command, and does the
 * real work on its own in-memory users, groups, chats, sticker albums, photos, docs, board topics
 * and messages, seeded from seed.json. Nothing outside the machine is reached.
 * Point the app at it with the system property vk.api.url = baseUrl().
 */
public class VkStub {

    /** messages.send calls one token may make within FLOOD_MS before it has to answer a captcha. */
    public int floodLimit = 5;
    /** Methods that answer error 10, as VK does when it fails inside; reset() clears it. */
    public final Set<String> failing = new HashSet<>();
    private static final long FLOOD_MS = 30000, TYPING_MS = 10000;
    private static final int CHAT = 2000000000;
    private static final Set<String> OPEN = Set.of("photos.get", "photos.getAlbums", "board.getTopics", "board.getComments");
    private static final Set<String> USER_ONLY = Set.of("groups.get", "likes.add", "likes.delete", "board.createComment",
            "board.deleteComment", "wall.createComment", "photos.createComment", "video.createComment",
            "photos.getWallUploadServer", "photos.saveWallPhoto");
    private static final Comparator<JSONObject> NEWEST =
            Comparator.comparingLong((JSONObject o) -> o.optLong("date")).thenComparingInt(o -> o.optInt("id")).reversed();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Deque<Long>> sends = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>();
    private final Map<Integer, Long> typing = new HashMap<>();
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), chats = new LinkedHashMap<>();
    private final List<JSONObject> albums = new ArrayList<>(), photos = new ArrayList<>(), docs = new ArrayList<>(), messages = new ArrayList<>(),
            topics = new ArrayList<>(), comments = new ArrayList<>(), posts = new ArrayList<>(), videos = new ArrayList<>();
    private int me, nextId;

    /** The state of one request: who calls, with what, and the errors an execute collects. */
    private static class Req {
        int actor;
        String token;
        Map<String, String> p;
        JSONArray errors = new JSONArray();
    }

    private VkStub() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        reset();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static VkStub start() throws Exception {
        return new VkStub();
    }

    /** The API address the app's vk.api.url setting takes, ending in "/method/". */
    public String baseUrl() {
        return host + "/method/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The answer to the captcha the server showed under this sid, as a person would read it. */
    public synchronized String keyFor(String sid) {
        return captchas.get(sid);
    }

    /**
     * What the sign-in page does for an authorize URL (the app's VK.loginGroupURL, or LoginActivity's
     * user login): the seeded user signs in and is sent to the redirect that carries the tokens.
     */
    public synchronized String loginRedirect(String authorizeUrl) throws Exception {
        return authorize(form(URI.create(authorizeUrl).getRawQuery(), new HashMap<>()));
    }

    /** Peers that messages.setActivity typing reached in the last 10 seconds. */
    public synchronized Set<Integer> typingPeers() {
        Set<Integer> r = new HashSet<>();
        typing.forEach((peer, at) -> {
            if (System.currentTimeMillis() - at < TYPING_MS)
                r.add(peer);
        });
        return r;
    }

    /** Puts the seed data back; tokens already issued stay valid. */
    public synchronized void reset() throws Exception {
        for (List<JSONObject> l : List.of(albums, photos, docs, messages, topics, comments, posts, videos))
            l.clear();
        for (Map<?, ?> m : List.of(users, groups, chats, captchas, sends, uploads, typing))
            m.clear();
        failing.clear();
        JSONObject seed;
        try (InputStream in = VkStub.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long now = now();
        me = seed.getInt("login");
        nextId = 1;
        for (JSONObject u : list(seed, "users")) {
            int id = u.getInt("id");
            users.put(id, u.put("has_photo", 1).put("photo_50", img("u" + id, 50, 50)).put("photo_100", img("u" + id, 100, 100)));
        }
        for (JSONObject g : list(seed, "groups")) {
            int id = g.getInt("id");
            groups.put(id, g.put("photo_50", img("g" + id, 50, 50)).put("photo_100", img("g" + id, 100, 100)));
        }
        for (JSONObject c : list(seed, "chats"))
            chats.put(c.getInt("id"), c.put("photo_50", img("c" + c.getInt("id"), 50, 50)).put("photo_100", img("c" + c.getInt("id"), 100, 100)));
        for (JSONObject a : list(seed, "albums")) {
            int owner = a.getInt("owner_id");
            long date = now - a.getLong("ago");
            for (JSONObject p : list(a, "photos")) {
                String key = "p" + owner + "_" + p.getInt("id");
                photos.add(photo(owner, p.getInt("id"), a.getInt("id"), date, p.optString("text", img(key, 256, 256)), 256, 256,
                        size -> img(key, size, size)));
            }
            a.remove("photos");
            a.remove("ago");
            albums.add(a.put("created", date).put("updated", date));
        }
        for (JSONObject d : list(seed, "docs")) {
            String key = "d" + d.getInt("owner_id") + "_" + d.getInt("id");
            docs.add(doc(d.getInt("owner_id"), d.getInt("id"), d.getString("title"), now - d.getLong("ago"), 256, 256,
                    d.optBoolean("graffiti"), size -> img(key, size, size)));
        }
        for (JSONObject m : list(seed, "messages"))
            messages.add(m.put("id", nextId++).put("date", now - m.getLong("ago")));
        for (JSONObject t : list(seed, "topics")) {
            for (JSONObject c : list(t, "comments"))
                comments.add(c.put("id", nextId++).put("on", "topic-" + t.getInt("group_id") + "_" + t.getInt("id"))
                        .put("date", now - c.getLong("ago")));
            t.remove("comments");
            topics.add(t.put("created", now - t.getLong("ago")));
            t.remove("ago");
        }
        posts.addAll(list(seed, "posts"));
        videos.addAll(list(seed, "videos"));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes(), out;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/method/")) {
                out = api(path.substring(8), form(new String(body, StandardCharsets.UTF_8), form(query, new HashMap<>())));
            } else if (path.equals("/authorize")) {
                synchronized (this) {
                    ex.getResponseHeaders().set("Location", authorize(form(query, new HashMap<>())));
                }
                code = 302;
                out = new byte[0];
            } else if (path.startsWith("/upload/")) {
                out = upload(path.substring(8), form(query, new HashMap<>()), ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.startsWith("/png/")) {
                String[] parts = path.split("/"), size = parts[3].replace(".png", "").split("x");
                out = png(parts[2], Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                type = "image/png";
            } else {
                Object[] file;
                synchronized (this) {
                    file = path.startsWith("/file/") ? uploads.get(path.substring(6)) : null;
                }
                out = file == null ? new byte[0] : (byte[]) file[0];
                code = file == null ? 404 : 200;
                type = "image/png";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> form(String s, Map<String, String> into) {
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        return into;
    }

    /** One API call: {"response": ...} (with execute_errors after an execute) or {"error": {...}}. */
    private synchronized byte[] api(String method, Map<String, String> p) throws Exception {
        JSONObject out = new JSONObject();
        Req r = new Req();
        r.p = p;
        r.token = p.get("access_token");
        try {
            if (r.token != null) {
                Integer actor = tokens.get(r.token);
                if (actor == null)
                    throw new Script.Err(5, "User authorization failed: invalid access_token.");
                r.actor = actor;
            }
            String sid = p.get("captcha_sid"), key = p.get("captcha_key");
            if (sid != null && key != null && key.equals(captchas.remove(sid)))
                sends.remove(r.token);
            if (failing.contains(method))
                throw new Script.Err(10, "Internal server error");
            Object response = call(method, r);
            out.put("response", response == null ? JSONObject.NULL : response);
            if (r.errors.length() > 0)
                out.put("execute_errors", r.errors);
        } catch (Script.Err e) {
            JSONObject error = new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage());
            for (Map.Entry<String, String> x : e.extra.entrySet())
                error.put(x.getKey(), x.getValue());
            out.put("error", error);
        }
        // ASCII only (non-ASCII as JSON escapes): the app reads answers in the platform charset
        StringBuilder ascii = new StringBuilder();
        for (char c : out.toString().toCharArray())
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return ascii.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private Object call(String method, Req r) throws Exception {
        if (r.token == null && !OPEN.contains(method))
            throw new Script.Err(5, "User authorization failed: no access_token passed.");
        if (r.actor < 0 && USER_ONLY.contains(method))
            throw new Script.Err(27, "Group authorization failed: method is unavailable with group auth.");
        Map<String, String> p = r.p;
        int actor = r.actor;
        try {
            switch (method) {
                case "execute": return execute(r);
                case "execute.getLink": return new JSONObject().put("item", link(p.getOrDefault("screen_name", "")));
                // Ids are parsed as integers here, so a screen name, which VK's users.get and
                // groups.getById accept, raises NumberFormatException and comes back as error 100.
                case "users.get": return usersGet(p.containsKey("user_ids") ? ids(p.get("user_ids")) : actor > 0 ? List.of(actor) : List.of());
                case "groups.getById": return groupsGet(ids(p.getOrDefault("group_ids", p.getOrDefault("group_id", actor < 0 ? "" + -actor : ""))));
                // The filter parameter is ignored, so the answer is always the groups the caller
                // administers, whereas VK's groups.get without filter=admin lists every group the
                // user belongs to.
                case "groups.get": return groupsOf(actor, "1".equals(p.get("extended")));
                case "photos.getAlbums": return albums(p);
                case "photos.get":
                    return page(find(photos, o -> o.getInt("owner_id") == n(p, "owner_id") && o.getInt("album_id") == n(p, "album_id")), p, 50);
                case "photos.getMessagesUploadServer": return uploadServer("photo?album=-3", -3, actor);
                case "photos.getWallUploadServer": return uploadServer("photo?album=-14", -14, actor);
                case "photos.saveMessagesPhoto": return savePhoto(actor, p, -3);
                case "photos.saveWallPhoto": return savePhoto(actor, p, -14);
                case "docs.getUploadServer": return uploadServer("graffiti".equals(p.get("type")) ? "doc?type=graffiti" : "doc", 0, actor);
                case "docs.save": return saveDoc(actor, p);
                case "messages.getRecentGraffities":
                    return limit(find(docs, d -> d.getInt("owner_id") == actor && d.getJSONObject("preview").has("graffiti")), n(p, "count", 20));
                case "messages.send": return send(r);
                case "messages.getHistory": return page(sorted(find(messages, o -> peerOf(o, actor) == n(p, "peer_id"))), p, 20, o -> message(o, actor));
                case "messages.getDialogs": return dialogs(actor, p);
                case "messages.getChat": return chat(actor, p);
                case "messages.setActivity": return activity(p);
                case "board.getTopics": return topics(p);
                case "board.getComments": return boardComments(actor, p);
                case "board.createComment": return comment(actor, p, topic(p) == null ? null : "topic-" + gid(p) + "_" + n(p, "topic_id"));
                case "board.deleteComment": return deleteComment(actor, p);
                case "wall.createComment": return new JSONObject().put("comment_id", comment(actor, p, item(posts, p, "post_id", "wall")));
                case "photos.createComment": return comment(actor, p, item(photos, p, "photo_id", "photo"));
                case "video.createComment": return comment(actor, p, item(videos, p, "video_id", "video"));
                case "likes.add": case "likes.delete": return like(actor, p, method.equals("likes.add"));
                default: throw new Script.Err(3, "Unknown method passed.");
            }
        } catch (NumberFormatException | NullPointerException e) {
            throw bad(String.valueOf(e.getMessage()));
        }
    }

    // ---- execute ----

    /** Runs the script; API calls in it act as the same token, an error 14 stops it, others give false. */
    private Object execute(Req r) throws Exception {
        return Script.run(r.p.get("code"), r.p, (method, params) -> {
            Req inner = new Req();
            inner.actor = r.actor;
            inner.token = r.token;
            inner.errors = r.errors;
            inner.p = new HashMap<>();
            for (java.util.Iterator<String> k = params.keys(); k.hasNext(); ) {
                String key = k.next();
                if (params.get(key) != JSONObject.NULL)
                    inner.p.put(key, Script.str(params.get(key)));
            }
            try {
                return call(method, inner);
            } catch (Script.Err e) {
                if (e.code == 14)
                    throw e;
                r.errors.put(new JSONObject().put("method", method).put("error_code", e.code).put("error_msg", e.getMessage()));
                return false;
            }
        });
    }

    private int link(String name) throws Exception {
        for (JSONObject u : users.values())
            if (name.equals(u.optString("screen_name")) || name.equals("id" + u.getInt("id")))
                return u.getInt("id");
        for (JSONObject g : groups.values())
            if (name.equals(g.optString("screen_name")) || name.equals("club" + g.getInt("id")) || name.equals("public" + g.getInt("id")))
                return -g.getInt("id");
        throw bad("screen_name not found");
    }

    // ---- sign-in ----

    private String authorize(Map<String, String> q) throws Exception {
        String back = q.getOrDefault("redirect_uri", "https://oauth.vk.com/blank.html") + "#";
        String state = q.containsKey("state") ? "&state=" + q.get("state") : "";
        if (q.get("group_ids") == null)
            return back + "access_token=" + token(me) + "&expires_in=0&user_id=" + me + state;
        StringBuilder b = new StringBuilder(back);
        for (int gid : ids(q.get("group_ids"))) {
            if (!admin(me, gid))
                return back + "error=access_denied&error_description=User+denied+your+request" + state;
            b.append("access_token_").append(gid).append('=').append(token(-gid)).append('&');
        }
        return b + "expires_in=0" + state;
    }

    private String token(int actor) {
        String t = hex(32);
        tokens.put(t, actor);
        return t;
    }

    // ---- owners ----

    private JSONArray usersGet(List<Integer> ids) throws Exception {
        JSONArray r = new JSONArray();
        for (int id : ids)
            if (users.containsKey(id))
                r.put(copy(users.get(id)));
        return r;
    }

    private JSONArray groupsGet(List<Integer> ids) throws Exception {
        JSONArray r = new JSONArray();
        for (int id : ids)
            if (groups.containsKey(Math.abs(id))) {
                JSONObject g = copy(groups.get(Math.abs(id)));
                g.remove("admins");
                r.put(g);
            }
        return r;
    }

    /** groups.get as the app calls it (filter=admin): the groups the user runs. */
    private JSONObject groupsOf(int user, boolean extended) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject g : groups.values())
            if (admin(user, g.getInt("id")))
                ids.add(g.getInt("id"));
        return new JSONObject().put("count", ids.size()).put("items", extended ? groupsGet(ids) : new JSONArray(ids));
    }

    private boolean admin(int user, int gid) {
        JSONObject g = groups.get(Math.abs(gid));
        return g != null && has(g.optJSONArray("admins"), user);
    }

    private boolean member(int chat, int actor) {
        JSONObject c = chats.get(chat);
        return c != null && has(c.optJSONArray("users"), actor);
    }

    private boolean exists(int peer) {
        return peer > CHAT ? chats.containsKey(peer - CHAT) : peer > 0 ? users.containsKey(peer) : groups.containsKey(-peer);
    }

    // ---- photos, docs, uploads ----

    private JSONObject albums(Map<String, String> p) throws Exception {
        JSONArray items = new JSONArray();
        int owner = n(p, "owner_id");
        for (JSONObject a : find(albums, o -> o.getInt("owner_id") == owner)) {
            List<JSONObject> in = find(photos, o -> o.getInt("owner_id") == owner && o.getInt("album_id") == a.getInt("id"));
            in.sort(NEWEST.reversed());
            JSONObject r = copy(a).put("size", in.size());
            if ("1".equals(p.get("need_covers")))
                r.put("thumb_src", in.isEmpty() ? img("empty", 130, 130) : in.get(0).getString("photo_130"));
            items.put(r);
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    private JSONObject photo(int owner, int id, int album, long date, String text, int w, int h, IntFunction<String> src) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("album_id", album).put("owner_id", owner).put("date", date)
                .put("text", text).put("width", w).put("height", h);
        if (owner < 0)
            p.put("user_id", 100);
        for (int size : new int[]{75, 130, 604})
            p.put("photo_" + size, src.apply(size));
        return p;
    }

    private JSONObject doc(int owner, int id, String title, long date, int w, int h, boolean graffiti, IntFunction<String> src) throws Exception {
        JSONArray sizes = new JSONArray();
        for (int size : new int[]{100, 256})
            sizes.put(new JSONObject().put("src", src.apply(size)).put("width", size).put("height", size * h / w)
                    .put("type", size == 100 ? "s" : "x"));
        JSONObject preview = new JSONObject().put("photo", new JSONObject().put("sizes", sizes));
        if (graffiti)
            preview.put("graffiti", new JSONObject().put("src", src.apply(w)).put("width", w).put("height", h));
        return new JSONObject().put("id", id).put("owner_id", owner).put("title", title).put("size", w * h).put("ext", "png")
                .put("url", src.apply(w)).put("date", date).put("type", 4).put("preview", preview);
    }

    private JSONObject uploadServer(String path, int album, int actor) throws Exception {
        JSONObject r = new JSONObject().put("upload_url", host + "/upload/" + path);
        return album == 0 ? r : r.put("album_id", album).put("user_id", actor);
    }

    /** The upload server: keeps the multipart body's file and answers with what the save methods take. */
    private synchronized byte[] upload(String kind, Map<String, String> q, String contentType, byte[] body) throws Exception {
        // The field name of the part is ignored, and the first part's body is kept whatever it is
        // called, whereas VK's upload servers read the file from the field named photo or file.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4, end = text.indexOf("\r\n--" + boundary, start);
        byte[] file = Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
        String token = hex(16);
        uploads.put(token, new Object[]{file, kind.equals("photo") ? "photo" : "graffiti".equals(q.get("type")) ? "graffiti" : "doc",
                q.get("album")});
        // The server field is always 1 here and savePhoto never checks it, whereas VK's upload
        // server returns the number of the server that stored the photo.
        JSONObject r = kind.equals("photo") ? new JSONObject().put("server", 1).put("photo", token).put("hash", hash(token))
                : new JSONObject().put("file", token);
        return r.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONArray saveDoc(int actor, Map<String, String> p) throws Exception {
        String token = p.get("file");
        Object[] up = uploads.get(token);
        if (up == null || up[1].equals("photo"))
            throw bad("file is invalid");
        int[] wh = dims((byte[]) up[0]);
        String url = host + "/file/" + token;
        JSONObject d = doc(actor, nextId++, p.getOrDefault("title", "file.png"), now(), wh[0], wh[1], up[1].equals("graffiti"), size -> url);
        docs.add(d);
        return new JSONArray().put(copy(d));
    }

    private JSONArray savePhoto(int actor, Map<String, String> p, int album) throws Exception {
        String token = p.get("photo");
        Object[] up = uploads.get(token);
        if (up == null || !up[1].equals("photo") || !String.valueOf(album).equals(up[2]) || !hash(token).equals(p.get("hash")))
            throw new Script.Err(121, "Invalid hash");
        int[] wh = dims((byte[]) up[0]);
        String url = host + "/file/" + token;
        JSONObject ph = photo(actor, nextId++, album, now(), "", wh[0], wh[1], size -> url);
        photos.add(ph);
        return new JSONArray().put(copy(ph));
    }

    private static int[] dims(byte[] file) {
        BufferedImage im = null;
        try {
            // A photo upload whose bytes ImageIO cannot read is still saved here, sized 256 by
            // 256, whereas VK does not accept a non-image as a photo.
            im = ImageIO.read(new ByteArrayInputStream(file));
        } catch (IOException ignored) {
        }
        return im == null ? new int[]{256, 256} : new int[]{im.getWidth(), im.getHeight()};
    }

    // ---- messages ----

    /** The peer a message belongs to in the actor's mailbox, 0 when it is not there. */
    private int peerOf(JSONObject m, int actor) {
        int from = m.optInt("from"), peer = m.optInt("peer");
        if (peer > CHAT)
            return member(peer - CHAT, actor) ? peer : 0;
        return from == actor ? peer : peer == actor ? from : 0;
    }

    private JSONObject message(JSONObject m, int actor) throws Exception {
        int from = m.getInt("from"), peer = m.getInt("peer");
        JSONObject r = new JSONObject().put("id", m.getInt("id")).put("date", m.getLong("date")).put("out", from == actor ? 1 : 0)
                .put("from_id", from).put("body", m.optString("body"));
        if (peer > CHAT) {
            r.put("chat_id", peer - CHAT).put("user_id", from);
        } else
            r.put("user_id", from == actor ? peer : from);
        JSONArray att = attachments(m.optString("attachment"));
        if (att.length() > 0)
            r.put("attachments", att);
        if (!m.optString("fwd").isEmpty()) {
            JSONArray fwd = new JSONArray();
            for (int id : ids(m.getString("fwd")))
                for (JSONObject f : find(messages, o -> o.getInt("id") == id))
                    fwd.put(new JSONObject().put("user_id", f.getInt("from")).put("date", f.getLong("date")).put("body", f.optString("body")));
            r.put("fwd_messages", fwd);
        }
        return r;
    }

    /** "photo1_2,doc-3_4,video1_5" as attachment objects; ids that do not exist are left out. */
    private JSONArray attachments(String list) throws Exception {
        JSONArray r = new JSONArray();
        for (String a : list.split(",")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(photo|doc|video)(-?\\d+)_(\\d+)").matcher(a.trim());
            if (!m.find())
                continue;
            int owner = Integer.parseInt(m.group(2)), id = Integer.parseInt(m.group(3));
            List<JSONObject> store = m.group(1).equals("photo") ? photos : m.group(1).equals("doc") ? docs : videos;
            for (JSONObject o : find(store, o -> o.getInt("owner_id") == owner && o.getInt("id") == id))
                r.put(new JSONObject().put("type", m.group(1)).put(m.group(1), copy(o)));
        }
        return r;
    }

    private Object send(Req r) throws Exception {
        Map<String, String> p = r.p;
        String body = p.getOrDefault("message", ""), att = p.getOrDefault("attachment", ""), fwd = p.getOrDefault("forward_messages", "");
        if (body.isEmpty() && att.isEmpty() && fwd.isEmpty())
            throw bad("message is empty or invalid");
        List<Integer> to = p.containsKey("user_ids") ? ids(p.get("user_ids"))
                : List.of(p.containsKey("peer_id") ? n(p, "peer_id") : p.containsKey("chat_id") ? CHAT + n(p, "chat_id") : n(p, "user_id"));
        for (int peer : to)
            if (!exists(peer) || peer > CHAT && !member(peer - CHAT, r.actor))
                throw bad("peer_id is invalid");
        flood(r.token);
        JSONArray ids = new JSONArray();
        for (int peer : to) {
            messages.add(new JSONObject().put("id", nextId).put("from", r.actor).put("peer", peer).put("date", now())
                    .put("body", body).put("attachment", att).put("fwd", fwd));
            ids.put(new JSONObject().put("peer_id", peer).put("message_id", nextId++));
        }
        return p.containsKey("user_ids") ? ids : ids.getJSONObject(0).get("message_id");
    }

    /** Flood control: past floodLimit sends in FLOOD_MS the token gets error 14 and a captcha to answer. */
    private void flood(String token) throws Exception {
        Deque<Long> d = sends.computeIfAbsent(token, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        while (!d.isEmpty() && now - d.peekFirst() > FLOOD_MS)
            d.pollFirst();
        if (d.size() >= floodLimit) {
            String sid = String.valueOf(100000 + random.nextInt(900000)), key = hex(3);
            captchas.put(sid, key);
            Script.Err e = new Script.Err(14, "Captcha needed");
            e.extra.put("captcha_sid", sid);
            e.extra.put("captcha_img", img("captcha" + sid, 130, 50));
            throw e;
        }
        d.addLast(now);
    }

    private JSONObject dialogs(int actor, Map<String, String> p) throws Exception {
        Map<Integer, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : sorted(new ArrayList<>(messages)))
            if (peerOf(m, actor) != 0)
                last.putIfAbsent(peerOf(m, actor), m);
        return page(new ArrayList<>(last.values()), p, 20, m -> new JSONObject().put("message", message(m, actor)));
    }

    private Object chat(int actor, Map<String, String> p) throws Exception {
        JSONArray r = new JSONArray();
        for (int id : ids(p.getOrDefault("chat_ids", p.getOrDefault("chat_id", ""))))
            if (member(id, actor)) {
                JSONObject c = copy(chats.get(id));
                if (p.containsKey("fields"))
                    c.put("users", usersGet(ints(c.getJSONArray("users"))));
                r.put(c);
            }
        return p.containsKey("chat_ids") ? r : r.opt(0);
    }

    private int activity(Map<String, String> p) throws Exception {
        int peer = n(p, "peer_id");
        if (!exists(peer))
            throw bad("peer_id is invalid");
        if ("typing".equals(p.get("type")))
            typing.put(peer, System.currentTimeMillis());
        return 1;
    }

    // ---- board, comments, likes ----

    private int gid(Map<String, String> p) {
        return Math.abs(n(p, "group_id"));
    }

    private JSONObject topic(Map<String, String> p) throws Exception {
        int gid = gid(p), id = n(p, "topic_id");
        List<JSONObject> t = find(topics, o -> o.getInt("group_id") == gid && o.getInt("id") == id);
        return t.isEmpty() ? null : t.get(0);
    }

    private JSONObject topics(Map<String, String> p) throws Exception {
        int gid = gid(p), preview = n(p, "preview", 0), length = n(p, "preview_length", 90);
        List<Integer> only = p.containsKey("topic_ids") ? ids(p.get("topic_ids")) : null;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject t : find(topics, o -> o.getInt("group_id") == gid && (only == null || only.contains(o.getInt("id"))))) {
            List<JSONObject> in = find(comments, c -> c.getString("on").equals("topic-" + gid + "_" + t.getInt("id")));
            JSONObject last = sorted(in).isEmpty() ? null : in.get(0);
            JSONObject r = copy(t).put("comments", in.size()).put("updated", last == null ? t.getLong("created") : last.getLong("date"))
                    .put("updated_by", last == null ? t.getInt("created_by") : last.getInt("from_id"));
            r.remove("group_id");
            if ((preview & 2) != 0)
                r.put("last_comment", cut(last, length));
            items.add(r);
        }
        items.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("is_fixed")).thenComparingLong(o -> o.optLong("updated"))
                .reversed());
        // can_add_topics is always 0 here, whereas VK reports whether the caller may open topics
        // in that group.
        return new JSONObject().put("count", items.size()).put("items", new JSONArray(items)).put("can_add_topics", 0);
    }

    private static String cut(JSONObject comment, int length) {
        String text = comment == null ? "" : comment.optString("text");
        return length > 0 && text.length() > length ? text.substring(0, length) : text;
    }

    private JSONObject boardComments(int actor, Map<String, String> p) throws Exception {
        if (topic(p) == null)
            throw bad("topic_id is invalid");
        String on = "topic-" + gid(p) + "_" + n(p, "topic_id");
        List<JSONObject> in = find(comments, c -> c.getString("on").equals(on));
        in.sort("desc".equals(p.get("sort")) ? NEWEST : NEWEST.reversed());
        Set<Integer> from = new HashSet<>();
        JSONObject r = page(in, p, 20, c -> {
            JSONObject o = new JSONObject().put("id", c.getInt("id")).put("from_id", c.getInt("from_id")).put("date", c.getLong("date"))
                    .put("text", c.optString("text"));
            JSONArray att = attachments(c.optString("attachments"));
            if (att.length() > 0)
                o.put("attachments", att);
            if ("1".equals(p.get("need_likes")))
                o.put("likes", new JSONObject().put("count", c.getJSONArray("likes").length())
                        .put("user_likes", has(c.getJSONArray("likes"), actor) ? 1 : 0));
            if (c.getInt("from_id") == actor && actor != 0)
                o.put("can_edit", 1);
            from.add(c.getInt("from_id"));
            return o;
        });
        if ("1".equals(p.get("extended")))
            r.put("profiles", usersGet(new ArrayList<>(from))).put("groups", groupsGet(find(new ArrayList<>(from), id -> id < 0)));
        return r;
    }

    /** Stores a comment on the item named by `on` (null when it does not exist) and returns its id. */
    private int comment(int actor, Map<String, String> p, String on) throws Exception {
        String text = p.getOrDefault("message", ""), att = p.getOrDefault("attachments", "");
        if (on == null)
            throw bad("no such item");
        if (text.isEmpty() && att.isEmpty())
            throw bad("message is empty");
        comments.add(new JSONObject().put("id", nextId).put("on", on).put("from_id", actor).put("date", now()).put("text", text)
                .put("attachments", att).put("likes", new JSONArray()));
        return nextId++;
    }

    private String item(List<JSONObject> store, Map<String, String> p, String idKey, String type) throws Exception {
        int owner = n(p, "owner_id"), id = n(p, idKey);
        return find(store, o -> o.getInt("owner_id") == owner && o.getInt("id") == id).isEmpty() ? null : type + owner + "_" + id;
    }

    private int deleteComment(int actor, Map<String, String> p) throws Exception {
        String on = "topic-" + gid(p) + "_" + n(p, "topic_id");
        int id = n(p, "comment_id");
        List<JSONObject> c = find(comments, o -> o.getString("on").equals(on) && o.getInt("id") == id);
        if (c.isEmpty())
            throw bad("comment_id is invalid");
        if (c.get(0).getInt("from_id") != actor && !admin(actor, gid(p)))
            throw new Script.Err(15, "Access denied");
        comments.remove(c.get(0));
        return 1;
    }

    private JSONObject like(int actor, Map<String, String> p, boolean add) throws Exception {
        int owner = n(p, "owner_id"), id = n(p, "item_id");
        List<JSONObject> c = "topic_comment".equals(p.get("type"))
                ? find(comments, o -> o.getString("on").startsWith("topic" + owner + "_") && o.getInt("id") == id) : List.of();
        if (c.isEmpty())
            throw bad("item not found");
        JSONArray likes = c.get(0).getJSONArray("likes"), kept = new JSONArray();
        for (int user : ints(likes))
            if (user != actor)
                kept.put(user);
        if (add)
            kept.put(actor);
        c.get(0).put("likes", kept);
        return new JSONObject().put("likes", kept.length());
    }

    // ---- helpers ----

    private interface Fn<A, B> {
        B apply(A a) throws Exception;
    }

    private JSONObject page(List<JSONObject> items, Map<String, String> p, int count) throws Exception {
        return page(items, p, count, this::copy);
    }

    /** {count, items} of the offset/count window, each item rendered. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> p, int count, Fn<JSONObject, JSONObject> render) throws Exception {
        // The requested count is not capped, so count=1000 returns up to 1000 items, whereas VK
        // limits each method's count, for example to 200 for messages.getHistory.
        int from = Math.min(n(p, "offset", 0), items.size()), to = Math.min(items.size(), from + n(p, "count", count));
        JSONArray r = new JSONArray();
        for (JSONObject o : items.subList(from, to))
            r.put(render.apply(o));
        return new JSONObject().put("count", items.size()).put("items", r);
    }

    private static List<JSONObject> sorted(List<JSONObject> items) {
        items.sort(NEWEST);
        return items;
    }

    private JSONArray limit(List<JSONObject> items, int count) throws Exception {
        JSONArray r = new JSONArray();
        for (JSONObject o : sorted(items).subList(0, Math.min(count, items.size())))
            r.put(copy(o));
        return r;
    }

    private static <T> List<T> find(List<T> items, Fn<T, Boolean> test) throws Exception {
        List<T> r = new ArrayList<>();
        for (T o : items)
            if (test.apply(o))
                r.add(o);
        return r;
    }

    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            r.add(a.getJSONObject(i));
        return r;
    }

    private static List<Integer> ints(JSONArray a) throws Exception {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            r.add(a.getInt(i));
        return r;
    }

    private static boolean has(JSONArray a, int id) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optInt(i) == id)
                return true;
        return false;
    }

    private static Script.Err bad(String what) {
        return new Script.Err(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private static List<Integer> ids(String s) {
        List<Integer> r = new ArrayList<>();
        for (String id : s.split(","))
            if (!id.trim().isEmpty())
                r.add(Integer.parseInt(id.trim()));
        return r;
    }

    private static int n(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key).trim());
    }

    private static int n(Map<String, String> p, String key, int def) {
        return p.containsKey(key) ? n(p, key) : def;
    }

    private JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String hex(int bytes) {
        return String.format("%0" + bytes * 2 + "x", new BigInteger(bytes * 8, random));
    }

    private static String hash(String token) {
        return Integer.toHexString(("vkstub" + token).hashCode());
    }

    private String img(String key, int w, int h) {
        return host + "/png/" + key + "/" + w + "x" + h + ".png";
    }

    /** A picture of the given size: a disc in a colour of its own for each key, on a clear ground. */
    private static byte[] png(String key, int w, int h) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillOval(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
