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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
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
        final List<Map<String, String>> bonos = new ArrayList<>(); // pending bonos {nombre, monto}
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
    private final List<Map<String, Object>> rubros = new ArrayList<>();           // the market report's rubro catalogue
    private final Map<String, String> qrIds = new HashMap<>();                  // code text -> id
    private final Map<String, Map<String, String>> qrSaved = new LinkedHashMap<>(); // "uuid|id" -> saved code
    private final Map<Integer, Map<String, Object>> qrTypes = new LinkedHashMap<>();
    private final Map<Integer, List<Map<String, Object>>> qrQuestions = new HashMap<>(); // QR type -> its questions
    private int version = 1, nextMessageId = 1;
    private final Map<String, Set<String>> listedItems = new HashMap<>();          // rid -> cedulas last listed
    private final Map<String, Map<String, String>> reportsFiled = new LinkedHashMap<>(); // filing id ("o") -> record
    private final Set<String> relations = new LinkedHashSet<>();                // "digits|digits", lower first
    private final Map<String, List<Map<String, Object>>> equipment = new LinkedHashMap<>(); // cedula digits -> items {id, e, c, p}
    private final Map<String, Map<String, String>> equipmentDone = new LinkedHashMap<>();    // "rid|cedula digits|ide" -> record
    private final Map<String, Map<String, String>> phoneChecks = new LinkedHashMap<>(); // "rid|cedula digits" -> validated phone record
    private final Map<String, Map<String, String>> deliveries = new LinkedHashMap<>();  // "rid|cedula digits" -> CLAP delivery record
    private final Map<String, Map<String, String>> navidadBonos = new LinkedHashMap<>(); // cedula digits -> registro/especial/bonos record
    private final List<Map<String, Object>> drugChanges = new ArrayList<>();             // salud/get/cambios log, each with its "ts"
    private final Map<String, Map<String, Object>> listedReports = new LinkedHashMap<>(); // report id -> entry of persona/reporte/list
    private final Map<String, Integer> reportDetails = new LinkedHashMap<>();             // "uuid|report id" -> the user's details id ("o")
    private final Map<String, Map<String, String>> marketProducts = new LinkedHashMap<>(); // "uuid|codebar" -> uploaded product
    private byte[] updateFile;                                                   // served at UPDATE_FILE

    /** R.string.url_update_file + "veqr.apk": the APK the update screen downloads (a GET). */
    static final String UPDATE_FILE = "descargas/veqr.apk";

    private BackendServer(int port) throws IOException {
        routes.put("registro/especial/validar/carnet", signedIn(this::bonoCarnet));
        routes.put("registro/especial/validar/cuenta", signedIn(this::bonoAccount));
        routes.put("registro/especial/validar/telefono", signedIn(this::bonoPhone));
        routes.put("registro/especial/bonos", signedIn(this::bonoRegister));
        routes.put("registro/especial/verificar/bono", signedIn(this::verifyBono));
        routes.put("registrar/persona/list", signedIn(this::listPeople));
        routes.put("salud/get/cambios", signedIn(this::drugChangesSince));
        routes.put("version/get", p -> Reply.text(version));
        routes.put("persona/validar/username", this::validateUsername);
        routes.put("persona/validar/carnet", this::validateCarnet);
        routes.put("persona/obtener/codigo/telefono", this::phoneCode);
        routes.put("autenticar/persona/username", this::authUsername);
        routes.put("autenticar/persona/carnet", this::authCarnet);
        routes.put("persona/get/perfil/completo", signedIn(this::getProfile));
        routes.put("persona/set/perfil/completo", signedIn(this::setProfile));
        routes.put("persona/registro/list", signedIn(this::listRegisters));
        routes.put("mercado/rubros/list", signedIn(this::listRubros));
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
        routes.put("registrar/generico/list", signedIn(this::listRegisterItems));
        routes.put("registro/especial/obtener/nombres", signedIn(this::lookupNames));
        routes.put("registro/especial/validar/registro", signedIn(this::validateRegistration));
        routes.put("registrar/persona/verificar", signedIn(this::verifyPerson));
        routes.put("persona/reporte/new", signedIn(this::newReport));
        routes.put("patria/verificar/parentesco", signedIn(this::checkRelation));
        routes.put("patria/persona/get/declaracion", signedIn(this::getDeclaration));
        routes.put("patria/persona/equipos/list", signedIn(this::listEquipment));
        routes.put("registro/especial/obtener/codigo/telefono", signedIn(this::specialPhoneCode));
        routes.put("registro/especial/validar/codigo/telefono", signedIn(this::specialPhoneCheck));
        routes.put("patria/clap/delivery/data", signedIn(this::clapData));
        routes.put("patria/clap/delivery/telefono", signedIn(this::clapPhone));
        routes.put("patria/clap/delivery/confirmation", signedIn(this::clapConfirm));
        routes.put("patria/persona/telefono/declaracion", signedIn(this::declarationPhone));
        routes.put("patria/registro/telefono_usuario", signedIn(this::userPhoneRegister));
        routes.put("patria/persona/get/bonos/pendientes", signedIn(this::pendingBonos));
        routes.put("patria/validar/telefono/principal", signedIn(this::mainPhoneCode));
        routes.put("patria/confirmar/parentesco", signedIn(this::confirmRelation));
        routes.put("registro/especial/obtener/telefono", signedIn(this::phoneOnRecord));
        routes.put("persona/reporte/list", signedIn(this::listReports));
        routes.put("mercado/producto/new", signedIn(this::newMarketProduct));
        routes.put("mercado/producto/remove", signedIn(this::removeMarketProduct));
        routes.put("patria/persona/equipos/registrar", signedIn(this::registerEquipment));
        routes.put("2qr/persona/verificados", signedIn(this::verifiedFamilies));
        routes.put("2qr/persona/lecturas", signedIn(this::familyReadings));
        qrType(QR_URL, "Enlace", "#1565C0", "#0D47A1");
        qrType(QR_PHONE, "Tel\u00e9fono", "#2E7D32", "#1B5E20");
        qrType(QR_EMAIL, "Correo", "#6A1B9A", "#4A148C");
        qrType(QR_TEXT, "Texto", "#424242", "#212121");
        rubro(1, "Arroz", "Cereales", "kilogramos");
        rubro(2, "Harina de ma\u00edz", "Cereales", "kilogramos");
        rubro(3, "Pasta", "Cereales", "kilogramos");
        rubro(4, "Leche en polvo", "L\u00e1cteos", "kilogramos");
        rubro(5, "Queso", "L\u00e1cteos", "kilogramos");
        rubro(6, "Aceite", "Grasas", "litros");
        rubro(7, "Az\u00facar", "Endulzantes", "kilogramos");
        rubro(8, "Jab\u00f3n de ba\u00f1o", "Higiene", "");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.createContext("/maps/api/staticmap", this::staticMap);
        http.createContext("/maps/api/directions/json", this::directions);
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
    /**
     * Waits (at most a second) for exchanges in flight: a stop at once can leave a client's connection
     * open with no answer until its read timeout, holding the app's background queue in the next test.
     */
    public void stop() { http.stop(1); }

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

    /** Sets one flat key of a register's entry in persona/registro/list (e.g. "ccq", "idp", "gurl", "qts"). */
    public synchronized void setRegisterConfig(String id, String key, Object value) { registers.get(id).put(key, value); }

    /** Queues a message (push data keys: title, message, type, share_mode, ...) for a user; fills id and timestamp when absent; returns the id. */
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

    /** A bono the person has pending (its name and amount), listed by patria/persona/get/bonos/pendientes. */
    public synchronized void addPendingBono(String cedula, String name, String amount) {
        known(cedula).bonos.add(Map.of("nombre", name, "monto", amount));
    }

    /** A topic listed by persona/suscripcion/list. */
    public synchronized void addTopic(int id, String name) { topics.put(id, name); }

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

    /**
     * A piece of equipment assigned to a person, listed by patria/persona/equipos/list: its id, name
     * ("e"), code ("c") and priority ("p").
     */
    public synchronized void addEquipment(String cedula, int id, String name, int code, int priority) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("e", name);
        item.put("c", code);
        item.put("p", priority);
        equipment.computeIfAbsent(personKey(cedula), k -> new ArrayList<>()).add(item);
    }

    /**
     * What patria/persona/equipos/registrar recorded for a person's equipment in register rid (the
     * form fields, with the item's answers "r" when sent); null when the item was not registered.
     */
    public synchronized Map<String, String> equipmentRegistration(String rid, String cedula, int id) {
        Map<String, String> rec = equipmentDone.get(rid + "|" + personKey(cedula) + "|" + id);
        return rec == null ? null : new LinkedHashMap<>(rec);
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

    /**
     * Stands in for the directions web service (a GET that location/DirectionsTask sends): for an
     * "origin" and a "destination" given as "lat,lng" it answers one route, a straight line between
     * them, with its great-circle distance, the duration at 40 km/h and the line's points (start,
     * three between, end) as an encoded polyline; places it cannot read give status NOT_FOUND.
     */
    private void directions(HttpExchange ex) throws IOException {
        try (ex) {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseForm(query == null ? "" : query);
            synchronized (this) {
                received.computeIfAbsent("maps/api/directions/json", k -> new ArrayList<>()).add(q);
            }
            double[] from = latLng(q.getOrDefault("origin", "")), to = latLng(q.getOrDefault("destination", ""));
            Map<String, Object> answer = new LinkedHashMap<>();
            List<Object> routes = new ArrayList<>();
            if (from != null && to != null) {
                double a = Math.pow(Math.sin(Math.toRadians(to[0] - from[0]) / 2), 2) + Math.cos(Math.toRadians(from[0]))
                        * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(Math.toRadians(to[1] - from[1]) / 2), 2);
                int metres = (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
                int seconds = (int) Math.round(metres / (40000 / 3600.0));
                StringBuilder points = new StringBuilder();
                long lastLat = 0, lastLng = 0;
                for (int i = 0; i <= 4; i++) {
                    long lat = Math.round((from[0] + (to[0] - from[0]) * i / 4) * 1e5), lng = Math.round((from[1] + (to[1] - from[1]) * i / 4) * 1e5);
                    polyline(points, lat - lastLat);
                    polyline(points, lng - lastLng);
                    lastLat = lat;
                    lastLng = lng;
                }
                Map<String, Object> leg = new LinkedHashMap<>();
                leg.put("distance", Map.of("text", String.format(Locale.ROOT, "%.1f km", metres / 1000.0), "value", metres));
                leg.put("duration", Map.of("text", Math.max(1, Math.round(seconds / 60.0)) + " min", "value", seconds));
                leg.put("start_address", q.get("origin"));
                leg.put("end_address", q.get("destination"));
                leg.put("start_location", Map.of("lat", from[0], "lng", from[1]));
                leg.put("end_location", Map.of("lat", to[0], "lng", to[1]));
                Map<String, Object> route = new LinkedHashMap<>();
                route.put("summary", "Ruta directa");
                route.put("overview_polyline", Map.of("points", points.toString()));
                route.put("legs", List.of(leg));
                routes.add(route);
            }
            answer.put("status", routes.isEmpty() ? "NOT_FOUND" : "OK");
            answer.put("routes", routes);
            byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
    }

    /** "lat,lng" as two numbers; null when the place is not in that form. */
    private static double[] latLng(String place) {
        String[] parts = place.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Appends one value (a delta in 1e-5 degrees) in the encoded-polyline format. */
    private static void polyline(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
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

    /** The key the app signs its requests with (R.string.stk in src/main/res/values/strings.xml). */
    static final String SIGNING_KEY = "local-stand-in-key";

    /**
     * Whether "token" is the app's signature of the request (QrHelper.buildSignature): SHA-512, in
     * hex, of the key, the screenname (type letter and id) and "current_timestamp".
     */
    private static boolean signed(Map<String, String> p) {
        String text = SIGNING_KEY + p.getOrDefault("screenname", "") + p.getOrDefault("current_timestamp", "");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).equals(p.get("token"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface UserRoute { Reply apply(User u, Map<String, String> p); }

    /** An unknown user or a wrong signature is an empty 401, on which the app drops its session. */
    private Function<Map<String, String>, Reply> signedIn(UserRoute route) {
        return p -> {
            User u = signed(p) ? signedInUser(p) : null;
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

    /** Also taken before sign-in, from screenname "A" + any id; signed either way. */
    private Reply deviceToken(Map<String, String> p) {
        if (!signed(p) || (signedInUser(p) == null && !p.getOrDefault("screenname", "").startsWith("A"))) return Reply.empty(401);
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
        topics.forEach((id, name) -> list.add(Map.of("id", id, "nombre", name, "s", 0)));
        return Reply.json(Map.of("tematicas", list));
    }

    // ---- the market report ----

    /** A rubro listed by mercado/rubros/list: id, name, group and weight unit ("" for none). */
    public synchronized void rubro(int id, String name, String group, String weightType) {
        rubros.removeIf(r -> r.get("id").equals(id));
        rubros.add(Map.of("id", id, "nombre", name, "grupo", group, "peso", weightType));
    }

    /** Reply: {"rubros":[{"id","nombre","grupo","peso"}, ...]} (RubrosSync). */
    private Reply listRubros(User u, Map<String, String> p) {
        return Reply.json(Map.of("rubros", new ArrayList<>(rubros)));
    }

    // ---- the user's QR codes ----

    public static final int QR_URL = 1, QR_PHONE = 2, QR_EMAIL = 3, QR_TEXT = 4;

    /**
     * A question that persona/qr/new asks with every code of this QR type (QR_URL ... QR_TEXT): its
     * id, answer type ("t", 2 a text field) and text ("p"). A type has none until one is added.
     */
    public synchronized void addQrQuestion(int tipo, int id, int type, String text) {
        qrQuestions.computeIfAbsent(tipo, k -> new ArrayList<>()).add(Map.of("id", id, "t", type, "p", text, "o", 0));
    }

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
        data.put("p", Json.write(qrQuestions.getOrDefault(tipo, List.of())));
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

    // ---- register scanning: items of a register, names, validation, checks, reports ----

    /** A filed report (persona/reporte/new) by the id it was answered with ("o"); null if none. */
    public synchronized Map<String, String> filedReport(int o) { return reportsFiled.get(String.valueOf(o)); }

    /** The known user with this cedula, ignoring the letter and leading zeros ("V01234567" = "1234567"). */
    private User byCedula(String cedula) {
        String d = digits(cedula).replaceFirst("^0+", "");
        if (d.isEmpty()) return null;
        for (Map.Entry<String, User> e : users.entrySet())
            if (e.getKey().replaceFirst("^0+", "").equals(d)) return e.getValue();
        return null;
    }

    private static String pairKey(String a, String b) {
        String x = digits(a).replaceFirst("^0+", ""), y = digits(b).replaceFirst("^0+", "");
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    /**
     * registrar/generico/list: the people registered in register "rid" (from registrar/persona/new),
     * each {f date, n name, id cedula, op 1}; those listed before and since removed come as op 0.
     * "fs" is the new sync mark (now, Unix seconds).
     */
    private Reply listRegisterItems(User u, Map<String, String> p) {
        String rid = p.getOrDefault("rid", p.getOrDefault("id", ""));
        if (rid.isEmpty()) return Reply.empty(400);
        List<Map<String, Object>> data = new ArrayList<>();
        Set<String> now = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, String>> e : people.entrySet()) {
            if (!e.getKey().startsWith(rid + "|")) continue;
            Map<String, String> rec = e.getValue();
            String cedula = rec.getOrDefault("cedula", "");
            User holder = byCedula(cedula);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("f", rec.getOrDefault("fecha", ""));
            item.put("n", holder == null ? "" : holder.name);
            item.put("id", cedula);
            // The general lists also read the data it was sent with ("d") and a JSON text with the
            // item's info "i" (the holder's name) and type "t" (the carnet it was sent).
            item.put("d", rec.getOrDefault("datos", ""));
            item.put("a", Json.write(Map.of("i", holder == null ? "" : holder.name, "t", rec.getOrDefault("carnet", ""))));
            item.put("op", 1);
            data.add(item);
            now.add(cedula);
        }
        for (String gone : listedItems.getOrDefault(rid, Set.of())) {
            if (now.contains(gone)) continue;
            data.add(new LinkedHashMap<>(Map.of("f", "", "n", "", "id", gone, "d", "", "op", 0)));
        }
        listedItems.put(rid, now);
        return Reply.json(Map.of("fs", String.valueOf(System.currentTimeMillis() / 1000), "data", data));
    }

    /** registro/especial/obtener/nombres: {op 1, nombres} for a known cedula (or carnet), else {op 0}. */
    private Reply lookupNames(User u, Map<String, String> p) {
        User holder = byCedula(p.getOrDefault("cedula", ""));
        if (holder == null && !p.getOrDefault("carnet", "").isEmpty()) holder = byCarnet(p.get("carnet"));
        return holder == null ? Reply.json(Map.of("op", 0)) : Reply.json(Map.of("op", 1, "nombres", holder.name));
    }

    /**
     * registro/especial/validar/registro: op 1 when the cedula is a known person not yet in register
     * "id"; op 0 with the reason in "m" otherwise.
     */
    private Reply validateRegistration(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), cedula = p.getOrDefault("cedula", "");
        if (rid.isEmpty() || cedula.isEmpty()) return Reply.empty(400);
        User holder = byCedula(cedula);
        if (holder == null) return Reply.json(Map.of("op", 0, "m", "La persona no est\u00e1 registrada"));
        for (Map.Entry<String, Map<String, String>> e : people.entrySet())
            if (e.getKey().startsWith(rid + "|") && byCedula(e.getValue().getOrDefault("cedula", "")) == holder)
                return Reply.json(Map.of("op", 0, "m", holder.name + " ya est\u00e1 en este registro"));
        return Reply.json(Map.of("op", 1, "m", holder.name));
    }

    /**
     * registrar/persona/verificar: the person's name and photo ({nombres, foto}), and for a plate
     * check (info_chapa_cedula, "placa") the title "ti", the alert "a" (a JSON string: cf, ic, ci, t)
     * and the "html" text. An unknown person gets the same fields, empty, with status 400.
     */
    private Reply verifyPerson(User u, Map<String, String> p) {
        String cedula = p.getOrDefault("cedula", ""), carnet = p.getOrDefault("carnet", ""), plate = p.getOrDefault("placa", "");
        User holder = byCedula(cedula);
        if (holder == null && !carnet.isEmpty()) holder = byCarnet(carnet);
        boolean known = holder != null;
        Map<String, Object> alert = new LinkedHashMap<>();
        alert.put("cf", known ? "#2E7D32" : "#C62828");
        alert.put("ic", known ? "ic_check" : "ic_warning_lite");
        alert.put("ci", "#FFFFFF");
        alert.put("t", known ? "Persona registrada" : "Persona no encontrada");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nombres", known ? holder.name : "");
        m.put("foto", known ? holder.foto : "");
        m.put("ti", "<b>" + (plate.isEmpty() ? (known ? holder.name : cedula) : "Placa " + plate) + "</b>");
        m.put("a", Json.write(alert));
        m.put("html", (known ? "Nombre: " + holder.name + "<br>" : "") + "C\u00e9dula: " + (known ? holder.cedula : cedula)
                + (plate.isEmpty() ? "" : "<br>Placa: " + plate));
        return known ? Reply.json(m) : new Reply(400, Json.write(m), "application/json; charset=utf-8");
    }

    /**
     * persona/reporte/new: files the answers ("datos", a JSON array) to report "id"; {op 1, o} with
     * the filing's id, or {op 0} when there is no report id or the answers are no JSON array.
     */
    private Reply newReport(User u, Map<String, String> p) {
        String id = p.getOrDefault("id", ""), datos = p.getOrDefault("datos", "").trim();
        if (id.isEmpty() || !datos.startsWith("[") || !datos.endsWith("]")) return Reply.json(Map.of("op", 0));
        int o = listedReports.containsKey(id) ? reportDetailsId(u, id) : reportsFiled.size() + 1;
        Map<String, String> rec = new LinkedHashMap<>(p);
        rec.remove("token");
        rec.remove("current_timestamp");
        rec.put("by", u.uuid);
        reportsFiled.put(String.valueOf(o), rec);
        return Reply.json(Map.of("op", 1, "o", o));
    }

    /**
     * patria/verificar/parentesco (cedula, ce2): op 0 when either is no known person, 3 when both
     * are the same person, 2 when they are already recorded as related, else 1 (the phone
     * validation that records the relation follows).
     */
    private Reply checkRelation(User u, Map<String, String> p) {
        User a = byCedula(p.getOrDefault("cedula", "")), b = byCedula(p.getOrDefault("ce2", ""));
        if (a == null || b == null) return Reply.json(Map.of("op", 0));
        if (a == b) return Reply.json(Map.of("op", 3));
        if (relations.contains(pairKey(a.cedula, b.cedula))) return Reply.json(Map.of("op", 2));
        return Reply.json(Map.of("op", 1));
    }

    /** patria/persona/get/declaracion (qr): {op 1, html} with the sworn statement of the card's holder, else {op 0}. */
    private Reply getDeclaration(User u, Map<String, String> p) {
        User holder = byCarnet(p.getOrDefault("qr", ""));
        if (holder == null) return Reply.json(Map.of("op", 0));
        return Reply.json(Map.of("op", 1, "html", "<h3>Declaraci\u00f3n jurada</h3><p>Yo, " + holder.name
                + ", titular de la c\u00e9dula " + holder.cedula + ", declaro que los datos suministrados son ciertos.</p>"));
    }

    // ---- equipment (appliance information, delivery, reception and assignment lists) ----

    private static String personKey(String cedula) { return digits(cedula).replaceFirst("^0+", ""); }

    /**
     * patria/persona/equipos/list (ce, ca?, lat?, lon?, id): the person's equipment not yet
     * registered in register "id", as [{id, e, c, p}]; [] for a person with none.
     */
    private Reply listEquipment(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), ce = personKey(p.getOrDefault("ce", ""));
        if (rid.isEmpty() || ce.isEmpty()) return Reply.empty(400);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : equipment.getOrDefault(ce, List.of()))
            if (!equipmentDone.containsKey(rid + "|" + ce + "|" + item.get("id"))) list.add(item);
        return Reply.json(list);
    }

    /**
     * patria/persona/equipos/registrar (ce, ca?, lat?, lon?, id, datos): records the person's items
     * named in "datos" for register "id", either [{"r": answers, "ide": id}, ...] or {"le": [ids]};
     * ids the person does not hold are skipped. {op 1, n} with the number recorded, {op 0} when
     * none was.
     */
    private Reply registerEquipment(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), ce = personKey(p.getOrDefault("ce", ""));
        String datos = p.getOrDefault("datos", "").trim();
        if (rid.isEmpty() || ce.isEmpty()) return Reply.empty(400);
        Map<Integer, String> answers = new LinkedHashMap<>();
        if (datos.startsWith("{")) {
            java.util.regex.Matcher le = java.util.regex.Pattern.compile("\"le\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(datos);
            if (le.find())
                for (String id : le.group(1).split(",")) {
                    Integer n = toInt(id);
                    if (n != null) answers.put(n, "");
                }
        } else {
            // Each entry is {"r":[...],"ide":n}; the answers are the text between "r": and ,"ide".
            java.util.regex.Matcher entry = java.util.regex.Pattern
                    .compile("\"r\"\\s*:\\s*(\\[.*?\\])\\s*,\\s*\"ide\"\\s*:\\s*(-?\\d+)").matcher(datos);
            while (entry.find()) answers.put(Integer.valueOf(entry.group(2)), entry.group(1));
        }
        int n = 0;
        for (Map<String, Object> item : equipment.getOrDefault(ce, List.of())) {
            Integer id = (Integer) item.get("id");
            if (!answers.containsKey(id)) continue;
            Map<String, String> rec = new LinkedHashMap<>(p);
            rec.remove("token");
            rec.remove("current_timestamp");
            rec.remove("datos");
            rec.put("ide", String.valueOf(id));
            if (!answers.get(id).isEmpty()) rec.put("r", answers.get(id));
            rec.put("by", u.uuid);
            equipmentDone.put(rid + "|" + ce + "|" + id, rec);
            n++;
        }
        return Reply.json(n == 0 ? Map.of("op", 0) : Map.of("op", 1, "n", n));
    }

    // ---- phone checks by SMS code, CLAP deliveries ----

    /**
     * Sends a new SMS code to a phone for a person (the keys it is also kept under, for lastCode):
     * 7 when that phone already had a code (a resend), else 4.
     */
    private int sendPhoneCode(String phone, String... keys) {
        int op = codes.containsKey(phone) ? 7 : 4;
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        for (String k : keys) if (k != null && !k.isEmpty()) codes.put(k, code);
        return op;
    }

    /** Whether code (as typed, spaces allowed) is the last one sent to phone; a match is used up. */
    private boolean takePhoneCode(String phone, String code) {
        String sent = phone == null ? null : codes.get(phone);
        if (sent == null || code == null || !sent.equalsIgnoreCase(code.replace(" ", ""))) return false;
        codes.remove(phone);
        return true;
    }

    /** The person a request names by cedula ("cedula" or "ce") or by card ("carnet" or "ca"); null if unknown. */
    private User person(Map<String, String> p) {
        User holder = byCedula(p.getOrDefault("cedula", p.getOrDefault("ce", "")));
        String carnet = p.getOrDefault("carnet", p.getOrDefault("ca", ""));
        if (holder == null && !carnet.isEmpty()) holder = byCarnet(carnet);
        return holder;
    }

    /** A field of a "datos" JSON object sent as text ({"codigo":"...","telefono":"..."}); "" if absent. */
    private static String datosField(Map<String, String> p, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(p.getOrDefault("datos", ""));
        return m.find() ? m.group(1).trim() : "";
    }

    private static Map<String, String> record(User u, Map<String, String> p) {
        Map<String, String> rec = new LinkedHashMap<>(p);
        rec.remove("token");
        rec.remove("current_timestamp");
        rec.put("by", u.uuid);
        return rec;
    }

    /**
     * registro/especial/obtener/codigo/telefono (telefono, id, cedula or ce, carnet or ca?): sends
     * an SMS code to the phone, {op 4} (7 for a resend); {op 0} for a phone that is no mobile number.
     */
    private Reply specialPhoneCode(User u, Map<String, String> p) {
        String phone = p.getOrDefault("telefono", "");
        if (!validPhone(phone)) return Reply.json(Map.of("op", 0));
        String cedula = p.getOrDefault("cedula", p.getOrDefault("ce", ""));
        int op = sendPhoneCode(phone, cedula, digits(cedula), p.getOrDefault("carnet", p.get("ca")));
        return Reply.json(Map.of("op", op, "c", base64(codes.get(phone))));
    }

    /**
     * registro/especial/validar/codigo/telefono (id, codigo, telefono, ce, ca?, lat?, lon?): {op 1}
     * and the phone recorded for the person in register "id" when the code is the one sent to the
     * phone, else {op 0}.
     */
    private Reply specialPhoneCheck(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), ce = p.getOrDefault("ce", "");
        // The bono and salud screens send only codigo and telefono: the code alone is checked.
        if (rid.isEmpty() && ce.isEmpty() && p.containsKey("codigo"))
            return Reply.json(Map.of("op", takePhoneCode(p.get("telefono"), p.get("codigo")) ? 1 : 0));
        if (rid.isEmpty() || ce.isEmpty()) return Reply.empty(400);
        if (!takePhoneCode(p.get("telefono"), p.get("codigo"))) return Reply.json(Map.of("op", 0));
        phoneChecks.put(rid + "|" + personKey(ce), record(u, p));
        return Reply.json(Map.of("op", 1));
    }

    /**
     * patria/clap/delivery/data (id, ca?, ce?): the beneficiary's data as "html", ending with the
     * phone the code goes to ("0412-1234567"), {op 1}; {op 0} with the reason in "html" for an
     * unknown person, one without a mobile phone or one whose delivery in register "id" is recorded.
     */
    private Reply clapData(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", "");
        User holder = person(p);
        if (holder == null) return Reply.json(Map.of("op", 0, "html", "<p>No hay datos del beneficiario.</p>"));
        if (deliveries.containsKey(rid + "|" + personKey(holder.cedula)))
            return Reply.json(Map.of("op", 0, "html", "<p>La entrega a " + holder.name + " ya fue registrada.</p>"));
        if (!validPhone(holder.phone))
            return Reply.json(Map.of("op", 0, "html", "<p>" + holder.name + " no tiene un tel\u00e9fono registrado.</p>"));
        return Reply.json(Map.of("op", 1, "html", "<p>Beneficiario: " + holder.name + "</p><p>C\u00e9dula: " + holder.cedula
                + "</p><p>Tel\u00e9fono: " + holder.phone.substring(0, 4) + "-" + holder.phone.substring(4) + "</p>"));
    }

    /**
     * patria/clap/delivery/telefono (id, ce, ca?): sends an SMS code to the beneficiary's phone,
     * {op 4 (7 for a resend), t the phone}; {op 0} for an unknown person or one without a phone.
     */
    private Reply clapPhone(User u, Map<String, String> p) {
        User holder = person(p);
        if (holder == null || !validPhone(holder.phone)) return Reply.json(Map.of("op", 0));
        int op = sendPhoneCode(holder.phone, holder.cedula, digits(holder.cedula), p.get("ca"));
        return Reply.json(Map.of("op", op, "t", holder.phone));
    }

    /**
     * patria/clap/delivery/confirmation (id, ce, fecha, datos {tipo, codigo, telefono}, carnet?,
     * lat?, lon?): records the delivery when the code is the one sent to that phone, {op "1",
     * nombres}; else {op "0"}.
     */
    private Reply clapConfirm(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", "");
        User holder = person(p);
        if (rid.isEmpty() || holder == null) return Reply.empty(400);
        if (!takePhoneCode(datosField(p, "telefono"), datosField(p, "codigo"))) return Reply.json(Map.of("op", "0"));
        deliveries.put(rid + "|" + personKey(holder.cedula), record(u, p));
        return Reply.json(Map.of("op", "1", "nombres", holder.name));
    }

    /**
     * patria/persona/telefono/declaracion (qr): sends an SMS code to the card holder's phone, {op 4
     * (7 for a resend), t the phone, c the code in Base64}; {op 5} when the holder has no mobile
     * phone, {op 0} for an unknown card.
     */
    private Reply declarationPhone(User u, Map<String, String> p) {
        User holder = byCarnet(p.getOrDefault("qr", ""));
        if (holder == null) return Reply.json(Map.of("op", 0));
        if (!validPhone(holder.phone)) return Reply.json(Map.of("op", 5));
        int op = sendPhoneCode(holder.phone, holder.cedula, digits(holder.cedula), p.get("qr"));
        return Reply.json(Map.of("op", op, "t", holder.phone, "c", base64(codes.get(holder.phone))));
    }

    /**
     * patria/registro/telefono_usuario (id, cedula, carnet?, datos {telefono, codigo}, fecha, lat?,
     * lon?): records the phone for the person in register "id" when the code is the one sent to it,
     * {op "1", nombres}; else {op "0"}.
     */
    private Reply userPhoneRegister(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), cedula = p.getOrDefault("cedula", "");
        if (rid.isEmpty() || cedula.isEmpty()) return Reply.empty(400);
        if (!takePhoneCode(datosField(p, "telefono"), datosField(p, "codigo"))) return Reply.json(Map.of("op", "0"));
        phoneChecks.put(rid + "|" + personKey(cedula), record(u, p));
        User holder = person(p);
        return Reply.json(Map.of("op", "1", "nombres", holder == null ? "" : holder.name));
    }

    /**
     * patria/persona/get/bonos/pendientes (telefono, cedula, carnet?, c the code): {op "1", telefono,
     * nombres, bonos [{nombre, monto}] the person's pending bonos} when the code is the one sent to
     * the phone, else {op "0"}.
     */
    private Reply pendingBonos(User u, Map<String, String> p) {
        String phone = p.getOrDefault("telefono", "");
        if (!takePhoneCode(phone, p.get("c"))) return Reply.json(Map.of("op", "0"));
        User holder = person(p);
        return Reply.json(Map.of("op", "1", "telefono", phone, "nombres", holder == null ? "" : holder.name,
                "bonos", holder == null ? List.of() : new ArrayList<>(holder.bonos)));
    }

    /**
     * patria/validar/telefono/principal (telefono, id, carnet, cedula): sends an SMS code to the
     * person's main phone, {op 4 (7 for a resend), c the code in Base64}; {op 5} when the phone is not
     * the person's, {op 0} for an unknown person or a phone that is no mobile number.
     */
    private Reply mainPhoneCode(User u, Map<String, String> p) {
        String phone = p.getOrDefault("telefono", "");
        User holder = person(p);
        if (holder == null || !validPhone(phone)) return Reply.json(Map.of("op", 0));
        if (validPhone(holder.phone) && !holder.phone.equals(phone)) return Reply.json(Map.of("op", 5));
        int op = sendPhoneCode(phone, holder.cedula, digits(holder.cedula), p.get("carnet"));
        return Reply.json(Map.of("op", op, "c", base64(codes.get(phone))));
    }

    /**
     * patria/confirmar/parentesco (cedula, ce2, carnet, ca2, datos {t1, cd1, t2, cd2}, ...): records
     * the two people as related, {op 1}; an empty 400 when either is no known person or both are the
     * same.
     */
    private Reply confirmRelation(User u, Map<String, String> p) {
        User a = byCedula(p.getOrDefault("cedula", "")), b = byCedula(p.getOrDefault("ce2", ""));
        if (a == null || b == null || a == b) return Reply.empty(400);
        relations.add(pairKey(a.cedula, b.cedula));
        return Reply.json(Map.of("op", 1));
    }

    private static String base64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- bonuses (Bono Navidad, Niño Jesús) and the salud drug list ----

    /** Records that the person got bonus register "rid" on another device (as registrar/persona/new keeps it). */
    public synchronized void addBonusReceived(String rid, String cedula) {
        people.put(rid + "|" + cedula, new LinkedHashMap<>(Map.of("id", rid, "cedula", cedula)));
    }

    /** A synced drug change (op 0 delete, 1 insert, 2 update; e_id, c_id, c?, t, e_n, c_n, e_old?, cid_old?, c_old?) that salud/get/cambios hands out from now on. */
    public synchronized void addDrugChange(Map<String, Object> change) {
        long last = drugChanges.isEmpty() ? 0 : ((Number) drugChanges.get(drugChanges.size() - 1).get("ts")).longValue();
        Map<String, Object> c = new LinkedHashMap<>(change);
        c.put("ts", Math.max(System.currentTimeMillis() / 1000, last + 1));
        drugChanges.add(c);
    }

    /** The registro/especial/bonos record kept for a cedula; null if none. */
    public synchronized Map<String, String> navidadBono(String cedula) {
        Map<String, String> r = navidadBonos.get(personKey(cedula));
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /**
     * registro/especial/validar/carnet (cedula): {op 2} when the person's Christmas bonus is
     * registered, {op 1, nombres} for a known person, {op 0} for anyone else.
     */
    private Reply bonoCarnet(User u, Map<String, String> p) {
        String cedula = p.getOrDefault("cedula", "");
        if (navidadBonos.containsKey(personKey(cedula))) return Reply.json(Map.of("op", 2));
        User holder = byCedula(cedula);
        return holder == null ? Reply.json(Map.of("op", 0)) : Reply.json(Map.of("op", 1, "nombres", holder.name));
    }

    /**
     * registro/especial/validar/cuenta (cedula in Base64, cuenta): {op 1} when the cedula is a known
     * person and the account has 20 digits, else {op 0}.
     */
    private Reply bonoAccount(User u, Map<String, String> p) {
        String cedula = p.getOrDefault("cedula", "");
        try {
            cedula = new String(java.util.Base64.getMimeDecoder().decode(cedula), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // kept as sent
        }
        boolean ok = byCedula(cedula) != null && p.getOrDefault("cuenta", "").matches("\\d{20}");
        return Reply.json(Map.of("op", ok ? 1 : 0));
    }

    /**
     * registro/especial/validar/telefono (telefono, carnet, cedula): {op 0} for a number that is not
     * a mobile number or that belongs to another known person, else {op 1}.
     */
    private Reply bonoPhone(User u, Map<String, String> p) {
        String phone = p.getOrDefault("telefono", "");
        if (!validPhone(phone)) return Reply.json(Map.of("op", 0));
        User holder = person(p);
        for (User other : users.values())
            if (other != holder && digits(other.phone).equals(digits(phone))) return Reply.json(Map.of("op", 0));
        return Reply.json(Map.of("op", 1));
    }

    /**
     * registro/especial/bonos (id, cedula, carnet, fecha, datos {telf, cuenta}, lat?, lon?): keeps the
     * Christmas bonus of a known person, {op 1}; {op 0} for an unknown one; an empty 400 without a
     * cedula.
     */
    private Reply bonoRegister(User u, Map<String, String> p) {
        String cedula = p.getOrDefault("cedula", "");
        if (cedula.isEmpty()) return Reply.empty(400);
        if (byCedula(cedula) == null) return Reply.json(Map.of("op", 0));
        navidadBonos.put(personKey(cedula), record(u, p));
        return Reply.json(Map.of("op", 1));
    }

    /**
     * registro/especial/verificar/bono (carnet, cedula): {nombres} of a known person with op 2 when
     * the person's Christmas bonus is registered, op 1 when the person was already registered in the
     * Niño Jesús register s_nino_jesus (registrar/persona/new), else op 0.
     */
    private Reply verifyBono(User u, Map<String, String> p) {
        String key = personKey(p.getOrDefault("cedula", ""));
        User holder = person(p);
        Map<String, Object> m = new LinkedHashMap<>();
        if (holder != null) m.put("nombres", holder.name);
        int op = 0;
        if (navidadBonos.containsKey(key)) op = 2;
        else for (Map<String, String> rec : people.values())
            if (!key.isEmpty() && "s_nino_jesus".equals(rec.get("id")) && personKey(rec.getOrDefault("cedula", "")).equals(key)) op = 1;
        m.put("op", op);
        return Reply.json(m);
    }

    /**
     * registrar/persona/list (id, tipo, timestamp): the people registered in register "id" (from
     * registrar/persona/new) as {fecha now, data [{f, nombres, cedula, op 1}]}.
     */
    private Reply listPeople(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", "");
        if (rid.isEmpty()) return Reply.empty(400);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : people.entrySet()) {
            if (!e.getKey().startsWith(rid + "|")) continue;
            Map<String, String> rec = e.getValue();
            User holder = byCedula(rec.getOrDefault("cedula", ""));
            data.add(Map.of("f", rec.getOrDefault("fecha", ""), "nombres", holder == null ? "" : holder.name,
                    "cedula", rec.getOrDefault("cedula", ""), "op", 1));
        }
        return Reply.json(Map.of("fecha", String.valueOf(System.currentTimeMillis() / 1000), "data", data));
    }

    /**
     * salud/get/cambios (timestamp): the drug changes added after "timestamp" as {data [...], fecha
     * the last change's mark (or the one sent when none is newer)}.
     */
    private Reply drugChangesSince(User u, Map<String, String> p) {
        Integer since = toInt(p.getOrDefault("timestamp", "0"));
        long from = since == null ? 0 : since;
        long mark = from;
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> c : drugChanges) {
            long ts = ((Number) c.get("ts")).longValue();
            if (ts <= from) continue;
            Map<String, Object> copy = new LinkedHashMap<>(c);
            copy.remove("ts");
            data.add(copy);
            mark = Math.max(mark, ts);
        }
        return Reply.json(Map.of("data", data, "fecha", String.valueOf(mark)));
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

    // ---- family registers (2qr): the families are the people sent to a register whose "datos"
    // carry the head's cedula under "cj" (the head's own record has its cedula there) ----

    /**
     * 2qr/persona/verificados: the people of family register "id" that the server knows (a user
     * holds the cedula), grouped by family head: {fecha, data: [{c: head, l: [cedulas]}]}, all in
     * one page (no "p").
     */
    private Reply verifiedFamilies(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", "");
        if (rid.isEmpty()) return Reply.empty(400);
        java.util.regex.Pattern headKey = java.util.regex.Pattern.compile("\"cj\"\\s*:\\s*\"([^\"]*)\"");
        Map<String, List<String>> byHead = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : people.entrySet()) {
            if (!e.getKey().startsWith(rid + "|")) continue;
            String cedula = e.getValue().getOrDefault("cedula", "");
            if (byCedula(cedula) == null) continue;
            java.util.regex.Matcher m = headKey.matcher(e.getValue().getOrDefault("datos", ""));
            byHead.computeIfAbsent(m.find() ? m.group(1) : cedula, k -> new ArrayList<>()).add(cedula);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        byHead.forEach((head, ids) -> data.add(Map.of("c", head, "l", ids)));
        return Reply.json(Map.of("fecha", String.valueOf(System.currentTimeMillis() / 1000), "data", data));
    }

    /**
     * 2qr/persona/lecturas: the readings of family register "id", each member under its head, for
     * the head "cedula" or for every family when it is "": {fecha, data: [{c: head, ce: member,
     * n: member's name, nj: head's name, f: date sent, op: 1}]}.
     */
    private Reply familyReadings(User u, Map<String, String> p) {
        String rid = p.getOrDefault("id", ""), head = p.getOrDefault("cedula", "");
        if (rid.isEmpty()) return Reply.empty(400);
        java.util.regex.Pattern headKey = java.util.regex.Pattern.compile("\"cj\"\\s*:\\s*\"([^\"]*)\"");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : people.entrySet()) {
            if (!e.getKey().startsWith(rid + "|")) continue;
            Map<String, String> rec = e.getValue();
            String cedula = rec.getOrDefault("cedula", "");
            java.util.regex.Matcher m = headKey.matcher(rec.getOrDefault("datos", ""));
            String recordHead = m.find() ? m.group(1) : cedula;
            if (!head.isEmpty() && !head.equals(recordHead)) continue;
            User member = byCedula(cedula), chief = byCedula(recordHead);
            data.add(Map.of("c", recordHead, "ce", cedula, "n", member == null ? "" : member.name,
                    "nj", chief == null ? "" : chief.name, "f", rec.getOrDefault("fecha", ""), "op", 1));
        }
        return Reply.json(Map.of("fecha", String.valueOf(System.currentTimeMillis() / 1000), "data", data));
    }

    // ---- the phone on record for a qtsp register's phone step ----

    /**
     * registro/especial/obtener/telefono (id, cedula, carnet?): the phone held for the person, for
     * a qtsp register's phone step: {op 1, pt 1 (pick it or type another), tp the phone, tt its
     * label, t the text}; {op 1, pt 0 (type a phone), t} for a person without a mobile phone.
     */
    private Reply phoneOnRecord(User u, Map<String, String> p) {
        if (p.getOrDefault("id", "").isEmpty() || p.getOrDefault("cedula", "").isEmpty()) return Reply.empty(400);
        User holder = person(p);
        if (holder == null || !validPhone(holder.phone))
            return Reply.json(Map.of("op", 1, "pt", 0, "t", "<p>Indique el tel\u00e9fono al que se enviar\u00e1 el c\u00f3digo.</p>"));
        String shown = holder.phone.substring(0, 4) + "-***" + holder.phone.substring(8);
        return Reply.json(Map.of("op", 1, "pt", 1, "tp", holder.phone, "tt", "Tel\u00e9fono registrado " + shown,
                "t", "<p>Se enviar\u00e1 un c\u00f3digo al tel\u00e9fono de " + holder.name + ".</p>"));
    }

    // ---- the Reporte section's list of reports, market product uploads ----

    /**
     * A report that every signed-in user gets from persona/reporte/list; after each filing the app
     * reminds the user every intervalHours hours, frequency times (0: no reminders).
     */
    public synchronized void addReport(String id, String title, String description, String color, String info,
                                       String questionsJson, int intervalHours, int frequency) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("titulo", title);
        r.put("descripcion", description);
        r.put("color", color);
        r.put("info", info);
        r.put("info_always", 0);
        r.put("gps", 0);
        r.put("preguntas", questionsJson);
        r.put("intervalo", intervalHours);
        r.put("frecuencia", frequency);
        listedReports.put(id, r);
    }

    /** A product uploaded for the market report (mercado/producto/new) by its barcode; null if none. */
    public synchronized Map<String, String> marketProduct(String codebar) {
        for (Map.Entry<String, Map<String, String>> e : marketProducts.entrySet())
            if (e.getKey().endsWith("|" + codebar)) return e.getValue();
        return null;
    }

    /** The user's details id of a report: the "o" that persona/reporte/new answers for it. */
    private int reportDetailsId(User u, String reportId) {
        return reportDetails.computeIfAbsent(u.uuid + "|" + reportId, k -> reportDetails.size() + 1);
    }

    /**
     * persona/reporte/list: [{id, titulo, descripcion, color, info, info_always, gps, preguntas,
     * detalle}], where detalle holds the user's details of the report: {id (the "o" of its
     * filings), intervalo and frecuencia of its reminders, color, respuestas (the answers last
     * filed, "" before any)}.
     */
    private Reply listReports(User u, Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : listedReports.values()) {
            Map<String, Object> entry = new LinkedHashMap<>(r);
            int o = reportDetailsId(u, (String) r.get("id"));
            Map<String, String> last = reportsFiled.get(String.valueOf(o));
            entry.put("detalle", Map.of("id", String.valueOf(o), "intervalo", entry.remove("intervalo"),
                    "frecuencia", entry.remove("frecuencia"), "color", "",
                    "respuestas", last == null ? "" : last.getOrDefault("datos", "")));
            list.add(entry);
        }
        return Reply.json(list);
    }

    /** mercado/producto/new: keeps the product sent under its barcode ("codebar"); 1, or 0 without a barcode. */
    private Reply newMarketProduct(User u, Map<String, String> p) {
        String codebar = p.getOrDefault("codebar", "");
        if (codebar.isEmpty()) return Reply.text(0);
        Map<String, String> rec = new LinkedHashMap<>(p);
        rec.remove("token");
        rec.remove("current_timestamp");
        marketProducts.put(u.uuid + "|" + codebar, rec);
        return Reply.text(1);
    }

    /** mercado/producto/remove: forgets the user's product with this barcode; 1, or 0 without a barcode. */
    private Reply removeMarketProduct(User u, Map<String, String> p) {
        String codebar = p.getOrDefault("codebar", "");
        if (codebar.isEmpty()) return Reply.text(0);
        marketProducts.remove(u.uuid + "|" + codebar);
        return Reply.text(1);
    }
}
