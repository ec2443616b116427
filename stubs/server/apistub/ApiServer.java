// Stand-in for the app's web API and gallery server, which can't be had here. Written from the
// app's callers alone: it keeps users, tokens, reset codes and the ranking in memory while it runs,
// and serves stubs/gallery as a web server's directory index. Started in-process by the tests and
// by StartApp on this machine.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.MultipartReader;
import okio.Okio;

public class ApiServer {
    /**
     * One account: code is its key in users and is not changed here, the password is compared as
     * plain text at login, and email may be null when none was given at registration or a profile
     * post cleared it.
     */
    public static class User {
        public String password, code, email;
        public int salahCount, monthSalah;
    }

    /**
     * One ranking row: count is the last salah_count posted for its code, not a running sum, and
     * country is the server's country field at that post.
     */
    public static class Entry {
        public int count;
        public String country;
    }

    /** Users by device code. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Device code by bearer token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The last reset code mailed, by email; a used code is removed. */
    public final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    /** The ranking, by device code. */
    public final Map<String, Entry> ranking = new ConcurrentHashMap<>();
    /** Stands in for the look-up of a country by the caller's address. */
    public volatile String country = System.getProperty("apistub.country", "Egypt");

    private final HttpServer server;
    /**
     * Resolved against the working directory, so gallery files are found only when the process
     * runs from the folder that holds stubs.
     */
    private final Path gallery = Paths.get("stubs/gallery");
    private final SecureRandom random = new SecureRandom();

