// Stand-in for the app's API server and object store: a small working replacement, only the URLs the app calls.
package com.velnozo.dolphindict.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Answers the API on 127.0.0.1 from what it stores and what it is sent: accounts and tokens, the
 * dictionary of the word list in stub/words.json, plans, joined plans, learning records,
 * collections (words first answered wrong), search histories (words looked up), feedback, the
 * latest app version and temporary storage credentials. Nothing can be paid here: a priced plan is
 * neither joined nor learned unless a test's own call to buy() recorded it as bought. Replies are
 * {"code":0,"msg":..,"data":..}; a business refusal has code 1, a bad login or token is refused
 * with 401, an unknown word or plan with 404. As the object store it keeps every file PUT with an issued security token and serves
 * it back on GET; /audio/.. serves silent WAV audio of the text's length.
 */
public final class ApiStubServer {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static ApiStubServer last;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final String base;
    private final JsonObject data;
    private final Map<String, JsonObject> words = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> stsTokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private int nextRecordId = 1;

    private static final class Account {
        int id;
        String from, username, password, email, emailPassword;
        boolean shared;
        final Map<Integer, Long> joined = new LinkedHashMap<>();
        final Set<Integer> bought = new HashSet<>();
        final List<String> collection = new ArrayList<>();
        final List<String> searches = new ArrayList<>();
        final List<Record> records = new ArrayList<>();
        // day start -> {new words, old words, time in ms, correct words}
        final Map<Long, long[]> days = new TreeMap<>();
    }

    private static final class Session {
        final Account account;
        final long expires;

