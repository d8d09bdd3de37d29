// Stand-in for the app's backend server (which cannot be had), written from the app's callers
// alone: LoanWS, ContractSW, FirebaseWS, JornadaWS, Home, SyncAdapterOnline and the JSON classes
// they parse. It keeps real in-memory state; it is not the original server.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory HTTP stand-in for the collector app's server, bound to 127.0.0.1. Form bodies are
 * application/x-www-form-urlencoded; every answer is UTF-8. All state is guarded by this object's
 * monitor. Plans are never granted: every account stays on the free plan.
 */
public final class StandInServer {

    private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int FREE_LIMIT = 25;

    /** One collector account; it owns its routes. */
    private static final class Account {
        int id; String firstName, lastName, username, email, password, deviceId, fcmToken;
        LocalDateTime created, modified;
        final List<Integer> routes = new ArrayList<>();
    }

    /** Status, body and content type of one answer. */
    private static final class Resp {
        final int code; final String body; final String type;
        Resp(int code, String body, String type) { this.code = code; this.body = body; this.type = type; }
        static Resp json(JsonElement e) { return new Resp(200, GSON.toJson(e), "application/json; charset=UTF-8"); }
        static Resp text(int code, String s) { return new Resp(code, s, "text/plain; charset=UTF-8"); }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, String> routeNames = new LinkedHashMap<>();
    // Rows in the shapes the app parses, keyed by server id ("id" and "id_remote" both = server id).
    private final Map<Integer, JsonObject> customers = new LinkedHashMap<>();  // JsonCustomer without loans
    private final Map<Integer, JsonObject> loans = new LinkedHashMap<>();      // JsonEntities.Loan without lists
    private final Map<Integer, JsonObject> payements = new LinkedHashMap<>();  // JsonEntities.Payement
    private final Map<Integer, JsonObject> pagos = new LinkedHashMap<>();      // db Pagos
    private final Map<Integer, JsonObject> movimientos = new LinkedHashMap<>();// db Movimiento
    private final Map<String, JsonObject> journals = new LinkedHashMap<>();    // "collector|yyyy-MM-dd"
    private final Map<String, String> resetTokens = new HashMap<>();          // lower-case e-mail -> token
    private int nextAccount = 1, nextRoute = 1, nextRow = 1, nextJournal = 1;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    /** e.g. "http://127.0.0.1:PORT/", the value for the system property myloans.server. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Last password-reset token made by users/token_reset for this e-mail, or null. */
    public synchronized String lastResetToken(String email) { return email == null ? null : resetTokens.get(email.trim().toLowerCase()); }

    /** Device token stored by /api/v2/updatetoken for this collector, or null. */
    public synchronized String deviceToken(int debtcollectorId) { Account a = accounts.get(debtcollectorId); return a == null ? null : a.fcmToken; }

