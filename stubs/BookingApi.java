/*
 * Stand-in for the booking site's JSON API (https://api.salon-book.example), which can't be had
 * here. It serves only what MainActivity calls: /app/reg, /app/login, /app/claim, /app/meta,
 * /app/creg, /app/clogin, /app/cbookings and /s/<slug>/oact, over HTTPS on 127.0.0.1:443. Shops,
 * customers, sessions and bookings live in memory, seeded from stubs/seed.json. Telegram is not
 * rebuilt: a claim code is printed instead of sent, and each shop that oact changes is printed.
 *
 * Run: java -cp <a jar with org.json> stubs/BookingApi.java <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes through the one static synchronized handle method, so the shop, customer and
 * session maps are changed by one request at a time and need no other locking. handle reads the
 * body as JSON, picks a helper by path, and writes that helper's JSON back. A missing field or
 * malformed body throws inside the dispatch and is answered with bad_request and status 400. A
 * customer's bookings are found by the session token that creg or clogin returned, sent back in
 * the x-cust-sess header.
 */
public class BookingApi {
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, JSONObject> shopsByPhone = new HashMap<>();
    static final Map<String, JSONObject> customersByPhone = new HashMap<>();
    static final Map<String, JSONObject> customersBySess = new HashMap<>();
    static JSONArray presets;

