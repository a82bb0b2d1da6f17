// Stand-in for the app's backend server, which can't be had here: a small in-memory HTTPS server
// on this machine (stubs/), doing the real work from what the app sends. Its certificate is a new
// self-signed one for 127.0.0.1, made by the JDK's keytool at start; callers trust it through
// trustStore(). The photo upload, which the app sends over plain HTTP, has a port of its own.
package stub.server;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    /** An activity of a group, as the app sends and reads it. */
    public static class TypeRec {
        public int id;
        public String name;
        public int groupId;
        public String weekdays;
        public int every;
        public Long startdate;
        public int color;
    }

    /** One finished activity, as the app sends and reads it. */
    public static class WorkRec {
        public int id;
        public long date;
        public int groupid;
        public int userid;
        public String type;
        public int typeId;
        public String comment;
        public int rating;
    }

    static class User {
        int id;
        String name, email, password, image, imageType;
        boolean bought;
        byte[] imageBytes;
    }

    static class Group {
        int id;
        String name;
        final List<Integer> members = new ArrayList<>();
    }

    static class Invite {
        final int groupId;
        boolean used;
        Invite(int groupId) { this.groupId = groupId; }
    }

    record Reply(int status, String contentType, byte[] body) {}

    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonWriteFeature.ESCAPE_NON_ASCII.mappedFeature(), true);
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** The password of the key store, which holds nothing but this run's own certificate. */
    public static final String STORE_PASSWORD = "stub-server";

    private final HttpsServer http;
    private final HttpServer upload;
    private final Path keyStore;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, TypeRec> types = new LinkedHashMap<>();
    private final Map<Integer, WorkRec> works = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private int nextUser = 1, nextGroup = 1, nextType = 1, nextWork = 1, nextImage = 1;

    private StubServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        keyStore = Files.createTempFile("stub-server", ".p12");
        Files.delete(keyStore);
        keyStore.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upload.createContext("/uploadFile", this::handle);
        upload.setExecutor(executor);
    }

    public static StubServer start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        StubServer server = new StubServer(port);
        server.http.start();
        server.upload.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The plain HTTP port that takes the photo upload at /uploadFile. */
    public int getUploadPort() {
        return upload.getAddress().getPort();
    }

    /** The PKCS12 file with the server's certificate, for a client's javax.net.ssl.trustStore. */
    public Path trustStore() {
        return keyStore;
    }

    public void stop() {
        http.stop(0);
        upload.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        ex.getRequestURI().getRawQuery(), contentType, body);
            }
        } catch (HttpError e) {
            reply = e.getMessage() == null ? empty(e.status) : new Reply(e.status, "text/plain", e.getMessage().getBytes(UTF_8));
        } catch (Exception e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        try {
            if (reply.contentType() != null) ex.getResponseHeaders().set("Content-Type", reply.contentType());
            int length = reply.body().length;
            ex.sendResponseHeaders(reply.status(), length == 0 ? -1 : length);
            if (length > 0) ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, String query, String contentType, byte[] body) throws IOException {
        if (method.equals("GET") && path.startsWith("/image/")) return image(path.substring("/image/".length()));
        if (path.equals("/uploadFile")) return upload(contentType, body);
        if (path.equals("/addtype")) return json(addType(JSON.readValue(body, TypeRec.class)));
        if (path.equals("/workoutcomplete")) return text(String.valueOf(addWork(JSON.readValue(body, WorkRec.class))));

        Map<String, String> p = form(query);
        p.putAll(form(new String(body, UTF_8)));
        switch (path) {
            case "/loginUserid":
                return json(userJson(userForDevice(req(p, "loginUserid"))));
            case "/login":
                return login(req(p, "email").trim(), req(p, "password"), p.get("userid"));
            case "/getgroups": {
                List<Object> list = new ArrayList<>();
                for (Group g : groupsOf(user(num(p, "userid")))) list.add(groupJson(g));
                return json(Map.of("groups", list));
            }
            case "/newgroup": {
                User u = user(num(p, "userid"));
                Group g = new Group();
                g.id = nextGroup++;
                g.name = req(p, "name");
                g.members.add(u.id);
                groups.put(g.id, g);
                return json(groupJson(g));
            }
            case "/leavegroup":
                group(num(p, "groupid")).members.remove(Integer.valueOf(num(p, "userid")));
                return empty(200);
            case "/generateInvitationCode":
                return text(newCode(group(num(p, "groupid")).id));
            case "/joingroup":
                return joinGroup(user(num(p, "userid")), req(p, "code").trim().toUpperCase(Locale.ROOT));
            case "/removetype":
                types.remove(num(p, "typeId"));
                return empty(200);
            case "/getwork": {
                String from = p.get("fromdateInMillis");
                long after = from == null || from.isBlank() ? Long.MIN_VALUE : Long.parseLong(from.trim());
                List<WorkRec> list = new ArrayList<>();
                for (WorkRec w : workOfGroups(groupsOf(user(num(p, "userid"))))) if (w.date > after) list.add(w);
                return json(Map.of("work", list));
            }
            case "/updateName":
                userForDevice(req(p, "loginUserid")).name = req(p, "newName");
                return empty(200);
            case "/updatetoken": {
                User u = user(num(p, "userid"));
                if (p.get("bought") != null) u.bought = Boolean.parseBoolean(p.get("bought").trim());
                return empty(200);
            }
            default:
                throw new HttpError(404, null);
        }
    }

    private static Reply json(Object value) throws IOException {
        return new Reply(200, "application/json", JSON.writeValueAsBytes(value));
    }

    private static Reply text(String s) {
        return new Reply(200, "text/plain", s.getBytes(UTF_8));
    }

    private static Reply empty(int status) {
        // An error status carries its code as text: Volley fails on an error with no body at all.
        return status >= 400 ? new Reply(status, "text/plain", String.valueOf(status).getBytes(UTF_8)) : new Reply(status, null, new byte[0]);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return map;
    }

    private static String req(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) throw new HttpError(400, "missing parameter " + key);
        return value;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(req(p, key).trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number for " + key);
        }
    }

    // ---- state lookups and changes ----

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new HttpError(404, null);
        return u;
    }

    private Group group(int id) {
        Group g = groups.get(id);
        if (g == null) throw new HttpError(404, null);
        return g;
    }

    private User newUser() {
        User u = new User();
        u.id = nextUser++;
        u.name = "User " + u.id;
        users.put(u.id, u);
        return u;
    }

    private User userForDevice(String device) {
        Integer id = device == null ? null : devices.get(device);
        if (id != null) return users.get(id);
        User u = newUser();
        if (device != null) devices.put(device, u.id);
        return u;
    }

    private Reply login(String email, String password, String device) throws IOException {
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                if (!Objects.equals(u.password, password)) return empty(200);
                if (device != null) devices.put(device, u.id);
                return json(userJson(u));
            }
        }
        User u = userForDevice(device);
        u.email = email;
        u.password = password;
        return json(userJson(u));
    }

    private String newCode(int groupId) {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            code = sb.toString();
        } while (invites.containsKey(code));
        invites.put(code, new Invite(groupId));
        return code;
    }

    private Reply joinGroup(User u, String code) throws IOException {
        Invite invite = invites.get(code);
        if (invite == null || !groups.containsKey(invite.groupId)) return empty(404);
        if (invite.used) return empty(208);
        invite.used = true;
        Group g = groups.get(invite.groupId);
        if (!g.members.contains(u.id)) g.members.add(u.id);
        return json(groupJson(g));
    }

    private TypeRec addType(TypeRec t) {
        if (t.id == 0) t.id = nextType++;
        else nextType = Math.max(nextType, t.id + 1);
        types.put(t.id, t);
        return t;
    }

    private int addWork(WorkRec w) {
        w.id = nextWork++;
        TypeRec t = types.get(w.typeId);
        if (t != null && w.groupid == 0) w.groupid = t.groupId;
        if (t != null && w.type == null) w.type = t.name;
        works.put(w.id, w);
        return w.id;
    }

    private Reply upload(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) throw new HttpError(400, "not multipart");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps bytes 1:1 to chars, so the file's bytes survive the string handling.
        String raw = new String(body, ISO_8859_1);
        Pattern nameRe = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        Pattern typeRe = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)");
        byte[] file = null;
        String fileType = null, userid = null;
        for (String part : raw.split(Pattern.quote("--" + boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String headers = part.substring(0, sep);
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = nameRe.matcher(headers);
            if (!name.find()) continue;
            if (name.group(1).equals("file")) {
                file = content.getBytes(ISO_8859_1);
                Matcher type = typeRe.matcher(headers);
                fileType = type.find() ? type.group(1).trim() : null;
            } else if (name.group(1).equals("userid")) {
                userid = new String(content.getBytes(ISO_8859_1), UTF_8).trim();
            }
        }
        if (file == null || userid == null) throw new HttpError(400, "need parts file and userid");
        User u = user(Integer.parseInt(userid));
        u.imageBytes = file;
        u.imageType = fileType != null && fileType.startsWith("image/") ? fileType : "application/octet-stream";
        u.image = "https://127.0.0.1:" + getPort() + "/image/" + u.id + "?v=" + nextImage++;
        return empty(200);
    }

    private Reply image(String id) {
        User u;
        try {
            u = users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null || u.imageBytes == null) return empty(404);
        return new Reply(200, u.imageType, u.imageBytes);
    }

    // ---- JSON views ----

    private List<Group> groupsOf(User u) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(u.id)) list.add(g);
        return list;
    }

    private List<WorkRec> workOfGroups(List<Group> gs) {
        Set<Integer> ids = new HashSet<>();
        for (Group g : gs) ids.add(g.id);
        List<WorkRec> list = new ArrayList<>();
        for (WorkRec w : works.values()) if (ids.contains(w.groupid)) list.add(w);
        list.sort(Comparator.comparingLong((WorkRec w) -> w.date).thenComparingInt(w -> w.id).reversed());
        return list;
    }

    private Map<String, Object> userJson(User u) {
        List<Group> gs = groupsOf(u);
        List<Object> groupList = new ArrayList<>();
        Map<String, Object> attendants = new LinkedHashMap<>();
        for (Group g : gs) {
            groupList.add(groupJson(g));
            for (int member : g.members) attendants.putIfAbsent(String.valueOf(member), attendantJson(users.get(member), g));
        }
        attendants.putIfAbsent(String.valueOf(u.id), attendantJson(u, null));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("email", u.email);
        m.put("image", u.image);
        m.put("bought", u.bought);
        m.put("groups", groupList);
        m.put("attendantMap", attendants);
        m.put("work", workOfGroups(gs));
        return m;
    }

    private Map<String, Object> groupJson(Group g) {
        List<Object> attendants = new ArrayList<>();
        for (int member : g.members) attendants.add(attendantJson(users.get(member), g));
        List<TypeRec> groupTypes = new ArrayList<>();
        for (TypeRec t : types.values()) if (t.groupId == g.id) groupTypes.add(t);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.id);
        m.put("name", g.name);
        m.put("attendants", attendants);
        m.put("type", groupTypes);
        m.put("work", workOfGroups(List.of(g)));
        return m;
    }

    /** The member as seen in group g (g null: a plain entry with groupId 0). */
    private Map<String, Object> attendantJson(User u, Group g) {
        Set<LocalDate> days = new HashSet<>();
        List<Object> stats = new ArrayList<>();
        if (g != null) {
            for (WorkRec w : works.values()) if (w.groupid == g.id && w.userid == u.id) days.add(day(w.date));
            for (TypeRec t : types.values()) {
                if (t.groupId != g.id) continue;
                List<WorkRec> mine = new ArrayList<>();
                for (WorkRec w : works.values()) if (w.userid == u.id && w.typeId == t.id) mine.add(w);
                if (!mine.isEmpty()) stats.add(stats(u, g, t, mine));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("email", u.email);
        m.put("image", u.image);
        m.put("groupId", g == null ? 0 : g.id);
        m.put("days", days.size());
        m.put("stats", stats);
        return m;
    }

    // ---- stats ----

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** "[1,0,1,0,0,0,0]" (Monday first) to flags, or null when not given. */
    private static boolean[] weekdays(String s) {
        if (s == null || s.isBlank()) return null;
        String[] parts = s.replaceAll("[\\[\\]\"\\s]", "").split(",");
        boolean[] flags = new boolean[7];
        for (int i = 0; i < Math.min(7, parts.length); i++) flags[i] = parts[i].equals("1") || parts[i].equalsIgnoreCase("true");
        return flags;
    }

    private Map<String, Object> stats(User u, Group g, TypeRec t, List<WorkRec> mine) {
        Set<LocalDate> done = new HashSet<>();
        long lastDate = Long.MIN_VALUE;
        for (WorkRec w : mine) {
            done.add(day(w.date));
            lastDate = Math.max(lastDate, w.date);
        }
        LocalDate today = LocalDate.now();
        // Without a start date, count from the member's first work of this activity.
        LocalDate start = t.startdate != null ? day(t.startdate) : done.stream().min(Comparator.naturalOrder()).orElse(today);
        boolean[] weekdays = weekdays(t.weekdays);
        List<Boolean> finished = new ArrayList<>(); // one entry per due day, oldest first
        boolean todayDue = false;
        for (LocalDate d = start; !d.isAfter(today); d = d.plusDays(1)) {
            long n = ChronoUnit.DAYS.between(start, d);
            boolean due = t.every == 1
                    || (t.every > 1 && n % t.every == 0)
                    || (weekdays != null && weekdays[d.getDayOfWeek().getValue() - 1])
                    || (t.every <= 0 && weekdays == null);
            if (due) {
                finished.add(done.contains(d));
                todayDue = d.equals(today);
            }
        }
        int finishedDays = 0, best = 0, run = 0;
        for (boolean f : finished) {
            if (f) {
                finishedDays++;
                best = Math.max(best, ++run);
            } else {
                run = 0;
            }
        }
        int i = finished.size() - 1;
        if (todayDue && !finished.get(i)) i--;
        int streak = 0;
        while (i >= 0 && finished.get(i)) {
            streak++;
            i--;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", u.id);
        m.put("group", g.id);
        m.put("type", t.id);
        m.put("possibleDays", finished.size());
        m.put("finishedDays", finishedDays);
        m.put("streak", streak);
        m.put("bestStreak", best);
        m.put("lastDate", lastDate == Long.MIN_VALUE ? null : lastDate);
        m.put("lastTypeName", t.name);
        return m;
    }
}