    /** Id of the account with this username (case-insensitive), or -1. */
    public synchronized int accountId(String username) { Account a = byUser(username); return a == null ? -1 : a.id; }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            // The raw request target: java.net.URI would read "//api/v2/..." as a host named "api".
            String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
            int hash = target.indexOf('#');
            if (hash >= 0) target = target.substring(0, hash);
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            if (!path.startsWith("/")) path = "/" + path;
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> p = new HashMap<>();
            parseForm(q < 0 ? null : target.substring(q + 1), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String[] seg = path.substring(1).split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
            synchronized (this) { r = route(ex.getRequestMethod().toUpperCase(), path, seg, p); }
        } catch (RuntimeException e) {
            r = Resp.text(500, "error interno: " + e);
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private Resp route(String method, String path, String[] seg, Map<String, String> p) {
        boolean post = method.equals("POST"), get = method.equals("GET");
        switch (path) {
            case "/login": return post ? login(p) : notAllowed();
            case "/users/register": return post ? register(p) : notAllowed();
            case "/checkstatusaccount": return post ? checkStatus(p) : notAllowed();
            case "/suscripciontemporal": case "/suscripciongratis": case "/api/v2/registrar_suscripcion":
                return post ? refusePlan() : notAllowed();
            case "/users/recovery_user": return post ? recoveryUser(p) : notAllowed();
            case "/users/token_reset": return post ? tokenReset(p) : notAllowed();
            case "/users/password_reset": return post ? passwordReset(p) : notAllowed();
            case "/logv3": return post ? logv3(p) : notAllowed();
            case "/api/v2/updatetoken": return post ? updateToken(p) : notAllowed();
            case "/journal/checking": return post ? journal(p, true) : notAllowed();
            case "/journal/checkout": return post ? journal(p, false) : notAllowed();
            default:
        }
        if (seg.length == 2 && seg[0].equals("rutasxcobrador")) return get ? routesOf(num(seg[1])) : notAllowed();
        if (seg.length == 2 && seg[0].equals("clientesxruta")) return get ? customersOfRoute(num(seg[1])) : notAllowed();
        if (seg.length == 3 && seg[0].equals("datosxrutav2")) return get ? dataOfRoute(num(seg[1]), num(seg[2])) : notAllowed();
        if (seg.length >= 4 && seg[0].equals("journal") && seg[1].equals("getjournal")) {
            // A date written with slashes (dd/MM/yyyy) arrives split over several segments.
            return get ? getJournal(num(seg[2]), String.join("/", List.of(seg).subList(3, seg.length))) : notAllowed();
        }
        return Resp.text(404, "no encontrado");
    }

    private static Resp notAllowed() { return Resp.text(405, "metodo no permitido"); }
    private static Resp unknownCollector() { return Resp.text(404, "cobrador no encontrado"); }

    // ---------------------------------------------------------------- accounts

    private Resp register(Map<String, String> p) {
        String first = val(p, "first_name"), last = val(p, "last_name"), user = val(p, "username"),
                email = val(p, "email"), pass = val(p, "password"), device = val(p, "device_id");
        if (first == null || user == null || email == null || pass == null)
            return Resp.text(200, "{\"code\":1000,\"message\":\"Faltan datos obligatorios\"}");
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(user) || a.email.equalsIgnoreCase(email) || a.username.equalsIgnoreCase(email) || a.email.equalsIgnoreCase(user))
                return Resp.text(200, "{\"code\":1001,\"message\":\"Usuario o correo ya registrado\"}");
        }
        if (device != null)
            for (Account a : accounts.values())
                if (device.equals(a.deviceId))
                    return Resp.text(200, "{\"code\":1002,\"message\":\"Dispositivo ya registrado con otro usuario\"}");
        Account a = new Account();
        a.id = nextAccount++;
        a.firstName = first; a.lastName = last == null ? "" : last; a.username = user; a.email = email;
        a.password = pass; a.deviceId = device;
        a.created = a.modified = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        int route = nextRoute++;
        routeNames.put(route, "Ruta principal");
        a.routes.add(route);
        accounts.put(a.id, a);
        return Resp.text(200, "{\"code\":0,\"message\":\"Usuario registrado correctamente\"}");
    }

    private Resp login(Map<String, String> p) {
        Account a = byUser(val(p, "username"));
        // Passwords are kept trimmed, as the app trims them when it logs in right after registering.
        if (a == null || !a.password.equals(val(p, "password"))) return Resp.json(new JsonObject());
        // LoanWS parses this with Gson's default date handling, which reads ISO 8601.
        return Resp.json(collectorJson(a, DateTimeFormatter.ISO_INSTANT));
    }

    private Resp checkStatus(Map<String, String> p) {
        Account a = accounts.get(num(p.get("debcollector_id")));
        return a == null ? unknownCollector() : Resp.json(collectorJson(a, SQL_TIME));
    }

    /** Licence server: no plan is ever granted. A 500 makes LoanWS call userSuscriptionFailed. */
    private static Resp refusePlan() {
        return new Resp(500, "{\"code\":3000,\"message\":\"No se pueden activar planes: la cuenta sigue en el plan gratuito.\"}",
                "application/json; charset=UTF-8");
    }

    private Resp recoveryUser(Map<String, String> p) {
        return byEmail(val(p, "email")) == null ? Resp.text(200, "{\"code\":2001,\"message\":\"Correo no registrado\"}")
                : Resp.text(200, "{\"code\":0,\"message\":\"Solicitud recibida\"}");
    }