        Session(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private static final class Record {
        int id, planId, answered;
        String word;
        long handedOut;
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /**
     * Starts a fresh server on a free port and returns its base URL. The URL names the host
     * "localhost": the storage SDK addresses a numeric IP host without a Host header.
     */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ApiStubServer api = new ApiStubServer("http://localhost:" + server.getAddress().getPort());
        server.createContext("/", api::handle);
        server.start();
        last = api;
        return api.base;
    }

    /**
     * The feedback the last started server was sent, as JSON objects (content, email, userId).
     */
    public static List<JsonObject> feedback() {
        return last.feedbacks;
    }

    /**
     * Records that the user of the last started server bought the plan: a test's own call only.
     */
    public static void buy(int userId, int planId) {
        last.accounts.get(userId - 1).bought.add(planId);
    }

    private ApiStubServer(String base) throws IOException {
        this.base = base;
        try (InputStream in = ApiStubServer.class.getResourceAsStream("/stub/words.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        int exampleId = 1;
        for (JsonElement e : data.getAsJsonArray("words")) {
            JsonObject w = e.getAsJsonObject();
            String wd = w.get("wd").getAsString();
            words.put(wd.toLowerCase(Locale.ROOT), w);
            for (JsonElement p : w.getAsJsonArray("po")) {
                JsonObject po = p.getAsJsonObject();
                po.addProperty("url", base + "/audio/" + URLEncoder.encode(po.get("la").getAsString(), "UTF-8") + "/" + wd + ".wav");
            }
            for (JsonElement x : w.getAsJsonArray("examples")) {
                x.getAsJsonObject().addProperty("id", exampleId++);
                x.getAsJsonObject().addProperty("word", wd);
                x.getAsJsonObject().addProperty("createTime", System.currentTimeMillis());
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // A path starting "//" (the storage-credentials URL) parses as an authority plus the rest.
        URI uri = ex.getRequestURI();
        String path = ("/" + (uri.getAuthority() == null ? "" : uri.getAuthority()) + uri.getPath()).replaceAll("/+", "/");
        byte[] in = readAll(ex.getRequestBody());
        try {
            if ("PUT".equals(ex.getRequestMethod())) {
                // Only the security token is checked, not the request's signature made with the
                // access key, unlike the object store, which verifies it.
                if (!stsTokens.contains(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                    throw new Refusal(403, "AccessDenied");
                }
                files.put(path, in);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                fileTypes.put(path, type == null ? "application/octet-stream" : type);
                // A hash of the body, not the MD5 digest the object store returns as a simple
                // upload's ETag.
                ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(in)) + "\"");
                send(ex, 200, "text/plain", new byte[0]);
            } else if (files.containsKey(path)) {
                send(ex, 200, fileTypes.get(path), files.get(path));
            } else if (path.startsWith("/audio/")) {
                send(ex, 200, "audio/wav", wav(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8")));
            } else {
                JsonObject body = in.length == 0 ? new JsonObject()
                        : gson.fromJson(new String(in, StandardCharsets.UTF_8), JsonObject.class);
                Object reply = route(path, query(uri.getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("token"));
                send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Refusal r) {
            send(ex, r.status, "application/json", gson.toJson(result(r.status, r.getMessage(), null)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", gson.toJson(result(400, "Bad request: " + e, null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> q, JsonObject b, String token) throws IOException {
        switch (path) {
            case "/common/feedback.json":
                feedbacks.add(b);
                return ok("Feedback received");
            case "/common/getLastAppVersion.json":
                JsonObject app = data.getAsJsonObject("app").deepCopy();
                if (!app.get("package").getAsString().equals(q.get("package"))) throw new Refusal(404, "App not found");
                app.addProperty("url", base + app.get("url").getAsString());
                return ok(app);
            case "/common/getAliSTS.json":
                return sts();
            case "/dict/getBDict.json":
                JsonObject entry = entry(q.get("word"));
                Account searcher = userOrNull(token);
                if (searcher != null) {
                    searcher.searches.remove(entry.get("wd").getAsString());
                    searcher.searches.add(0, entry.get("wd").getAsString());
                }
                return entry;
            case "/dict/getPage.json":
                JsonObject page = new JsonObject();
                page.add("word", entry(q.get("word")).get("wd"));
                page.add("examples", entry(q.get("word")).get("examples"));
                return page;
            case "/dict/userCollection.json":
                return user(token).collection;
            case "/dict/userSearchHistory.json":
                return user(token).searches;
            case "/dict/getSentenceAudio.json":
                return ok(base + "/audio/" + URLEncoder.encode(q.get("sentence"), "UTF-8") + ".wav");
            case "/user/register.json":
                return register(str(b, "email"), str(b, "password"));
            case "/user/login.json":
                return login(str(b, "username"), str(b, "password"), str(b, "type"));
            case "/user/getUser.json":
                return profile(user(token));
            case "/user/bindEmail.json":
                return bindEmail(user(token), b);
            case "/user/updatePassword.json":
                Account changer = user(token);
                if (changer.email == null || !str(b, "oldPassword").equals(changer.emailPassword)) {
                    throw new Refusal(401, "Password error");
                }
                if (str(b, "newPassword").length() < 6) return fail("Password too short");
                changer.emailPassword = str(b, "newPassword");
                return ok("Password updated");
            case "/user/shareReward.json":
                user(token).shared = true;
                return ok("Reward granted");
            case "/learn/getPlans.json":
                return ok(plans(userOrNull(token), false));
            case "/learn/getJoinedPlans.json":
                return ok(plans(user(token), true));
            case "/learn/joinPlan.json":
                Account joiner = user(token);
                JsonObject joining = plan(q.get("planId"));
                if (!paid(joiner, joining)) return fail("Plan not bought");
                joiner.joined.put(joining.get("id").getAsInt(), System.currentTimeMillis());
                return ok("Joined");
            case "/learn/quitPlan.json":
                user(token).joined.remove(plan(q.get("planId")).get("id").getAsInt());
                return ok("Quit");
            case "/learn/getPlanWords.json":
                List<String> planWords = Arrays.asList(gson.fromJson(plan(q.get("planId")).get("words"), String[].class));
                int start = Math.min(Integer.parseInt(q.get("start")), planWords.size());
                return ok(planWords.subList(start, Math.min(start + Integer.parseInt(q.get("count")), planWords.size())));
            case "/learn/getLearnWord.json":
                Account learner = user(token);
                JsonObject learning = plan(q.get("planId"));
                if (!paid(learner, learning)) return fail("Plan not bought");
                return learnWord(learner, learning, q.get("orderBy"));
            case "/learn/submitLearn.json":
                return submit(user(token), b);
            case "/learn/getTodayInfo.json":
                return ok(dayInfo(today(), user(token).days.get(today())));
            case "/learn/getTrainHistory.json":
                List<JsonObject> history = new ArrayList<>();
                for (Map.Entry<Long, long[]> day : user(token).days.entrySet()) {
                    if (day.getKey() > today() - 30 * DAY) history.add(dayInfo(day.getKey(), day.getValue()));
                }
                return ok(history);
            default:
                throw new Refusal(404, "Not found: " + path);
        }
    }

    private JsonObject register(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Invalid email");
        if (password.length() < 6) return fail("Password too short");
        if (byEmail(email) != null) return fail("Email already registered");
        Account a = newAccount("email", email);
        a.email = email;
        a.emailPassword = password;
        return ok(a.id);
    }

    /**
     * An email login matches the account's email and email password; a device or third-party login
     * matches type and user name, and creates the account the first time.
     */
    private JsonObject login(String username, String password, String type) {
        boolean byEmail = "email".equals(type);
        Account a = byEmail ? byEmail(username) : null;
        for (Account x : accounts) {
            if (!byEmail && type.equals(x.from) && username.equals(x.username)) a = x;
        }
        if (a == null && !byEmail && !username.isEmpty()) {
            a = newAccount(type, username);
            a.password = password;
        }
        if (a == null || !password.equals(byEmail ? a.emailPassword : a.password)) {
            throw new Refusal(401, "Username or password error");
        }
        String token = UUID.randomUUID().toString();
        Session s = new Session(a, System.currentTimeMillis() + 30 * DAY);
        sessions.put(token, s);
        JsonObject d = new JsonObject();
        d.addProperty("userId", a.id);
        d.addProperty("token", token);
        d.addProperty("expires", s.expires);
        d.addProperty("from", type);
        d.addProperty("isBindEmail", a.email != null);
        return ok(d);
    }

    private JsonObject bindEmail(Account a, JsonObject b) {
        String email = str(b, "email");
        if (Integer.parseInt(str(b, "userId")) != a.id) return fail("User mismatch");
        if (a.email != null) return fail("Email already bound");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Invalid email");
        if (str(b, "password").length() < 6) return fail("Password too short");
        if (byEmail(email) != null) return fail("Email already in use");
        a.email = email;
        a.emailPassword = str(b, "password");
        return ok("Email bound");
    }

    private JsonObject profile(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("userId", a.id);
        u.addProperty("nickname", "User" + a.id);
        u.addProperty("headIcon", "");
        u.addProperty("sex", 0);
        u.addProperty("birthday", "");
        u.addProperty("phoneNumber", "");
        u.addProperty("email", a.email == null ? "" : a.email);
        u.addProperty("isShared", a.shared);
        u.addProperty("isDonate", false);
        u.addProperty("isBindEmail", a.email != null);
        return ok(u);
    }

    private List<JsonObject> plans(Account a, boolean joinedOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("plans")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            Long joinTime = a == null ? null : a.joined.get(p.get("id").getAsInt());
            if (joinedOnly && joinTime == null) continue;
            p.addProperty("wordCount", p.getAsJsonArray("words").size());
            p.addProperty("isJoined", joinTime == null ? 0 : 1);
            p.addProperty("joinTime", joinTime == null ? 0 : joinTime);
            p.remove("words");
            list.add(p);
        }
        return list;
    }

    /**
     * Hands out a word of the plan that has no record yet (the first, or a random one for orderBy
     * "random"), else the record seen longest ago for review.
     */
    private JsonObject learnWord(Account a, JsonObject plan, String orderBy) {
        int planId = plan.get("id").getAsInt();
        List<String> fresh = new ArrayList<>();
        for (JsonElement e : plan.getAsJsonArray("words")) fresh.add(e.getAsString());
        Record rec = null;
        for (Record r : a.records) {
            if (r.planId != planId) continue;
            fresh.remove(r.word);
            if (rec == null || r.handedOut < rec.handedOut) rec = r;
        }
        if (!fresh.isEmpty()) {
            rec = new Record();
            rec.id = nextRecordId++;
            rec.planId = planId;
            rec.word = fresh.get("random".equals(orderBy) ? random.nextInt(fresh.size()) : 0);
            a.records.add(rec);
        }
        if (rec == null) return fail("No word to learn");
        rec.handedOut = System.currentTimeMillis();
        JsonObject w = entry(rec.word);
        JsonObject d = new JsonObject();
        d.addProperty("word", rec.word);
        d.addProperty("bookId", planId);
        d.addProperty("recordId", rec.id);
        d.addProperty("from", rec.answered == 0 ? 0 : 1);
        d.add("dict", w);
        d.add("examples", w.get("examples"));
        return ok(d);
    }

    /**
     * Counts the answer in today's record; a word first answered wrong goes to the collection.
     */
    private JsonObject submit(Account a, JsonObject b) {
        Record rec = null;
        for (Record r : a.records) {
            if (r.id == Integer.parseInt(str(b, "recordId")) && r.word.equals(str(b, "word"))) rec = r;
        }
        if (rec == null) throw new Refusal(404, "Record not found");
        long now = System.currentTimeMillis();
        long[] day = a.days.get(today());
        if (day == null) a.days.put(today(), day = new long[4]);
        boolean skip = "1".equals(str(b, "skip"));
        boolean correct = "1".equals(str(b, "isCorrect"));
        day[rec.answered == 0 ? 0 : 1]++;
        day[2] += now - rec.handedOut;
        if (correct && !skip) day[3]++;
        if (!correct && !skip && !a.collection.contains(rec.word)) a.collection.add(rec.word);
        rec.answered++;
        rec.handedOut = now;
        return ok("Recorded");
    }

    private JsonObject sts() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String token = UUID.randomUUID().toString();
        // Issued tokens stay accepted for as long as the server runs, although the reply states an
        // expiration one hour ahead; the key id and secret sent with them are never checked.
        stsTokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("expiration", utc.format(new Date(System.currentTimeMillis() + 60 * 60 * 1000L)));
        o.addProperty("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("securityToken", token);
        return o;
    }

    private JsonObject entry(String word) {
        JsonObject w = word == null ? null : words.get(word.toLowerCase(Locale.ROOT));
        if (w == null) throw new Refusal(404, "Word not found");
        return w;
    }

    private JsonObject plan(String id) {
        for (JsonElement e : data.getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new Refusal(404, "Plan not found");
    }

    private static boolean paid(Account a, JsonObject plan) {
        return plan.get("price").getAsDouble() <= 0 || a.bought.contains(plan.get("id").getAsInt());
    }

    private Account user(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new Refusal(401, "Token is invalid");
        if (s.expires < System.currentTimeMillis()) throw new Refusal(401, "Token is expired");
        return s.account;
    }

    private Account userOrNull(String token) {
        try {
            return user(token);
        } catch (Refusal r) {
            return null;
        }
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    private Account newAccount(String from, String username) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.from = from;
        a.username = username;
        accounts.add(a);
        return a;
    }

    private static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static JsonObject dayInfo(long day, long[] v) {
        long[] n = v == null ? new long[4] : v;
        JsonObject o = new JsonObject();
        o.addProperty("createDate", day);
        o.addProperty("learnedNewWord", n[0]);
        o.addProperty("learnedOldWord", n[1]);
        o.addProperty("learnedTimeLong", n[2]);
        o.addProperty("correctWord", n[3]);
        return o;
    }

    private JsonObject ok(Object data) {
        return result(0, "ok", data);
    }

    private JsonObject fail(String msg) {
        return result(1, msg, null);
    }

    private JsonObject result(int code, String msg, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", gson.toJsonTree(data));
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /**
     * 8 kHz 8-bit mono silence, 0.2 s per word of the text.
     */
    private static byte[] wav(String text) {
        int n = 1600 * text.trim().split("\\s+").length;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
