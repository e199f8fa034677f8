/*
 * A stand-in for the app's REST server (the string resource base_url, paths api/v1/...), which
 * can't be had here. It keeps accounts, sessions, profiles, swipes, blocks, reports and pictures
 * in memory and computes every answer from what it was sent.
 *
 * - Answers are {"meta":{...},"data":...}; errors are {"meta":{...},"data":{"error":{"code","message"}}}
 *   with the HTTP status equal to the code (the 429 of GET profiles keeps "data" an array, as the
 *   app parses it).
 * - A session is named by a token: sent back in the response header x-token when it starts or
 *   changes (the JDK server writes the name as "X-token"; header names are case-insensitive and
 *   CustomJsonRequest lowercases them), read from the request header X-TOKEN; 401 without it.
 * - The swipe allowance per period is a setting: system properties stubserver.swipes (default
 *   100) and stubserver.periodMillis (default 12 h), or setSwipeAllowance/setPeriodMillis.
 *   meta.timestamp is the period's end (epoch ms), meta.left what is left of it.
 * - The label a new account gets is a setting: system property stubserver.label (default
 *   native), or setLabel. A user of another label carries meta.mregister.auto, the address of
 *   the sign-up page this stand-in serves at /register.
 * - Distances are in miles between the users' last locations.
 * - Pictures are raw image/jpeg bodies, served back at /images/{id}; the terms page is /tos.
 *
 * Run alone: java -cp <classes>:gson.jar com.stubserver.ApiServer [port]   (default 18080)
 */
