// Stand-in for the app's backend server (the real one can't be had): a small JDK HTTP server that
// answers the form-encoded POSTs the app sends to R.string.service_url + path.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class BackendServer {

    /** A reply: status plus body; an empty body is sent with no content at all. */
    record Reply(int status, String body, String type) {
        static Reply json(Object value) { return new Reply(200, Json.write(value), "application/json; charset=utf-8"); }
        static Reply text(Object value) { return new Reply(200, String.valueOf(value), "text/plain; charset=utf-8"); }
        static Reply empty(int status) { return new Reply(status, "", "text/plain"); }
    }

    static final class User {
        String cedula, password, name, email, phone;
        final String uuid = UUID.randomUUID().toString();
        String token = "", foto = "", fotoUpdated = "0", fechaNac = "";
        int sexo, estado, failures;
        long lockedUntil;
        final Map<String, Map<String, String>> messages = new LinkedHashMap<>(); // by message id
        final List<String> groups = new ArrayList<>();
        final Set<Integer> subscribed = new LinkedHashSet<>();
    }

    static final int MAX_FAILURES = 3;
    static final long LOCK_MILLIS = 5 * 60 * 1000;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Map<String, String>, Reply>> routes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();            // by cedula digits
    private final Map<String, String[]> pending = new HashMap<>();            // cedula digits -> {code, phone}
    private final Map<String, String> codes = new HashMap<>();                // phone/cedula/carnet -> last code
    private final Map<String, Map<String, Object>> registers = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> people = new LinkedHashMap<>(); // "rid|cedula" -> record
    private final Map<String, Map<String, String>> answers = new LinkedHashMap<>(); // notification id -> record
    private final List<Map<String, String>> shares = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();             // dispositivo -> token
    private final Map<Integer, String> topics = new LinkedHashMap<>();
    private final Map<String, String> qrIds = new HashMap<>();                  // code text -> id
    private final Map<String, Map<String, String>> qrSaved = new LinkedHashMap<>(); // "uuid|id" -> saved code
    private final Map<Integer, Map<String, Object>> qrTypes = new LinkedHashMap<>();
    private int version = 1, nextMessageId = 1;
    private byte[] updateFile;                                                   // served at UPDATE_FILE

    /** R.string.url_update_file + "veqr.apk": the APK the update screen downloads (a GET). */
    static final String UPDATE_FILE = "descargas/veqr.apk";

    private BackendServer(int port) throws IOException {
        routes.put("version/get", p -> Reply.text(version));
        routes.put("persona/validar/username", this::validateUsername);
        routes.put("persona/validar/carnet", this::validateCarnet);
        routes.put("persona/obtener/codigo/telefono", this::phoneCode);
        routes.put("autenticar/persona/username", this::authUsername);
        routes.put("autenticar/persona/carnet", this::authCarnet);
        routes.put("persona/get/perfil/completo", signedIn(this::getProfile));
        routes.put("persona/set/perfil/completo", signedIn(this::setProfile));
        routes.put("persona/registro/list", signedIn(this::listRegisters));
        routes.put("persona/registro/new", signedIn(this::newRegister));
        routes.put("persona/registro/remove", signedIn(this::removeRegister));
        routes.put("registrar/persona/new", signedIn(this::newPerson));
        routes.put("registro/especial/salud", signedIn(this::newPerson));
        routes.put("registrar/persona/remove", signedIn(this::removePerson));
        routes.put("mensajes/respuesta/new", signedIn(this::newAnswer));
        routes.put("mensajes/list", signedIn(this::listMessages));
        routes.put("mensajes/registro/compartir", signedIn(this::shareMessage));
        routes.put("registro/dispositivo/token", this::deviceToken);
        routes.put("persona/grupos/list", signedIn(this::listGroups));
        routes.put("persona/suscripcion/list", signedIn(this::listTopics));
        routes.put("persona/qr/new", signedIn(this::newQr));
        routes.put("persona/tqr/get", signedIn(this::getQrType));
        routes.put("persona/qr/update", signedIn(this::updateQr));
        routes.put("persona/qr/remove", signedIn(this::removeQr));
        qrType(QR_URL, "Enlace", "#1565C0", "#0D47A1");
        qrType(QR_PHONE, "Tel\u00e9fono", "#2E7D32", "#1B5E20");
        qrType(QR_EMAIL, "Correo", "#6A1B9A", "#4A148C");
        qrType(QR_TEXT, "Texto", "#424242", "#212121");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.createContext("/maps/api/staticmap", this::staticMap);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }

    public synchronized void addUser(String cedula, String password, String name, String email, String phone) {
        User u = users.computeIfAbsent(digits(cedula), k -> new User());
        u.cedula = cedula;
        u.password = password == null ? "" : password;
        u.name = name == null ? "" : name;
        u.email = email == null ? "" : email;
        u.phone = phone == null ? "" : phone;
    }

    /** A register that every signed-in user gets from persona/registro/list. */
    public synchronized void addRegister(String id, String title, String description, int type, String questionsJson) {
        registers.put(id, register(id, title, description, type, questionsJson, ""));
    }

    /** Queues a message (push data keys: title, message, type, ...) for a user; fills id and timestamp when absent; returns the id. */
    public synchronized int addMessage(String cedula, Map<String, String> fields) {
        User u = known(cedula);
        Map<String, String> m = new LinkedHashMap<>(fields);
        Integer given = toInt(m.get("id"));
        int id = given != null ? given : nextMessageId;
        nextMessageId = Math.max(nextMessageId, id + 1);
        m.put("id", String.valueOf(id));
        m.putIfAbsent("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        u.messages.put(String.valueOf(id), m);
        return id;
    }

    /** A messaging group (topic name) the user belongs to, answered by persona/grupos/list. */
    public synchronized void addGroup(String cedula, String group) { known(cedula).groups.add(group); }

    /** A topic listed by persona/suscripcion/list. */
    public synchronized void addTopic(int id, String name) { topics.put(id, name); }

    public synchronized void subscribe(String cedula, int topicId) { known(cedula).subscribed.add(topicId); }

    /** The push token last registered for a device ("dispositivo"); null if none. */
    public synchronized String pushToken(String device) { return pushTokens.get(device); }

    /** The server's current app version, answered by version/get. */
    public synchronized void setVersion(int version) { this.version = version; }

    /** The APK of the current version, served at UPDATE_FILE; none (404) until set. */
    public synchronized void setUpdateFile(byte[] apk) { this.updateFile = apk; }

    /** The last code sent "by SMS" for a phone number, a cedula or a carnet; null if none. */
    public synchronized String lastCode(String key) {
        String c = codes.get(key);
        return c != null ? c : codes.get(digits(key));
    }

    /**
     * The text of the last SMS sent for a phone number, a cedula or a carnet: the sender's name,
     * "codigo de confirmacion" and the code as "123 456", as the app's SMS receiver and confirm
     * screen read it; null if none.
     */
    public synchronized String lastSms(String key) {
        String c = lastCode(key);
        return c == null ? null
                : "confirm-sender.example: su codigo de confirmacion es " + c.substring(0, 3) + " " + c.substring(3);
    }

    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : received.getOrDefault(strip(path), List.of())) list.add(new LinkedHashMap<>(m));
        return list;
    }

    public static void main(String[] a) throws InterruptedException {
        BackendServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("backend stand-in at " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try (ex) {
            String path = strip(ex.getRequestURI().getPath());
            if (path.equals(UPDATE_FILE) && "GET".equals(ex.getRequestMethod())) {
                sendUpdateFile(ex);
                return;
            }
            Map<String, String> params = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                Function<Map<String, String>, Reply> route = routes.get(path);
                if (route == null) {
                    r = Reply.empty(404);
                } else if (!"POST".equals(ex.getRequestMethod())) {
                    r = Reply.empty(405);
                } else {
                    received.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
                    try {
                        r = route.apply(params);
                    } catch (RuntimeException e) {
                        r = Reply.empty(500);
                    }
                }
            }
            byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
    }

    /**
     * Stands in for the static-map image server (a GET that map messages send): a PNG of the
     * asked "size", in a map colour, with a red dot in the middle when "markers" is given.
     */
    private void staticMap(HttpExchange ex) throws IOException {
        try (ex) {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseForm(query == null ? "" : query);
            synchronized (this) {
                received.computeIfAbsent("maps/api/staticmap", k -> new ArrayList<>()).add(q);
            }
            String[] size = q.getOrDefault("size", "600x300").split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int dx = x - w / 2, dy = y - h / 2;
                    img.setRGB(x, y, q.containsKey("markers") && dx * dx + dy * dy <= 64 ? 0xD32F2F : 0xE8E4D8);
                }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream os = ex.getResponseBody()) { os.write(png.toByteArray()); }
        }
    }

    private void sendUpdateFile(HttpExchange ex) throws IOException {
        byte[] apk;
        synchronized (this) { apk = updateFile; }
        if (apk == null) { ex.sendResponseHeaders(404, -1); return; }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apk.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(apk); }
    }

    // ---- sign-in ----

    private Reply validateUsername(Map<String, String> p) {
        User u = users.get(digits(p.get("u")));
        if (u == null) return Reply.json(Map.of("op", 0));
        long now = System.currentTimeMillis();
        if (u.lockedUntil > now) return Reply.json(Map.of("op", 7));
        if (u.password.isEmpty() || !u.password.equals(p.getOrDefault("p", ""))) {
            if (++u.failures >= MAX_FAILURES) { u.failures = 0; u.lockedUntil = now + LOCK_MILLIS; return Reply.json(Map.of("op", 7)); }
            return Reply.json(Map.of("op", 6));
        }
        u.failures = 0;
        if (!validPhone(u.phone)) return Reply.json(Map.of("op", 5));
        issueCode(u, u.phone, null);
        u.token = hex(16);
        return Reply.json(Map.of("op", 1, "t", u.token, "p", u.phone));
    }

    private Reply validateCarnet(Map<String, String> p) {
        User u = byCarnet(p.get("carnet"));
        if (u == null) return Reply.json(Map.of("op", 0));
        return Reply.json(Map.of("op", u.password.isEmpty() ? 1 : 9));
    }

    private Reply phoneCode(Map<String, String> p) {
        String phone = p.getOrDefault("telefono", ""), carnet = p.get("carnet");
        User u = byCarnet(carnet);
        if (u == null) return Reply.json(Map.of("op", 6));
        if (!validPhone(phone)) return Reply.json(Map.of("op", 5));
        for (User other : users.values())
            if (other != u && digits(other.phone).equals(digits(phone))) return Reply.json(Map.of("op", 3));
        if (!u.phone.isEmpty() && !digits(u.phone).equals(digits(phone))) return Reply.json(Map.of("op", 2));
        boolean resend = pending.containsKey(digits(u.cedula));
        issueCode(u, phone, carnet);
        return Reply.json(Map.of("op", resend ? 7 : 4));
    }

    private Reply authUsername(Map<String, String> p) {
        return authenticate(users.get(digits(p.get("u"))), p.get("c"), null);
    }

    private Reply authCarnet(Map<String, String> p) {
        return authenticate(byCarnet(p.get("carnet")), p.get("codigo"), p.getOrDefault("telefono", ""));
    }

    /** A wrong or missing code is an empty 403, which the confirm screen shows as "validate code". */
    private Reply authenticate(User u, String code, String phone) {
        String[] issued = u == null ? null : pending.get(digits(u.cedula));
        if (issued == null || code == null || !issued[0].equals(code.replace(" ", ""))
                || (phone != null && !digits(issued[1]).equals(digits(phone)))) return Reply.empty(403);
        pending.remove(digits(u.cedula));
        if (u.phone.isEmpty()) u.phone = issued[1];
        return Reply.json(Map.of("nombres", u.name, "foto_updated", u.fotoUpdated, "uuid", u.uuid, "email", u.email));
    }

    private void issueCode(User u, String phone, String carnet) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        pending.put(digits(u.cedula), new String[]{code, phone});
        codes.put(phone, code);
        codes.put(u.cedula, code);
        codes.put(digits(u.cedula), code);
        if (carnet != null) codes.put(carnet, code);
    }

    // ---- signed-in paths: screenname is "P" + the uuid given at sign-in (or "P" + cedula) ----

    private interface UserRoute { Reply apply(User u, Map<String, String> p); }

    private Function<Map<String, String>, Reply> signedIn(UserRoute route) {
        return p -> {
            User u = signedInUser(p);
            return u == null ? Reply.empty(401) : route.apply(u, p);
        };
    }

    private User signedInUser(Map<String, String> p) {
        String s = p.getOrDefault("screenname", "");
        if (!s.startsWith("P") || s.length() < 2) return null;
        String id = s.substring(1);
        for (User c : users.values()) if (c.uuid.equals(id)) return c;
        return users.get(digits(id));
    }

    private Reply getProfile(User u, Map<String, String> p) {
        boolean clientHasPhoto = !u.foto.isEmpty() && u.fotoUpdated.equals(p.get("timestamp"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("username", u.cedula);
        m.put("nombres", u.name);
        m.put("sexo", u.sexo);
        m.put("fecha_nac", u.fechaNac);
        m.put("email", u.email);
        m.put("foto", clientHasPhoto ? "" : u.foto);
        m.put("foto_updated", u.fotoUpdated);
        m.put("telefono", u.phone);
        m.put("estado", u.estado);
        return Reply.json(m);
    }

    private Reply setProfile(User u, Map<String, String> p) {
        String email = p.getOrDefault("email", ""), fecha = p.get("fecha_nac"), foto = p.get("foto");
        Integer sexo = toInt(p.get("sexo")), estado = toInt(p.get("estado"));
        boolean ok = sexo != null && estado != null && p.containsKey("nombres")
                && (email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                && (fecha == null || fecha.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}"))
                && (foto == null || foto.startsWith("data:image/"));
        if (!ok) return Reply.json(Map.of("op", 0));
        u.email = email;
        u.name = p.get("nombres");
        u.sexo = sexo;
        u.estado = estado;
        if (fecha != null) u.fechaNac = fecha;
        if (foto != null) {
            u.foto = foto;
            u.fotoUpdated = String.valueOf(Math.max(System.currentTimeMillis() / 1000, Long.parseLong(u.fotoUpdated) + 1));
        }
        return Reply.json(Map.of("op", 1));
    }

    // ---- registers and uploads ----

    private Reply listRegisters(User u, Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : registers.values()) {
            Object owner = r.get("owner");
            if ("".equals(owner) || u.uuid.equals(owner)) {
                Map<String, Object> copy = new LinkedHashMap<>(r);
                copy.remove("owner");
                list.add(copy);
            }
        }
        return Reply.json(list);
    }

    private Reply newRegister(User u, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        if (id.isEmpty() || !p.containsKey("titulo")) return Reply.empty(400);
        Map<String, Object> old = registers.get(id);
        if (old != null && !u.uuid.equals(old.get("owner"))) return Reply.text(0);
        registers.put(id, register(id, p.get("titulo"), p.getOrDefault("descripcion", ""), 1, "[]", u.uuid));
        return Reply.text(1);
    }

    private Reply removeRegister(User u, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        if (id.isEmpty()) return Reply.empty(400);
        Map<String, Object> old = registers.get(id);
        if (old != null && !u.uuid.equals(old.get("owner"))) return Reply.text(0);
        registers.remove(id);
        return Reply.text(1);
    }

    /** registrar/persona/new and registro/especial/salud: uploadService reads {op, nombres} from both. */
    private Reply newPerson(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), cedula = p.getOrDefault("cedula", ""), carnet = p.getOrDefault("carnet", "");
        if (rid.isEmpty() || (cedula.isEmpty() && carnet.isEmpty())) return Reply.empty(400);
        Map<String, String> rec = new LinkedHashMap<>(p);
        rec.remove("token");
        rec.remove("current_timestamp");
        rec.put("by", u.uuid);
        people.put(rid + "|" + cedula, rec);
        User holder = users.get(digits(cedula));
        return Reply.json(Map.of("op", 1, "nombres", holder == null ? "" : holder.name));
    }

    private Reply removePerson(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), cedula = p.getOrDefault("cedula", "");
        if (rid.isEmpty() || cedula.isEmpty()) return Reply.empty(400);
        people.remove(rid + "|" + cedula);
        return Reply.text(1);
    }

    private Reply newAnswer(User u, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        if (toInt(id) == null) return Reply.text(0);
        answers.put(id, Map.of("datos", p.getOrDefault("datos", ""), "fecha", p.getOrDefault("fecha", ""), "by", u.uuid));
        return Reply.text(1);
    }

    // ---- messages, push token, groups and topics ----

    private Reply listMessages(User u, Map<String, String> p) {
        return Reply.json(u.messages.values());
    }

    private Reply shareMessage(User u, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        if (!u.messages.containsKey(id)) return Reply.text(0);
        shares.add(Map.of("id", id, "by", u.uuid, "at", p.getOrDefault("current_timestamp", "")));
        return Reply.text(1);
    }

    /** Also taken before sign-in, from screenname "A" + any id. */
    private Reply deviceToken(Map<String, String> p) {
        if (signedInUser(p) == null && !p.getOrDefault("screenname", "").startsWith("A")) return Reply.empty(401);
        String device = p.getOrDefault("dispositivo", ""), token = p.getOrDefault("token_fire", "");
        if (device.isEmpty() || token.isEmpty()) return Reply.text(0);
        pushTokens.put(device, token);
        return Reply.text(1);
    }

    private Reply listGroups(User u, Map<String, String> p) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String g : u.groups) list.add(Map.of("grupo", g));
        return Reply.json(list);
    }

    private Reply listTopics(User u, Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        topics.forEach((id, name) -> list.add(Map.of("id", id, "nombre", name, "s", u.subscribed.contains(id) ? 1 : 0)));
        return Reply.json(Map.of("tematicas", list));
    }

    // ---- the user's QR codes ----

    static final int QR_URL = 1, QR_PHONE = 2, QR_EMAIL = 3, QR_TEXT = 4;

    private static int qrTypeOf(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.matches("(https?://|www\\.)\\S+")) return QR_URL;
        if (t.matches("(tel:)?\\+?[\\d\\s()-]{7,20}")) return QR_PHONE;
        if (t.startsWith("mailto:") || t.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return QR_EMAIL;
        return QR_TEXT;
    }

    private void qrType(int id, String name, String color1, String color2) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("t", "<b>" + name + "</b>");
        d.put("ic", "");
        d.put("ii", "");
        d.put("i", "");
        d.put("cf1", color1);
        d.put("cf2", color2);
        d.put("cp", "#FFFFFF");
        qrTypes.put(id, d);
    }

    /** "data" is a JSON string (the caller parses it twice); "a" and "p" inside it are JSON strings too. */
    private Reply newQr(User u, Map<String, String> p) {
        String text = p.getOrDefault("l", "");
        if (text.isEmpty()) return Reply.empty(400);
        String id = qrIds.computeIfAbsent(text, k -> String.valueOf(qrIds.size() + 1));
        int tipo = qrTypeOf(text);
        Map<String, String> saved = qrSaved.get(u.uuid + "|" + id);
        boolean held = saved != null;
        if (!held) {
            saved = new LinkedHashMap<>(Map.of("l", text, "tipo", String.valueOf(tipo), "r", "[]", "pu", "0", "fecha", ""));
            qrSaved.put(u.uuid + "|" + id, saved);
        }
        saved.put("ft", p.getOrDefault("ft", ""));
        String name = String.valueOf(qrTypes.get(tipo).get("t")).replaceAll("<[^>]*>", "");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tipo", tipo);
        data.put("id", id);
        data.put("e", held ? 1 : 0);
        data.put("a", Json.write(List.of(Map.of("a", 1, "n", name, "v", text))));
        data.put("p", Json.write(List.of(Map.of("id", 1, "t", 2, "p", "Nota", "o", 0))));
        data.put("cp", "");
        data.put("cf1", "");
        data.put("pu", toInt(saved.get("pu")));
        data.put("u", "");
        return Reply.json(Map.of("data", Json.write(data)));
    }

    private Reply getQrType(User u, Map<String, String> p) {
        Integer id = toInt(p.getOrDefault("id", ""));
        Map<String, Object> design = id == null ? null : qrTypes.get(id);
        return design == null ? Reply.empty(400) : Reply.json(design);
    }

    private Reply updateQr(User u, Map<String, String> p) {
        Map<String, String> saved = qrSaved.get(u.uuid + "|" + p.getOrDefault("id", ""));
        Integer pu = toInt(p.getOrDefault("pu", ""));
        if (saved == null || pu == null) return Reply.text(0);
        saved.put("r", p.getOrDefault("r", ""));
        saved.put("pu", String.valueOf(pu));
        saved.put("fecha", p.getOrDefault("fecha", ""));
        return Reply.text(1);
    }

    private Reply removeQr(User u, Map<String, String> p) {
        return Reply.text(qrSaved.remove(u.uuid + "|" + p.getOrDefault("id", "")) == null ? 0 : 1);
    }

    private static Map<String, Object> register(String id, String title, String description, int type, String questions, String owner) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("titulo", title == null ? "" : title);
        r.put("descripcion", description == null ? "" : description);
        r.put("tipo", type);
        for (String k : new String[]{"rapido", "v", "l", "max", "md", "gps", "d", "o"}) r.put(k, 0);
        r.put("rc", "");
        r.put("preguntas", questions == null ? "[]" : questions);
        r.put("owner", owner);
        return r;
    }

    // ---- helpers ----

    private User known(String cedula) {
        User u = users.get(digits(cedula));
        if (u == null) throw new IllegalArgumentException("no user " + cedula);
        return u;
    }

    /** The known user whose cedula digits appear in the scanned carnet text (the longest such match). */
    private User byCarnet(String carnet) {
        User best = null;
        if (carnet != null)
            for (Map.Entry<String, User> e : users.entrySet())
                if (!e.getKey().isEmpty() && carnet.contains(e.getKey())
                        && (best == null || e.getKey().length() > digits(best.cedula).length())) best = e.getValue();
        return best;
    }

    private static boolean validPhone(String phone) { return phone != null && phone.matches("0\\d{10}"); }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static String strip(String path) { return path.startsWith("/") ? path.substring(1) : path; }

    private static Integer toInt(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