    /**
     * Binds to the loopback address only, so other machines can't reach it; port 0 asks for any
     * free port, which port() then reports. Handlers run on a cached pool, several at once, which
     * is why the shared maps are concurrent.
     */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::api);
        server.createContext("/gallery/", this::gallery);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Routes each /api/ request by method and path, e.g. a POST to /api/password/reset becomes the
     * key POST password/reset; any method other than POST is treated as GET.
     */
    private void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            boolean post = ex.getRequestMethod().equals("POST");
            // Only POST bodies are read, and only multipart ones, so a GET never sees form fields.
            Map<String, String> form = post ? form(ex) : new HashMap<>();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // The token may come with or without the Bearer prefix; an unknown token leaves
            // authUser null, which matters only to the profile routes.
            User authUser = auth == null ? null : byToken(auth.replaceFirst("^Bearer ", ""));
            switch ((post ? "POST " : "GET ") + path) {
                case "POST register": register(ex, form); break;
                case "POST login": login(ex, form); break;
                case "POST forgot-password": forgotPassword(ex, form); break;
                case "POST check-token": {
                    // Checks the code without using it up, so the same code still works for
                    // password/reset afterwards.
                    boolean ok = isResetCode(form.get("email"), form.get("token"));
                    send(ex, ok ? 200 : 400, new JSONObject().put("status", ok ? 200 : 400));
                    break;
                }
                case "POST password/reset": {
                    String email = form.get("email");
                    User user = byEmail(email);
                    // A missing email ends in 400 either way: with no users byEmail returns null,
                    // otherwise it throws and the catch below answers.
                    if (user == null || !isResetCode(email, form.get("token"))) {
                        send(ex, 400, new JSONObject().put("message", "invalid token"));
                        break;
                    }
                    user.password = form.get("password");
                    // Removing the code makes it single-use; a second reset with it fails the
                    // check above.
                    resetCodes.remove(email);
                    send(ex, 200, new JSONObject().put("message", "password changed"));
                    break;
                }
                case "GET profile":
                    if (authUser == null) send(ex, 401, new JSONObject().put("message", "unauthorized"));
                    else send(ex, 200, new JSONObject().put("user", json(authUser)));
                    break;
                case "POST profile":
                    if (authUser == null) {
                        send(ex, 401, new JSONObject().put("message", "unauthorized"));
                        break;
                    }
                    // A missing or non-numeric count throws, so the request ends as 400 bad
                    // request from the catch below.
                    authUser.salahCount = Integer.parseInt(form.get("salah_count"));
                    authUser.monthSalah = Integer.parseInt(form.get("month_salah"));
                    String email = form.get("email");
                    // An empty or missing email clears the address rather than keeping the old
                    // one.
                    authUser.email = email == null || email.isEmpty() ? null : email;
                    send(ex, 201, new JSONObject().put("user", json(authUser)));
                    break;
                case "POST statistics/create-update": {
                    // Takes no token: the row is keyed by the form's code and created on first
                    // post, and a missing code makes computeIfAbsent throw on the concurrent map,
                    // giving 400.
                    Entry entry = ranking.computeIfAbsent(form.get("code"), c -> new Entry());
                    entry.count = Integer.parseInt(form.get("salah_count"));
                    entry.country = country;
                    send(ex, 201, new JSONObject().put("message", "saved"));
                    break;
                }
                case "GET statistics": {
                    JSONArray top = new JSONArray();
                    List<Map.Entry<String, Entry>> sorted = new ArrayList<>(ranking.entrySet());
                    // Highest count first, e.g. counts 3, 9, 5 list as 9, 5, 3, and only the first
                    // 100 are sent; order among equal counts follows the map's iteration, which is
                    // unspecified.
                    sorted.sort((a, b) -> Integer.compare(b.getValue().count, a.getValue().count));
                    for (Map.Entry<String, Entry> e : sorted.subList(0, Math.min(100, sorted.size()))) {
                        top.put(new JSONObject().put("salah_count", e.getValue().count)
                                .put("country", e.getValue().country).put("code", e.getKey()));
                    }
                    send(ex, 200, new JSONObject().put("top100", top));
                    break;
                }
                default:
                    send(ex, 404, new JSONObject().put("message", "not found"));
            }
        } catch (Exception e) {
            // Any failure while parsing or handling, such as a bad number or a missing field, ends
            // with this fixed 400 body.
            send(ex, 400, "application/json", "{\"message\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Needs a code and a password; the email is optional but, when given, must not belong to
     * another user. No token is issued here, so a client logs in after registering.
     */
    private void register(HttpExchange ex, Map<String, String> form) throws Exception {
        String code = form.get("code"), email = form.get("email");
        if (code == null || form.get("password") == null) {
            send(ex, 400, new JSONObject().put("message", "password and code are required"));
        } else if (users.containsKey(code) || (email != null && byEmail(email) != null)) {
            send(ex, 409, new JSONObject().put("message", "code or email taken"));
        } else {
            User user = new User();
            user.password = form.get("password");
            user.code = code;
            user.email = email;
            users.put(code, user);
            send(ex, 201, new JSONObject().put("user", json(user)));
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws Exception {
        String email = form.get("email");
        // An email, when present, wins over the code; with neither, String.valueOf turns the
        // missing code into the key "null".
        User user = email != null ? byEmail(email) : users.get(String.valueOf(form.get("code")));
        if (user == null) {
            send(ex, 404, new JSONObject().put("message", "no such user"));
        } else if (!user.password.equals(form.get("password"))) {
            send(ex, 400, new JSONObject().put("message", "wrong password"));
        } else {
            // Each login adds a fresh random token, and this class never removes tokens, so
            // earlier ones stay valid while the server runs.
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.code);
            send(ex, 200, new JSONObject().put("access_token", token).put("user", json(user)));
        }
    }

    private void forgotPassword(HttpExchange ex, Map<String, String> form) throws Exception {
        String email = form.get("email");
        if (email == null || byEmail(email) == null) {
            send(ex, 404, new JSONObject().put("message", "unknown email"));
            return;
        }
        // Zero-padded to six digits, e.g. a draw of 4821 gives 004821; a new request replaces any
        // earlier code for the same email.
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(email, code);
        String e = URLEncoder.encode(email, "UTF-8");
        // The mail is only printed to standard output, with the email URL-encoded in the link so
        // characters such as + survive the query string.
        System.out.println("Mail to " + email + ": your reset code is " + code
                + "\n  or open http://localhost:" + port() + "/reset-password?e=" + e + "&t=" + code);
        send(ex, 201, new JSONObject().put("message", "mail sent"));
    }

    private boolean isResetCode(String email, String token) {
        return email != null && token != null && token.equals(resetCodes.get(email));
    }

    private User byEmail(String email) {
        // Scans all users and returns the first match; users with no email never match, and a null
        // argument throws as soon as any user exists.
        return users.values().stream().filter(u -> email.equals(u.email)).findFirst().orElse(null);
    }

    private User byToken(String token) {
        String code = tokens.get(token);
        return code == null ? null : users.get(code);
    }

    private static JSONObject json(User u) throws Exception {
        // JSONObject.put drops a key whose value is null, so NULL keeps email in the output as an
        // explicit null.
        return new JSONObject().put("code", u.code).put("email", u.email == null ? JSONObject.NULL : u.email)
                .put("salah_count", u.salahCount).put("month_salah", u.monthSalah);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Only multipart bodies are parsed; a urlencoded or typeless POST yields an empty form, so
        // every required field counts as missing.
        if (type == null || !type.contains("boundary=")) return form;
        // Takes everything after boundary= to the end of the header, so a quoted boundary or a
        // parameter after it would end up in the value.
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(ex.getRequestBody())), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                // Extracts the quoted name from the disposition; a repeated name keeps the last
                // part's body, and file parts are read as UTF-8 text like any other.
                String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                form.put(name, part.body().readUtf8());
            }
        }
        return form;
    }

    private void gallery(HttpExchange ex) throws IOException {
        // Only the path counts; query strings such as the listing's sort links are ignored, so the
        // index always comes back sorted by name.
        String rel = ex.getRequestURI().getPath().substring("/gallery/".length());
        Path file = gallery.resolve(rel).normalize();
        // Normalizing before this check keeps paths like ../x, which resolve to stubs/x, from
        // reaching files outside the gallery; they get 404.
        if (!file.startsWith(gallery)) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (rel.isEmpty()) {
            List<String> files;
            try (Stream<Path> walk = Files.walk(gallery)) {
                // Lists files in subfolders too, as relative paths with forward slashes, so each
                // link resolves under /gallery/ from the index page.
                files = walk.filter(Files::isRegularFile).map(p -> gallery.relativize(p).toString().replace('\\', '/'))
                        .sorted().collect(Collectors.toList());
            }
            StringBuilder html = new StringBuilder("<html><head><title>Index of /gallery</title></head><body>"
                    + "<h1>Index of /gallery</h1><table><tr><th><a href=\"?C=N;O=D\">Name</a></th>"
                    + "<th><a href=\"?C=M;O=A\">Last modified</a></th><th><a href=\"?C=S;O=A\">Size</a></th>"
                    + "<th><a href=\"?C=D;O=A\">Description</a></th></tr>"
                    + "<tr><td><a href=\"/\">Parent Directory</a></td></tr>");
            for (String f : files) {
                html.append("<tr><td><a href=\"").append(f).append("\">").append(f).append("</a></td></tr>");
            }
            send(ex, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (Files.isRegularFile(file)) {
            String name = file.toString();
            // The type is guessed from the name alone: .mp4 is sent as video, anything else as a
            // JPEG image.
            send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws Exception {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, so empty replies such as the 404s
        // send headers only; closing the stream completes the exchange.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