    private Resp tokenReset(Map<String, String> p) {
        Account a = byEmail(val(p, "email"));
        if (a == null) return Resp.text(200, "{\"code\":2001,\"message\":\"Correo no registrado\"}");
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ"; // letters only, so the token never holds a 200x code
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 6; i++) t.append(letters.charAt(random.nextInt(letters.length())));
        resetTokens.put(a.email.toLowerCase(), t.toString());
        // No mail leaves this machine: the mail it would send shows on the start's output.
        System.out.println("[correo] " + a.email + ": Tu código para cambiar la contraseña es " + t);
        return Resp.text(200, t.toString());
    }

    private Resp passwordReset(Map<String, String> p) {
        Account a = byEmail(val(p, "email"));
        if (a == null) return Resp.text(200, "{\"code\":2001,\"message\":\"Correo no registrado\"}");
        String pass = val(p, "password");
        if (pass == null) return Resp.text(200, "{\"code\":2000,\"message\":\"Falta la clave\"}");
        String token = resetTokens.get(a.email.toLowerCase());
        if (token == null || !token.equals(val(p, "token")))
            return Resp.text(200, "{\"code\":2000,\"message\":\"Código no válido\"}");
        a.password = pass;
        a.modified = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        resetTokens.remove(a.email.toLowerCase());
        return Resp.text(200, "{\"code\":0,\"message\":\"Clave actualizada\"}");
    }

    private Resp updateToken(Map<String, String> p) {
        Account a = accounts.get(num(p.get("debtcollector_id")));
        if (a == null) return unknownCollector();
        String token = val(p, "token");
        if (token == null) return Resp.text(400, "falta el token");
        a.fcmToken = token;
        return Resp.text(200, "{\"code\":0,\"message\":\"Token actualizado\"}");
    }

    private Account byUser(String user) {
        if (user == null) return null;
        for (Account a : accounts.values())
            if (a.username.equalsIgnoreCase(user.trim()) || a.email.equalsIgnoreCase(user.trim())) return a;
        return null;
    }

    private Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    /** JsonDebCollector shape; vencimiento written with the given formatter. Free plan always. */
    private static JsonObject collectorJson(Account a, DateTimeFormatter vencimientoFormat) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", (a.firstName + " " + a.lastName).trim());
        o.addProperty("username", a.username);
        o.addProperty("email", a.email);
        o.addProperty("created", a.created.format(SQL_TIME));
        o.addProperty("modified", a.modified.format(SQL_TIME));
        for (String k : new String[]{"pe_prestamo", "pe_cliente", "pe_pago", "pe_caja", "pe_movimientos", "pe_ver_saldos", "pe_cliente_editar"})
            o.addProperty(k, 1);
        o.addProperty("re_log_horario", 1); // every collector keeps a work journal here
        JsonObject st = new JsonObject();
        Instant since = a.created.atZone(ZoneId.systemDefault()).toInstant();
        st.addProperty("vencimiento", vencimientoFormat == DateTimeFormatter.ISO_INSTANT ? since.toString() : a.created.format(vencimientoFormat));
        st.addProperty("plan", 0);
        st.addProperty("limite", FREE_LIMIT);
        st.addProperty("status", 0);
        st.addProperty("clientes", FREE_LIMIT);
        st.addProperty("prestamos", FREE_LIMIT);
        st.addProperty("paypal_active", 0);
        st.addProperty("google_billing_active", 0);
        o.add("status_account", st);
        return o;
    }

    // ---------------------------------------------------------------- routes and their data

    private Resp routesOf(int collectorId) {
        Account a = accounts.get(collectorId);
        if (a == null) return unknownCollector();
        JsonArray out = new JsonArray();
        for (int r : a.routes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r);
            o.addProperty("name", routeNames.get(r));
            out.add(o);
        }
        return Resp.json(out);
    }

    private Resp customersOfRoute(int routeId) {
        if (!routeNames.containsKey(routeId)) return Resp.text(404, "ruta no encontrada");
        return Resp.json(customerTrees(routeId));
    }

    private Resp dataOfRoute(int routeId, int collectorId) {
        Account a = accounts.get(collectorId);
        if (a == null) return unknownCollector();
        if (!a.routes.contains(routeId)) return Resp.text(404, "ruta no encontrada");
        JsonObject out = new JsonObject();
        out.add("debtcollector", collectorJson(a, SQL_TIME));
        out.add("clientes", customerTrees(routeId));
        JsonArray movs = new JsonArray();
        for (JsonObject m : movimientos.values()) if (num(m, "route_id") == routeId) movs.add(m.deepCopy());
        out.add("movimientos", movs);
        return Resp.json(out);
    }

    /** A download for a fresh device: every row carries id = id_remote = the server id. */
    private JsonArray customerTrees(int routeId) {
        JsonArray out = new JsonArray();
        for (JsonObject c : customers.values()) {
            if (num(c, "route_id") != routeId) continue;
            JsonObject oc = c.deepCopy();
            JsonArray ol = new JsonArray();
            for (JsonObject l : loans.values()) {
                if (num(l, "customer_id") != num(c, "id")) continue;
                JsonObject o = l.deepCopy();
                JsonArray ps = new JsonArray(), pg = new JsonArray();
                for (JsonObject x : payements.values()) if (num(x, "loan_id") == num(l, "id")) ps.add(x.deepCopy());
                for (JsonObject x : pagos.values()) if (num(x, "id_loan") == num(l, "id")) pg.add(x.deepCopy());
                o.add("payements", ps);
                o.add("pagos", pg);
                ol.add(o);
            }
            oc.add("loans", ol);
            out.add(oc);
        }
        return out;
    }

    // ---------------------------------------------------------------- logv3 upload

    /**
     * data = [customers (db Customers, each with prestamos, each with payments and pagos), movimientos].
     * Known rows (id_remote owned by this collector) are updated, others get new server ids. The
     * answer is a JsonDataRoute of the uploaded rows only, with id = the app's local id and
     * id_remote = the server id, and parent ids (customer_id, loan_id, id_loan) also local.
     */
    private Resp logv3(Map<String, String> p) {
        Account a = accounts.get(num(p.get("debcollector_id")));
        if (a == null) return unknownCollector();
        JsonArray data;
        try {
            data = JsonParser.parseString(p.getOrDefault("data", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Resp.text(400, "data invalida");
        }
        JsonArray inCust = arr(data, 0), inMovs = arr(data, 1);
        Map<Integer, Integer> custLocal = new HashMap<>(), loanLocal = new HashMap<>(), payLocal = new HashMap<>(), pagoLocal = new HashMap<>();
        String today = LocalDate.now().toString();
        JsonArray outCust = new JsonArray();
        for (JsonElement ce : inCust) {
            if (!ce.isJsonObject()) continue;
            JsonObject c = ce.getAsJsonObject();
            int localC = num(c, "id_customer");
            JsonObject sc = known(customers, num(c, "id_remote"), custLocal, localC, x -> a.routes.contains(num(x, "route_id")));
            int route = num(c, "id_debCollector");
            if (!a.routes.contains(route)) route = sc.has("route_id") ? num(sc, "route_id") : a.routes.get(0);
            put(sc, "name", c, "name"); put(sc, "cedula", c, "identification"); put(sc, "direccion", c, "address");
            put(sc, "telefono", c, "tlf"); put(sc, "email", c, "email"); put(sc, "tlf_casa", c, "tlf_casa");
            put(sc, "ref_name", c, "ref_name"); put(sc, "ref_tlf", c, "ref_tlf"); put(sc, "ref_address", c, "ref_address");
            put(sc, "latitud", c, "latitud"); put(sc, "longitud", c, "longitud"); put(sc, "numero", c, "numero");
            sc.addProperty("route_id", route);
            put(sc, "created", c, "created");
            if (!sc.has("created")) sc.addProperty("created", today);
            sc.addProperty("status", c.has("status") ? num(c, "status") : 1);
            sc.addProperty("lista_order", num(c, "orden"));
            int sid = num(sc, "id");
            JsonObject oc = local(sc, localC);
            JsonArray outLoans = new JsonArray();
            for (JsonElement le : arr(c, "prestamos")) {
                if (!le.isJsonObject()) continue;
                JsonObject l = le.getAsJsonObject();
                int localL = num(l, "id_loan");
                JsonObject sl = known(loans, num(l, "id_remote"), loanLocal, localL, y -> ownerOfLoan(y) == a);
                sl.addProperty("customer_id", sid);
                sl.addProperty("dbcollertors_id", l.has("id_debcollector") && num(l, "id_debcollector") != 0 ? num(l, "id_debcollector") : a.id);
                for (String k : new String[]{"amount", "interested", "total", "balance"}) sl.addProperty(k, str(l, k, str(sl, k, "0")));
                put(sl, "created", l, "date_sale");
                if (!sl.has("created")) sl.addProperty("created", today);
                sl.addProperty("modified", today);
                put(sl, "vencimiento", l, "due_date");
                for (String k : new String[]{"status_prestamo", "cantidad_cuotas", "tipo_prestamo", "is_amortizado", "dias_gracia", "tipo_mora", "mora_activa"})
                    sl.addProperty(k, num(l, k));
                sl.addProperty("tipo_amortizacion", l.has("tipo_amortizacion") ? num(l, "tipo_amortizacion") : 1);
                sl.addProperty("tasa_interes", dec(l, "tasa_interes"));
                sl.addProperty("interes_mora", dec(l, "interes_mora"));
                int slid = num(sl, "id");
                JsonObject ol = local(sl, localL);
                ol.addProperty("customer_id", localC);
                JsonArray outPays = new JsonArray(), outPagos = new JsonArray();
                for (JsonElement pe : arr(l, "payments")) {
                    if (!pe.isJsonObject()) continue;
                    JsonObject x = pe.getAsJsonObject();
                    int localP = num(x, "id_payment");
                    JsonObject sp = known(payements, num(x, "id_remote"), payLocal, localP, y -> ownerOfLoan(loans.get(num(y, "loan_id"))) == a);
                    sp.addProperty("loan_id", slid);
                    sp.addProperty("debtcollector_id", num(x, "id_debtcollector"));
                    for (String k : new String[]{"amount", "abono", "intereses", "capital", "otros"}) sp.addProperty(k, str(x, k, str(sp, k, "0")));
                    put(sp, "date", x, "date");
                    if (!sp.has("date")) sp.addProperty("date", today);
                    put(sp, "date_pago", x, "date_pago");
                    put(sp, "created", x, "created");
                    sp.addProperty("status_pago", num(x, "status_pago"));
                    JsonObject op = local(sp, localP);
                    op.addProperty("loan_id", localL);
                    outPays.add(op);
                }
                for (JsonElement pe : arr(l, "pagos")) {
                    if (!pe.isJsonObject()) continue;
                    JsonObject x = pe.getAsJsonObject();
                    int localP = num(x, "id");
                    // The app never clears a pago's pending flag, so a pago it sends again is found by its hash.
                    JsonObject sp = null;
                    for (JsonObject y : pagos.values())
                        if (x.has("hash") && str(x, "hash", "").equals(str(y, "hash", null)) && ownerOfLoan(loans.get(num(y, "id_loan"))) == a) sp = y;
                    if (sp == null) sp = known(pagos, num(x, "id_remote"), pagoLocal, localP, y -> ownerOfLoan(loans.get(num(y, "id_loan"))) == a);
                    int spid = num(sp, "id");
                    for (Map.Entry<String, JsonElement> e : x.entrySet()) sp.add(e.getKey(), e.getValue().deepCopy());
                    sp.addProperty("id", spid);
                    sp.addProperty("id_remote", spid);
                    sp.addProperty("id_loan", slid);
                    sp.addProperty("last_sync", 0);
                    JsonObject op = local(sp, localP);
                    op.addProperty("id_loan", localL);
                    outPagos.add(op);
                }
                ol.add("payements", outPays);
                ol.add("pagos", outPagos);
                outLoans.add(ol);
            }
            oc.add("loans", outLoans);
            outCust.add(oc);
        }
        JsonArray outMovs = new JsonArray();
        Map<Integer, Integer> movLocal = new HashMap<>();
        for (JsonElement me : inMovs) {
            if (!me.isJsonObject()) continue;
            JsonObject x = me.getAsJsonObject();
            int localM = num(x, "id");
            JsonObject sm = known(movimientos, num(x, "id_remote"), movLocal, localM, y -> a.routes.contains(num(y, "route_id")));
            int smid = num(sm, "id");
            for (Map.Entry<String, JsonElement> e : x.entrySet()) sm.add(e.getKey(), e.getValue().deepCopy());
            sm.addProperty("id", smid);
            sm.addProperty("id_remote", smid);
            sm.addProperty("last_sync", 0);
            sm.addProperty("debtcollector_id", a.id);
            if (!a.routes.contains(num(x, "route_id"))) sm.addProperty("route_id", a.routes.get(0));
            outMovs.add(local(sm, localM));
        }
        a.modified = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        JsonObject out = new JsonObject();
        out.add("debtcollector", collectorJson(a, SQL_TIME));
        out.add("clientes", outCust);
        out.add("movimientos", outMovs);
        return Resp.json(out);
    }

    /**
     * The stored row for an uploaded one: the row with this id_remote if it passes the ownership
     * check, else the row already made in this upload for the same local id, else a new row.
     */
    private JsonObject known(Map<Integer, JsonObject> table, int idRemote, Map<Integer, Integer> byLocal, int localId,
                             java.util.function.Predicate<JsonObject> owned) {
        JsonObject row = idRemote > 0 ? table.get(idRemote) : null;
        if (row != null && !owned.test(row)) row = null;
        if (row == null && idRemote <= 0 && localId > 0 && byLocal.containsKey(localId)) row = table.get(byLocal.get(localId));
        if (row == null) {
            int id = nextRow++;
            row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("id_remote", id);
            table.put(id, row);
        }
        if (localId > 0) byLocal.put(localId, num(row, "id"));
        return row;
    }

    private Account ownerOfLoan(JsonObject loan) {
        if (loan == null) return null;
        JsonObject c = customers.get(num(loan, "customer_id"));
        if (c == null) return null;
        for (Account a : accounts.values()) if (a.routes.contains(num(c, "route_id"))) return a;
        return null;
    }

    /** Copy of a stored row as the app knows it: id = its local id, id_remote = server id. */
    private static JsonObject local(JsonObject row, int localId) {
        JsonObject o = row.deepCopy();
        o.addProperty("id", localId);
        o.addProperty("id_remote", num(row, "id"));
        return o;
    }

    // ---------------------------------------------------------------- journals

    private Resp journal(Map<String, String> p, boolean checkIn) {
        Account a = accounts.get(num(p.get("debtcollector_id")));
        if (a == null) return unknownCollector();
        String fecha = normDate(val(p, "fecha"));
        if (fecha == null) return Resp.text(400, "falta la fecha");
        String key = a.id + "|" + fecha;
        JsonObject j = journals.get(key);
        if (j == null) {
            j = new JsonObject();
            j.addProperty("id", nextJournal++);
            j.addProperty("debtcollector_id", a.id);
            j.addProperty("fecha", fecha);
            journals.put(key, j);
        }
        String hora = checkIn ? "hora_ingreso" : "hora_salida", gps = checkIn ? "gps_ingreso" : "gps_salida";
        if (!checkIn || !j.has(hora)) { // the first check-in of the day is kept; the last check-out wins
            if (val(p, hora) != null) j.addProperty(hora, val(p, hora));
            if (val(p, gps) != null) j.addProperty(gps, val(p, gps));
        }
        return Resp.json(j.deepCopy());
    }

    private Resp getJournal(int collectorId, String fecha) {
        if (!accounts.containsKey(collectorId)) return unknownCollector();
        JsonObject j = journals.get(collectorId + "|" + normDate(fecha));
        return Resp.json(j == null ? new JsonObject() : j.deepCopy());
    }

    /** yyyy-MM-dd (which Gson's default Date parsing reads as ISO 8601) from common date spellings. */
    private static String normDate(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        String[] patterns = {"yyyy-MM-dd", "d/M/yyyy", "d-M-yyyy", "yyyy/M/d"};
        for (String pat : patterns) {
            try {
                String head = pat.equals("yyyy-MM-dd") && s.length() >= 10 ? s.substring(0, 10) : s;
                return LocalDate.parse(head, DateTimeFormatter.ofPattern(pat)).toString();
            } catch (RuntimeException ignored) { }
        }
        return s;
    }

    // ---------------------------------------------------------------- small JSON helpers

    private static String val(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static int num(String s) {
        try { return s == null ? -1 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try { return (int) e.getAsDouble(); } catch (RuntimeException ex) { return 0; }
    }

    private static double dec(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try { return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble(); } catch (RuntimeException ex) { return 0; }
    }

    private static String str(JsonObject o, String k, String dflt) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? dflt : e.getAsString();
    }

    /** Copies from[fk] into to[tk] when present and not null. */
    private static void put(JsonObject to, String tk, JsonObject from, String fk) {
        JsonElement e = from.get(fk);
        if (e != null && !e.isJsonNull()) to.add(tk, e.deepCopy());
    }

    private static JsonArray arr(JsonArray a, int i) {
        return a.size() > i && a.get(i).isJsonArray() ? a.get(i).getAsJsonArray() : new JsonArray();
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