package com.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;
    private static final String API = "/api/v1/";
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private static final String USERNAME = "^[a-z0-9-_.]{5,20}$";
    private static final int PAGE_SIZE = 20;
    private static final int RATING_SWIPES = 30;
    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final String TOS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms of service</title></head>"
            + "<body><h1>Terms of service</h1>"
            + "<p>You must be 18 or older to use this service.</p>"
            + "<p>Be respectful: do not post pictures or messages that are offensive, and do not impersonate anyone.</p>"
            + "<p>You can report or block any user; reported profiles are reviewed.</p>"
            + "<p>You can delete your account at any time from the settings.</p></body></html>";
    private static final String REGISTER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign-up</title></head>"
            + "<body><h1>Welcome</h1><p>Your account is ready.</p></body></html>";

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private volatile int swipeAllowance = Integer.getInteger("stubserver.swipes", 100);
    private volatile long periodMillis = Long.getLong("stubserver.periodMillis", 12 * 60 * 60 * 1000L);
    private volatile String label = System.getProperty("stubserver.label", "native");

    private long lastId;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Image> images = new HashMap<>();
    /** "fromProfile>toProfile" to relation bits 1 (liked) | 2 (skipped). */
    private final Map<String, Integer> swipes = new HashMap<>();
    /** "blocker>blocked" profile ids. */
    private final Set<String> blocks = new HashSet<>();
    private final List<JsonObject> reports = new ArrayList<>();

    static class Account {
        String userId, profileId, email, username, password, device, source, label;
        String name, gender, orientation, bio = "";
        int age = -1;
        Double lat, lon;
        final List<Image> images = new ArrayList<>();
        long periodEnd;
        int swiped, shown;
    }

    static class Image {
        String id;
        byte[] bytes;
    }

    static class Session {
        Account account;
        String gender, os;
        Double lat, lon;
    }

    static class ApiError extends RuntimeException {
        final int code;
        final JsonObject meta = new JsonObject();
        JsonElement data;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: what was sent, and the meta and token of the answer. */
    class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        final JsonObject meta = new JsonObject();
        String newToken;
        private JsonObject body;

        Call(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                // Built by hand in APIRequest: k=v&k[0]=a&k[1]=b&, with the values URL-encoded.
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            raw = readAll(ex.getRequestBody());
        }

        JsonObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                try {
                    body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError(400, "The body must be a JSON object");
                }
            }
            return body;
        }

        /** Values of k[0], k[1], ... */
        Set<String> list(String key) {
            Set<String> values = new HashSet<>();
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().startsWith(key + "[")) {
                    values.add(e.getValue());
                }
            }
            return values;
        }

        String host() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return host != null ? host : "localhost:" + port();
        }
    }

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(port);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bound port (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void setSwipeAllowance(int swipesPerPeriod) {
        swipeAllowance = swipesPerPeriod;
    }

    public void setPeriodMillis(long millis) {
        periodMillis = millis;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("REST server stand-in listening on http://localhost:" + port + "/");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String page = path.equals("/tos") ? TOS : path.equals("/register") ? REGISTER : null;
            if (page != null && ex.getRequestMethod().equals("GET")) {
                sendBytes(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Image image = path.startsWith("/images/") ? images.get(path.substring("/images/".length())) : null;
            if (image != null && ex.getRequestMethod().equals("GET")) {
                sendBytes(ex, 200, "image/jpeg", image.bytes);
                return;
            }
            Call c = new Call(ex, path.startsWith(API) ? path.substring(API.length()) : path);
            int status = 200;
            JsonElement data;
            try {
                if (!path.startsWith(API)) {
                    throw new ApiError(404, "Not found: " + path);
                }
                data = route(c);
            } catch (ApiError e) {
                status = e.code;
                for (Map.Entry<String, JsonElement> m : e.meta.entrySet()) {
                    c.meta.add(m.getKey(), m.getValue());
                }
                data = e.data;
                if (data == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", e.code);
                    error.addProperty("message", e.getMessage());
                    JsonObject wrapper = new JsonObject();
                    wrapper.add("error", error);
                    data = wrapper;
                }
            }
            JsonObject out = new JsonObject();
            out.add("meta", c.meta);
            out.add("data", data);
            if (c.newToken != null) {
                ex.getResponseHeaders().set("x-token", c.newToken);
            }
            sendBytes(ex, status, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            sendBytes(ex, 500, "application/json; charset=utf-8",
                    ("{\"meta\":{},\"data\":{\"error\":{\"code\":500,\"message\":" + gson.toJson(String.valueOf(e)) + "}}}")
                            .getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonElement route(Call c) {
        switch (c.method + " " + c.path) {
            case "POST auth/label": return label(c);
            case "POST auth/check": return check(c);
            case "POST auth/signup": return signup(c);
            case "POST auth/login": return login(c);
            case "POST auth/reset": return reset(c);
            case "POST auth/logout": return logout(c);
            case "GET app/settings": return settings();
            case "PUT me/password": return password(c);
            case "PUT me/device": return device(c);
            case "DELETE me": return deleteMe(c);
            case "PUT me": return updateMe(c);
            case "PUT me/profile/location": return location(c);
            case "GET profiles": return profiles(c);
            case "POST me/profile/relations": return swipe(c);
            case "GET me/profile/relations": return relations(c);
            case "POST me/profile/images": return addImage(c, null);
            case "PATCH me/profile/avatar": return avatar(c);
            default:
        }
        String[] s = c.path.split("/");
        if (s.length == 2 && s[0].equals("profiles") && c.method.equals("GET")) {
            return profile(c, s[1]);
        }
        if (s.length == 3 && s[0].equals("profiles") && c.method.equals("PUT") && s[2].equals("report")) {
            return report(c, s[1]);
        }
        if (s.length == 3 && s[0].equals("profiles") && c.method.equals("PUT") && s[2].equals("block")) {
            return block(c, s[1]);
        }
        if (s.length == 4 && c.path.startsWith("me/profile/images/") && c.method.equals("PUT")) {
            return addImage(c, s[3]);
        }
        if (s.length == 4 && c.path.startsWith("me/profile/images/") && c.method.equals("DELETE")) {
            return deleteImage(c, s[3]);
        }
        throw new ApiError(404, "No such call: " + c.method + " " + c.path);
    }

    /* ---------- accounts and sessions ---------- */

    private JsonElement label(Call c) {
        Session s = new Session();
        s.gender = str(c.body(), "gender");
        s.os = str(c.body(), "os");
        s.lat = num(c.body(), "lat");
        s.lon = num(c.body(), "lon");
        startSession(c, s);
        JsonObject user = new JsonObject();
        user.addProperty("source", s.os);
        user.addProperty("label", "anonymous");
        JsonObject profile = new JsonObject();
        profile.addProperty("gender", s.gender);
        profile.add("images", new JsonArray());
        return pair("user", user, "profile", profile);
    }

    private JsonElement check(Call c) {
        if (session(c) == null) {
            // The app may reach the checks without a label session; the 409 path reads it from meta.
            c.meta.addProperty("token", startSession(c, new Session()));
        }
        String email = lower(str(c.body(), "email"));
        String username = lower(str(c.body(), "username"));
        JsonObject data = new JsonObject();
        if (email != null) {
            checkEmail(email);
            data.addProperty("email", email);
        } else if (username != null) {
            checkUsername(username);
            data.addProperty("username", username);
        } else {
            throw new ApiError(400, "Send an email or a username");
        }
        return data;
    }

    private void checkEmail(String email) {
        if (!email.matches(EMAIL)) {
            throw new ApiError(406, "Enter a valid email");
        }
        if (byLogin(email) != null && byLogin(email).email.equals(email)) {
            throw new ApiError(409, "Email already in use");
        }
    }

    private void checkUsername(String username) {
        if (!username.matches(USERNAME)) {
            throw new ApiError(406, "A username has 5 to 20 letters, digits, '-', '_' or '.'");
        }
        if (byLogin(username) != null && byLogin(username).username.equals(username)) {
            throw new ApiError(409, "Username already in use");
        }
    }

    private JsonElement signup(Call c) {
        JsonObject b = c.body();
        String email = lower(str(b, "email"));
        String username = lower(str(b, "username"));
        String password = str(b, "password");
        if (email == null || username == null || password == null || password.isEmpty()) {
            throw new ApiError(400, "Email, username and password are required");
        }
        checkEmail(email);
        checkUsername(username);
        Account a = new Account();
        a.userId = newId();
        a.profileId = newId();
        a.email = email;
        a.username = username;
        a.password = password;
        a.label = label;
        a.name = str(b, "name");
        a.orientation = str(b, "orientation");
        a.device = str(b, "device");
        Double age = num(b, "age");
        a.age = age != null ? age.intValue() : -1;
        Session labelSession = session(c);
        if (labelSession != null && labelSession.account == null) {
            // Gender and location came with the anonymous session of auth/label.
            a.gender = labelSession.gender;
            a.lat = labelSession.lat;
            a.lon = labelSession.lon;
            a.source = labelSession.os;
            sessions.values().remove(labelSession);
        }
        accounts.add(a);
        return signedIn(c, a);
    }

    private JsonElement login(Call c) {
        String login = lower(str(c.body(), "email"));
        if (login == null) {
            login = lower(str(c.body(), "username"));
        }
        String password = str(c.body(), "password");
        if (login == null || password == null) {
            throw new ApiError(400, "Email or username and password are required");
        }
        Account a = byLogin(login);
        if (a == null) {
            throw new ApiError(404, "No account with this email or username");
        }
        if (!a.password.equals(password)) {
            throw new ApiError(403, "Wrong password");
        }
        return signedIn(c, a);
    }

    private JsonElement signedIn(Call c, Account a) {
        Session s = new Session();
        s.account = a;
        startSession(c, s);
        return pair("user", userJson(c, a), "profile", profileJson(c, a, a, true, false));
    }

    private JsonElement reset(Call c) {
        String email = lower(str(c.body(), "email"));
        Account a = email == null ? null : byLogin(email);
        if (a == null || !a.email.equals(email)) {
            throw new ApiError(404, "No account with this email");
        }
        JsonObject data = new JsonObject();
        data.addProperty("email", a.email);
        return data;
    }

    private JsonElement logout(Call c) {
        Session s = session(c);
        JsonObject data = new JsonObject();
        if (s != null) {
            sessions.values().remove(s);
            c.newToken = "";
            if (s.account != null) {
                data.add("user", userJson(c, s.account));
            }
        }
        return data;
    }

    private JsonElement settings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("ratingSwipes", RATING_SWIPES);
        JsonObject data = new JsonObject();
        data.add("settings", settings);
        return data;
    }

    private JsonElement password(Call c) {
        Account me = me(c);
        String password = str(c.body(), "password");
        if (!me.password.equals(str(c.body(), "previous"))) {
            throw new ApiError(403, "The old password is incorrect");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, "A new password is required");
        }
        me.password = password;
        return single("user", userJson(c, me));
    }

    private JsonElement device(Call c) {
        Account me = me(c);
        String token = str(c.body(), "token");
        me.device = token == null || token.isEmpty() ? null : token;
        return single("user", userJson(c, me));
    }

    private JsonElement deleteMe(Call c) {
        Account me = me(c);
        accounts.remove(me);
        for (Image image : me.images) {
            images.remove(image.id);
        }
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().account == me) {
                it.remove();
            }
        }
        for (Iterator<String> it = swipes.keySet().iterator(); it.hasNext(); ) {
            if (involves(it.next(), me.profileId)) {
                it.remove();
            }
        }
        for (Iterator<String> it = blocks.iterator(); it.hasNext(); ) {
            if (involves(it.next(), me.profileId)) {
                it.remove();
            }
        }
        c.newToken = "";
        return single("user", userJson(c, me));
    }

    private JsonElement updateMe(Call c) {
        Account me = me(c);
        JsonElement p = c.body().get("profile");
        if (p == null || !p.isJsonObject()) {
            throw new ApiError(400, "Send the changes under \"profile\"");
        }
        if (p.getAsJsonObject().has("name")) {
            me.name = str(p.getAsJsonObject(), "name");
        }
        if (p.getAsJsonObject().has("bio")) {
            me.bio = str(p.getAsJsonObject(), "bio");
        }
        return single("profile", profileJson(c, me, me, true, false));
    }

    private JsonElement location(Call c) {
        Account me = me(c);
        JsonElement l = c.body().get("location");
        Double lat = l != null && l.isJsonObject() ? num(l.getAsJsonObject(), "lat") : null;
        Double lon = l != null && l.isJsonObject() ? num(l.getAsJsonObject(), "lon") : null;
        if (lat == null || lon == null) {
            throw new ApiError(400, "Send {\"location\":{\"lat\",\"lon\"}}");
        }
        me.lat = lat;
        me.lon = lon;
        return single("profile", profileJson(c, me, me, true, false));
    }

    /* ---------- profiles, swipes and relations ---------- */

    private JsonElement profiles(Call c) {
        Account me = me(c);
        boolean discover = "discover".equals(c.query.get("scope"));
        int left = left(me, discover);
        c.meta.addProperty("timestamp", me.periodEnd);
        if (left == 0) {
            ApiError e = new ApiError(429, "No swipes left until " + me.periodEnd);
            e.meta.addProperty("left", 0);
            e.data = new JsonArray();
            throw e;
        }
        Set<String> ignore = c.list("ignore");
        double minAge = number(c.query.get("filter[age][0]"), Double.NEGATIVE_INFINITY);
        double maxAge = number(c.query.get("filter[age][1]"), Double.POSITIVE_INFINITY);
        double maxDistance = number(c.query.get("filter[distance]"), Double.POSITIVE_INFINITY);
        JsonArray list = new JsonArray();
        for (Account a : accounts) {
            if (list.size() >= Math.min(PAGE_SIZE, left)) {
                break;
            }
            if (a == me || !visible(me, a) || ignore.contains(a.profileId) || (relation(me, a) & 3) != 0) {
                continue;
            }
            Double distance = distance(me, a);
            if (discover ? a.images.isEmpty()
                    : a.age < minAge || a.age > maxAge || (distance != null && distance > maxDistance)) {
                continue;
            }
            list.add(profileJson(c, me, a, true, true));
        }
        if (discover) {
            me.shown += list.size();
            left -= list.size();
        }
        c.meta.addProperty("left", left);
        return list;
    }

    private JsonElement profile(Call c, String id) {
        Account me = me(c);
        Account a = visibleProfile(me, id);
        Set<String> with = c.list("with");
        return single("profile", profileJson(c, me, a, with.contains("images"), with.contains("distance")));
    }

    private JsonElement swipe(Call c) {
        Account me = me(c);
        boolean discover = "discover".equals(str(c.body(), "scope"));
        JsonElement list = c.body().get("swipes");
        if (list == null || !list.isJsonArray()) {
            throw new ApiError(400, "Send {\"swipes\":[{\"type\":\"left|right\",\"profile\":id}]}");
        }
        List<Account> targets = new ArrayList<>();
        List<Integer> bits = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            String type = e.isJsonObject() ? str(e.getAsJsonObject(), "type") : null;
            if (!"left".equals(type) && !"right".equals(type)) {
                throw new ApiError(400, "A swipe's type is left or right");
            }
            targets.add(visibleProfile(me, str(e.getAsJsonObject(), "profile")));
            bits.add(type.equals("right") ? 1 : 2);
        }
        int left = left(me, discover);
        c.meta.addProperty("timestamp", me.periodEnd);
        if (!discover && targets.size() > left) {
            ApiError e = new ApiError(429, "No swipes left until " + me.periodEnd);
            e.meta.addProperty("left", left);
            throw e;
        }
        JsonArray relations = new JsonArray();
        for (int i = 0; i < targets.size(); i++) {
            Account a = targets.get(i);
            String key = me.profileId + ">" + a.profileId;
            Integer old = swipes.get(key);
            swipes.put(key, (old == null ? 0 : old) | bits.get(i));
            relations.add(relationJson(c, me, a));
        }
        if (!discover) {
            me.swiped += targets.size();
            left -= targets.size();
        }
        c.meta.addProperty("left", left);
        return single("relations", relations);
    }

    private JsonElement relations(Call c) {
        Account me = me(c);
        boolean matched = "matched".equals(c.query.get("search"));
        JsonArray list = new JsonArray();
        for (Account a : accounts) {
            int r = relation(me, a);
            if (a != me && visible(me, a) && r != 0 && (!matched || (r & 5) == 5)) {
                list.add(relationJson(c, me, a));
            }
        }
        return single("relations", list);
    }

    private JsonElement report(Call c, String id) {
        Account me = me(c);
        Account a = visibleProfile(me, id);
        JsonElement r = c.body().get("report");
        JsonObject report = r != null && r.isJsonObject() ? r.getAsJsonObject().deepCopy() : new JsonObject();
        report.addProperty("profile", a.profileId);
        report.addProperty("by", me.profileId);
        reports.add(report);
        return single("report", report);
    }

    private JsonElement block(Call c, String id) {
        Account me = me(c);
        Account a = byProfile(id);
        if (a == null || a == me) {
            throw new ApiError(404, "No such profile");
        }
        blocks.add(me.profileId + ">" + a.profileId);
        JsonObject block = new JsonObject();
        block.addProperty("profile", a.profileId);
        return single("block", block);
    }

    /* ---------- pictures ---------- */

    private JsonElement addImage(Call c, String replaceId) {
        Account me = me(c);
        if (c.raw.length == 0) {
            throw new ApiError(400, "Send the picture as an image/jpeg body");
        }
        Image image = new Image();
        image.id = newId();
        image.bytes = c.raw;
        if (replaceId == null) {
            me.images.add(image);
        } else {
            Image old = ownImage(me, replaceId);
            me.images.set(me.images.indexOf(old), image);
            images.remove(old.id);
        }
        images.put(image.id, image);
        return single("image", imageJson(c, image));
    }

    private JsonElement deleteImage(Call c, String id) {
        Account me = me(c);
        Image image = ownImage(me, id);
        me.images.remove(image);
        images.remove(image.id);
        return single("profile", profileJson(c, me, me, true, false));
    }

    private JsonElement avatar(Call c) {
        Account me = me(c);
        Image image = ownImage(me, str(c.body(), "avatar"));
        me.images.remove(image);
        me.images.add(0, image);
        return single("profile", profileJson(c, me, me, true, false));
    }

    private Image ownImage(Account me, String id) {
        for (Image image : me.images) {
            if (image.id.equals(id)) {
                return image;
            }
        }
        throw new ApiError(404, "No such picture");
    }

    /* ---------- state ---------- */

    private String startSession(Call c, Session s) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), s);
        c.newToken = token.toString();
        return c.newToken;
    }

    private Session session(Call c) {
        String token = c.ex.getRequestHeaders().getFirst("X-TOKEN");
        return token == null ? null : sessions.get(token);
    }

    private Account me(Call c) {
        Session s = session(c);
        if (s == null || s.account == null) {
            throw new ApiError(401, "Log in first");
        }
        return s.account;
    }

    private String newId() {
        return String.format("%024x", ++lastId);
    }

    private Account byLogin(String emailOrUsername) {
        for (Account a : accounts) {
            if (a.email.equals(emailOrUsername) || a.username.equals(emailOrUsername)) {
                return a;
            }
        }
        return null;
    }

    private Account byProfile(String profileId) {
        for (Account a : accounts) {
            if (a.profileId.equals(profileId)) {
                return a;
            }
        }
        return null;
    }

    private Account visibleProfile(Account me, String profileId) {
        Account a = byProfile(profileId);
        if (a == null || a == me || !visible(me, a)) {
            throw new ApiError(404, "No such profile");
        }
        return a;
    }

    /** Blocked users stop seeing each other, whichever of them blocked. */
    private boolean visible(Account me, Account a) {
        return !blocks.contains(me.profileId + ">" + a.profileId) && !blocks.contains(a.profileId + ">" + me.profileId);
    }

    private static boolean involves(String pairKey, String profileId) {
        return pairKey.startsWith(profileId + ">") || pairKey.endsWith(">" + profileId);
    }

    /** Bits as Profile reads them: 1 I liked, 2 I skipped, 4 they liked me. */
    private int relation(Account me, Account a) {
        Integer mine = swipes.get(me.profileId + ">" + a.profileId);
        Integer theirs = swipes.get(a.profileId + ">" + me.profileId);
        return (mine == null ? 0 : mine) | (theirs != null && (theirs & 1) != 0 ? 4 : 0);
    }

    /** What is left of the period's allowance: swipes in the swipe game, profiles shown in discover. */
    private int left(Account me, boolean discover) {
        long now = System.currentTimeMillis();
        if (now >= me.periodEnd) {
            me.periodEnd = now + periodMillis;
            me.swiped = 0;
            me.shown = 0;
        }
        return Math.max(0, swipeAllowance - (discover ? me.shown : me.swiped));
    }

    private static Double distance(Account a, Account b) {
        if (a.lat == null || a.lon == null || b.lat == null || b.lon == null) {
            return null;
        }
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /* ---------- JSON ---------- */

    private JsonObject userJson(Call c, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", a.userId);
        o.addProperty("email", a.email);
        o.addProperty("username", a.username);
        o.addProperty("device", a.device);
        o.addProperty("profile", a.profileId);
        o.addProperty("source", a.source);
        o.addProperty("label", a.label);
        if (!a.label.equalsIgnoreCase("native")) {
            JsonObject mregister = new JsonObject();
            mregister.addProperty("auto", "http://" + c.host() + "/register");
            o.add("meta", single("mregister", mregister));
        }
        return o;
    }

    private JsonObject profileJson(Call c, Account viewer, Account a, boolean withImages, boolean withDistance) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", a.profileId);
        o.addProperty("user", a.userId);
        o.addProperty("name", a.name);
        o.addProperty("username", a.username);
        o.addProperty("age", a.age);
        o.addProperty("gender", a.gender);
        o.addProperty("orientation", a.orientation);
        o.addProperty("bio", a.bio);
        o.addProperty("relation", viewer == a ? 0 : relation(viewer, a));
        if (viewer == a) {
            o.addProperty("email", a.email);
            if (a.lat != null && a.lon != null) {
                JsonArray coordinates = new JsonArray();
                coordinates.add(a.lon);
                coordinates.add(a.lat);
                JsonObject location = new JsonObject();
                location.addProperty("type", "Point");
                location.add("coordinates", coordinates);
                o.add("location", location);
            }
        }
        if (withImages) {
            JsonArray list = new JsonArray();
            for (Image image : a.images) {
                list.add(imageJson(c, image));
            }
            o.add("images", list);
        }
        Double distance = distance(viewer, a);
        if (withDistance && viewer != a && distance != null) {
            o.addProperty("distance", Math.round(distance * 10) / 10.0);
        }
        return o;
    }

    private JsonObject relationJson(Call c, Account me, Account a) {
        JsonObject o = new JsonObject();
        o.add("profile", profileJson(c, me, a, true, true));
        o.addProperty("state", relation(me, a));
        return o;
    }

    private JsonObject imageJson(Call c, Image image) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", image.id);
        o.addProperty("url", "http://" + c.host() + "/images/" + image.id);
        o.addProperty("status", 0);
        return o;
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject pair(String k1, JsonElement v1, String k2, JsonElement v2) {
        JsonObject o = single(k1, v1);
        o.add(k2, v2);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : null;
        } catch (NumberFormatException ex) {
            throw new ApiError(400, key + " must be a number");
        }
    }

    private static double number(String value, double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Not a number: " + value);
        }
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