    public static void main(String[] args) throws Exception {
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/seed.json")));
        for (Object s : seed.getJSONArray("shops")) shopsByPhone.put(((JSONObject) s).getString("phone"), (JSONObject) s);
        for (Object c : seed.getJSONArray("customers")) customersByPhone.put(((JSONObject) c).getString("phone"), (JSONObject) c);
        presets = seed.getJSONArray("presets");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(args[0]), args[1].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BookingApi::handle);
        server.start();
        System.out.println("ready");
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/app/reg": out = register(in); break;
                case "/app/login": out = login(in); break;
                case "/app/claim": out = claim(in); break;
                case "/app/meta": out = new JSONObject().put("presets", presets); break;
                case "/app/creg": out = customerRegister(in); break;
                case "/app/clogin": out = customerLogin(in); break;
                case "/app/cbookings":
                    JSONObject cust = customersBySess.get(String.valueOf(ex.getRequestHeaders().getFirst("x-cust-sess")));
                    out = cust == null ? error("no_sess") : bookings(cust);
                    if (cust == null) status = 401;
                    break;
                default:
                    if (path.matches("/s/[a-z0-9]+/oact")) {
                        out = ownerAction(path.split("/")[2], in);
                        if ("key".equals(out.optString("error"))) status = 403;
                    } else {
                        out = error("not_found");
                        status = 404;
                    }
            }
        } catch (Exception e) {
            out = error("bad_request");
            status = 400;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static JSONObject error(String e) {
        return new JSONObject().put("ok", false).put("error", e);
    }

    static String random(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    /** The site's password rule: 7 to 72 characters, a letter and a digit. */
    static boolean strong(String pw) {
        return pw.length() >= 7 && pw.length() <= 72 && pw.matches(".*[A-Za-z\\u0621-\\u064A].*") && pw.matches(".*[0-9].*");
    }

    /** A shop made before the app has no password until it is claimed. */
    static JSONObject needClaim(JSONObject shop) {
        return new JSONObject().put("ok", false).put("code", "need_claim").put("phone", shop.getString("phone")).put("name", shop.getString("name"));
    }

    static JSONObject signedIn(JSONObject shop) {
        return new JSONObject().put("ok", true).put("manage", "/s/" + shop.getString("slug") + "/app?k=" + shop.getString("key"))
                .put("name", shop.getString("name")).put("incomplete", !shop.has("services"));
    }

    static JSONObject register(JSONObject in) {
        String phone = in.getString("phone");
        JSONObject shop = shopsByPhone.get(phone);
        if (shop != null) return shop.has("pass") ? error("الرقم ده متسجل قبل كده. ادخل بالباسورد.") : needClaim(shop);
        if (!strong(in.getString("pass"))) return error("bad_pass");
        shop = new JSONObject().put("slug", random("abcdefghijklmnopqrstuvwxyz0123456789", 8))
                .put("key", random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 16))
                .put("name", in.optString("name", "")).put("phone", phone).put("pass", in.getString("pass"));
        shopsByPhone.put(phone, shop);
        return signedIn(shop);
    }

    static JSONObject login(JSONObject in) {
        JSONObject shop = shopsByPhone.get(in.getString("phone"));
        if (shop == null) return error("الرقم ده مش متسجل كمحل.");
        if (!shop.has("pass")) return needClaim(shop);
        return shop.getString("pass").equals(in.getString("pass")) ? signedIn(shop) : error("pass");
    }

    /** {phone} sends a new code; {phone,code,pass} sets the password and signs in. */
    static JSONObject claim(JSONObject in) {
        JSONObject shop = shopsByPhone.get(in.getString("phone"));
        if (shop == null || shop.has("pass")) return error("no_claim");
        if (!in.has("code")) {
            if (!shop.optBoolean("tg")) return error("no_tg");
            String code = random("0123456789", 6);
            shop.put("claim_code", code);
            System.out.println("claim code for " + shop.getString("phone") + ": " + code);
            return new JSONObject().put("ok", true).put("name", shop.getString("name"));
        }
        if (!shop.has("claim_code")) return error("no_code");
        if (!shop.getString("claim_code").equals(in.getString("code"))) return error("bad_code");
        if (!strong(in.getString("pass"))) return error("bad_pass");
        shop.remove("claim_code");
        shop.put("pass", in.getString("pass"));
        return signedIn(shop);
    }

    static JSONObject shopBySlug(String slug) {
        return shopsByPhone.values().stream().filter(s -> s.getString("slug").equals(slug)).findFirst().orElse(null);
    }

    static JSONObject ownerAction(String slug, JSONObject in) {
        JSONObject shop = shopBySlug(slug);
        if (shop == null) return error("not_found");
        if (!shop.getString("key").equals(in.optString("k"))) return error("key");
        if (!"info".equals(in.optString("op"))) return error("op");
        for (String f : new String[]{"name", "gov", "city", "services"}) {
            if (in.has(f)) shop.put(f, in.get(f));
        }
        System.out.println("shop " + slug + ": " + shop);
        return new JSONObject().put("ok", true);
    }

    static String newSession(JSONObject cust) {
        String sess = random("abcdefghijklmnopqrstuvwxyz0123456789", 24);
        customersBySess.put(sess, cust);
        return sess;
    }

    static JSONObject customerRegister(JSONObject in) {
        String phone = in.getString("phone");
        if (customersByPhone.containsKey(phone)) return error("phone_taken");
        if (!phone.matches("\\+?[0-9]{8,15}")) return error("bad_phone");
        if (!strong(in.getString("pass"))) return error("bad_pass");
        JSONObject cust = new JSONObject().put("phone", phone).put("pass", in.getString("pass")).put("name", "").put("bookings", new JSONArray());
        customersByPhone.put(phone, cust);
        return new JSONObject().put("ok", true).put("sess", newSession(cust)).put("name", "").put("phone", phone);
    }

    static JSONObject customerLogin(JSONObject in) {
        JSONObject cust = customersByPhone.get(in.getString("phone"));
        if (cust == null || !cust.getString("pass").equals(in.getString("pass"))) return error("auth");
        return new JSONObject().put("ok", true).put("sess", newSession(cust))
                .put("cust", new JSONObject().put("name", cust.getString("name")).put("phone", cust.getString("phone")));
    }

    /** Each booking names its shop as it is now and its status in words. */
    static JSONObject bookings(JSONObject cust) {
        JSONArray list = new JSONArray();
        for (Object o : cust.getJSONArray("bookings")) {
            JSONObject b = (JSONObject) o;
            JSONObject shop = shopBySlug(b.getString("shop"));
            String label = "confirmed".equals(b.optString("status")) ? "مؤكد" : "مستني تأكيد المحل";
            list.put(new JSONObject().put("shop", shop == null ? "" : shop.getString("name")).put("svc", b.getString("svc")).put("price", b.get("price"))
                    .put("day", b.getString("day")).put("time", b.getString("time")).put("status_label", label));
        }
        return new JSONObject().put("ok", true).put("bookings", list);
    }
}
