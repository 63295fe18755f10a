/*
 * Stand-in for the servers the app talks to that can't be had here:
 *  - each university's Sakai server (vula.uct.ac.za, my.unisa.ac.za, cle.wits.ac.za, ikamva.uwc.ac.za,
 *    sakai.opencollab.co.za over HTTPS, efundi.nwu.ac.za over HTTP): sessions, the portal page, /direct/... JSON,
 *    chat, tool pages and /access/... files (see Sakai.java);
 *  - the app's own backend (server.example, notifications.example, /api/v2/...): settings,
 *    weather, adverts, reminders, push tokens, Jammie and maps documents, the trade store and picture uploads;
 *  - the Varsity news RSS feed (varsitynewspaper.co.za), the UCT calendar page (www.uct.ac.za) and the page
 *    that resource links lead to (localhost): plain files.
 * One HttpsServer on 127.0.0.1:443 and one HttpServer on 127.0.0.1:80 answer every host, chosen by the Host
 * header. The data lives in plain files under the data folder (stubs/data), read at start and written back
 * where the app changes it. Times in the data may be written "now-2d", "now+3h", "now-30m" (relative to start).
 * stop() keeps the Sakai servers and their sessions, so a stop and a start is an outage, as a phone sees one.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    static final Object LOCK = new Object();
    static final List<String> BACKEND_HOSTS = List.of("server.example", "notifications.example");
    static final List<String> WEB_HOSTS = List.of("varsitynewspaper.co.za", "www.uct.ac.za", "localhost");

    static File dataDir;
    static long startTime;
    private static HttpsServer https;
    private static HttpServer http;
    private static final Map<String, Sakai> sakaiByHost = new HashMap<>();
    private static JsonObject settings, trade, tokens;
    private static JsonArray reminders;
    private static final List<String> issuedUploadKeys = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : System.getProperty("standin.data", "stubs/data")),
                new File(args.length > 1 ? args[1] : System.getProperty("standin.keystore", "target/https/server.p12")),
                args.length > 2 ? args[2] : System.getProperty("standin.password", "changeit"));
        System.out.println("Stand-in servers on 127.0.0.1:443 and :80, data in " + dataDir.getAbsolutePath());
    }

    public static synchronized void start(File data, File keystore, String password) {
        if (https != null) return;
        try {
            dataDir = data;
            startTime = System.currentTimeMillis();
            for (String host : List.of("vula.uct.ac.za", "my.unisa.ac.za", "cle.wits.ac.za", "ikamva.uwc.ac.za", "efundi.nwu.ac.za", "sakai.opencollab.co.za")) {
                sakaiByHost.putIfAbsent(host, new Sakai(host, new File(dataDir, "sakai")));
            }
            settings = read("backend/settings.json", new JsonObject()).getAsJsonObject();
            trade = read("backend/trade.json", new JsonObject()).getAsJsonObject();
            tokens = read("backend/tokens.json", new JsonObject()).getAsJsonObject();
            reminders = read("backend/reminders.json", new JsonArray()).getAsJsonArray();

            char[] pw = password.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
            sc.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sc));
            https.createContext("/", ex -> handle(new Req(ex, "https")));
            https.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", ex -> handle(new Req(ex, "http")));
            http.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            https.start();
            http.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-in servers failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        https = null;
        http = null;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    }

    private static void handle(Req r) throws IOException {
        try {
            synchronized (LOCK) {
                if (sakaiByHost.containsKey(r.host)) sakaiByHost.get(r.host).handle(r);
                else if (BACKEND_HOSTS.contains(r.host)) backend(r);
                else if (WEB_HOSTS.contains(r.host)) staticFile(r, new File(dataDir, "web/" + r.host));
                else r.text(404, "text/plain", "unknown host " + r.host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.text(500, "text/plain", String.valueOf(e));
        } finally {
            r.ex.close();
        }
    }

    // ---------------------------------------------------------------- the app's backend (/api/v2/...)

    private static void backend(Req r) throws IOException {
        String[] p = r.rawPath.split("/");
        String route = p.length > 3 && p[1].equals("api") && p[2].equals("v2") ? p[3] : "";
        String action = p.length > 4 ? p[4] : "";
        if (r.method.equals("GET") && p.length == 9 && route.equals("next") && action.equals("android")) {
            next(r, Req.decode(p[5]), Req.decode(p[6]), Req.decode(p[8]));
        } else if (r.method.equals("GET") && (route.equals("jammie") || route.equals("uctmaps")) && p.length == 4) {
            JsonObject docs = read("backend/" + route + ".json", new JsonObject()).getAsJsonObject();
            JsonObject out = new JsonObject();
            for (String title : docs.keySet()) out.addProperty(title, r.base() + "/files/" + docs.get(title).getAsString());
            r.json(200, out);
        } else if (route.equals("trade") && r.method.equals("GET") && p.length == 12) {
            tradeSearch(r, p);
        } else if (route.equals("trade") && r.method.equals("POST") && action.equals("inc")) {
            JsonObject item = saleItem(r.form("saleID"));
            if (item == null) { r.status(404); return; }
            item.addProperty("viewCount", item.has("viewCount") ? item.get("viewCount").getAsInt() + 1 : 1);
            write("backend/trade.json", trade);
            r.json(200, item);
        } else if (route.equals("trade") && r.method.equals("POST") && action.equals("new")) {
            tradeSave(r);
        } else if (route.equals("s3") && action.equals("next") && r.method.equals("GET")) {
            String key = "trade/" + UUID.randomUUID() + ".jpg";
            issuedUploadKeys.add(key);
            JsonObject fields = new JsonObject();
            fields.addProperty("key", key);
            fields.addProperty("acl", "public-read");
            fields.addProperty("Content-Type", "image/jpeg");
            JsonObject out = new JsonObject();
            out.addProperty("url", r.base() + "/api/v2/s3/upload");
            out.add("fields", fields);
            r.json(200, out);
        } else if (route.equals("s3") && action.equals("upload") && r.method.equals("POST")) {
            Map<String, byte[]> parts = r.multipart();
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
            if (key == null || !issuedUploadKeys.remove(key) || !parts.containsKey("file")) { r.status(403); return; }
            File f = new File(dataDir, "backend/uploads/" + key);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), parts.get("file"));
            r.status(204);
        } else if (route.equals("s3") && action.equals("sakaistore.1") && r.method.equals("GET")) {
            staticFile(r, new File(dataDir, "backend/uploads"), r.path.substring("/api/v2/s3/sakaistore.1".length()));
        } else if (route.equals("notifications") && r.method.equals("POST")) {
            notifications(r, action);
        } else if (r.path.startsWith("/files/")) {
            staticFile(r, new File(dataDir, "backend/files"), r.path.substring("/files".length()));
        } else {
            r.json(404, "{\"error\":\"not found\"}");
        }
    }

    /** Settings for the university (defaults, then its own), the user's reminders, the weather at the airport and an advert. */
    private static void next(Req r, String uni, String user, String airport) throws IOException {
        JsonObject out = settings.getAsJsonObject("defaults").deepCopy();
        JsonObject own = settings.getAsJsonObject("universities").getAsJsonObject(uni);
        if (own != null) for (String k : own.keySet()) out.add(k, own.get(k));
        JsonObject notifications = new JsonObject();
        for (JsonElement e : reminders) {
            JsonObject rem = e.getAsJsonObject();
            if (rem.get("locStudent").getAsString().equals(uni + "-" + user) && rem.get("epoch").getAsLong() > System.currentTimeMillis())
                notifications.addProperty(rem.get("itemID").getAsString(), rem.get("epoch").getAsLong());
        }
        out.add("notifications", notifications);
        JsonObject weather = settings.getAsJsonObject("weather").getAsJsonObject(airport);
        if (weather != null) {
            weather = weather.deepCopy();
            ZoneId zone = ZoneId.of("Africa/Johannesburg");
            for (String k : List.of("sunrise", "sunset"))
                weather.addProperty(k, LocalDate.now(zone).atTime(LocalTime.parse(weather.get(k).getAsString())).atZone(zone).toEpochSecond());
            weather.addProperty("captureTime", System.currentTimeMillis() / 1000 - 600);
            out.add("weather", weather);
        }
        for (JsonElement e : settings.getAsJsonArray("adverts")) {
            JsonObject ad = e.getAsJsonObject();
            if (ad.getAsJsonArray("universities").contains(new com.google.gson.JsonPrimitive(uni))) {
                JsonObject a = new JsonObject();
                a.add("id", ad.get("id"));
                a.addProperty("urlOfAd", r.base() + "/files/" + ad.get("image").getAsString());
                a.add("clickURL", ad.get("clickURL"));
                out.add("ad", a);
                break;
            }
        }
        r.json(200, out);
    }

    /** trade/<category>/<search term>/<owner>/<status>/<sort field>/<asc|desc>/<offset>/<limit>; "*" matches anything. */
    private static void tradeSearch(Req r, String[] p) throws IOException {
        String category = Req.decode(p[4]), term = Req.decode(p[5]).toLowerCase(), owner = Req.decode(p[6]), status = Req.decode(p[7]);
        String order = Req.decode(p[8]);
        boolean asc = p[9].equalsIgnoreCase("asc");
        int offset = Integer.parseInt(p[10]), limit = Integer.parseInt(p[11]);
        List<JsonObject> found = new ArrayList<>();
        java.util.TreeSet<String> categories = new java.util.TreeSet<>();
        for (JsonElement e : trade.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            int itemStatus = item.get("saleStatus").getAsInt();
            if (itemStatus == 0) categories.add(text(item, "category"));
            // statuses: 0 published, 1 draft, 8 sold and removed, 9 removed unsold; "*" is every advert not removed
            if (status.equals("*") ? itemStatus >= 8 : itemStatus != Integer.parseInt(status)) continue;
            if (!category.equals("*") && !text(item, "category").equalsIgnoreCase(category)) continue;
            if (!owner.equals("*") && !text(item, "ownerLocID").equals(owner)) continue;
            if (!term.equals("*") && !(text(item, "title") + " " + text(item, "description")).toLowerCase().contains(term)) continue;
            found.add(item);
        }
        String field = List.of("price", "viewCount", "createEpoch").contains(order) ? order : "createEpoch";
        Comparator<JsonObject> byField = Comparator.comparingLong(o -> o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsLong() : 0);
        found.sort(asc ? byField : byField.reversed());
        JsonObject out = new JsonObject();
        out.add("categories", GSON.toJsonTree(categories));
        out.add("items", GSON.toJsonTree(found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))));
        r.json(200, out);
    }

    private static void tradeSave(Req r) throws IOException {
        JsonObject item = JsonParser.parseString(r.form("saleItem")).getAsJsonObject();
        String owner = text(item, "ownerLocID");
        JsonArray ownerTokens = tokens.getAsJsonArray(owner);
        if (ownerTokens == null || !ownerTokens.contains(new com.google.gson.JsonPrimitive(String.valueOf(r.form("token"))))) {
            r.json(400, "{\"error\":\"unknown push token\"}");
            return;
        }
        JsonObject old = saleItem(text(item, "saleID"));
        if (old != null && !text(old, "ownerLocID").equals(owner)) { r.json(403, "{\"error\":\"not your advert\"}"); return; }
        JsonArray items = trade.getAsJsonArray("items");
        if (old == null) {
            int id = 0;
            for (JsonElement e : items) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            item.addProperty("id", id + 1);
            item.addProperty("viewCount", 0);
            if (!item.has("createEpoch")) item.addProperty("createEpoch", System.currentTimeMillis() / 1000);
            items.add(item);
        } else {
            // the app sends the whole advert: it replaces the stored one but for the server's own fields
            List<String> own = List.of("id", "viewCount", "createEpoch");
            old.keySet().removeIf(k -> !own.contains(k));
            for (String k : item.keySet()) if (!own.contains(k)) old.add(k, item.get(k));
        }
        write("backend/trade.json", trade);
        r.json(200, old == null ? item : old);
    }

    private static JsonObject saleItem(String saleID) {
        for (JsonElement e : trade.getAsJsonArray("items"))
            if (text(e.getAsJsonObject(), "saleID").equals(saleID)) return e.getAsJsonObject();
        return null;
    }

    /** A stored advert string: the app sends them URL-encoded, so compare them decoded. */
    private static String text(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? Req.decode(o.get(k).getAsString()) : "";
    }

    private static void notifications(Req r, String action) throws IOException {
        if (action.equals("register") || action.equals("deregister")) {
            String user = r.form("userID"), token = r.form("token");
            if (user == null || token == null) { r.status(400); return; }
            JsonArray list = tokens.has(user) ? tokens.getAsJsonArray(user) : new JsonArray();
            list.remove(new com.google.gson.JsonPrimitive(token));
            if (action.equals("register")) list.add(token);
            tokens.add(user, list);
            write("backend/tokens.json", tokens);
            r.status(204);
        } else if (action.equals("create")) {
            JsonObject body = r.form("data") == null ? null : JsonParser.parseString(r.form("data")).getAsJsonObject();
            if (body == null || !body.has("locStudent") || !body.has("itemID") || !body.has("issue")) { r.status(400); return; }
            for (int i = reminders.size() - 1; i >= 0; i--) {
                JsonObject old = reminders.get(i).getAsJsonObject();
                if (old.get("locStudent").equals(body.get("locStudent")) && old.get("itemID").equals(body.get("itemID"))) reminders.remove(i);
            }
            long issue = body.get("issue").getAsLong();
            // an issue time of 0 (the app sends -1 ms) cancels the reminder
            if (issue > 0) {
                body.addProperty("epoch", issue * 1000);
                reminders.add(body);
            }
            write("backend/reminders.json", reminders);
            r.status(204);
        } else {
            r.status(404);
        }
    }

    // ---------------------------------------------------------------- files

    static void staticFile(Req r, File root) throws IOException {
        staticFile(r, root, r.path);
    }

    static void staticFile(Req r, File root, String path) throws IOException {
        File f = new File(root, path);
        if (f.isDirectory()) f = new File(f, "index.html");
        if (path.contains("..") || !f.isFile()) r.text(404, "text/html", "<html><head><title>Not Found</title></head><body>Not Found</body></html>");
        else r.file(f);
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".xml")) return "application/rss+xml; charset=UTF-8";
        if (n.endsWith(".url")) return "text/url";
        return n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    static JsonElement read(String name, JsonElement empty) throws IOException {
        File f = new File(dataDir, name);
        return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())) : empty;
    }

    static void write(String name, JsonElement json) throws IOException {
        File f = new File(dataDir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), GSON.toJson(json) + "\n");
    }

    /** A time from the data: epoch milliseconds, or "now", "now-2d", "now+90m", "now+3h" relative to the start. */
    static long time(JsonElement e) {
        if (e == null || e.isJsonNull()) return 0;
        String s = e.getAsString();
        if (!s.startsWith("now")) return e.getAsLong();
        if (s.length() == 3) return startTime;
        long n = Long.parseLong(s.substring(3, s.length() - 1).replace("+", ""));
        char unit = s.charAt(s.length() - 1);
        return startTime + n * (unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : 60000L);
    }
}
